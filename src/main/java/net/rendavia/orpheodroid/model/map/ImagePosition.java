package net.rendavia.orpheodroid.model.map;

/**
 * Tag position given in pixels of the map image.
 */
public class ImagePosition extends TagPosition {
	private int mX;
	private int mY;

	public ImagePosition(int x, int y) {
		mX = x;
		mY = y;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}
}
