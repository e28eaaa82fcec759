/*
 * Each test drives one of the app's receivers, activities or services and then reads the next
 * activity it started. Most tests do this through assertLoaderStarted, which expects the
 * site-loading screen with a given UPDATE flag. The nightly update tests use a local DataServer on
 * port 8642. They combine idling the main looper with real sleeps before they check that nothing,
 * or the loader, has started.
 */
package net.rendavia.orpheodroid.ui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import dataserver.DataServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The application start, the receivers, the nightly update and the UDP link */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * The UPDATE extra is read with false as its default, so expecting false also passes when the
	 * extra is absent.
	 */
	private static void assertLoaderStarted(boolean update) {
		Intent next = Sample.next();
		assertEquals(SiteConfLoadingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(update, next.getBooleanExtra("UPDATE", false));
	}

	@Test
	public void startAppliesSpeakerScreenTimeoutAlarmAndWifi() throws Exception {
		// Robolectric creates the application before the test runs, so these checks read what its
		// start has already applied.
		AudioManager audio = (AudioManager) Sample.app().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());
		// 600000 ms is a 10 minute screen timeout.
		assertEquals(600000, Settings.System.getInt(Sample.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(((WifiManager) Sample.app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Sample.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The nightly alarm is due at 03:00, later than now, and repeats once a day.
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// The saved choice wins over SiteForceUseSpeaker at the next start
		Sample.app().toggleSpeakerHeadphone();
		// Running onCreate again acts as the next start, which must now keep the speaker off.
		Sample.app().onCreate();
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void receiversFollowTheSettings() throws Exception {
		new BootCompletedReceiver().onReceive(Sample.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertLoaderStarted(false);

		WifiManager wifi = (WifiManager) Sample.app().getSystemService(Context.WIFI_SERVICE);
		new PowerPluggedReceiver().onReceive(Sample.app(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertFalse(Sample.app().isPluggedPower());
		assertFalse(wifi.isWifiEnabled());
		assertNull(Sample.next());

		new PowerPluggedReceiver().onReceive(Sample.app(), new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(Sample.app().isPluggedPower());
		assertTrue(wifi.isWifiEnabled());
		// Nothing has started yet, because the loader only starts once the main looper has run a
		// second later.
		assertNull(Sample.next());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertLoaderStarted(true);
	}

	@Test
	public void nightlyUpdateWaitsWhileTheServerIsBusyThenStartsTheUpdate() throws Exception {
		Sample.site("en", "Free tour");
		DataServer server = DataServer.start();
		// With responses delayed by 8 s, the visitor's request is still open while the receiver
		// checks the server.
		server.setDelay(8000);
		Thread visitor = new Thread(() -> {
			try (InputStream in = new URL("http://127.0.0.1:8642/abysses/orpheo.xml").openStream()) {
				in.readAllBytes();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			visitor.start();
			// Gives the visitor's request time to reach the server before the receiver fires.
			Thread.sleep(500);
			new AlarmAutoUpdateReceiver().onReceive(Sample.app(), new Intent());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(3000);
			// After 5 s of main looper time and 3 s of real time, the update still has not
			// started.
			assertNull(Sample.next());
		} finally {
			// Cleared in finally so the server answers again even when the assertion above fails.
			server.setDelay(0);
		}
		visitor.join();
		// The busy poll waits 30 s before polling again; three quiet polls start the update
		for (int i = 0; i < 400 && shadowOf(Sample.app()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
		}
		assertLoaderStarted(true);
	}

	@Test
	public void nightlyUpdateEndsWhenTheServerStatusCanNotBeReadAndLeavesTheOtherTasksFree() throws Exception {
		Site site = Sample.site("en", "Free tour");
		// The server is started and stopped at once, so nothing answers and the status read fails.
		DataServer.start().stop();
		new AlarmAutoUpdateReceiver().onReceive(Sample.app(), new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(3000);
		assertNull(Sample.next());
		// The night's poll is over: a background task started after it, the home screen's load, runs
		site.getData().setLoaded(false);
		Sample.start(HomeAudioActivity.class, new Intent());
		assertTrue(site.isLoaded());
	}

	@Test
	public void finishedAutoUpdateRelaunchesTheLoader() throws Exception {
		Sample.site("en", "Free tour");
		// The download is started as an update, yet the loader it relaunches must carry no update
		// flag. Up to 20 settle rounds wait for that start.
		Sample.start(SiteDownloadDataActivity.class, new Intent().putExtra("UPDATE", true).putExtra("PartialMode", false));
		for (int i = 0; i < 20 && shadowOf(Sample.app()).peekNextStartedActivity() == null; i++)
			Sample.settle();
		assertLoaderStarted(false);
	}

	@Test
	public void udpServiceTakesTheUpdateOrder() throws Exception {
		// Calling create and then startCommand, with flags 0 and start id 1, runs the service the
		// way the system would start it.
		ServiceController<UDPServerService> service = Robolectric.buildService(UDPServerService.class).create().startCommand(0, 1);
		for (int i = 0; i < 50 && shadowOf(Sample.app()).peekNextStartedActivity() == null; i++) {
			new UDPClient("update", InetAddress.getByName("127.0.0.1"), 33321).execute();
			Sample.settle();
		}
		// Stopped before the assertion, so the service ends whatever the result.
		service.destroy();
		assertLoaderStarted(true);
	}
}
