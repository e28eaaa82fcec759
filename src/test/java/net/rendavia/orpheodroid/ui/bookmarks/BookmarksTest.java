/*
 * Robolectric test of the bookmarks screen from beginning to end: a POI picked from the add
 * dialog, the tap that opens its player, the e-mail, the bookmarks.xml file written when the
 * screen closes, the same bookmark read back by a new Site, removal by a long press, and then the
 * same list shown as a fragment inside another activity.
 */
package net.rendavia.orpheodroid.ui.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/** The bookmarks screen opened as the menu opens it */
	private static ActivityController<BookmarksActivity> open() throws Exception {
		ActivityController<BookmarksActivity> screen = Robolectric.buildActivity(BookmarksActivity.class, new Intent(Sample.app(), BookmarksActivity.class)).setup();
		// Lets the screen finish loading its list before the test uses it.
		Sample.settle();
		return screen;
	}

	private static String row(BookmarksActivity screen, int position) {
		ListView list = screen.getListView();
		// Builds a new row view from the adapter, so the text can be read whatever is laid out on
		// screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listChildText)).getText().toString();
	}

	@Test
	public void bookmarkAddedOpenedSentSavedReadBackAfterARestartAndRemoved() throws Exception {
		Site site = Sample.site("en", "Free tour");
		ActivityController<BookmarksActivity> controller = open();
		BookmarksActivity screen = controller.get();
		// A newly downloaded site has no bookmarks.
		assertEquals(0, screen.getListAdapter().getCount());

		// Options menu, add: the dialog lists the POIs not bookmarked yet
		assertTrue(shadowOf(screen).clickMenuItem(0));
		// The latest dialog is the POI picker opened by the add menu item.
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter pois = pick.getListView().getAdapter();
		// The row is found by its text, not by a fixed position; if no row reads Welcome, the
		// index stays -1.
		int welcome = -1;
		for (int i = 0; i < pois.getCount(); i++)
			if ("Welcome".equals(pois.getItem(i).toString()))
				welcome = i;
		shadowOf(pick).clickOnItem(welcome);
		Sample.settle();
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		assertEquals(1, screen.getListAdapter().getCount());
		assertTrue(row(screen, 0).endsWith("Welcome"));

		// A tap opens the POI's player
		screen.getListView().performItemClick(null, 0, 0);
		Intent player = Sample.next();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());

		// Sent by e-mail
		assertTrue(shadowOf(screen).clickMenuItem(1));
		Intent mail = Sample.next();
		// The mail can come wrapped in a chooser; the ACTION_SEND intent is taken from inside it.
		if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
			mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"bookmarks@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The body lists each bookmark as its code, then the POI name.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1 : Welcome"));

		// Saved when the screen leaves, read back by the next start's site
		controller.pause().stop().destroy();
		// The file exists only because the screen was paused, stopped and destroyed just before.
		String xml = new String(Files.readAllBytes(new File(site.getConf().getSiteDir(), "bookmarks.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<bookmarks><code>1</code></bookmarks>"));
		// A new Site on the same conf, loaded again, behaves like the next start, so the bookmark
		// can only come from the file.
		Sample.app().setSite(new Site(Sample.app(), site.getConf()));
		Sample.app().getSite().load();
		screen = open().get();
		assertTrue(row(screen, 0).endsWith("Welcome"));

		// A long press removes it
		ListView list = screen.getListView();
		// setup has laid out the list, so its first visible child can be long-pressed.
		list.getChildAt(0).performLongClick();
		Sample.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the long-press dialog removes the bookmark.
		shadowOf(menu).clickOnItem(0);
		Sample.settle();
		assertEquals(0, screen.getListAdapter().getCount());
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());

		// The same list as a fragment in a screen: its list and its options menu's add
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		BookmarksFragment fragment = new BookmarksFragment();
		fragment.setData(Sample.app().getSite());
		// commitNow creates the fragment's view at once, before it is read below.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter());
		// Saved so that a dialog opened by the add item can be told apart from the removal dialog.
		AlertDialog removed = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(host).clickMenuItem(0);
		assertNotSame(removed, ShadowAlertDialog.getLatestAlertDialog());
	}
}
