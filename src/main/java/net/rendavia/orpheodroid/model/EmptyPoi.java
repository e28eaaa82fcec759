package net.rendavia.orpheodroid.model;

/**
 * Poi used to create an empty level, used as parent to others.
 */
public class EmptyPoi extends Poi {
    public EmptyPoi(int code, String title, boolean isRoot, boolean isHidden,
            int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, ARextension extension, String group, String thumbnailImageSha) {
        // Thumbnail, filename and relative path are always null, so getRelativePath returns null
        // for this type.
        super(code, title, null, null, null, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, extension, group, thumbnailImageSha);
    }

    @Override
    public PoiType getType() {
        return PoiType.EMPTY;
    }
}
