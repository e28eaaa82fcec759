// Stand-in for the AR SDK's UnifeyeDebug: writes the SDK's log lines and stack traces to android.util.Log.
package com.velrora.unifeye;

import android.util.Log;

public final class UnifeyeDebug {

	private static final String TAG = "Unifeye";

	private UnifeyeDebug() {
	}

	public static void log(String message) {
		log(Log.DEBUG, message);
	}

	/** level is an android.util.Log priority (3 is DEBUG). */
	public static void log(int level, String message) {
		Log.println(level, TAG, message);
	}

	public static void printStackTrace(int level, Throwable e) {
		Log.println(level, TAG, Log.getStackTraceString(e));
	}
}
