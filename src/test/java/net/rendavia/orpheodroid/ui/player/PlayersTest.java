/*
 * Robolectric tests of the player screens that the app's player intent factory picks for POIs of
 * the sample site: audio, video, text, slideshow, HTML and tour pages. Each test first assigns the
 * static site field, which intent and read use, so they must not run before it is set. open builds
 * the factory's intent for a POI code and follow starts whatever activity class its component
 * names. until polls a condition while idling the main looper, and tap sends a down/up pair and
 * then advances the looper clock.
 */
package net.rendavia.orpheodroid.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.VideoPoi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.html.EnigmeInterface;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.utils.viewflow.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

	private static Site site;

	/** The player the app's factory picks for a POI of the sample site, started and settled */
	private static Activity open(int code) throws Exception {
		// Works only for codes present in the current site, since intent looks the POI up there.
		return follow(intent(code));
	}

	private static Intent intent(int code) {
		return Sample.app().getPlayerIntentFactory().createPlayerIntent(site.getData().getPoi(code));
	}

	private static Activity follow(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named component is not an Activity.
		return Sample.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The video player of a POI once its surface is there */
	private static MoviePlayerActivity playing(int code) throws Exception {
		// The cast requires a POI the factory sends to the movie player. Robolectric's fake holder
		// never creates a surface, so every registered callback gets surfaceCreated by hand, and
		// idle then runs the playback work it posted.
		MoviePlayerActivity movie = (MoviePlayerActivity) open(code);
		SurfaceView surface = movie.findViewById(R.id.movieplayer_surface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		return movie;
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_window)).getText().toString();
	}

	private static String read(String path) throws Exception {
		// Reads the file relative to the site directory as UTF-8, the form the screens are
		// compared against.
		return new String(Files.readAllBytes(new File(site.getConf().getSiteDir(), path).toPath()), "UTF-8");
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 150 tries 20 ms apart, about 3 s of real time. The looper is idled on each try so
		// work from background threads gets posted. If the condition is still false at the end,
		// the final assert fails.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void tap(View view) {
		// Both events are at (5, 5) with a down time of 0. The 400 ms advance lets any tap
		// handling that was posted with a delay run before the caller checks visibility.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void audioPlayerShowsTheTagPicturesAndPlaysPausesSeeksAndGoesToTheNextAudioWhoseYellowButtonOpensItsInfo() throws Exception {
		site = Sample.site("en", "Free tour");
		ReflectionHelpers.setField(site.getConf(), "isSiteCopyrightAvailable", true);
		// Every media source reports a 60000 ms duration and no preparation delay, so seek
		// positions are predictable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class, intent(1)).setup();
		AudioPlayerActivity audio = player.get();
		assertEquals("1 Welcome", title(audio));
		// the 2 pictures of the MP3's tags, captioned with the parts of its TITLE, each up to the second its ALBUM part gives
		ViewFlow pictures = audio.findViewById(R.id.viewflow);
		TextView caption = audio.findViewById(R.id.audioplayer_textView);
		until(() -> pictures.getAdapter() != null && caption.getText().toString().equals("(c) Abysses, photo 1"));
		assertEquals(2, pictures.getAdapter().getCount());
		// Advancing the clock past the second mark taken from the tags moves the flow to picture 2
		// and its caption.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		until(() -> pictures.getSelectedItemPosition() == 1 && caption.getText().toString().equals("(c) Abysses, photo 2"));
		SeekBar timeline = audio.findViewById(R.id.mediacontroller_timelineSeekBar);
		// A user drag to 500 is expected to land at 30000 ms, half of the 60000 ms duration set
		// above.
		shadowOf(timeline).getOnSeekBarChangeListener().onProgressChanged(timeline, 500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, audio.getCurrentPosition());
		audio.findViewById(R.id.mediacontroller_infoButton).performClick();
		// The info dialog lists both picture captions separated by "/".
		assertEquals("Hall, first picture/Aquarium, second picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertTrue(audio.isPlaying());
		audio.findViewById(R.id.mediacontroller_playButton).performClick();
		assertFalse(audio.isPlaying());
		audio.findViewById(R.id.mediacontroller_playButton).performClick();
		assertTrue(audio.isPlaying());

		audio.findViewById(R.id.mediacontroller_textButton).performClick();
		assertTrue(Sample.next().getStringExtra("URL").endsWith("html/en/1.html"));
		// Paused a second, then left for the next audio
		audio.findViewById(R.id.mediacontroller_playButton).performClick();
		Thread.sleep(1000);
		audio.findViewById(R.id.mediacontroller_forwardButton).performClick();
		assertTrue(audio.isFinishing());
		player.destroy();
		Intent next = Sample.next();
		assertEquals(2, next.getIntExtra("PoiCode", 0));
		player = Robolectric.buildActivity(AudioPlayerActivity.class, next).setup();
		Sample.settle();
		assertEquals("2 The great aquarium", title(player.get()));
		// The closed player's picture loop has ended, so the next player's tasks run and load its pictures
		ViewFlow nextPictures = player.get().findViewById(R.id.viewflow);
		// The adapter is set only once the new player's picture tasks have run.
		until(() -> nextPictures.getAdapter() != null);
		player.get().findViewById(R.id.mediacontroller_yellow).performClick();
		player.destroy();
		// The yellow button of POI 2 opens info POI 20, whose HTML is loaded as data rather than
		// by URL.
		HTMLActivity info = (HTMLActivity) follow(Sample.next());
		assertEquals("Opening hours", title(info));
		assertEquals(read("info/en/20.html"), shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void videoPlayerPlaysOnItsSurfaceWithTheControllerAndTheSystemPlayerGetsTheVideoFile() throws Exception {
		site = Sample.site("en", "Free tour");
		// POI 3 is the Diving video.
		MoviePlayerActivity movie = playing(3);
		assertEquals("Diving", title(movie));
		assertTrue(movie.isPlaying());
		// A dialog covers it a moment: it plays on
		new Instrumentation().callActivityOnPause(movie);
		new Instrumentation().callActivityOnResume(movie);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(movie.isPlaying());
		movie.findViewById(R.id.mediacontroller_playButton).performClick();
		assertFalse(movie.isPlaying());
		// The bookmark is recorded in the site's bookmarks under code 3.
		movie.findViewById(R.id.mediacontroller_bookmarkButton).performClick();
		assertTrue(site.getBookmarks().isBookmarked(3));
		movie.findViewById(R.id.mediacontroller_textButton).performClick();
		Intent page = Sample.next();
		assertTrue(page.getStringExtra("URL").endsWith("html/en/3.html"));
		assertEquals("Diving", title(follow(page)));
		// Another video's generated text page has a code and a title of its own
		site.getData().addPoi(new VideoPoi(13, "Kelp forest", "3.png", "3.mp4", "video/en/", false, false, 0, 0, 0, 0, null, "default", ""));
		playing(13).findViewById(R.id.mediacontroller_textButton).performClick();
		assertEquals("Kelp forest", title(follow(Sample.next())));

		ReflectionHelpers.setField(site.getConf(), "isSiteUseDefaultAndroidPlayer", true);
		Intent system = intent(3);
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertEquals(Uri.fromFile(new File(site.getConf().getSiteDir(), "video/en/3.mp4")), system.getData());
		assertEquals("video/*", system.getType());
	}

	@Test
	public void textPlayerShowsTheTextFileAndSlideshowShowsThePhotosWhoseCaptionATapHidesForThreeSeconds() throws Exception {
		site = Sample.site("en", "Free tour");
		Activity text = open(4);
		assertEquals("History of the place", title(text));
		// The text screen shows the file's content unchanged.
		assertEquals(read("text/en/4.txt"), ((TextView) text.findViewById(R.id.textplayer_textView)).getText().toString());

		// POI 8 opens the slideshow with two photos, and the first caption is loaded into the web
		// view as data.
		DiaporamaActivity slideshow = (DiaporamaActivity) open(8);
		assertEquals("Photo gallery", title(slideshow));
		ViewFlow photos = slideshow.findViewById(R.id.milcendeauViewflow);
		assertEquals(2, photos.getAdapter().getCount());
		WebView caption = slideshow.findViewById(R.id.milcendeauWebView);
		View dots = slideshow.findViewById(R.id.milcendeauViewflowindic);
		assertTrue(shadowOf(caption).getLastLoadDataWithBaseURL().data.contains("Jellyfish"));
		assertEquals(View.VISIBLE, dots.getVisibility());
		// A tap on the current photo hides both the caption and the page dots. After 3000 ms of
		// looper time both are visible again.
		tap(photos.getSelectedView().findViewById(R.id.imgView));
		assertEquals(View.INVISIBLE, caption.getVisibility());
		assertEquals(View.INVISIBLE, dots.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(View.VISIBLE, dots.getVisibility());
	}

	@Test
	public void pagesLoadTheHtmlTheKrpanoTourAndTheEnigmaBridgeKeepsLettersAndOpensPois() throws Exception {
		site = Sample.site("en", "Free tour");
		HTMLActivity html = (HTMLActivity) open(5);
		assertEquals("The creatures", title(html));
		WebView page = html.findViewById(R.id.webView);
		assertEquals(read("pages/en/5.html"), shadowOf(page).getLastLoadDataWithBaseURL().data);
		// The base URL is the page's own folder in the site directory, so relative links in the
		// page resolve there.
		assertEquals("file://" + site.getConf().getSiteDirString() + "pages/en/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

		// A page the site has no POI for, as a game's
		ActivityController<HTMLActivity> game = Robolectric.buildActivity(HTMLActivity.class,
				new Intent().putExtra("PoiCode", 999).putExtra("URL", new File(site.getConf().getSiteDir(), "pages/en/5.html").getPath())).setup();
		assertEquals("file:///android_asset/", shadowOf((WebView) game.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl);

		ActivityController<HTMLActivity> screen = Robolectric.buildActivity(HTMLActivity.class, intent(6)).setup();
		HTMLActivity krpano = screen.get();
		WebView tour = krpano.findViewById(R.id.webView);
		// Left for the home screen and back: the tour is still there
		screen.pause().stop().restart().start().resume();
		// Canonical paths are compared so that differences in path spelling between the URI and
		// the site file do not matter.
		assertTrue(new File(Uri.parse(shadowOf(tour).getLastLoadedUrl()).getPath()).getCanonicalPath()
				.equals(new File(site.getConf().getSiteDir(), "krpano/pano/virtualtour.html").getCanonicalPath()));
		// The page reaches the letters through the JavaScript interface registered as MyEnigme.
		EnigmeInterface enigma = (EnigmeInterface) shadowOf(tour).getJavascriptInterface("MyEnigme");
		enigma.setChar(0, "A");
		enigma.setChar(2, "Y");
		assertEquals("Y", enigma.getChar(2));
		// Letters are kept by position, and each unset position of the four shows as "?".
		assertEquals("A?Y?", enigma.getChars());
		// The letters are stored in the static OrpheoApplication.enigme array, which is not tied
		// to this screen.
		assertEquals("A", OrpheoApplication.enigme[0]);
		// openPoi starts the text player for POI 4 and finishes the tour screen.
		enigma.openPoi(4);
		assertEquals(TextPlayerActivity.class.getName(), Sample.next().getComponent().getClassName());
		assertTrue(krpano.isFinishing());
	}
}
