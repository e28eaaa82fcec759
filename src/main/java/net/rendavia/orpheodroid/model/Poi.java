/*
 * Base for every point of interest: it stores the common content data given at construction, a
 * mutable list of children that links Pois into a tree, an optional AR extension, and view and
 * code-info state. Subclasses only fix the kind through getType. A Poi counts as a container once
 * it has a child, and as AR content whenever it carries an extension.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Poi
{
    /**
     * Not used inside this class; the code info fields hold whatever values the constructor
     * receives.
     */
    public static final int INVALID_CODEINFO = -1;

    public static enum PoiType
    {
        AUDIO, VIDEO, HTML, TEXT, GAME, INFO, KRPANO, DIAPORAMA, EMPTY
    }
    
    /**
     * Every Poi starts as NO_CODEINFO and changes only through setCodeInfoType; the numeric code
     * info values passed to the constructor do not affect it.
     */
    public enum CodeInfoType
    {
        NO_CODEINFO, CODEINFO_0, CODEINFO_1, CODEINFO_2
    }
    
    private ARextension ARxtension = null;
    private boolean isViewed = false;

    private int mCode;
    private String mTitle;
    private String mThumbnailImage;
    private String mFilename;
    private String mRelativePath;
    private List<Poi> mChildren;
    private boolean mIsRoot;
    private boolean mIsHidden;
    private CodeInfoType mCodeInfoType;
    private int mCodeInfo0;
    private int mCodeInfo1;
    private int mCodeInfo2;
    private int mCodeInfo3;
    
    private String mCoverflowImage;
    private String mGroup;
    private String mSha;
    
    public Poi(int code, String title, String thumbnailImage, String filename,
            String relativePath, boolean isRoot, boolean isHidden, 
            int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3,
            ARextension extension, String group, String thumbnailImageSha)
    {
        this.mCode = code;
        this.mTitle = title;
        this.mThumbnailImage = thumbnailImage;
        this.mFilename = filename;
        this.mRelativePath = relativePath;
        // Each Poi gets its own empty child list; children are attached afterwards with addChild.
        this.mChildren = new ArrayList<Poi>();
        this.mIsRoot = isRoot;
        this.mIsHidden = isHidden;
        this.mCodeInfo0 = codeInfo0;
        this.mCodeInfo1 = codeInfo1;
        this.mCodeInfo2 = codeInfo2;
        this.mCodeInfo3 = codeInfo3;
        this.mCodeInfoType = CodeInfoType.NO_CODEINFO;
        this.ARxtension = extension;
        this.mGroup = group;
        // The SHA kept here is the one passed as thumbnailImageSha, and setSha replaces it.
        this.mSha = thumbnailImageSha;
    }
    
    public void setSha(String thumbnailImageSha)
    {
        this.mSha = thumbnailImageSha;
    }
    public String getSha()
    {
        return this.mSha;
    }
    
    public void setGroup(String group)
    {
        this.mGroup = group;
    }
    public String getGroup()
    {
        return this.mGroup;
    }
    
    public boolean isAR()
    {
        // AR depends only on whether an extension was given, not on any of its field values.
        return this.ARxtension != null;
    }

    public boolean isViewed()
    {
        return this.isViewed;
    }

    public void setViewed(boolean viewed)
    {
        this.isViewed = viewed;
    }

    public ARextension getARextension() 
    {
        return this.ARxtension;
    }

    public abstract PoiType getType();

    public int getCode()
    {
        return this.mCode;
    }

    public String getTitle()
    {
        return this.mTitle;
    }
    
    public String getThumbnailImage()
    {
        return this.mThumbnailImage;
    }
    
    public void setThumbnailImage(String thumbnailImage)
    {
        this.mThumbnailImage = thumbnailImage;
    }
    
    public String getCoverflowImage()
    {
        return this.mCoverflowImage;
    }
    
    public void setCoverflowImage(String coverflowImage)
    {
        this.mCoverflowImage = coverflowImage;
    }

    public String getFilename()
    {
        return this.mFilename;
    }
    
    public String getRelativePath()
    {
        // Backslashes become forward slashes on each read while the stored value keeps them;
        // spaces are left as they are, unlike DataFile, so a\img c is returned as a/img c.
        return this.mRelativePath != null ? this.mRelativePath.replace("\\", "/") : null;
    }

    public List<Poi> getChildren()
    {
        // Returns the live list, so callers can change the children directly.
        return this.mChildren;
    }

    public void addChild(Poi poi)
    {
        // Accepts any Poi without checks, so the same child added twice appears twice in the list.
        this.mChildren.add(poi);
    }

    public boolean isRoot()
    {
        return this.mIsRoot;
    }

    public boolean isHidden()
    {
        return this.mIsHidden;
    }

    public boolean isContainer()
    {
        // True exactly when at least one child has been added, whatever the Poi's kind.
        return !this.mChildren.isEmpty();
    }

    public int getCodeInfo0()
    {
        return this.mCodeInfo0;
    }

    public int getCodeInfo1()
    {
        return this.mCodeInfo1;
    }

    public int getCodeInfo2()
    {
        return this.mCodeInfo2;
    }
    
    public int getCodeInfo3()
    {
        return this.mCodeInfo3;
    }

    public CodeInfoType getCodeInfoType()
    {
        return this.mCodeInfoType;
    }

    public void setCodeInfoType(CodeInfoType type)
    {
        this.mCodeInfoType = type;
    }
}
