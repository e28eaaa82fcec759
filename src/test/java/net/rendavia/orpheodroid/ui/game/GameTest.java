/*
 * Opens the sample site's game POI 7 the way the app does, through its player intent factory, and
 * checks the tabs GameActivity builds from that POI's XML, what each tab shows, and how answers
 * and the next/previous calls behave. The DeviceTabs shadows let the LocalActivityManager really
 * start each tab's activity, so open() must load the site and install the parent callback before
 * the activity starts. The tab, page, pageOf and bridge helpers reach a tab's WebView, the HTML it
 * last loaded, and the "MyGame" JavaScript interface, which the tests call in place of the page's
 * own scripts.
 */
package net.rendavia.orpheodroid.ui.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.ui.coverflow.CoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The game POI (7) of the sample site: its XML holds a quiz, an image quiz, a find-the-difference and a photo question */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTabs.class, DeviceTabs.Spec.class, DeviceTabs.NoSandbox.class})
public class GameTest {

	/** The game POI opened as the app opens a POI */
	public static GameActivity open() throws Exception {
		// "Free tour" is the tour whose POI 7 holds the four games.
		return open("Free tour");
	}

	/** The game POI of an English tour, opened as the app opens a POI */
	public static GameActivity open(String label) throws Exception {
		Sample.site("en", label);
		// This must run before the start, so that tab activities created while GameActivity starts
		// already get their parent copied into the Activity shadow.
		DeviceTabs.install();
		Intent intent = Sample.app().getPlayerIntentFactory().createPlayerIntent(Sample.app().getSite().getData().getPoi(7));
		return Sample.start(GameActivity.class, intent);
	}

	/** The activity of a tab, shown */
	public static Activity tab(GameActivity game, int index) throws Exception {
		// Settling runs the posted work that starts and lays out the tab, so the current activity
		// read next is the one for this index.
		game.mTabHost.setCurrentTab(index);
		Sample.settle();
		return game.getLocalActivityManager().getCurrentActivity();
	}

	public static WebView page(Activity tab) {
		// The page is taken as the first child of the content view; the cast fails if a tab puts
		// anything else there.
		return (WebView) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static String pageOf(Activity tab) {
		// This is the HTML string the tab handed to loadDataWithBaseURL, so the assertions check
		// the generated page and not what a browser would render.
		return shadowOf(page(tab)).getLastLoadDataWithBaseURL().data;
	}

	public static JavaScriptInterface bridge(Activity tab) {
		// The cast only succeeds if the tab registered the app's JavaScriptInterface under the
		// name "MyGame".
		return (JavaScriptInterface) shadowOf(page(tab)).getJavascriptInterface("MyGame");
	}

	@Test
	public void gamePoiOpensTheTabsOfItsXmlEachShowingItsQuestions() throws Exception {
		GameActivity game = open();
		// The tests address the four game tabs at indices 1 to 4.
		assertEquals(4, game.getNumberTabs());
		assertEquals(View.VISIBLE, game.mTabHost.getTabWidget().getVisibility());

		assertTrue(tab(game, 1) instanceof QuizzActivity);
		String quiz = pageOf(tab(game, 1));
		assertTrue(quiz.contains("How many arms does an octopus have?") && quiz.contains("Which animal makes light?"));
		// The text quiz carries no images, unlike the find-the-difference and photo tabs.
		assertTrue(quiz.contains("Eight") && quiz.contains("validate('quizz')") && !quiz.contains("<img"));

		QuizzImageActivity images = (QuizzImageActivity) tab(game, 2);
		assertEquals("Which one is a fish?", ((TextView) images.findViewById(R.id.subject)).getText().toString());
		assertEquals(3, ((CoverFlow) images.findViewById(R.id.coverflow)).getAdapter().getCount());

		// This is an exact class check, unlike the instanceof checks on the other tabs.
		assertEquals(FindDiffActivity.class, tab(game, 3).getClass());
		String diff = pageOf(tab(game, 3));
		assertTrue(diff.contains("What differs between the two pictures?") && diff.contains("images/finddiff_1.png"));

		assertTrue(tab(game, 4) instanceof QuestionPhotoActivity);
		String photo = pageOf(tab(game, 4));
		assertTrue(photo.contains("Which animal is on the photo?") && photo.contains("images/questionphoto_1.png"));
		assertTrue(photo.contains("html/functions.js") && photo.contains("init('questionPhoto')"));
		// These files are opened to prove the assets the page refers to are packaged.
		assertNotNull(Sample.app().getAssets().open("html/functions.js"));
		assertNotNull(Sample.app().getAssets().open("html/style.css"));

		// Every quiz question answered, and replay allowed: the answers can be given and validated again
		JavaScriptInterface answers = bridge(tab(game, 1));
		answers.updateScore("quizz", "1", 0);
		answers.updateScore("quizz", "0", 1);
		// The replay flag is set on the loaded configuration by reflection, so a fresh
		// GameActivity must still offer validation although every question already has a score.
		ReflectionHelpers.setField(Sample.app().getConf(), "isSiteCanReplay", true);
		GameActivity again = Sample.start(GameActivity.class, Sample.app().getPlayerIntentFactory().createPlayerIntent(Sample.app().getSite().getData().getPoi(7)));
		assertTrue(pageOf(tab(again, 1)).contains("validate('quizz')"));
	}

	/** A tap on a coverflow answer, as the Gallery gives it: the click, then the answer scrolled to the centre */
	private static void tap(CoverFlow answers, int position) throws Exception {
		// The click and the selection are both sent because the coverflow reacts to each, and
		// settling lets the posted scroll finish.
		answers.performItemClick(null, position, position);
		answers.setSelection(position, true);
		Sample.settle();
	}

	@Test
	public void imageQuizSecondTapShowsTheExplanationAndSolutionThenNextQuestion() throws Exception {
		QuizzImageActivity quiz = (QuizzImageActivity) tab(open(), 2);
		CoverFlow answers = (CoverFlow) quiz.findViewById(R.id.coverflow);
		TextView text = (TextView) quiz.findViewById(R.id.suggestion);
		// A first tap only names the answer; the second tap on the same answer judges it.
		tap(answers, 1);
		assertEquals("Crab", text.getText().toString());
		tap(answers, 1);
		assertEquals("No: Fish.", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());
		ImageView image = (ImageView) quiz.findViewById(R.id.image);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(QuizzImageActivity.getBitmapFromAsset(quiz, "images/qi_solution_crab.png")));

		// Answer 0 is the right one: two taps turn the text green and enable moving on.
		tap(answers, 0);
		tap(answers, 0);
		assertEquals("Right: Fish.", text.getText().toString());
		assertEquals(Color.GREEN, text.getCurrentTextColor());

		quiz.findViewById(R.id.nextQuestion).performClick();
		assertEquals("Which one has five arms?", ((TextView) quiz.findViewById(R.id.subject)).getText().toString());
		// After the next question appears, its button is hidden again until that question is
		// answered.
		assertEquals(View.GONE, quiz.findViewById(R.id.nextQuestion).getVisibility());
	}

	@Test
	public void nextOpensTheNextTabAndClosesAfterTheLastPreviousCloses() throws Exception {
		GameActivity game = open();
		Activity quiz = tab(game, 1);
		bridge(quiz).next();
		Intent next = Sample.next();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		// The default of 0 makes a missing TabIndex extra fail the check.
		assertEquals(2, next.getIntExtra("TabIndex", 0));
		assertTrue(quiz.isFinishing());
		assertTrue(Sample.start(GameActivity.class, next).getLocalActivityManager().getCurrentActivity() instanceof QuizzImageActivity);

		// From the last tab, next has no tab to open and finishes the whole game; previous from
		// tab 3 finishes it too.
		bridge(tab(game = open(), 4)).next();
		assertTrue(game.isFinishing());
		bridge(tab(game = open(), 3)).previous();
		assertTrue(game.isFinishing());
	}
}
