/*
 * Robolectric tests of the download. Some walk the screens from the launcher through the language
 * and tour choices to the home. Others call SiteDownloadData directly to check when new data is
 * seen, what it downloads and when it fails. The site under stubs/site/abysses, which the data
 * server serves, is edited in place; every test that changes it restores the saved bytes in a
 * finally block, because later tests read the same files.
 */
package net.rendavia.orpheodroid.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import dataserver.DataServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.DataFile;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** Follows the app from the launcher to the next screen it opens by itself */
	private static Activity follow(Intent intent) throws Exception {
		// The class named by the intent's component is started and left to settle.
		return Sample.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	private static void tap(Activity options, String shown) {
		ListView list = (ListView) options.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			if (row.getText().toString().equals(shown)) {
				// Position and id are both the row's index.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	/** From the launcher: a language, then a tour of it, then the download opens the audio home */
	private static Activity chooseAndDownload(String language, String tour) throws Exception {
		// A start with no extras goes through the language and tour screens.
		Sample.start(SiteConfLoadingActivity.class, new Intent());
		Activity languages = follow(Sample.next());
		tap(languages, language);
		Activity tours = follow(Sample.next());
		tap(tours, tour);
		Intent download = Sample.next();
		assertEquals(SiteDownloadDataActivity.class.getName(), download.getComponent().getClassName());
		follow(download);
		// Up to 20 settle rounds, until the download screen starts the home.
		for (int i = 0; i < 20 && shadowOf(Sample.app()).peekNextStartedActivity() == null; i++)
			Sample.settle();
		return follow(Sample.next());
	}

	@Test
	public void chosenTourIsDownloadedThenUpToDateStartSkipsTheDownload() throws Exception {
		// Only the server and Wi-Fi are set up, so the whole download runs through the screens.
		Sample.serve();
		Sample.wifi(true);
		Activity home = chooseAndDownload("en", "Free tour");

		assertTrue(home instanceof HomeAudioActivity);
		SiteConf conf = Sample.app().getConf();
		assertEquals("en", conf.getLanguage());
		assertEquals("Free tour", conf.getLabel());
		// Checks one downloaded file, one file extracted from the krpano zip, and the SHASH file.
		assertTrue(new File(conf.getSiteDir(), "audio/en/1.mp3").isFile());
		assertTrue(new File(conf.getSiteDir(), "krpano/pano/virtualtour.html").isFile());
		assertTrue(new File(conf.getSiteDir(), "SHASH").isFile());
		conf.readStatus("Free tour");
		assertEquals(SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());

		// Second start: the data is up to date and the server has nothing new
		Sample.start(SiteConfLoadingActivity.class, new Intent());
		Activity languages = follow(Sample.next());
		tap(languages, "en");
		tap(follow(Sample.next()), "Free tour");
		Sample.settle();
		Intent next = Sample.next();
		assertEquals(HomeAudioActivity.class.getName(), next.getComponent().getClassName());

		// The download notification opens the download screen with no extras: a full download
		Activity download = follow(new Intent(Sample.app(), SiteDownloadDataActivity.class));
		// Waits up to 20 settle rounds for the full download to finish and close its screen.
		for (int i = 0; i < 20 && !download.isFinishing(); i++)
			Sample.settle();
		assertTrue(download.isFinishing());
	}

	@Test
	public void changedServerFileIsNewDataAndAReissuedZipWithAFolderIsExtractedAgain() throws Exception {
		// Sample.site downloads the site first, so the data begins up to date.
		SiteConf conf = Sample.site("en", "Free tour").getConf();
		NotificationHelper notification = new NotificationHelper(Sample.app());
		notification.createNotification();
		SiteDownloadData data = new SiteDownloadData(Sample.app(), conf, false, notification, false);
		assertTrue(!data.isNewDataAvailable());
		// The text of POI 4 changes on the server, and with it the SHA the orpheo file gives it
		File orpheo = new File("stubs/site/abysses/orpheo.xml");
		byte[] saved = Files.readAllBytes(orpheo.toPath());
		try {
			// In the replacement, $1 keeps the matched prefix and 0000 becomes the new hash, so
			// only the first SHA after text/en/ changes.
			Files.write(orpheo.toPath(), new String(saved, "UTF-8").replaceFirst("(text/en/</Relative><SHA>)[0-9a-f]+", "$10000").getBytes("UTF-8"));
			assertTrue(data.isNewDataAvailable());
			// The krpano zip, whose folder tiles/ is already on disk, is issued again: downloaded, extracted whole, then no longer new
			Files.write(orpheo.toPath(), new String(saved, "UTF-8").replaceAll("(krpano/</Relative><SHA>)[0-9a-f]+", "$10000").getBytes("UTF-8"));
			File tour = new File(conf.getSiteDir(), "krpano/pano/virtualtour.html");
			// && deletes the HTML only when the tiles folder is there, so the test starts from a
			// partly extracted zip.
			assertTrue(new File(conf.getSiteDir(), "krpano/pano/tiles").isDirectory() && tour.delete());
			assertTrue(data.isNewDataAvailable());
			// The HTML coming back shows the zip was extracted whole even though its folder
			// already existed.
			data.load();
			assertTrue(tour.isFile());
			assertFalse(data.isNewDataAvailable());
		} finally {
			Files.write(orpheo.toPath(), saved);
		}
	}

	@Test
	public void tourFilesHoldTheFlagAndPhotosTheirOwnHashAndAFailedRequestFailsTheDownload() throws Exception {
		Site site = Sample.site("en", "Free tour");
		SiteConf conf = site.getConf();
		NotificationHelper notification = new NotificationHelper(Sample.app());
		notification.createNotification();
		SiteDownloadData data = new SiteDownloadData(Sample.app(), conf, false, notification, false);
		boolean flag = false;
		for (DataFile file : data.getAllfilesToDownload(false)) {
			// True if any entry is en.png under flags/.
			flag |= file.getName().equals("en.png") && file.getRelativePath().equals("flags/");
			if (file.getName().equals("p1.jpg"))
				assertNull(file.getSha());
		}
		assertTrue(flag);
		// The GPS positions are read once a load
		ReflectionHelpers.setField(conf, "isSiteUserSeveralPositionsEnabled", true);
		site.getData().load();
		int positions = site.getData().getUserPositions().size();
		// A second load leaves the number of positions unchanged, so they are not added twice.
		site.getData().load();
		assertEquals(positions, site.getData().getUserPositions().size());

		// A file the server does not have
		File orpheo = new File("stubs/site/abysses/orpheo.xml");
		byte[] saved = Files.readAllBytes(orpheo.toPath());
		try {
			// POI 4's text file is renamed to a file the server does not have.
			Files.write(orpheo.toPath(), new String(saved, "UTF-8").replaceFirst("<Name>4.txt</Name><Relative>text/en/</Relative><SHA>[0-9a-f]+", "<Name>gone.txt</Name><Relative>text/en/</Relative><SHA>0000").getBytes("UTF-8"));
			assertLoadFails(data);
		} finally {
			Files.write(orpheo.toPath(), saved);
		}
		// No answer at all: the server is gone once the data URL is known
		DataServer.start().stop();
		// The server is stopped, so nothing answers the data URL.
		assertLoadFails(data);
	}

	@Test
	public void anAudioWhoseTextPageTheSiteLacksIsDownloaded() throws Exception {
		// The download asks for a text page beside each audio; POI 2's is not on the server
		File page = new File("stubs/site/abysses/html/en/2.html");
		byte[] saved = Files.readAllBytes(page.toPath());
		// Deleted before Sample.site, so the download runs without POI 2's page.
		Files.delete(page.toPath());
		try {
			SiteConf conf = Sample.site("en", "Free tour").getConf();
			assertTrue(new File(conf.getSiteDir(), "audio/en/2.mp3").isFile());
			// The audio file is downloaded even though its page is missing.
			assertFalse(new File(conf.getSiteDir(), "html/en/2.html").exists());
		} finally {
			Files.write(page.toPath(), saved);
		}
	}

	private static void assertLoadFails(SiteDownloadData data) throws Exception {
		try {
			// Passes only if load throws an IOException; a normal return fails the test.
			data.load();
			fail("download reported done");
		} catch (IOException e) {
			// the download failed
		}
	}

	@Test
	public void noServerShowsTheErrorDialogWhoseOkRestartsTheLoader() throws Exception {
		Sample.wifi(true);
		DataServer running = DataServer.start();
		// Only a server that start returned is stopped, leaving nothing to answer.
		if (running != null)
			running.stop();
		Sample.start(SiteConfLoadingActivity.class, new Intent());
		// Opens the options screen; its load fails and it shows the error dialog.
		follow(Sample.next());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(dialog);
		// The positive button starts the launcher again, which the next assertion checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.settle();
		assertEquals(SiteConfLoadingActivity.class.getName(), Sample.next().getComponent().getClassName());
	}
}
