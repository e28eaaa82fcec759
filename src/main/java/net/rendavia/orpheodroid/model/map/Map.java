package net.rendavia.orpheodroid.model.map;

import android.graphics.Point;

import java.util.List;

/**
 * A map image with its tags, a flag for showing the user, and three GPS corners. The constructor
 * takes the corners as bottom-left, bottom-right, top-left, which differs from the field order.
 */
public class Map {

	private String mImageFilename;
	private String mImageRelativePath;
	private List<Tag> mTags;
	private boolean mShowUser;
	private String mTitle;
	private GPSPosition mTopLeft, mBottomLeft, mBottomRight;
	
	public Map(String title, String imageFilename, String imageRelativePath, List<Tag> tags, boolean showUser, GPSPosition bottomLeft, GPSPosition bottomRight, GPSPosition topLeft)
	{
		mTitle = title;
		mImageFilename = imageFilename;
		mImageRelativePath = imageRelativePath;
		mTags = tags;
		mShowUser = showUser;
		mBottomLeft = bottomLeft;
		mBottomRight = bottomRight;
		mTopLeft = topLeft;
	}
	
	// Getters
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getImageFilename() {
		return mImageFilename;
	}
	
	/**
	 * Backslashes are turned into forward slashes on the first call, and the field keeps the
	 * result, so repeated calls return the same string. A null path stays null.
	 */
	public String getImageRelativePath() {
		
		if (mImageRelativePath != null)
			mImageRelativePath = mImageRelativePath.replace("\\", "/");
		
		return mImageRelativePath;
	}
	
	public List<Tag> getTags() {
		return mTags;
	}
	
	/**
	 * Places a GPS position on the map image by the affine transform that takes BottomLeft,
	 * BottomRight and TopLeft to the image's corners. The point is normalized in millionths (like
	 * GeoPoint's E6): x from the left edge, y from the top edge, 1000000 being the full width or
	 * height. Null when a corner is missing or the corners are aligned.
	 */
	public Point getTransformedPoint(GPSPosition position) {
		
		Point point = null;
		if (mBottomLeft != null && mBottomRight != null && mTopLeft != null) {
			double ax = mBottomRight.getLongitude() - mBottomLeft.getLongitude(), ay = mBottomRight.getLatitude() - mBottomLeft.getLatitude();
			double bx = mTopLeft.getLongitude() - mBottomLeft.getLongitude(), by = mTopLeft.getLatitude() - mBottomLeft.getLatitude();
			double dx = position.getLongitude() - mBottomLeft.getLongitude(), dy = position.getLatitude() - mBottomLeft.getLatitude();
			double det = ax * by - ay * bx;
			if (det != 0)
				point = new Point((int) Math.round((dx * by - dy * bx) / det * 1E6), (int) Math.round((1 - (ax * dy - ay * dx) / det) * 1E6));
		}
		return point;
	}

	public boolean isShowUser() {
		return mShowUser;
	}

	public GPSPosition getBottomLeft() {
		return mBottomLeft;
	}

	public GPSPosition getBottomRight() {
		return mBottomRight;
	}

	public GPSPosition getTopLeft() {
		return mTopLeft;
	}
}
