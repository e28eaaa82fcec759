// Stand-in for the AR SDK's UnifeyeSensorsManager: a plain stand-in for the device's sensors; it only records which are started.
package com.velrora.unifeye;

import android.content.Context;

import com.velrora.unifeye.ndk.ISensorsComponent;

public class UnifeyeSensorsManager extends ISensorsComponent {

	private int mRunning;

	public UnifeyeSensorsManager(Context context) {
	}

	/** Returns the sensors now running. */
	public int start(int sensors) {
		mRunning |= sensors;
		return mRunning;
	}

	public int stop(int sensors) {
		mRunning &= ~sensors;
		return mRunning;
	}
}
