package net.rendavia.orpheodroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import dataserver.DataServer;

import java.time.Duration;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The tests' sample site: served by the data server stand-in, downloaded by the app's own model. */
public final class Sample {

	/** Serves the sample site; the media player gets the media info a device's player reads from each file */
	public static void serve() throws Exception {
		DataServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	public static OrpheoApplication app() {
		return (OrpheoApplication) RuntimeEnvironment.getApplication();
	}

	/** The device on Wi-Fi (true) or with no connection (false) */
	public static void wifi(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** The sample site downloaded for a language and a tour and loaded, registered as the launcher registers it */
	public static Site site(String language, String label) throws Exception {
		serve();
		wifi(true);
		SiteConf conf = new SiteConf(app());
		conf.load();
		app().setConf(conf);
		app().setSite(new Site(app(), conf));
		conf.setLanguage(language);
		conf.setLabel(label);
		NotificationHelper notification = new NotificationHelper(app());
		notification.createNotification();
		new SiteDownloadData(app(), conf, false, notification, false).load();
		app().getSite().load();
		return app().getSite();
	}

	/** Starts an activity as the system does, then lets it settle */
	public static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper while the background tasks finish */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The next activity the app started, null when none */
	public static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
