/*
 * Tag link that carries a single int poi value, fixed at construction.
 */
package net.rendavia.orpheodroid.model.map;

public class PoiLink extends TagLink {
	private int mPoi;

	public PoiLink(int poi)
	{
		mPoi = poi;
	}
	
	public int getPoi() {
		return mPoi;
	}
}
