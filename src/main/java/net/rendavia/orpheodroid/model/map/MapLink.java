/*
 * Tag link holding an int map value and a viewed flag that starts false and changes only through
 * setViewed.
 */
package net.rendavia.orpheodroid.model.map;

public class MapLink extends TagLink {
	private int mMap;
	private boolean isViewed = false;

	public MapLink(int map)
	{
		mMap = map;
	}
	
	public int getMap() {
		return mMap;
	}
	
	public boolean isViewed() {
		return isViewed;
	}
	
	public void setViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}
}
