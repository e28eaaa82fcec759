/*
 * A map item that also carries a POI code, used to label, shade and look up the POI behind the
 * marker.
 */
package net.rendavia.orpheodroid.ui.googlemap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class GoogleMyOverlayItem extends OverlayItem {

	private int mPoiCode;

	public GoogleMyOverlayItem(GeoPoint point, String title, String snippet, int poiCode) {
		super(point, title, snippet);
		mPoiCode = poiCode;
	}

	public int getPoiCode() {
		return mPoiCode;
	}
}
