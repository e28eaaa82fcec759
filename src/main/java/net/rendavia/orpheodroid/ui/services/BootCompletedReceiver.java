/*
 * Starts SiteConfLoadingActivity in a new task once the device finishes booting, but only when the
 * SiteStartAppOnBootDevice resource is true; other actions are ignored.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

public class BootCompletedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context mContext, Intent intent) {
		Log.e("DEBUG","onReceive BootCompletedReceiver "+intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && 
				mContext.getResources().getBoolean(R.bool.SiteStartAppOnBootDevice)) {
			
			Intent intentStart = new Intent(mContext, SiteConfLoadingActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context.
			intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentStart);
        }
	}
}
