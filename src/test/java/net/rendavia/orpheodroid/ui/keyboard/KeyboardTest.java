/*
 * Drives the menu's keypad by clicking its buttons and checks what each typed code leads to: a
 * player or HTML page for a POI, an error dialog, a popup listing a parent's children, or one of
 * the special codes that switch the audio output, install an update or delete the site. press
 * turns a string into clicks, then settles once, and display reads the keypad's text, so each
 * check sees the state left after a whole key sequence. assertStarted is shared with MenuTest and
 * checks the activity started for a POI code.
 */
package net.rendavia.orpheodroid.ui.keyboard;

import static net.rendavia.orpheodroid.ui.menu.MenuTest.assertStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.menu.MenuTest;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;
import net.rendavia.orpheodroid.ui.player.TextPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	/** Presses the keypad's keys: digits, C(ancel), P(lay), and the colour keys 0..2 as Y, G, R */
	static void press(Activity menu, String keys) throws Exception {
		for (char key : keys.toCharArray()) {
			// Letters map to their own buttons; any other character is looked up as an R.id field
			// named keyboard_key plus that character plus Button, so a character without such a
			// field throws NoSuchFieldException.
			int id = key == 'C' ? R.id.keyboard_keyCancelButton : key == 'P' ? R.id.keyboard_keyPlayStop
					: key == 'Y' ? R.id.keyboard_color0Button : key == 'G' ? R.id.keyboard_color1Button : key == 'R' ? R.id.keyboard_color2Button
					: R.id.class.getField("keyboard_key" + key + "Button").getInt(null);
			menu.findViewById(id).performClick();
		}
		Sample.settle();
	}

	static String display(Activity menu) {
		return ((TextView) menu.findViewById(R.id.keyboard_displayTextView)).getText().toString();
	}

	@Test
	public void codeOpensItsPoiUnknownIsRefusedColourKeysOpenInfosParentOpensItsChildren() throws Exception {
		Activity menu = MenuTest.menu("en", "Free tour");
		// C removes the last digit typed, so "47C" leaves "4", and P then opens POI 4 and clears
		// the display.
		press(menu, "47C");
		assertEquals("4", display(menu));
		press(menu, "P");
		assertStarted(TextPlayerActivity.class, 4);
		assertEquals("", display(menu));

		press(menu, "P");
		// P with nothing typed opens no dialog at all.
		assertNull("an empty code does nothing", ShadowAlertDialog.getLatestAlertDialog());
		// An unknown code shows the "Invalid code" alert, starts nothing and still clears the
		// display.
		press(menu, "77P");
		assertEquals("Invalid code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Sample.next());
		assertEquals("", display(menu));

		// A colour key after a code opens an HTML page instead of a player: code 1 with the yellow
		// key opens POI 20, with the red key POI 22.
		press(menu, "1Y");
		assertStarted(HTMLActivity.class, 20);
		press(menu, "1R");
		assertStarted(HTMLActivity.class, 22);

		// Corals gets a child of its own: its row shows the accessory to that level
		Sample.app().getSite().getData().getPoi(11).getChildren().add(Sample.app().getSite().getData().getPoi(1));
		// The leading C clears any digit that might remain after the colour key, so the code typed
		// is exactly 10.
		press(menu, "C10P");
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Reef room", ((TextView) popup.findViewById(R.id.title_popup)).getText().toString());
		ListView children = (ListView) popup.findViewById(R.id.list_popup);
		assertEquals(2, children.getAdapter().getCount());
		// A row scrolled out and used again shows the item it is given, not the one before
		View row = children.getAdapter().getView(0, null, children);
		assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnailAccessory).getVisibility());
		row = children.getAdapter().getView(1, row, children);
		assertEquals(View.GONE, row.findViewById(R.id.thumbnailAccessory).getVisibility());
		// Clicking the first child opens POI 11 in the audio player.
		children.performItemClick(null, 0, 0);
		assertStarted(AudioPlayerActivity.class, 11);
	}

	@Test
	public void specialCodesToggleTheSavedSpeakerDownloadTheUpdateAndDeleteTheSite() throws Exception {
		Activity menu = MenuTest.menu("en", "Free tour");
		AudioManager audio = (AudioManager) Sample.app().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());
		// 999 flips the output from the speaker to headphones, with a toast, and saves false under
		// "Speaker" in the app's preferences.
		press(menu, "999P");
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals("Headphones output", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.getSharedPreferences("net.rendavia.orpheodroid", Context.MODE_PRIVATE).getBoolean("Speaker", true));
		// A restart reads the saved choice (headphones), so the next toggle gives the speaker back
		Sample.app().onCreate();
		// Each code is preceded by three C presses so no digit left on the display joins the code.
		press(menu, "CCC999P");
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(menu.getSharedPreferences("net.rendavia.orpheodroid", Context.MODE_PRIVATE).getBoolean("Speaker", false));

		// 12321 downloads the update APK and opens it with a view intent whose type is the Android
		// package archive type.
		press(menu, "CCC12321P");
		Sample.settle();
		Intent installer = Sample.next();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The bytes written to the intent's file must equal the stub site's update.apk.
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/abysses/apk/update.apk").toPath()),
				Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

		File site = Sample.app().getConf().getSiteDir();
		press(menu, "CCCCC666000P");
		// 666000 only shows a confirmation dialog, so the site's files are still there until its
		// positive button is clicked.
		assertTrue("asks first", new File(site, "audio/en/1.mp3").exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.settle();
		assertFalse(site.exists());
		// Once the site directory is deleted, the app goes back to loading a site configuration.
		assertEquals(SiteConfLoadingActivity.class.getName(), Sample.next().getComponent().getClassName());
	}
}
