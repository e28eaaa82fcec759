// Stand-in for the Google Maps v1 add-on's MapController: records the map's center and span (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	GeoPoint mCenter = new GeoPoint(0, 0);
	// The whole world until zoomToSpan is called.
	int mLatitudeSpanE6 = 180000000;
	int mLongitudeSpanE6 = 360000000;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mCenter = point;
		changed();
	}

	/** A span of 0 (a single point) is shown as 1 microdegree. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mLatitudeSpanE6 = Math.max(1, Math.abs(latSpanE6));
		mLongitudeSpanE6 = Math.max(1, Math.abs(lonSpanE6));
		changed();
	}

	private void changed() {
		mMapView.requestLayout();
		mMapView.invalidate();
	}
}
