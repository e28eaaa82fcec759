/*
 * Tracks charger state in OrpheoApplication and reacts to it. On connection it marks the device
 * plugged and, if configured, turns Wi-Fi on and one second later restarts SiteConfLoadingActivity
 * with the UPDATE extra; on disconnection it marks the device unplugged and, if configured, turns
 * Wi-Fi off.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

public class PowerPluggedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context mContext, Intent intent) {

		Log.e("DEBUG","onReceive PowerPluggedReceiver "+intent.getAction());

		// The plugged flag set here is what AlarmAutoUpdateReceiver checks before an automatic
		// update.
		if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())){
			((OrpheoApplication)mContext.getApplicationContext()).setPluggedPower(true);

			if(mContext.getResources().getBoolean(R.bool.SiteRestartAppOnPluggedPower)){
					
				
				if(mContext.getResources().getBoolean(R.bool.SiteAutoWifiConnnectWhenPluggedPower)){
					Log.e("DEBUG","enable wifi");
					WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
				}
				
				// The one-second delay runs after Wi-Fi is switched on; SINGLE_TOP with CLEAR_TOP
				// reuses an existing SiteConfLoadingActivity instead of recreating it.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intentStart = new Intent(mContext, SiteConfLoadingActivity.class);
						intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intentStart.putExtra("UPDATE", true);
						mContext.startActivity(intentStart);
					}
				}, 1000);
			}
		}
		if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())){
			((OrpheoApplication)mContext.getApplicationContext()).setPluggedPower(false);

			if(mContext.getResources().getBoolean(R.bool.SiteAutoWifiDisconnnectWhenUnpluggedPower)){
				Log.e("DEBUG","disable wifi");
				WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
			}
		}

	}
}
