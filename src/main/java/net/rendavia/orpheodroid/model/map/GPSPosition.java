package net.rendavia.orpheodroid.model.map;

/**
 * Tag position given as GPS coordinates (longitude first, as in the maps XML).
 */
public class GPSPosition extends TagPosition {
	private double mLongitude;
	private double mLatitude;

	public GPSPosition(double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
