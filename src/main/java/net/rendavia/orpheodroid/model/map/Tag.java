/*
 * Holds one map tag: its normal and touch-down images, title, position, link, two radii and a
 * behaviour, all set once by the constructor. Both relative-path getters and the touch-down
 * filename getter replace backslashes with forward slashes and store the result back, so the field
 * stays converted after the first call. getImageFilename returns its value unchanged.
 */
package net.rendavia.orpheodroid.model.map;

import net.rendavia.orpheodroid.model.site.SiteMaps;

public class Tag {

	private String mTouchDownImageFilename;
	private String mTouchDownImageRelativePath;
	private String mImageFilename;
	private String mImageRelativePath;
	private String mTitle;
	private TagPosition mPosition;
	private TagLink mLink;
	/**
	 * Stored as given; nothing here checks that the inner radius is below the outer one.
	 */
	private int mInnerRadius, mOuterRadius;
	private SiteMaps.Behaviour mBehaviour;
	
	public Tag(String imageFilename, String imageRelativePath, String touchdownImageFilename, String touchdownImageRelativePath, TagLink link, TagPosition position, String title, int innerRadius, int outerRadius, SiteMaps.Behaviour behaviour)
	{
		mImageFilename = imageFilename;
		mImageRelativePath = imageRelativePath;
		mTouchDownImageFilename = touchdownImageFilename;
		mTouchDownImageRelativePath = touchdownImageRelativePath;
		mLink = link;
		mPosition = position;
		mTitle = title;
		mInnerRadius = innerRadius;
		mOuterRadius = outerRadius;
		mBehaviour = behaviour;
	}
	
	
	// getters

	public int getInnerRadius() {
		return mInnerRadius;
	}
	
	public int getOuterRadius() {
		return mOuterRadius;
	}
	
	public SiteMaps.Behaviour getBehaviour() {
		return mBehaviour;
	}
	
	public String getImageFilename() {
		return mImageFilename;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getTouchDownImageFilename() {
		
		if (mTouchDownImageFilename != null)
			mTouchDownImageFilename = mTouchDownImageFilename.replace("\\", "/");
		
		return mTouchDownImageFilename;
	}
	
	public TagLink getLink() {
		return mLink;
	}
	
	public TagPosition getPosition() {
		return mPosition;
	}
	
	/**
	 * A null path stays null; a non-null one such as a\b.png comes back as a/b.png.
	 */
	public String getImageRelativePath() {
		
		if (mImageRelativePath != null)
			mImageRelativePath = mImageRelativePath.replace("\\", "/");
		
		return mImageRelativePath;
	}

	public String getTouchDownImageRelativePath() {
		
		if (mTouchDownImageRelativePath != null)
			mTouchDownImageRelativePath = mTouchDownImageRelativePath.replace("\\", "/");
		
		return mTouchDownImageRelativePath;
	}

}
