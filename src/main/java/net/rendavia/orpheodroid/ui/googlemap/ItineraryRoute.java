package net.rendavia.orpheodroid.ui.googlemap;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route as the list of its points, in order, as the directions service gave them.
 */
public class ItineraryRoute {

	private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

	public void addPoint(GeoPoint point) {
		mPoints.add(point);
	}

	public List<GeoPoint> getPoints() {
		return mPoints;
	}
}
