/*
 * Keeps two matrices: mBaseMatrix fits the drawable into the padded view area, and mSuppMatrix
 * holds the user's zoom and pan on top of it; the shown matrix is base followed by supp. Pinch and
 * double tap go through zoomTo, drags translate supp directly, and each change passes through
 * applyMatrix, which centres or clamps the result. A new drawable, a size change or setFirstDraw
 * rebuilds the base matrix.
 */
package net.rendavia.orpheodroid.utils.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its image with a pinch or a double tap and pans it with a drag. At zoom 1
 * the image is fitted into the view: centred and never enlarged, enlarged to fit with
 * setFitToScreen(true), stretched over the whole view with setForceFitXY(true).
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 3f;

	private Matrix mBaseMatrix;
	/**
	 * User zoom and pan in view pixels; its X scale is the zoom level that getScale reads, with 1
	 * meaning the fitted size.
	 */
	private Matrix mSuppMatrix;
	private final float[] mValues = new float[9];
	private boolean mFitToScreen;
	private boolean mForceFitXY;
	private boolean mFirstDraw = true;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init();
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags are ignored during a pinch and at zoom 1, where the fitted image would
				// only be pulled back to centre.
				if (mScaleDetector.isInProgress() || getScale() <= 1f)
					return false;
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles between fitted (1) and 2x around the tapped point.
				zoomTo(getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}
		});
		mFirstDraw = true;
	}

	public void setFitToScreen(boolean value) {
		mFitToScreen = value;
		requestLayout();
	}

	public void setForceFitXY(boolean value) {
		mForceFitXY = value;
		requestLayout();
	}

	/** The next layout fits the image again and drops the zoom. */
	public void setFirstDraw(boolean value) {
		mFirstDraw = value;
		requestLayout();
	}

	/** Removes the image and the zoom. */
	public void clear() {
		setImageDrawable(null);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	private void resetMatrix() {
		// ImageView's constructor may set a drawable before init() has run.
		if (mBaseMatrix == null)
			return;
		mSuppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A size change refits the base but keeps the user's zoom; a first draw also drops the
		// zoom.
		if (changed || mFirstDraw) {
			if (mFirstDraw)
				mSuppMatrix.reset();
			mFirstDraw = false;
			updateBaseMatrix();
		}
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// Sizes exclude padding; without a drawable, a view size or an intrinsic size, the base
		// stays identity. Otherwise one scale fits the whole image, capped at 1 unless
		// mFitToScreen, and the image is centred. Example: a 400x300 image in 800x800 gets min(2,
		// 2.67) = 2 when fitted to screen, or 1 otherwise, with offsets (800 - 400) / 2 = 200 and
		// 250.
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			if (mForceFitXY) {
				mBaseMatrix.setScale(viewWidth / w, viewHeight / h);
			} else {
				float scale = Math.min(viewWidth / w, viewHeight / h);
				if (!mFitToScreen)
					scale = Math.min(scale, 1f);
				mBaseMatrix.setScale(scale, scale);
				mBaseMatrix.postTranslate((viewWidth - w * scale) / 2, (viewHeight - h * scale) / 2);
			}
		}
		applyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Clamps the target to 1..MAX_ZOOM and post-scales supp by target / current around the focal
	 * point, so that view point stays put. Example: at zoom 1.5 a target of 4 becomes 3, a factor
	 * of 2.
	 */
	private void zoomTo(float scale, float focalX, float focalY) {
		scale = Math.max(1f, Math.min(scale, MAX_ZOOM));
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focalX, focalY);
		applyMatrix();
	}

	/** Keeps the zoomed image over the view (centred where it is smaller) and shows it. */
	private void applyMatrix() {
		// The edge correction is added to supp too, so the next gesture starts from the corrected
		// position.
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			m.mapRect(rect);
			float dx = fix(rect.left, rect.right, getWidth() - getPaddingLeft() - getPaddingRight());
			float dy = fix(rect.top, rect.bottom, getHeight() - getPaddingTop() - getPaddingBottom());
			mSuppMatrix.postTranslate(dx, dy);
			m.postTranslate(dx, dy);
		}
		setImageMatrix(m);
	}

	/**
	 * Shift for one axis: a span no larger than size is centred, otherwise a gap at the start or
	 * the end is closed. Example: span 100..700 in 800 gives (800 - 600) / 2 - 100 = 0, and span
	 * 50..1250 gives -50.
	 */
	private static float fix(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps this view receiving the whole
		// gesture.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
