// Stand-in for the Google Maps v1 add-on's OverlayItem: a point with a title, a snippet and an optional own marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker's bounds place it relative to the point (see ItemizedOverlay.boundCenterBottom). */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The item's own marker, or null when the overlay's default is used; the state is not used. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
