package net.rendavia.orpheodroid;

import android.content.Intent;
import android.os.BatteryManager;

import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * The device's part under Robolectric: a device always holds the sticky battery broadcast that
 * OrpheoApplication.onCreate reads, Robolectric does not. This sends it (plugged on AC) first.
 */
public class DeviceApplication extends OrpheoApplication {
	@Override
	public void onCreate() {
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		super.onCreate();
	}
}
