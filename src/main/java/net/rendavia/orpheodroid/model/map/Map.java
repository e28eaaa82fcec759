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
	
	public Point getTransformedPoint(GPSPosition position) {
		
		Point point = null;
		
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
