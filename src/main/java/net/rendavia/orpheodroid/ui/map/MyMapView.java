/*
 * Shows one map of the site: setMap loads the map image and one image per tag, fit sizes the map
 * to the view, and onDraw paints the map and then each tag at the point getTagPoint derives from
 * the same scale and offset. Touch events become either a pan, which moves the offset within
 * bounds, or a tap, which tap() hit-tests against the tags from the last drawn to the first. A
 * tapped tag asks the MapFragment to show another map, plays a POI, or opens a dialog that browses
 * a POI's children one level at a time.
 */
package net.rendavia.orpheodroid.ui.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.map.GPSPosition;
import net.rendavia.orpheodroid.model.map.ImagePosition;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.MapLink;
import net.rendavia.orpheodroid.model.map.NormalizedPosition;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagPosition;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Draws a map image covering the view (stretched with SiteFitMapToXY) and its tags, each tag image
 * centred on its position. A drag pans the part of the image outside the view; a tap on a tag
 * follows its link.
 */
public class MyMapView extends View {

	static final String TAG = "MyMapView";

	private Site mSite;
	private MapFragment mFragment;
	private Map mMap;
	private Bitmap mBitmap;
	/**
	 * Kept index-aligned with mTagBitmaps: setMap fills both from the same list, and onDraw and
	 * tap read entry i of each together.
	 */
	private List<Tag> mTags = new ArrayList<Tag>();
	private List<Bitmap> mTagBitmaps = new ArrayList<Bitmap>();
	/**
	 * Scale and offset turn image pixels into view pixels (view = offset + image * scale); mDown
	 * holds where the finger went down, for the drag threshold, and mLast holds the previous
	 * event, for the pan step.
	 */
	private float mScaleX, mScaleY, mOffsetX, mOffsetY, mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Popup for a POI's children, created on a tap and refilled by showPopupList while it stays
	 * open.
	 */
	private Dialog mDialog;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.RED);
	}

	/**
	 * Must be called before setMap, because loadBitmap reads the site configuration; tap reports
	 * map links to the fragment.
	 */
	public void setData(Site site, MapFragment fragment) {
		mSite = site;
		mFragment = fragment;
	}

	/**
	 * A null map clears the image and the tags, so onDraw draws nothing. One entry is added per
	 * tag, null when the tag has no image, so both lists keep the same length.
	 */
	public void setMap(Map map) {
		mMap = map;
		mBitmap = map == null ? null : loadBitmap(map.getImageRelativePath(), map.getImageFilename());
		mTags = map == null || map.getTags() == null ? new ArrayList<Tag>() : map.getTags();
		mTagBitmaps.clear();
		for (Tag tag : mTags)
			mTagBitmaps.add(loadBitmap(tag.getImageRelativePath(), tag.getImageFilename()));
		// fit does nothing while the view has no size yet; onSizeChanged runs it again once the
		// view is laid out.
		fit();
		invalidate();
	}

	/**
	 * Returns null for a null name, and a null path means the site root. With embedded data the
	 * bitmap comes from the configuration's resources; otherwise it is decoded from the site
	 * directory, and BitmapFactory gives null for a missing or unreadable file.
	 */
	private Bitmap loadBitmap(String relativePath, String name) {
		if (name == null)
			return null;
		if (relativePath == null)
			relativePath = "";
		SiteConf conf = mSite.getConf();
		return conf.hasEmbeddedData() ? conf.resourceBitmap(name, relativePath) : BitmapFactory.decodeFile(conf.getSiteDirString() + relativePath + name);
	}

	/**
	 * With isFitMapToXY each axis fills the view on its own; otherwise the larger factor is used
	 * on both axes, so the image covers the view, and the overflow is split evenly between the two
	 * sides. Example: a 1000x500 view and a 2000x2000 image give 0.5 and 0.25, so 0.5 is used on
	 * both axes, giving offsets 0 and (500 - 1000) / 2 = -250.
	 */
	private void fit() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		mScaleX = (float) getWidth() / mBitmap.getWidth();
		mScaleY = (float) getHeight() / mBitmap.getHeight();
		if (!mSite.getConf().isFitMapToXY())
			mScaleX = mScaleY = Math.max(mScaleX, mScaleY);
		mOffsetX = (getWidth() - mBitmap.getWidth() * mScaleX) / 2;
		mOffsetY = (getHeight() - mBitmap.getHeight() * mScaleY) / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Where the tag is drawn in this view, from its normalized, image or GPS position; null when
	 * it cannot be placed.
	 */
	public PointF getTagPoint(Tag tag) {
		TagPosition position = tag.getPosition();
		float x, y;
		if (mBitmap == null)
			return null;
		// u and v are fractions of the image size.
		if (position instanceof NormalizedPosition) {
			x = ((NormalizedPosition) position).getU() * mBitmap.getWidth();
			y = ((NormalizedPosition) position).getV() * mBitmap.getHeight();
		} else if (position instanceof ImagePosition) {
			x = ((ImagePosition) position).getX();
			y = ((ImagePosition) position).getY();
		} else if (position instanceof GPSPosition) {
			// The transformed point holds image fractions in millionths: 500000 on a
			// 2000-pixel-wide image gives x 1000. A null point, an unknown position type or a
			// missing map image leaves the tag unplaced.
			Point point = mMap.getTransformedPoint((GPSPosition) position);
			if (point == null)
				return null;
			x = point.x / 1E6f * mBitmap.getWidth();
			y = point.y / 1E6f * mBitmap.getHeight();
		} else
			return null;
		// Same offset and scale that onDraw applies to the map, so a tag stays on its spot while
		// the map pans.
		return new PointF(mOffsetX + x * mScaleX, mOffsetY + y * mScaleY);
	}

	/**
	 * 12 density-independent pixels, for example 24 px at density 2; used as the radius of the dot
	 * for a tag without an image and as the half-size of that tag's tap box.
	 */
	private float tagRadius() {
		return 12 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null)
			return;
		// Only the map goes through the scaled canvas; tags are drawn afterwards in view pixels,
		// so their images keep their own size.
		canvas.save();
		canvas.translate(mOffsetX, mOffsetY);
		canvas.scale(mScaleX, mScaleY);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
		// Later tags are drawn over earlier ones, which is why tap searches from the end.
		for (int i = 0; i < mTags.size(); i++) {
			PointF point = getTagPoint(mTags.get(i));
			Bitmap icon = mTagBitmaps.get(i);
			if (point == null)
				continue;
			// A tag image is centred on its point; without an image, a dot of tagRadius marks the
			// point.
			if (icon != null)
				canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, mPaint);
			else
				canvas.drawCircle(point.x, point.y, tagRadius(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A gesture becomes a drag once the finger is farther than the system touch slop from
		// where it went down, and it stays a drag until the next ACTION_DOWN, so lifting the
		// finger then never taps.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				mDragging = true;
			if (mDragging && mBitmap != null) {
				// Each move shifts the offset by the finger's step, clamped between (view size -
				// scaled image size) and 0, so no image edge enters the view. With the 1000x500
				// view and 2000x2000 image above, offsetY stays within -500..0; with isFitMapToXY
				// the range is 0..0, so nothing pans.
				mOffsetX = Math.min(0, Math.max(getWidth() - mBitmap.getWidth() * mScaleX, mOffsetX + event.getX() - mLastX));
				mOffsetY = Math.min(0, Math.max(getHeight() - mBitmap.getHeight() * mScaleY, mOffsetY + event.getY() - mLastY));
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging)
				tap(event.getX(), event.getY());
			break;
		}
		// Returning true for every event, ACTION_DOWN included, keeps this view receiving the rest
		// of the gesture.
		return true;
	}

	/**
	 * Follows the link of the topmost tag under the point: a map link shows that map, a POI link
	 * plays the POI, or lists its children when it has no content of its own.
	 */
	private void tap(float x, float y) {
		// The hit box is the tag image's rectangle, or a square of tagRadius around a dot. Only
		// the first tag hit is handled, and the method returns after it whatever its link type.
		for (int i = mTags.size() - 1; i >= 0; i--) {
			PointF point = getTagPoint(mTags.get(i));
			Bitmap icon = mTagBitmaps.get(i);
			float halfWidth = icon != null ? icon.getWidth() / 2f : tagRadius();
			float halfHeight = icon != null ? icon.getHeight() / 2f : tagRadius();
			if (point == null || Math.abs(x - point.x) > halfWidth || Math.abs(y - point.y) > halfHeight)
				continue;
			Log.d(TAG, "tag tapped: " + mTags.get(i).getTitle());
			if (mTags.get(i).getLink() instanceof MapLink) {
				mFragment.showMap(((MapLink) mTags.get(i).getLink()).getMap());
			} else if (mTags.get(i).getLink() instanceof PoiLink) {
				Poi poi = mSite.getData().getPoi(((PoiLink) mTags.get(i).getLink()).getPoi());
				// A missing or hidden POI ends the tap without playing anything.
				if (poi == null || poi.isHidden())
					return;
				// A POI of type EMPTY with children opens the dialog on its own children; any
				// other POI goes to the player.
				if (poi.getChildren() != null && poi.getChildren().size() > 0 && poi.getType() == Poi.PoiType.EMPTY) {
					mDialog = new Dialog(getContext());
					mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDialog.setContentView(R.layout.list_popup_map);
					mDialog.setCanceledOnTouchOutside(true);
					showPopupList(poi, poi);
					mDialog.show();
				} else
					play(poi);
			}
			return;
		}
	}

	/**
	 * The player intent factory may give no intent for a POI; the return value tells the popup
	 * list whether anything was started.
	 */
	private boolean play(Poi poi) {
		Intent intent = ((OrpheoApplication) getContext().getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
		if (intent != null)
			getContext().startActivity(intent);
		return intent != null;
	}

	/**
	 * Fills the popup with the children of poi, as the keypad does; the back button returns to the
	 * children of root, a tap on the title closes the popup.
	 */
	private void showPopupList(final Poi root, Poi poi) {
		List<Poi> children = poi.getChildren();
		// One row per child, holding the child's thumbnail (loaded from the site root) and the
		// child's own children, which decide the arrow accessory and whether a tap drills down.
		final Item[] items = new Item[children.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = new Item(poi, children.get(i), loadBitmap(null, children.get(i).getThumbnailImage()), children.get(i).getChildren());
		TextView title = (TextView) mDialog.findViewById(R.id.title_popup);
		title.setText(poi.getTitle());
		title.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		View back = mDialog.findViewById(R.id.title_button_back);
		// Back is hidden at the root level, and when shown it jumps straight back to root rather
		// than one level up.
		back.setVisibility(poi == root ? View.INVISIBLE : View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPopupList(root, root);
			}
		});
		ListView list = (ListView) mDialog.findViewById(R.id.list_popup);
		// Layout id 0 is never inflated because getView inflates list_popup_map_item itself,
		// reusing convertView when one is given.
		list.setAdapter(new ArrayAdapter<Item>(getContext(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_popup_map_item, parent, false);
				ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnailImageView);
				((TextView) view.findViewById(R.id.titleTextView)).setText(items[position].poi.getTitle());
				thumbnail.setImageBitmap(items[position].icon);
				thumbnail.setVisibility(items[position].icon != null ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.thumbnailAccessory).setVisibility(items[position].childrenChildren != null && items[position].childrenChildren.size() > 0 ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A child is played whenever the factory gives it an intent; only when there is no
				// intent and the child has children does the list switch to those children.
				if (!play(items[position].poi) && items[position].childrenChildren != null && items[position].childrenChildren.size() > 0)
					showPopupList(root, items[position].poi);
			}
		});
	}

	/**
	 * A row of the popup list of a POI's children (also used by the keypad).
	 */
	public static class Item {
		public Poi poi;
		public Bitmap icon;
		public List<Poi> childrenChildren;

		public Item(Poi parent, Poi poi, Bitmap icon, List<Poi> childrenChildren) {
			this.poi = poi;
			this.icon = icon;
			this.childrenChildren = childrenChildren;
		}
	}
}
