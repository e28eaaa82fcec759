/*
 * Robolectric tests of the news screen. The activity, given the site's news URL, loads that URL
 * with the language and ".php" appended, and its first menu item sends a subscription mail,
 * possibly wrapped in a chooser. A delayed data server lets a test destroy the screen while its
 * language-page check is still pending, and the test passes as long as nothing throws. The
 * fragment, hosted in a bare activity under a Portuguese locale, falls back to the plain URL.
 */
package net.rendavia.orpheodroid.ui.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import dataserver.DataServer;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void newsScreenLoadsTheLanguagePageAndSubscribesByMail() throws Exception {
		String url = Sample.site("en", "Free tour").getConf().getNewsURL();
		// Opened as the menu's slide-down list opens it
		NewsActivity news = Sample.start(NewsActivity.class, new Intent(Sample.app(), NewsActivity.class).putExtra("URL", url));
		// For the English site the page loaded is the news URL followed by "en.php".
		assertEquals(url + "en.php", shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadedUrl());

		assertTrue(shadowOf(news).clickMenuItem(0));
		Intent mail = Sample.next();
		// The mail intent may come wrapped in a chooser, so the real ACTION_SEND intent is taken
		// from EXTRA_INTENT.
		if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
			mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"news@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Left while the language page is still being checked
		DataServer.start().setDelay(1000);
		try {
			Robolectric.buildActivity(NewsActivity.class, new Intent(Sample.app(), NewsActivity.class).putExtra("URL", url)).setup().pause().stop().destroy();
			Thread.sleep(1500);
			Sample.settle();
		} finally {
			DataServer.start().setDelay(0);
		}
	}

	@Test
	@Config(qualifiers = "pt")
	public void newsTabLoadsThePlainPageWhenTheLanguageHasNone() throws Exception {
		String url = Sample.site("en", "Free tour").getConf().getNewsURL();
		// The menu's news tab, in a device set to Portuguese: the server has no pt.php
		FragmentActivity menu = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NewsFragment tab = new NewsFragment();
		tab.setData(Sample.app().getSite());
		menu.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		Sample.settle();
		assertEquals(url, shadowOf((WebView) tab.getView().findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
