/*
 * Takes each scaled bitmap from the wrapped adapter and, when reflection is on, draws a flipped,
 * fading copy of its lower part below a gap. A change in the wrapped adapter or in any reflection
 * setting calls notifyDataSetChanged, which clears this adapter's cache, so images are rebuilt on
 * the next request.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Gives the images of another cover flow adapter with their mirror image, fading out, below them.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {

	private final AbstractCoverFlowImageAdapter mAdapter;
	private boolean mWithReflection = true;
	private float mReflectionGap = 4;
	private float mImageReflectionRatio = 0.5f;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter adapter) {
		mAdapter = adapter;
		// Forwards the wrapped adapter's changes, such as a new width, so reflected bitmaps built
		// from its old images are dropped.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public void setWithReflection(boolean withReflection) {
		mWithReflection = withReflection;
		notifyDataSetChanged();
	}

	public void setReflectionGap(float reflectionGap) {
		mReflectionGap = reflectionGap;
		notifyDataSetChanged();
	}

	public void setImageReflectionRatio(float imageReflectionRatio) {
		mImageReflectionRatio = imageReflectionRatio;
		notifyDataSetChanged();
	}

	/** The wrapped adapter scales its images; the reflection is added below them. */
	@Override
	public void setWidth(float width) {
		mAdapter.setWidth(width);
	}

	@Override
	public void setHeight(float height) {
		mAdapter.setHeight(height);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	protected Bitmap createBitmap(int position) {
		Bitmap original = (Bitmap) mAdapter.getItem(position);
		if (original == null || !mWithReflection)
			return original;
		int width = original.getWidth();
		int height = original.getHeight();
		// Example: a 100 px tall image with ratio 0.5 gets a 50 px reflection; a ratio that
		// truncates to 0 returns the image without one.
		int reflectionHeight = (int) (height * mImageReflectionRatio);
		if (reflectionHeight <= 0)
			return original;
		int gap = (int) mReflectionGap;

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// The flip matrix mirrors only the bottom reflectionHeight rows, so the reflection begins
		// with the image's bottom edge.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);
		Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + gap, null);

		Paint paint = new Paint();
		// DST_IN keeps the pixels already drawn, scaled by the gradient's alpha, so the reflection
		// fades from partly opaque at its top to clear at the bottom; the gap rows stay clear
		// because a new ARGB_8888 bitmap starts transparent.
		paint.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, result.getHeight(), paint);
		return result;
	}
}
