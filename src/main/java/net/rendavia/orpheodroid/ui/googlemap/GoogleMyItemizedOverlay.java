/*
 * Holds POI marker items for the balloon overlay, labels each marker with its POI code, and turns
 * taps into actions. A balloon tap makes the item's point the destination of the shared Itinerary
 * and requests the route. A disclosure tap grays the marker, records the code in the shade list
 * shared with the activity, and opens the POI's player. Items must be added through addOverlay,
 * which calls populate so the base class reads them back through size and createItem.
 */
package net.rendavia.orpheodroid.ui.googlemap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class GoogleMyItemizedOverlay extends GoogleBalloonItemizedOverlay<GoogleMyOverlayItem> {

	private ArrayList<GoogleMyOverlayItem> mOverlays = new ArrayList<GoogleMyOverlayItem>();

	private static final int TITLE_MARGIN = 10;
	private static final int FONT_SIZE = 28;
	/**
	 * Raises the balloon 6 px less than the marker height.
	 */
	private static final int offsetBallon = -6;

	private Context mContext;
	private Site mSite;
	private int markerHeight;
	private ArrayList<Integer> mShadePOIs;
	private MapView mMap;
	Itinerary mItinerary;

	public GoogleMyItemizedOverlay(Drawable defaultMarker, Context context, Site site, MapView map, int markerheight,
			ArrayList<Integer> shadePOIs, Itinerary itinerary) {
		// boundCenterBottom anchors the marker's bottom center on the item's point.
		super(boundCenterBottom(defaultMarker), map, markerheight + offsetBallon);
		mContext = context;
		mSite = site;
		markerHeight = markerheight;
		mShadePOIs = shadePOIs;
		mMap = map;
		mItinerary = itinerary;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// Each code is centered on its marker with the baseline markerHeight/2 - 10 px above the
		// point, e.g. a 60 px marker puts it 20 px above.
		for (GoogleMyOverlayItem item : mOverlays) {
			GeoPoint point = item.getPoint();
			Point markerBottomCenterCoords = new Point();
			mapView.getProjection().toPixels(point, markerBottomCenterCoords);

			TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paintText.setARGB(255, 255, 255, 255);
			paintText.setTextSize(FONT_SIZE);
			paintText.setTextAlign(Paint.Align.CENTER);

			// Draw the POI code on the marker
			canvas.drawText("" + item.getPoiCode(), markerBottomCenterCoords.x, markerBottomCenterCoords.y - markerHeight / 2 + TITLE_MARGIN,
					paintText);

		}
	}

	@Override
	protected GoogleMyOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(GoogleMyOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate reads size and createItem again, so each added item is indexed before the next
		// draw or tap.
		populate();
	}

	@Override
	protected boolean onBalloonTap(int index, GoogleMyOverlayItem item) {
		// Origin A stays whatever the activity last set from a location fix.
		mItinerary.B = item.getPoint();
		hideAllBalloons();
		mItinerary.draw();

		return true;
	}

	@Override
	protected boolean onDisclosureTap(int index, GoogleMyOverlayItem item) {

		Bitmap bmpShade = toGrayscale(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_button_hd));

		Drawable marker = new BitmapDrawable(mContext.getResources(), bmpShade);

		// The grayscale marker shows at once; after recreation, shading comes from the shade list.
		item.setMarker(boundCenterBottom(marker));

		// This is the same list object the activity saves, so a code tapped twice appears twice.
		mShadePOIs.add(item.getPoiCode());

		Poi poi = mSite.getData().getPoi(item.getPoiCode());

        Intent intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);

		// No player is started when the factory returns null.
		if (intent != null) {
			mContext.startActivity(intent);
		}

		return true;
	}

	public ArrayList<Integer> getShadePOIs() {
		return mShadePOIs;
	}

	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

}
