/*
 * Opens the AR view the way the Google map does, in landscape with LLA tracking turned on in the
 * site's configuration, and checks that a refused AR licence closes the view with a toast while a
 * licensed one shows only the waypoints within the seek bar's distance. The licence flag set with
 * setLicensedForTest is static, so the @After method resets it after every test.
 */
package net.rendavia.orpheodroid.ui.llatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrora.unifeye.UnifeyeFactory;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.Waypoint;
import net.rendavia.orpheodroid.ui.googlemap.GoogleMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

	/** The AR view as the Google map opens it: in landscape, with SiteUseLLATracking */
	private static ARViewActivity open() throws Exception {
		ReflectionHelpers.setField(Sample.site("en", "Free tour").getConf(), "isSiteUseLLATracking", true);
		// "+land" adds landscape to the current qualifiers, and in this orientation the map starts
		// ARViewActivity, which the next intent must name.
		RuntimeEnvironment.setQualifiers("+land");
		Sample.start(GoogleMapActivity.class, new Intent());
		Intent ar = Sample.next();
		assertEquals(ARViewActivity.class.getName(), ar.getComponent().getClassName());
		return Sample.start(ARViewActivity.class, ar);
	}

	@After
	public void unlicense() {
		// Reset after each test, so a test that does not grant the licence sees it refused.
		UnifeyeFactory.setLicensedForTest(false);
	}

	@Test
	public void refusedLicenceIsReportedAndClosesTheView() throws Exception {
		ARViewActivity ar = open();
		assertEquals("AR licence key refused", ShadowToast.getTextOfLatestToast());
		assertTrue(ar.isFinishing());
	}

	@Test
	public void licensedViewShowsTheWaypointsWithinTheChosenDistance() throws Exception {
		UnifeyeFactory.setLicensedForTest(true);
		ARViewActivity ar = open();
		// From the site's user position (43.1000, 5.9000): POI 1 is 41 m away, 3 412 m, 2 464 m, 7 665 m, 9 856 m
		((SeekBar) ar.findViewById(R.id.ar_seekbar)).setProgress(450);
		List<Integer> shown = new ArrayList<Integer>();
		for (Map.Entry<IUnifeyeMobileGeometry, Waypoint> billboard : ar.mBillboards.entrySet())
			if (billboard.getKey().isVisible())
				shown.add(billboard.getValue().getPoiCode());
		// Every waypoint gets a billboard whatever the distance; the seek bar only changes which
		// are visible.
		assertEquals(5, ar.mBillboards.size());
		assertEquals(List.of(1, 3), shown);
		assertEquals("Maximum distance: 450 m", ((TextView) ar.findViewById(R.id.ar_current_distance_max)).getText().toString());
	}
}
