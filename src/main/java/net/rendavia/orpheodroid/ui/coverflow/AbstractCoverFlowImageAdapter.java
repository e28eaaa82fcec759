package net.rendavia.orpheodroid.ui.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter of a CoverFlow: each item is the bitmap made by createBitmap (null shows nothing),
 * scaled to fit the width and height the CoverFlow sets, and shown in an ImageView. Bitmaps are
 * cached weakly until the data set changes.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	private final Map<Integer, WeakReference<Bitmap>> mBitmaps = new HashMap<Integer, WeakReference<Bitmap>>();
	private float mWidth;
	private float mHeight;

	protected abstract Bitmap createBitmap(int position);

	public void setWidth(float width) {
		mWidth = width;
		notifyDataSetChanged();
	}

	public void setHeight(float height) {
		mHeight = height;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		mBitmaps.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public synchronized Object getItem(int position) {
		WeakReference<Bitmap> ref = mBitmaps.get(position);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null) {
			bitmap = scale(createBitmap(position));
			if (bitmap != null)
				mBitmaps.put(position, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	/** Scales the bitmap, keeping its proportions, to fit the width and height that are set. */
	private Bitmap scale(Bitmap bitmap) {
		if (bitmap == null || (mWidth <= 0 && mHeight <= 0))
			return bitmap;
		float factor = Float.MAX_VALUE;
		if (mWidth > 0)
			factor = mWidth / bitmap.getWidth();
		if (mHeight > 0)
			factor = Math.min(factor, mHeight / bitmap.getHeight());
		int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
		int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
		Bitmap bitmap = (Bitmap) getItem(position);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (bitmap != null)
			imageView.setLayoutParams(new Gallery.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
		else
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return imageView;
	}
}
