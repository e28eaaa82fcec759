/*
 * Handles uncaught exceptions by logging them, launching SiteConfLoadingActivity again and then
 * ending the current process.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private String TAG = "MyExceptionHandler";
	final Context myContext;

	public MyExceptionHandler(Context context) {
		myContext = context;
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		
		try{
			Log.e(TAG, "uncaughtException "+exception.getMessage());
			// getCause can return null, making this line throw; the catch keeps a logging failure
			// from stopping the restart below.
			Log.e(TAG, "uncaughtException "+exception.getCause().getMessage());
		}catch(Exception e){
			e.printStackTrace();
		}

		//Restart the app from the loading screen and kill the current process
		
		Intent intent = new Intent(myContext, SiteConfLoadingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		myContext.startActivity(intent);
		// The restart is requested before the process is killed, and System.exit follows as a
		// second way out.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

	}
}
