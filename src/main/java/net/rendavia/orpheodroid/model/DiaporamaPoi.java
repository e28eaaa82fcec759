/*
 * Poi variant for a slideshow: besides the common Poi data it keeps the list of Photo entries
 * passed in, and reports its kind as DIAPORAMA.
 */
package net.rendavia.orpheodroid.model;

import java.util.List;

public class DiaporamaPoi extends Poi
{
    public List<Photo> photos;

    public DiaporamaPoi(int code, String title, String thumbnailImage, String filename, String relativePath,
            boolean isRoot, boolean isHidden, int codeInfo0, int codeInfo1,
            int codeInfo2, int codeInfo3, ARextension extension, String group, String thumbnailImageSha, List<Photo> photos)
    {
        super(code, title, thumbnailImage, filename, relativePath, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, extension, group, thumbnailImageSha);
        // The list is stored as given, not copied, so later changes made by the caller show
        // through.
        this.photos = photos;
    }

    @Override
    public PoiType getType()
    {
        return PoiType.DIAPORAMA;
    }
}
