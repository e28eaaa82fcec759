// Stand-in for the Google Maps v1 add-on's MapView: no map tiles are drawn (a plain background); overlays are drawn
// and get touches and taps, children with MapView.LayoutParams are placed at their map point, and a linear
// Projection maps the center and span set through the MapController to the view's pixels.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private boolean mSatellite;
	private float mDownX;
	private float mDownY;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint c = mController.mCenter;
			out.x = getWidth() / 2 + (int) ((long) (in.getLongitudeE6() - c.getLongitudeE6()) * getWidth() / mController.mLongitudeSpanE6);
			out.y = getHeight() / 2 - (int) ((long) (in.getLatitudeE6() - c.getLatitudeE6()) * getHeight() / mController.mLatitudeSpanE6);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			GeoPoint c = mController.mCenter;
			int lon = c.getLongitudeE6() + (int) ((long) (x - getWidth() / 2) * mController.mLongitudeSpanE6 / Math.max(1, getWidth()));
			int lat = c.getLatitudeE6() - (int) ((long) (y - getHeight() / 2) * mController.mLatitudeSpanE6 / Math.max(1, getHeight()));
			return new GeoPoint(lat, lon);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mController.mCenter;
	}

	public int getLatitudeSpan() {
		return mController.mLatitudeSpanE6;
	}

	public int getLongitudeSpan() {
		return mController.mLongitudeSpanE6;
	}

	/** Only the plain background's shade changes. */
	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** Overlays (shadows first) are drawn under the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.DKGRAY : Color.LTGRAY);
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Overlays see every event, the last added first, until one consumes it; a release near the
	 * press is a tap, offered the same way to the overlays' onTap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point p = mProjection.toPixels(lp.point, null);
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				int x = p.x + lp.x;
				int y = p.y + lp.y;
				int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x -= hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0;
				y -= vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0;
				child.layout(x, y, x + w, y + h);
			}
		}
	}

	/** Places a child at a map point, moved by x, y pixels; alignment says which of its points sits there. */
	public static class LayoutParams extends FrameLayout.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
