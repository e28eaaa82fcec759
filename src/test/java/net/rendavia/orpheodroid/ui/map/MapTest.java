/*
 * Renders the first map of the sample site with native graphics on a 640x480 dp screen and checks
 * where its tags land and what tapping them does. openMapPage loads the site, starts the menu and
 * keeps its MyMapView and the site's first map in fields, so each test calls it first. Tag points
 * come from getTagPoint and taps go through the view's own touch handling, so positions, drawing
 * and hit testing are all checked through the same path.
 */
package net.rendavia.orpheodroid.ui.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.map.GPSPosition;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp") // the map's whole width on screen
public class MapTest {

	private MyMapView mView;
	private Map mMap;

	private void openMapPage() throws Exception {
		Sample.site("en", "Free tour");
		mView = (MyMapView) Sample.start(MenuActivity.class, new Intent()).findViewById(R.id.myMapView);
		// The map page shows map 0 of the site, so tag indices below refer to its tag list.
		mMap = Sample.app().getSite().getMaps().getMap(0);
	}

	static void tap(View view, float x, float y) throws Exception {
		// Both events share a down time and are 50 ms apart, which the view sees as one short tap;
		// settling then runs any work it posts.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Sample.settle();
	}

	@Test
	public void tagsAreDrawnWhereTheirPositionsSay() throws Exception {
		openMapPage();
		List<Tag> tags = mMap.getTags();
		// The GPS tag of POI 10 lies at three quarters of the width and a quarter of the height
		Point gps = mMap.getTransformedPoint((GPSPosition) tags.get(2).getPosition());
		// Transformed points are in millionths of the map's size: three quarters of the width and
		// a quarter of the height give 750000 and 250000.
		assertEquals(new Point(750000, 250000), gps);
		// The image covers the view (SiteFitMapToXY off), centred
		float scale = Math.max(mView.getWidth() / 480f, mView.getHeight() / 320f);
		float[][] at = { { 0.2f, 0.75f }, { 0.5f, 0.5f }, { 0.75f, 0.25f } };
		Bitmap screen = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(screen));
		for (int i = 0; i < at.length; i++) {
			PointF point = mView.getTagPoint(tags.get(i));
			// A 1 px tolerance absorbs float rounding in the view's own transform.
			assertEquals((mView.getWidth() - 480 * scale) / 2 + at[i][0] * 480 * scale, point.x, 1);
			assertEquals((mView.getHeight() - 320 * scale) / 2 + at[i][1] * 320 * scale, point.y, 1);
			// the tag image (red square) is drawn there
			assertEquals(Color.rgb(209, 73, 91), screen.getPixel((int) point.x, (int) point.y + 8));
		}
	}

	@Test
	public void tagTapsOpenThePlayerTheChildrenListOrTheLinkedMap() throws Exception {
		openMapPage();
		List<Tag> tags = mMap.getTags();
		PointF welcome = mView.getTagPoint(tags.get(0));
		// The first tag links a POI with no children, so tapping it opens the audio player for POI
		// 1.
		tap(mView, welcome.x, welcome.y);
		Intent player = Sample.next();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1, player.getIntExtra("PoiCode", 0));

		PointF reef = mView.getTagPoint(tags.get(2));
		tap(mView, reef.x, reef.y);
		ListView children = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_popup);
		assertEquals(2, children.getAdapter().getCount());
		// The popup is dismissed so the next tap reaches the map and not the dialog.
		ShadowDialog.getLatestDialog().dismiss();

		// The map's grandparent holds the map's navigation buttons.
		View root = (View) mView.getParent().getParent();
		PointF garden = mView.getTagPoint(tags.get(3));
		tap(mView, garden.x, garden.y);
		// After the tag's linked map opens, the left button shows and the right one stays hidden.
		assertEquals(View.VISIBLE, root.findViewById(R.id.mapButtonLeft).getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.mapButtonRight).getVisibility());
	}
}
