/*
 * Robolectric tests of the audio and video home screens. homeAfterDownload downloads the sample
 * site, uses the conf flag to choose which home opens, runs the download screen until it starts an
 * activity, and returns that activity's intent. The tests build the home from that intent, move
 * the main looper's clock forward to drive timers and track ends, read private fields by
 * reflection, and check the activity the app starts next.
 */
package net.rendavia.orpheodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The download of the sample site, then the home it opens (its intent), as the program goes */
	private static Intent homeAfterDownload(boolean video) throws Exception {
		Sample.site("en", "Free tour");
		// Set after Sample.site has loaded the settings, so this value replaces the one they gave.
		ReflectionHelpers.setField(Sample.app().getConf(), "isSiteHomeVideo", video);
		Sample.start(SiteDownloadDataActivity.class, new Intent().putExtra("UPDATE", false).putExtra("PartialMode", false));
		// Up to 20 settle rounds, stopping as soon as an activity is queued. The peek leaves the
		// intent in the queue for next() to take.
		for (int i = 0; i < 20 && shadowOf(Sample.app()).peekNextStartedActivity() == null; i++)
			Sample.settle();
		return Sample.next();
	}

	private static void assertMenuOpened() {
		// next() takes the intent off the queue, so each check sees a new start.
		assertEquals(MenuActivity.class.getName(), Sample.next().getComponent().getClassName());
	}

	private static MotionEvent touch(int action) {
		// One pointer at (1,1) with a down time of 0 and no meta state.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
	}

	private static int shown(ImageView view) {
		// Gives the drawable's resource id, which is compared with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void audioHomeShowsItsImagesOverTheTrackOpensHelpAndTheMenuAtTheEndOrOnSkip() throws Exception {
		Intent intent = homeAfterDownload(false);
		assertEquals(HomeAudioActivity.class.getName(), intent.getComponent().getClassName());
		// a 3 s track: its 3 images take a second each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Built after the 3 s media info is set, so its player reads that duration.
		HomeAudioActivity home = Robolectric.buildActivity(HomeAudioActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView gallery = home.findViewById(R.id.gallerie);
		assertEquals(R.drawable.home_audio_1, shown(gallery));
		// the slide-show timer ticks, then the next image slides in
		for (int i = 0; i < 150 && (int) ReflectionHelpers.getField(home, "currentPhoto") == 1; i++) {
			// Waits up to 150 rounds of 20 ms of real time for the background timer to move
			// currentPhoto off 1.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives the slide-in time to finish before the drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.home_audio_2, shown(gallery));

		home.findViewById(R.id.help).performClick();
		Intent help = Sample.next();
		assertEquals(HomeAudioHTMLActivity.class.getName(), help.getComponent().getClassName());
		WebView page = Robolectric.buildActivity(HomeAudioHTMLActivity.class, help).setup().get().findViewById(R.id.webView);
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		// open throws if the asset is missing, so this checks that the help page exists.
		Sample.app().getAssets().open("help.html").close();

		// Moves the clock past the 3 s track; at its end the home opens the menu and finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertMenuOpened();
		assertTrue(home.isFinishing());

		// The same intent opens a second home, which checks the skip button.
		HomeAudioActivity again = Sample.start(HomeAudioActivity.class, intent);
		again.findViewById(R.id.passer).performClick();
		assertMenuOpened();
	}

	@Test
	public void audioHomeWaitsForALoadUnderWayAndShowsAFailedLoad() throws Exception {
		Site site = Sample.site("en", "Free tour");
		// Another screen is loading the site: the home plays once that load is done
		site.getData().setLoaded(false);
		// With the data marked unloaded and a load under way, the home waits; the visible skip
		// button shows it was laid out anyway.
		site.setLoading(true);
		HomeAudioActivity home = Sample.start(HomeAudioActivity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.passer).getVisibility());

		// A site whose orpheo file can't be read: the error is shown, and the home can be left
		Files.write(new File(site.getConf().getSiteDir(), "orpheo.xml").toPath(), "<ORPHEO_PROJECT>".getBytes("UTF-8"));
		// Marked unloaded again so the next home reads the broken orpheo file.
		site.getData().setLoaded(false);
		ActivityController<HomeAudioActivity> failing = Robolectric.buildActivity(HomeAudioActivity.class).setup();
		Sample.settle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Destroyed so the activity with the failed load does not stay open.
		failing.destroy();
	}

	@Test
	public void videoHomePlaysItsVideoAndOpensTheMenuWhenTouched() throws Exception {
		Intent intent = homeAfterDownload(true);
		assertEquals(HomeVideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<HomeVideoActivity> controller = Robolectric.buildActivity(HomeVideoActivity.class, intent).setup();
		Sample.settle();
		HomeVideoActivity home = controller.get();
		SurfaceView surface = home.findViewById(R.id.home_surface);
		// The fake holder never creates a surface itself, so each callback is invoked by hand to
		// run the home's surfaceCreated.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		// A dialog covers the screen a moment: paused and resumed, its surface kept
		controller.pause().resume();
		ImageView play = home.findViewById(R.id.imageViewplayButton);
		// The press starts playback, checked through the private mMediaPlayer.
		play.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(home, "mMediaPlayer")).isPlaying());
		play.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// A touch on the video surface opens the menu.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertMenuOpened();
	}
}
