/*
 * Robolectric tests of the launcher and the settings: what SiteConfLoadingActivity loads,
 * registers and opens next on a first start and on an update; that a failed ModelLoadingAsyncTask
 * reaches all of its listeners; and how SiteConf writes and reads the download status, maps
 * language names to codes and builds asset paths for embedded data.
 */
package net.rendavia.orpheodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadOptions;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherLoadsTheSettingsRegistersTheSiteAndOpensTheOptions() throws Exception {
		// An ACTION_MAIN start with no extras is a first start, which leads to the options screen.
		Sample.start(SiteConfLoadingActivity.class, new Intent(Intent.ACTION_MAIN));

		SiteConf conf = Sample.app().getConf();
		assertTrue(conf.isLoaded());
		// The sample site's id, which also names its asset folder below.
		assertEquals("abysses", conf.getID());
		assertSame(conf, Sample.app().getSite().getConf());
		Intent next = Sample.next();
		assertEquals(SiteDownloadOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("DisplayLabels", true));
		// The launcher installs the app's handler as the thread default for the whole process. The
		// next line removes it so it does not outlive this test.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof net.rendavia.orpheodroid.ui.services.MyExceptionHandler);
		Thread.setDefaultUncaughtExceptionHandler(null);

		// With UPDATE set, the launcher skips the options and opens the download, passing UPDATE
		// on and PartialMode as false.
		Sample.start(SiteConfLoadingActivity.class, new Intent().putExtra("UPDATE", true));
		next = Sample.next();
		assertEquals(SiteDownloadDataActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("UPDATE", false));
		assertFalse(next.getBooleanExtra("PartialMode", true));
	}

	@Test
	public void failedLoadReachesEachListener() throws Exception {
		InvisibleActivity activity = Robolectric.buildActivity(InvisibleActivity.class).setup().get();
		SiteConf conf = new SiteConf(Sample.app());
		conf.load();
		final List<String> failed = new ArrayList<String>();
		ModelLoadingAsyncTask task = new ModelLoadingAsyncTask(activity);
		// Two listeners, added in order, each logging under its own name.
		for (final String name : new String[] { "first", "second" }) {
			task.addListener(new ModelLoadingAsyncTask.IModelLoadingListener() {
				public void onPreExecute(ProgressDialog progressDialog) {
				}
				public void modelDidFinishLoad() {
					failed.add("finished " + name);
				}
				public void modelDidFailLoadWithError() {
					failed.add(name);
				}
			});
		}
		// No data server answers: the options can't be loaded
		Sample.wifi(false);
		// The task runs in the background; settle lets it finish and deliver its callbacks.
		task.execute(new SiteDownloadOptions(conf, activity));
		Sample.settle();
		// Exact match: both failure callbacks, in the order they were added, and no success
		// callback.
		assertEquals(List.of("first", "second"), failed);
	}

	@Test
	public void settingsReadBackTheirStatusPickTheDeviceLanguageAndNameEmbeddedFiles() throws Exception {
		Sample.start(SiteConfLoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		SiteConf conf = Sample.app().getConf();
		conf.setLanguage("en");
		// A tour written with no label, then one whose label holds an '&', each read back up to date
		for (String label : new String[] { "", "Reef & wreck" }) {
			// An empty label and a label with '&': each is written, then read back with the label
			// as the key.
			conf.setLabel(label);
			conf.setDownloadStatus(SiteConf.DownloadStatus.UP_TO_DATE);
			conf.writeStatus(false);
			conf.readStatus(label);
			// The label is the assertion message, so a failure shows which case failed.
			assertEquals(label, SiteConf.DownloadStatus.UP_TO_DATE, conf.getDownloadStatus());
		}

		// Languages named in their own language
		String[][] named = { { "Italiano", "it" }, { "Nederlands", "nl" }, { "Deutsch", "de" } };
		for (String[] language : named) {
			conf.setLanguage(language[0]);
			// Turns the language name set just before into the device language code.
			conf.updateLanguageDisplayed();
			assertEquals(language[1], conf.getLanguageDevice());
		}

		// With embedded data, a file not on disk is read from the assets
		ReflectionHelpers.setField(conf, "hasEmbeddedData", true);
		Poi page = new HtmlPoi(5, "Page", "5.png", "5.html", "./pages/en/", false, false, 0, 0, 0, 0, null, "default", "");
		// The expected path is the asset root, then the site id, then the relative path without
		// "./", then the file name.
		assertEquals("file:///android_asset/abysses/pages/en/5.html", conf.resourceFilePath(page));
	}
}
