// Stand-in for the AR SDK's IUnifeyeMobileGeometry: a loaded model; nothing is rendered, it records the scale,
// rotation and translation set on it and whether it is shown.
package com.velrora.unifeye.ndk;

public class IUnifeyeMobileGeometry {

	private Vector3d mScale = new Vector3d(1, 1, 1);
	private Vector3d mRotation = new Vector3d(0, 0, 0);
	private Vector3d mTranslation = new Vector3d(0, 0, 0);
	private boolean mVisible = true;

	public IUnifeyeMobileGeometry() {
	}

	public void setMoveScale(Vector3d scale) {
		mScale = scale;
	}

	public Vector3d getMoveScale() {
		return mScale;
	}

	public void setMoveRotation(Vector3d rotation) {
		mRotation = rotation;
	}

	public Vector3d getMoveRotation() {
		return mRotation;
	}

	public void setMoveTranslation(Vector3d translation) {
		mTranslation = translation;
	}

	public Vector3d getMoveTranslation() {
		return mTranslation;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
