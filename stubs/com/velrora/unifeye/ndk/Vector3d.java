// Stand-in for the AR SDK's Vector3d: three floats.
package com.velrora.unifeye.ndk;

public class Vector3d {

	private final float mX;
	private final float mY;
	private final float mZ;

	public Vector3d(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public float getZ() {
		return mZ;
	}
}
