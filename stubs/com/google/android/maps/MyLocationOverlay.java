// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: follows the device's GPS and network fixes and draws a
// dot at the last one; there is no compass.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

	private final Context mContext;
	private final MapView mMapView;
	private Location mLocation;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			mMapView.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	/** Returns whether any provider is enabled and listened to. */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean listening = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (lm != null && lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, 1000L, 0f, mListener);
					listening = true;
				}
			} catch (RuntimeException e) {
				// No such provider, or no location permission.
			}
		}
		return listening;
	}

	public void disableMyLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null)
			lm.removeUpdates(mListener);
	}

	/** This stand-in device has no compass. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mLocation == null) {
			return;
		}
		GeoPoint p = new GeoPoint((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6));
		Point pt = mapView.getProjection().toPixels(p, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(pt.x, pt.y, 8, paint);
	}
}
