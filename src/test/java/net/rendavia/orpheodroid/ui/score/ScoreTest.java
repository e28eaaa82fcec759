/*
 * Tests the score flow end to end under Robolectric. Answers reported through the game tabs'
 * JavaScript bridges are checked in the saved score.xml, in the reopened game page and in the HTML
 * the scores activity loads. Resetting through that page must delete the file and go back to the
 * menu. A second tour checks HTML escaping and that saved answers are read again after the site is
 * reloaded.
 */
package net.rendavia.orpheodroid.ui.score;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.ui.game.DeviceTabs;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.game.GameTest;
import net.rendavia.orpheodroid.ui.game.JavaScriptInterface;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTabs.class, DeviceTabs.Spec.class, DeviceTabs.NoSandbox.class})
public class ScoreTest {

	/** The scores page opened as the menu opens it */
	private static String scoresPage(Activity[] shown) throws Exception {
		// shown[0] hands the activity back to the caller, which needs it to reach the WebView's
		// MyScore interface and to call isFinishing.
		ScoreActivity scores = Sample.start(ScoreActivity.class, new Intent(Sample.app(), ScoreActivity.class));
		shown[0] = scores;
		// Only the HTML from the last loadDataWithBaseURL call is returned, so a later reload of
		// the page replaces what gets checked.
		return shadowOf((WebView) scores.findViewById(R.id.score_webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void answersGivenInTheGamesLandInScoreXmlAndTheScoresPageWhoseResetEmptiesThem() throws Exception {
		GameActivity game = GameTest.open();
		// The pages' scripts score the answers: the quiz's first answer right, its second wrong; the difference found
		JavaScriptInterface quiz = GameTest.bridge(GameTest.tab(game, 1));
		quiz.updateScore("quizz", "1", 0);
		quiz.updateScore("quizz", "0", 1);
		GameTest.bridge(GameTest.tab(game, 3)).updateScore("findDiff", "1", 0);
		// One right answer out of two answered questions gives "1/2".
		assertEquals("1/2", quiz.getScore("quizz"));

		File file = new File(Sample.app().getConf().getSiteDir(), "scores/en/score.xml");
		// Whitespace is stripped so the XML's layout does not matter, which is why the title reads
		// Deepseagame.
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\s", "");
		// Question 1 is the wrong answer, so it is saved with value 0.
		assertTrue(xml.contains("<score><poiTitle>Deepseagame</poiTitle><game>quizz</game><idQuestion>1</idQuestion><valueScore>0</valueScore></score>"));
		assertTrue(xml.contains("<game>findDiff</game><idQuestion>0</idQuestion><valueScore>1</valueScore>"));

		// Answered games are shown finished when the game opens again
		assertTrue(GameTest.pageOf(GameTest.tab(GameTest.open(), 1)).contains("class=\"bloc_shade\""));

		Activity[] shown = new Activity[1];
		String page = scoresPage(shown);
		assertTrue(page.contains("<div class=\"zone\">Garden</div>") && page.contains("<div class=\"poi_title\">Deep sea game</div>"));
		// The reset page below shows every game as X, so each X is a game with no answer. Here the
		// quiz's right answer and findDiff give 1 + 1 = 2, which is passed to setScore together
		// with 4.
		assertTrue(page.contains("1 + 1 + X = <b>2</b>") && page.contains("setScore('2','4')"));

		((JavaScriptInterfaceScore) shadowOf((WebView) shown[0].findViewById(R.id.score_webview)).getJavascriptInterface("MyScore")).resetScores();
		assertFalse(file.exists());
		assertEquals(MenuActivity.class.getName(), Sample.next().getComponent().getClassName());
		assertTrue(shown[0].isFinishing());
		page = scoresPage(shown);
		assertTrue(page.contains("X + X + X = <b>0</b>") && page.contains("setScore('0','4')"));

		// The Family tour's maps link only its POIs; its game's title holds an "&", and its answers are read back at the next start
		quiz = GameTest.bridge(GameTest.tab(GameTest.open("Family tour"), 1));
		quiz.updateScore("quizz", "1", 0);
		// Both quiz answers are right this time, hence 2 for that game in the total below.
		quiz.updateScore("quizz", "1", 1);
		Sample.site("en", "Family tour");
		page = scoresPage(shown);
		// The & in the title must arrive escaped as &amp; in the HTML.
		assertTrue(page.contains("<div class=\"poi_title\">Reef &amp; wreck game</div>") && page.contains("2 + X + X = <b>2</b>"));
	}
}
