// Stand-in for the Google Maps v1 add-on's Projection: converts between map points and view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel of the point, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
