// Stand-in for the AR SDK object (renderer and camera tracking on the device): nothing is rendered or tracked. Its
// licence key is never accepted, so it refuses all content, unless a test's own call has set it licensed
// (UnifeyeFactory.setLicensedForTest). Licensed, the marker counts as always in view, so a touch hits the last
// shown geometry.
package com.velrora.unifeye;

import android.util.Log;

import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IUnifeyeMobileAndroid {

	private final boolean mLicensed;
	private boolean mTracking;
	private final List<IUnifeyeMobileGeometry> mGeometries = new ArrayList<IUnifeyeMobileGeometry>();

	IUnifeyeMobileAndroid(boolean licensed) {
		mLicensed = licensed;
		if (!licensed) {
			UnifeyeDebug.log(Log.ERROR, "Licence key not accepted: no content will be loaded");
		}
	}

	public boolean isLicensed() {
		return mLicensed;
	}

	/** Returns true when licensed and the tracking configuration file exists. */
	public boolean setTrackingData(String trackingDataFile) {
		mTracking = mLicensed && new File(trackingDataFile).isFile();
		return mTracking;
	}

	/** Returns the billboard showing the image, or null when unlicensed or the image file is missing. */
	public IUnifeyeMobileGeometry loadImageBillboard(String imageFile) {
		if (!mLicensed || !new File(imageFile).isFile()) {
			return null;
		}
		IUnifeyeMobileGeometry geometry = new IUnifeyeMobileGeometry();
		mGeometries.add(geometry);
		return geometry;
	}

	/** The geometry at the touched pixel: the last loaded visible one while tracking, else null. */
	public IUnifeyeMobileGeometry getGeometryFromScreenCoordinates(int x, int y) {
		if (!mTracking) {
			return null;
		}
		for (int i = mGeometries.size() - 1; i >= 0; i--) {
			if (mGeometries.get(i).isVisible()) {
				return mGeometries.get(i);
			}
		}
		return null;
	}
}
