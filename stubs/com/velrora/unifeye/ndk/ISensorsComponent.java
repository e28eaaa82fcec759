// Stand-in for the AR SDK's ISensorsComponent: the sensors the SDK reads (a plain stand-in for the device's sensors).
package com.velrora.unifeye.ndk;

public class ISensorsComponent {

	public static final int SENSOR_ALL = 0xFF;

	private static long sNextHandle = 1;

	private final long mHandle;

	protected ISensorsComponent() {
		synchronized (ISensorsComponent.class) {
			mHandle = sNextHandle++;
		}
	}

	/** The handle that stands for the component on the native side; 0 for null. */
	public static long getCPtr(ISensorsComponent component) {
		return component == null ? 0 : component.mHandle;
	}
}
