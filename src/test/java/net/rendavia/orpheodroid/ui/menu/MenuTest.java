/*
 * Robolectric tests of the menu screen: tabs and view pager kept in step, the slide-down list, the
 * levels of the POI list, back handling and the landscape coverflow. Each test prepares the sample
 * site with Sample.site and then starts the menu, through the menu helper or directly. The list
 * helpers walk the expandable adapter group by group, either to tap a row by its title or to build
 * a one-line summary that tests compare as a string. The tests read the menu's package-visible
 * fields (pager, list fragments) and set configuration flags by reflection, so they depend on
 * those field names.
 */
package net.rendavia.orpheodroid.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import dataserver.DataServer;

import java.io.File;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.ui.coverflow.CoverFlow;
import net.rendavia.orpheodroid.ui.coverflow.PoiCoverFlowActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.keyboard.KeyboardFragment;
import net.rendavia.orpheodroid.ui.list.ListInfosActivity;
import net.rendavia.orpheodroid.ui.list.ListPoiFragment;
import net.rendavia.orpheodroid.ui.map.MapFragment;
import net.rendavia.orpheodroid.ui.news.NewsFragment;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;
import net.rendavia.orpheodroid.ui.player.TextPlayerActivity;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeFragment;
import net.rendavia.orpheodroid.ui.score.ScoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** The downloaded sample site, then the menu as the home screens start it */
	public static MenuActivity menu(String language, String label) throws Exception {
		// The intent targets the application context with FLAG_ACTIVITY_CLEAR_TOP, the same flags
		// a home screen uses, so the menu starts as it does in the app.
		Sample.site(language, label);
		return Sample.start(MenuActivity.class, new Intent(Sample.app(), MenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	static TabHost tabs(MenuActivity menu) {
		return (TabHost) menu.findViewById(R.id.tabhost);
	}

	/**
	 * A negative poiCode skips the extra check, for screens such as scores that get no POI. The -1
	 * default of getIntExtra makes a missing extra fail against any code of zero or more.
	 */
	public static void assertStarted(Class<?> type, int poiCode) {
		Intent next = Sample.next();
		assertEquals(type.getName(), next.getComponent().getClassName());
		if (poiCode >= 0)
			assertEquals(poiCode, next.getIntExtra("PoiCode", -1));
	}

	/** Taps the row of a POI list page by its title */
	static void tap(ExpandableListView list, String title) throws Exception {
		// Searches groups and then children in adapter order and clicks the first row whose title
		// matches. The packed child position is turned into the flat position that
		// performItemClick expects, and the child index is passed as the id. settle lets the
		// click's posted work run before the caller checks the next intent. If no row matches, an
		// AssertionError names the title, so a misspelt title fails the test instead of passing
		// silently.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (((Poi) adapter.getChild(g, c)).getTitle().equals(title)) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					Sample.settle();
					return;
				}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Builds "Group: child child. " for each group and trims the trailing space. For example, one
	 * group Infos with three children gives "Infos: Horaires Billets Accès.", and a list with no
	 * groups gives "".
	 */
	static String titles(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder titles = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			titles.append(adapter.getGroup(g)).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				titles.append(' ').append(((Poi) adapter.getChild(g, c)).getTitle());
			titles.append(". ");
		}
		return titles.toString().trim();
	}

	@Test
	public void tabsAndPagesAgreeSlideDownListOpensScoresBackAsks() throws Exception {
		MenuActivity menu = menu("en", "Free tour");
		TabHost tabs = tabs(menu);
		// Map is the tab selected when the menu starts.
		assertEquals("Map", tabs.getCurrentTabTag());
		String[] titles = { "Map", "List", "Keypad", "QR code", "News" };
		Class<?>[] pages = { MapFragment.class, ListPoiFragment.class, KeyboardFragment.class, QRCodeFragment.class, NewsFragment.class };
		assertEquals(pages.length, menu.pager.getAdapter().getCount());
		// Runs backwards from the last tab, so every step changes the selection, including the
		// final one back to index 0, which is already selected at the start.
		for (int i = pages.length - 1; i >= 0; i--) {
			tabs.setCurrentTab(i);
			assertEquals(titles[i], tabs.getCurrentTabTag());
			assertEquals(i, menu.pager.getCurrentItem());
			assertTrue(pages[i].isInstance(((MenuPagerAdapter) menu.pager.getAdapter()).getItem(i)));
		}
		// getSpecByTag returns null when no tab carries that tag, so the English menu must have no
		// Infos tab.
		assertNull("Infos is for French only", shadowOf(tabs).getSpecByTag("Infos"));
		// A swipe selects the page: the tab follows
		menu.pager.setCurrentItem(2);
		assertEquals("Keypad", tabs.getCurrentTabTag());
		// The title bar shows the page's title, with the list button at its right
		Sample.settle();
		TextView title = (TextView) menu.findViewById(R.id.title_window);
		assertEquals("Keypad", title.getText().toString());
		// The title must have a real laid-out width and end at or before the left edge of the list
		// button. This only holds after settle has run layout.
		assertTrue(title.getWidth() > 0 && title.getRight() <= menu.findViewById(R.id.menu_list).getLeft());

		// Slide-down list: bookmarks and scores (news is a tab)
		ListView entries = (ListView) menu.findViewById(R.id.menuListView);
		// Row 0 is bookmarks and row 1 is scores, which the tap below uses.
		assertEquals(2, entries.getAdapter().getCount());
		menu.findViewById(R.id.menu_list).performClick();
		// The button reveals the list fragment, and picking an entry hides it again after starting
		// the screen.
		assertTrue(!menu.mMenuListFragment.isHidden);
		entries.performItemClick(null, 1, 1);
		Sample.settle();
		assertStarted(ScoreActivity.class, -1);
		assertTrue(menu.mMenuListFragment.isHidden);

		// With both flags set by reflection, back opens a confirmation dialog instead of
		// finishing. Only its positive button finishes the menu.
		ReflectionHelpers.setField(Sample.app().getConf(), "isSiteBackButtonKillApp", true);
		ReflectionHelpers.setField(Sample.app().getConf(), "isSiteBackButtonAskConfirmation", true);
		menu.onBackPressed();
		assertTrue(!menu.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.settle();
		assertTrue(menu.isFinishing());
	}

	@Test
	@Config(qualifiers = "fr")
	public void frenchMenuHasTheInfoListWhoseRowsCarryTheirColour() throws Exception {
		// The fr qualifier gives the French menu six pages, with Infos after the five shared ones
		// at index 5.
		MenuActivity menu = menu("fr", "Visite libre");
		TabHost tabs = tabs(menu);
		assertEquals(6, menu.pager.getAdapter().getCount());
		tabs.setCurrentTabByTag("Infos");
		assertEquals(5, menu.pager.getCurrentItem());
		// Checks identity, not equality: the field and the pager item must be the very same
		// fragment.
		assertTrue(menu.mListPoiInfoFragment == ((MenuPagerAdapter) menu.pager.getAdapter()).getItem(5));
		ExpandableListView list = (ExpandableListView) menu.mListPoiInfoFragment.getView().findViewById(R.id.poiListView);
		assertEquals("Infos: Horaires Billets Accès.", titles(list));
		// A null convertView makes the adapter build a fresh row, here group 0 child 1 (Billets).
		// Its background must be the colour resource for info rows.
		View row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		assertEquals(menu.getResources().getColor(R.color.poi_codeInfo1), ((ColorDrawable) row.getBackground()).getColor());
		tap(list, "Horaires");
		// Horaires is POI 20, and info POIs open in the HTML screen.
		assertStarted(HTMLActivity.class, 20);
	}

	@Test
	public void listTapOpensThePlayerAParentItsChildrenAndBackTheRoot() throws Exception {
		MenuActivity menu = menu("en", "Free tour");
		tabs(menu).setCurrentTabByTag("List");
		ExpandableListView list = (ExpandableListView) menu.mListPoiFragment.getView().findViewById(R.id.poiListView);
		// Three groups in adapter order: Entrance, Gallery and the default group.
		assertEquals("Entrance: Welcome The great aquarium. Gallery: Diving History of the place The creatures."
				+ " default: Panorama Deep sea game Photo gallery The talking fish Reef room.", titles(list));
		// The audio POI has no thumbnail of its own: its MP3 picture (240x180), a third of its size
		ImageView thumbnail = (ImageView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.listChildImage);
		// The MP3 picture is 240 wide, and a third of it gives 240 / 3 = 80 pixels.
		assertEquals(80, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		tap(list, "The great aquarium");
		assertStarted(AudioPlayerActivity.class, 2);
		// Reef room is a parent: tapping it starts no screen and replaces the list with its
		// children under a single group.
		tap(list, "Reef room");
		assertNull(Sample.next());
		assertEquals("default: Corals Sea anemones.", titles(list));
		TextView back = menu.getBackButton();
		// The back button shows only below the root level and is made invisible again at the root.
		assertEquals(View.VISIBLE, back.getVisibility());
		tap(list, "Sea anemones");
		assertStarted(TextPlayerActivity.class, 12);
		back.performClick();
		assertTrue(titles(list).startsWith("Entrance: Welcome"));
		assertEquals(View.INVISIBLE, back.getVisibility());

		// A parent whose children are all hidden opens an empty level, in the list and as an info list
		for (Poi child : Sample.app().getSite().getData().getPoi(10).getChildren())
			ReflectionHelpers.setField(child, "mIsHidden", true);
		// Every child of the parent was marked hidden through its mIsHidden field just above. The
		// same tap now opens a level with no groups, and the info list started for POI 10 is empty
		// too.
		tap(list, "Reef room");
		assertEquals("", titles(list));
		ListInfosActivity infos = Sample.start(ListInfosActivity.class, new Intent().putExtra("PoiCode", 10));
		assertEquals("", titles((ExpandableListView) infos.findViewById(R.id.poiListView)));
	}

	@Test
	public void menuListGivenItsDataAgainListsItsEntriesOnceAndBackWhileTheSiteLoadsGoesHome() throws Exception {
		Sample.site("en", "Free tour");
		// A plain intent without the clear-top flag, unlike the menu helper.
		MenuActivity menu = Sample.start(MenuActivity.class, new Intent());
		// The retained list fragment is given its data again, as a recreated host gives it
		menu.mMenuListFragment.setData(Sample.app().getSite());
		// Still two entries after the second setData, so the entries are not appended twice.
		assertEquals(2, ((ListView) menu.findViewById(R.id.menuListView)).getAdapter().getCount());

		// The orpheo file comes slowly from the server: back is pressed while the menu's site loads
		new File(Sample.app().getConf().getSiteDir(), "orpheo.xml").delete();
		DataServer.start().setDelay(1000);
		try {
			Robolectric.buildActivity(MenuActivity.class, new Intent()).setup().get().onBackPressed();
		} finally {
			DataServer.start().setDelay(0);
		}
		// Skips the started intents until the first ACTION_MAIN one. If none is found the loop
		// ends on null and the assertion below fails with an exception.
		Intent home = Sample.next();
		while (home != null && !Intent.ACTION_MAIN.equals(home.getAction()))
			home = Sample.next();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void landscapeListOpensTheCoverflowWhoseTapOpensThePlayerAndPortraitClosesIt() throws Exception {
		MenuActivity menu = menu("en", "Free tour");
		tabs(menu).setCurrentTabByTag("List");
		// "+land" adds the orientation to the current qualifiers. The change is then given to the
		// menu by calling onConfigurationChanged directly.
		RuntimeEnvironment.setQualifiers("+land");
		menu.onConfigurationChanged(Sample.app().getResources().getConfiguration());
		Intent intent = Sample.next();
		assertEquals(PoiCoverFlowActivity.class.getName(), intent.getComponent().getClassName());
		// Exactly one coverflow is started for the change.
		assertNull("one coverflow", Sample.next());

		PoiCoverFlowActivity coverflow = Sample.start(PoiCoverFlowActivity.class, intent);
		assertEquals("Welcome", ((TextView) coverflow.findViewById(R.id.titleText)).getText().toString());
		CoverFlow flow = (CoverFlow) coverflow.findViewById(R.id.coverflow);
		// One cover for each root POI.
		assertEquals(Sample.app().getSite().getData().getRootPois().size(), flow.getAdapter().getCount());
		// POI 1's image is its MP3 picture (4:3, wider than high even with its reflection), not the square default
		android.graphics.Bitmap image = (android.graphics.Bitmap) flow.getAdapter().getItem(0);
		assertTrue(image.getWidth() > image.getHeight());
		// Index 2 is Diving, and its title replaces Welcome once settle has run the selection.
		flow.setSelection(2);
		Sample.settle();
		assertEquals("Diving", ((TextView) coverflow.findViewById(R.id.titleText)).getText().toString());
		// Position 1 is the second root POI, code 2, which plays as audio.
		flow.performItemClick(null, 1, 1);
		assertStarted(AudioPlayerActivity.class, 2);

		// Going back to portrait finishes the coverflow.
		RuntimeEnvironment.setQualifiers("+port");
		coverflow.onConfigurationChanged(Sample.app().getResources().getConfiguration());
		assertTrue(coverflow.isFinishing());
	}
}
