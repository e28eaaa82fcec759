package net.rendavia.orpheodroid.ui.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import dataserver.DataServer;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapTest {

	@Test
	public void mapPageOpensTheGoogleMapWhoseBalloonDrawsTheRouteFromTheUser() throws Exception {
		ReflectionHelpers.setField(Sample.site("en", "Free tour").getConf(), "isSiteUseGoogleMap", true);
		LocationManager location = (LocationManager) Sample.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Sample.start(MenuActivity.class, new Intent());
		Intent opened = Sample.next();
		assertEquals(GoogleMapActivity.class.getName(), opened.getComponent().getClassName());
		GoogleMapActivity map = Sample.start(GoogleMapActivity.class, opened);

		// One marker per waypoint whose POI a map tag links (the car park and POI 3 have none)
		MapView view = (MapView) map.findViewById(R.id.googleMapView);
		List<GoogleMyOverlayItem> markers = new ArrayList<GoogleMyOverlayItem>();
		for (Overlay overlay : view.getOverlays())
			if (overlay instanceof GoogleMyItemizedOverlay)
				markers.add(((GoogleMyItemizedOverlay) overlay).getItem(0));
		assertEquals(4, markers.size());
		assertEquals(2, markers.get(1).getPoiCode());

		// The menu turns position following on; a fix is the route's start
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.1001);
		fix.setLongitude(5.9001);
		shadowOf(location).simulateLocation(fix);
		Sample.settle();

		// A tap on POI 2's marker opens its balloon: the disclosure plays the POI and greys the marker
		Point at = view.getProjection().toPixels(markers.get(1).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
		view.findViewById(R.id.balloon_disclosure).performClick();
		assertEquals(AudioPlayerActivity.class.getName(), Sample.next().getComponent().getClassName());
		assertTrue(markers.get(1).getMarker(0) != null);

		// The balloon tap asks the directions stand-in for the walk from the fix to the POI
		view.findViewById(R.id.balloon_inner_layout).performClick();
		Sample.settle();
		Overlay last = view.getOverlays().get(view.getOverlays().size() - 1);
		assertTrue(last instanceof ItineraryRouteOverlay);
		List<GeoPoint> points = ((ItineraryRoute) ReflectionHelpers.getField(last, "mRoute")).getPoints();
		assertEquals(5, points.size());
		assertEquals(43100100, points.get(0).getLatitudeE6());
		assertEquals(5900100, points.get(0).getLongitudeE6());
		assertEquals(markers.get(1).getPoint().getLatitudeE6() / 10, points.get(4).getLatitudeE6() / 10);
		assertEquals(markers.get(1).getPoint().getLongitudeE6() / 10, points.get(4).getLongitudeE6() / 10);

		// No directions can be had: the user is told, twice, and only the route leaves the map
		DataServer.start().stop();
		for (int i = 0; i < 2; i++) {
			view.findViewById(R.id.balloon_inner_layout).performClick();
			Sample.settle();
			assertEquals(map.getString(R.string.LoadingErrorMessage), ShadowToast.getTextOfLatestToast());
		}
		int waypoints = 0;
		for (Overlay overlay : view.getOverlays()) {
			assertTrue(!(overlay instanceof ItineraryRouteOverlay));
			waypoints += overlay instanceof GoogleMyItemizedOverlay ? 1 : 0;
		}
		assertEquals(4, waypoints);

		// Left, the map stops following the device's location
		new Instrumentation().callActivityOnPause(map);
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}
}
