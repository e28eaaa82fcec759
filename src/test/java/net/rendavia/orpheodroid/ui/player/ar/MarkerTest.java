/*
 * Robolectric tests of the AR marker screen that the player factory opens for POI 9. The SDK
 * factory's licence flag is set through a static test switch, and the @After method clears it
 * after every test. Without a licence the screen shows a toast and finishes. With a licence it
 * writes tracking data, places a billboard at fixed scale, rotation and translation, and plays
 * audio on each touch, releasing the earlier player.
 */
package net.rendavia.orpheodroid.ui.player.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velrora.unifeye.UnifeyeFactory;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.site.Site;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {

	/** POI 9, the AR POI, opened as the app opens a POI */
	private static MarkerActivity open(Site site) throws Exception {
		Intent intent = Sample.app().getPlayerIntentFactory().createPlayerIntent(site.getData().getPoi(9));
		// asSubclass fails at once if the factory picks a screen other than the marker one.
		return (MarkerActivity) Sample.start(Class.forName(intent.getComponent().getClassName()).asSubclass(MarkerActivity.class), intent);
	}

	@After
	public void unlicense() {
		// The licence is set through a static call, so it is cleared after every test, passed or
		// failed, before the next one opens the screen.
		UnifeyeFactory.setLicensedForTest(false);
	}

	@Test
	public void refusedLicenceIsReportedAndClosesTheScreen() throws Exception {
		MarkerActivity marker = open(Sample.site("en", "Free tour"));
		assertEquals("AR licence key refused", ShadowToast.getTextOfLatestToast());
		assertTrue(marker.isFinishing());
	}

	@Test
	public void licensedMarkerTracksPlacesTheBillboardAndPlaysTheAudioOnTouch() throws Exception {
		Site site = Sample.site("en", "Free tour");
		UnifeyeFactory.setLicensedForTest(true);
		MarkerActivity marker = open(site);
		String tracking = new String(Files.readAllBytes(new File(site.getConf().getSiteDir(), "TrackingData_ID.xml").toPath()), "UTF-8");
		// The file content is passed as the assertion message, so a failure shows what was
		// written.
		assertTrue(tracking, tracking.contains("<MatrixID>1</MatrixID>"));

		IUnifeyeMobileGeometry billboard = marker.mMobileSDK.getGeometryFromScreenCoordinates(0, 0);
		// A delta of 0 demands exact float values.
		assertEquals(2f, billboard.getMoveScale().getY(), 0);
		assertEquals(1.57f, billboard.getMoveRotation().getX(), 0);
		assertEquals(10f, billboard.getMoveTranslation().getZ(), 0);

		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP at (10, 10) is dispatched, and idle then runs the playback start.
		marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = ReflectionHelpers.getField(marker, "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// Touched again: the audio starts again, the earlier player released
		marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The first player is now in the END state, which Robolectric's shadow reports after
		// release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		player = ReflectionHelpers.getField(marker, "player");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(marker.isFinishing());
	}
}
