/*
 * Bridges a Unity application to a native library: the library is loaded once when the class
 * initializes, camera start and stop requests are posted to the activity's UI thread and then
 * handed to native methods, and the sensors manager is created on first use and registered with
 * the native side before it starts. The sensors manager is shared static state, so StopSensors has
 * an effect only after StartSensors has run at least once.
 */
package com.velrora.unifeye;

import android.app.Activity;
import android.content.Context;

import com.velrora.unifeye.ndk.ISensorsComponent;

/**
 * Unifeye SDK Unity proxy. Provides methods necessary to use Unifeye SDK in a Unity application.
 */
@SuppressWarnings("unused")
public final class UnityProxy {
    static {
        // Runs once when the class is loaded; if the library is missing, none of the native
        // methods below can be called.
        System.loadLibrary("as_unifeyesdkmobile");
    }

    /**
     * Created on the first StartSensors call and kept for the rest of the process; StopSensors
     * only stops it and never clears it.
     */
    private static UnifeyeSensorsManager sensorsManager;

    public final static native void setSensorAccelerometer(float x, float y, float z);

    public final native static void setSensorLLA(double latitude, double longitude, double altitude, double accuracy);

    public final native static void setSensorCompassAngle(float angle);

    public final native static void registerSensorsComponent(long cppObj, ISensorsComponent sensors);

    public static void StartCamera(final Activity activity, final int cameraIndex, final int width, final int height) {
        UnifeyeDebug.log(3, "UnifeyeProxy.StartCamera: " + cameraIndex + ", " + width + ", " + height);

        // The native start is posted to the UI thread, so this method returns before the camera
        // has actually started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCamera(cameraIndex, width, height);
            }
        });
    }

    public static void StopCamera(final Activity activity) {
        UnifeyeDebug.log(3, "UnifeyeProxy.StopCamera");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopCamera();
            }
        });
    }

    public static void StartSensors(Context context, int flags) {
        UnifeyeDebug.log(3, "UnifeyeProxy.StartSensors: " + flags);

        // Registration with native code happens only together with creation; later calls reuse the
        // same manager with the new flags.
        if (sensorsManager == null) {
            UnifeyeDebug.log("UnifeyeProxy.StartSensors: creating new SensorManager");
            sensorsManager = new UnifeyeSensorsManager(context);
            registerSensorsComponent(ISensorsComponent.getCPtr(sensorsManager), sensorsManager);
        }

        sensorsManager.start(flags);
    }

    public static void StopSensors() {
        UnifeyeDebug.log(3, "UnifeyeProxy.StopSensors");

        if (sensorsManager != null) {
            // Stops all sensors whatever flags were passed to StartSensors; does nothing if
            // sensors were never started.
            sensorsManager.stop(ISensorsComponent.SENSOR_ALL);
        }
    }

    public final native static void startCamera(int cameraIndex, int width, int height);

    public final native static void stopCamera();
}
