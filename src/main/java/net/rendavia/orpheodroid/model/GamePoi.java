/*
 * Poi variant for game content; every argument goes unchanged to Poi, with the given file name
 * stored as the Poi's filename, and it reports its kind as GAME.
 */
package net.rendavia.orpheodroid.model;

public class GamePoi extends Poi {
    public GamePoi(int code, String title, String thumbnailImage, String audioFilename, String relativePath, boolean isRoot, boolean isHidden,
            int codeInfo0, int codeInfo1, int codeInfo2, int codeInfo3, ARextension extension, String group, String thumbnailImageSha) {
        super(code, title, thumbnailImage, audioFilename, relativePath, isRoot, isHidden, codeInfo0, codeInfo1, codeInfo2, codeInfo3, extension, group, thumbnailImageSha);
    }

    @Override
    public PoiType getType() {
        return PoiType.GAME;
    }
}
