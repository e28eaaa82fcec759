package net.rendavia.orpheodroid;

import net.rendavia.orpheodroid.ui.qrcode.QRCodeActivity;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part under Robolectric: on a device the package ships the native libiconv that the
 * QR screens load when their class initialises (System.loadLibrary("iconv")); the JVM has none,
 * and the ZBar stand-in needs none. These shadows (named in robolectric.properties) skip the load.
 */
public class DeviceLibraries {

	@Implements(QRCodeFragment.class)
	public static class Fragment {
		@Implementation
		protected static void __staticInitializer__() {
		}
	}

	@Implements(QRCodeActivity.class)
	public static class Activity {
		@Implementation
		protected static void __staticInitializer__() {
		}
	}
}
