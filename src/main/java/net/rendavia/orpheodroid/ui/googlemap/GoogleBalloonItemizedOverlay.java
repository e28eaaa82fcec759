package net.rendavia.orpheodroid.ui.googlemap;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import net.rendavia.orpheodroid.R;

/**
 * Itemized overlay that opens a balloon (layout balloon_overlay) above a tapped item, showing its
 * title and snippet. A tap on the balloon calls onBalloonTap, on its disclosure onDisclosureTap;
 * its close button hides it.
 */
public abstract class GoogleBalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mMapView;
	private int mBalloonOffset;
	private View mBalloonView;
	private int mCurrentIndex;
	private Item mCurrentItem;

	public GoogleBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, int balloonOffset) {
		super(defaultMarker);
		mMapView = mapView;
		mBalloonOffset = balloonOffset;
	}

	/** A tap on the balloon itself. Returns whether the tap was handled. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/** A tap on the balloon's disclosure button. Returns whether the tap was handled. */
	protected boolean onDisclosureTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		mCurrentIndex = index;
		mCurrentItem = getItem(index);
		showBalloon();
		mMapView.getController().animateTo(mCurrentItem.getPoint());
		return true;
	}

	private void showBalloon() {
		if (mBalloonView == null) {
			mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_overlay, mMapView, false);
			mBalloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBalloonTap(mCurrentIndex, mCurrentItem);
				}
			});
			mBalloonView.findViewById(R.id.balloon_disclosure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDisclosureTap(mCurrentIndex, mCurrentItem);
				}
			});
			mBalloonView.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBalloon();
				}
			});
		}
		setText(R.id.balloon_item_title, mCurrentItem.getTitle());
		setText(R.id.balloon_item_snippet, mCurrentItem.getSnippet());

		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				mCurrentItem.getPoint(), 0, -mBalloonOffset, MapView.LayoutParams.BOTTOM_CENTER);
		if (mBalloonView.getParent() == null)
			mMapView.addView(mBalloonView, params);
		else
			mBalloonView.setLayoutParams(params);
		mBalloonView.setVisibility(View.VISIBLE);
		mBalloonView.bringToFront();
	}

	private void setText(int id, String text) {
		TextView textView = (TextView) mBalloonView.findViewById(id);
		textView.setText(text);
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	private void hideBalloon() {
		if (mBalloonView != null)
			mBalloonView.setVisibility(View.GONE);
	}

	/** Hides the balloons of every balloon overlay of the map. */
	public void hideAllBalloons() {
		for (Object overlay : mMapView.getOverlays()) {
			if (overlay instanceof GoogleBalloonItemizedOverlay)
				((GoogleBalloonItemizedOverlay<?>) overlay).hideBalloon();
		}
		hideBalloon();
	}
}
