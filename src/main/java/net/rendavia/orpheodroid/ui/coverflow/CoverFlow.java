/*
 * Holds the image size and reflection settings, read from XML attributes or set through setters.
 * It pushes them to the adapter whenever one of them changes or a new adapter is set, so the
 * adapter's bitmaps match the view's settings. Both attribute-taking paths and the plain
 * constructor enable static transformations, so the Gallery asks getChildStaticTransformation for
 * each child's matrix.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import net.rendavia.orpheodroid.R;

/**
 * Gallery showing its images as a cover flow: the centred image faces the viewer, the others turn
 * away and recede. Attributes: imageWidth, imageHeight, withReflection, reflectionGap,
 * imageReflectionRatio; they are passed on to an AbstractCoverFlowImageAdapter.
 */
public class CoverFlow extends Gallery {

	/**
	 * Degrees of turn for a child one child width or more from the centre; nearer children turn in
	 * proportion.
	 */
	private static final int MAX_ROTATION_ANGLE = 60;
	/**
	 * Camera z distance pushed back at the full angle; a child turned 30 degrees recedes 60.
	 */
	private static final int MAX_DEPTH = 120;

	/**
	 * One Camera is reused for every child; save and restore keep each child's transform from
	 * carrying into the next.
	 */
	private final Camera mCamera = new Camera();
	private float mImageWidth;
	private float mImageHeight;
	private boolean mWithReflection = true;
	private float mReflectionGap = 4;
	private float mImageReflectionRatio = 0.5f;

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		// galleryStyle as the default style keeps Gallery's usual look when inflated from XML.
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Unset attributes fall back to width and height 0, which means no scaling on that axis,
		// reflection on, gap 4 and ratio 0.5.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
		mImageWidth = a.getDimension(R.styleable.CoverFlow_imageWidth, 0);
		mImageHeight = a.getDimension(R.styleable.CoverFlow_imageHeight, 0);
		mWithReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, true);
		mReflectionGap = a.getDimension(R.styleable.CoverFlow_reflectionGap, 4);
		mImageReflectionRatio = a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, 0.5f);
		a.recycle();
		setStaticTransformationsEnabled(true);
	}

	public void setImageHeight(float imageHeight) {
		mImageHeight = imageHeight;
		applyToAdapter();
	}

	public void setWithReflection(boolean withReflection) {
		mWithReflection = withReflection;
		applyToAdapter();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		applyToAdapter();
	}

	/**
	 * Other adapters are left alone. On a ReflectingImageAdapter, setWidth and setHeight pass
	 * through to the wrapped adapter, whose change notice then clears both caches.
	 */
	private void applyToAdapter() {
		if (!(getAdapter() instanceof AbstractCoverFlowImageAdapter))
			return;
		AbstractCoverFlowImageAdapter adapter = (AbstractCoverFlowImageAdapter) getAdapter();
		if (adapter instanceof ReflectingImageAdapter) {
			ReflectingImageAdapter reflecting = (ReflectingImageAdapter) adapter;
			reflecting.setWithReflection(mWithReflection);
			reflecting.setReflectionGap(mReflectionGap);
			reflecting.setImageReflectionRatio(mImageReflectionRatio);
		}
		adapter.setWidth(mImageWidth);
		adapter.setHeight(mImageHeight);
	}

	/** Turns each child about the vertical axis by its distance from the centre. */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// A child not yet measured has width 0; returning false skips the transform and avoids
		// dividing by zero below.
		int childWidth = child.getWidth();
		if (childWidth == 0)
			return false;
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + childWidth / 2;
		// Example: no padding, gallery width 600, child width 200 at left 400, so childCentre is
		// 500 and centre 300, giving angle (300 - 500) / 200 * 60 = -60; children farther out are
		// clamped to plus or minus 60.
		float angle = (float) (centre - childCentre) / childWidth * MAX_ROTATION_ANGLE;
		angle = Math.max(-MAX_ROTATION_ANGLE, Math.min(angle, MAX_ROTATION_ANGLE));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, MAX_DEPTH * Math.abs(angle) / MAX_ROTATION_ANGLE);
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		int halfWidth = childWidth / 2;
		int halfHeight = child.getHeight() / 2;
		// The camera turns about the view's origin; shifting by half the size before and back
		// after makes the child turn about its own centre.
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);
		return true;
	}
}
