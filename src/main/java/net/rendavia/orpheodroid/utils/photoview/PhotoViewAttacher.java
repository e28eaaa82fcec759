/*
 * Attaches to an existing ImageView as its touch and layout-change listener and switches it to
 * matrix scaling. The drawn matrix is mBaseMatrix, which fits the drawable centred in the padded
 * view, followed by mSuppMatrix, which holds zoom and pan. Each gesture changes mSuppMatrix, after
 * which checkAndDisplayMatrix corrects its edges and pushes the result to the view. A change in
 * the view's size refits the image and drops the zoom.
 */
package net.rendavia.orpheodroid.utils.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Pinch zoom, double-tap zoom and drag on an ImageView. The image is fitted into the view, then
 * zoomed between 1x and 3x. A single tap on the image goes to the OnPhotoTapListener (position as
 * fractions of the image); a tap outside it, or with no such listener, goes to the
 * OnViewTapListener (view coordinates).
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	/**
	 * Zoom bounds in units of the fitted size; MID_SCALE is the double-tap target.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch matrix reused by getDisplayRect and checkAndDisplayMatrix, and the one handed to
	 * setImageMatrix.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private OnPhotoTapListener mPhotoTapListener;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		imageView.setScaleType(ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// The factor is clamped so that scale * factor stays within MIN_SCALE..MAX_SCALE:
				// at 2.5, a factor of 1.5 is cut to 3 / 2.5 = 1.2.
				factor = Math.max(MIN_SCALE / scale, Math.min(factor, MAX_SCALE / scale));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				checkAndDisplayMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A drag at zoom 1 is undone by the centring in checkAndDisplayMatrix, because the
				// fitted image is never larger than the view.
				if (mScaleDetector.isInProgress())
					return false;
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplayMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 2x a double tap goes to 2x; at or above 2x it goes back to the fitted
				// size.
				zoomTo(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The position is a fraction of the shown image: a tap at x 300 on an image drawn
				// from 100 to 500 gives 0.5. Taps outside the image, or with no photo listener
				// set, fall through to the view listener.
				if (mPhotoTapListener != null) {
					RectF rect = getDisplayRect();
					if (rect != null && rect.contains(e.getX(), e.getY())) {
						mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
						return true;
					}
				}
				if (mViewTapListener != null)
					mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
				return false;
			}
		});
		// Before the first layout the view size is 0, so the base stays identity until
		// onLayoutChange sees a new size.
		updateBaseMatrix();
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// While zoomed or pinching, the parent (a ViewFlow) must not take the gesture.
		ViewParent parent = v.getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || ev.getPointerCount() > 1);
		// Consuming every event keeps both detectors fed for the whole gesture.
		return true;
	}

	/** Sets the zoom to scale (1 = fitted), keeping the point (focalX, focalY) of the view in place. */
	public void zoomTo(float scale, float focalX, float focalY) {
		// The factor is target / current scale: going from 1.5 to 2 post-scales by about 1.33
		// around the focal point.
		scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focalX, focalY);
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a size change refits; a move at the same size keeps the zoom and pan.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			updateBaseMatrix();
	}

	/** Fits the drawable into the view, centred, and drops any zoom. */
	private void updateBaseMatrix() {
		Drawable d = mImageView.getDrawable();
		int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// CENTER scales uniformly, up or down, so the whole image fits, then centres it: a
			// 400x300 image in 800x800 becomes 800x600 placed at y 100.
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, viewWidth, viewHeight),
					Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	/**
	 * Bounds of the drawable in view pixels under base then supp, or null without a drawable.
	 */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null)
			return null;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mDrawMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the image on screen (centred when smaller than the view) and shows it. */
	private void checkAndDisplayMatrix() {
		RectF rect = getDisplayRect();
		int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		if (rect != null && viewWidth > 0 && viewHeight > 0)
			mSuppMatrix.postTranslate(correction(rect.left, rect.right, viewWidth), correction(rect.top, rect.bottom, viewHeight));
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	/**
	 * Centres a span no larger than size, otherwise closes a gap at either end. Example: span
	 * 100..1300 in 800 gives -100, and span -700..500 gives 300.
	 */
	private static float correction(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
