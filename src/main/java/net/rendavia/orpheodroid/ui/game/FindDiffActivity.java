/*
 * Renders the find-the-difference questions of one point of interest as a single HTML page and
 * hands it to a WebView. onCreate builds the game from the URL extra and loads the site's saved
 * scores, then walks the questions twice: first to decide whether any answer is still missing,
 * then to emit each question with its optional image and its checkboxes. Questions already scored
 * are drawn shaded and disabled unless the site allows replay. The page runs init with the game
 * type and talks back through the bridge, which gets the same SiteScores object used to build the
 * page.
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Question;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Builds the find-the-difference game as one HTML string and shows it in a WebView whose page
 * calls back into Java through the "MyGame" bridge. The intent must carry the "PoiCode" and "URL"
 * extras. QuizzActivity and QuestionPhotoActivity build their games' pages the same way.
 */
public class FindDiffActivity extends Activity{

	/** The game type, as the page script and the scores name it */
	protected String gameType() {
		return "findDiff";
	}

	/** The questions of this game type, null when the game has none */
	protected List<Question> questions(SiteGame game) {
		// A null result makes onCreate skip all page building, so no content view is set.
		return game.findDiff == null ? null : game.findDiff.questions;
	}

	/** Whether each question shows its image */
	protected boolean showsImage() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int poiCode = getIntent().getExtras().getInt("PoiCode");
		String URL = getIntent().getExtras().getString("URL");

		net.rendavia.orpheodroid.ui.OrpheoApplication app = (net.rendavia.orpheodroid.ui.OrpheoApplication)getApplicationContext();
		Site mSite = app.getSite();
		SiteGame game = new SiteGame(URL);
		SiteScores scores = new SiteScores(mSite);
		boolean needValidateButton = false;	
		String type = gameType();
		List<Question> questions = questions(game);
		
		if(questions != null) {
			int i, j;
			
			//Find out if answers have already given
			for(i=0; i< questions.size(); i++) {
				// The validate button is needed when any question lacks a score, or when there are
				// no scores at all. For example, with three questions and scores stored for
				// questions 0 and 1 only, the loop reaches i=2, sets the flag and stops. An empty
				// question list leaves the flag false.
				if(scores.getScores() != null) {
					if(scores.isScoreExist(type, mSite.getData().getPoi(poiCode), i) == false) {
						needValidateButton = true;
						break;
					}
				}
				else {
					needValidateButton = true;
				}
			}
			
			//PRINT HTML
			String HTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" />" +
					"<link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" />" +
					"<script type=\"text/javascript\" src=\"html/functions.js\"></script><title>GAME PLAYER</title></head><body>";
			
			// The header with title and score is only added when replay is off.
			if(!mSite.getConf().isSiteCanReplay()) HTML += "<div id =\"header\"><div id=\"title\"></div><div id=\"score\"></div></div>";			

			// The finished message appears only when every question is already scored and replay
			// is off.
			if(!needValidateButton && !mSite.getConf().isSiteCanReplay()) HTML += "<div id=\"message\">" + getResources().getString(R.string.Game_gameFinished) +"</div>";
			else HTML += "<div id=\"message\">" + getResources().getString(R.string.Game_AnswerQuestions) +"</div>";			
			
			for(i=0; i< questions.size(); i++) {
				//is Answer is already given
				boolean scoreExist = false;
				if(scores.getScores() != null) scoreExist = scores.isScoreExist(type, mSite.getData().getPoi(poiCode), i);
				
				if(showsImage()) HTML += "<div id=\"image_container\"><img id=\"image_src\" src=\"images/"+TextUtils.htmlEncode(String.valueOf(questions.get(i).image))+"\" alt=\"image\" /></div>";
				// A scored question is locked in shaded style only when replay is off; with replay
				// on, each question stays active.
				if(scoreExist && !mSite.getConf().isSiteCanReplay()) {					
					HTML += "<div class=\"bloc_shade\" id=\""+ i + "\">";
					HTML += "<div id=\"question_"+ i + "\" class=\"question_shade\">" + TextUtils.htmlEncode(String.valueOf(questions.get(i).subject))+"</div>";					
				}
				else {
					HTML += "<div class=\"bloc\" id=\"" + i + "\">";
					HTML += "<div id=\"question_" + i + "\"  class=\"question\" >" + TextUtils.htmlEncode(String.valueOf(questions.get(i).subject))+"</div>";					
				}
				for(j = 0; j<questions.get(i).suggestions.size(); j++) {
					if(scoreExist && !mSite.getConf().isSiteCanReplay()) {
						// The click handler receives the ids of the two other checkboxes in the
						// same question, built as i followed by (j+1) mod n and (j+2) mod n. For
						// example, with i=0, n=3 and j=2 these are '00' and '01'.
						HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion_shade\"><input type=\"checkbox\" disabled name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+(j+1)%questions.get(i).suggestions.size()+"', '"+i+(j+2)%questions.get(i).suggestions.size()+"','"+type+"',"+i+","+j+");\"></input>";
						HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(String.valueOf(questions.get(i).suggestions.get(j)))+"</label></div>";
					}
					else {
						HTML += "<div id=\"suggestion_"+i+j+"\" class=\"suggestion\"><input type=\"checkbox\" name=\"group\" id=\""+i+j+"\" onClick=\"javascript:performCheckbox('"+i+(j+1)%questions.get(i).suggestions.size()+"', '"+i+(j+2)%questions.get(i).suggestions.size()+"','"+type+"',"+i+","+j+");\"></input>";
						HTML += "<label for=\""+i+j+"\">"+ TextUtils.htmlEncode(String.valueOf(questions.get(i).suggestions.get(j)))+"</label></div>";						
					}
				}
				HTML += "</div>";

				// In direct-answer mode each question gets an empty answerMessage_i block for the
				// script to fill.
				if(mSite.getConf().isSiteDirectlyAnswerGame()) {
					HTML += "<div id=\"answerMessage_"+i+"\" style=\"margin:15px;font: bold 18px arial, sans-serif;\" ></div>";
				}
			}

			// The validate button appears when answers are missing or replay is allowed, but never
			// in direct-answer mode, where answers are shown without it.
			if((needValidateButton || mSite.getConf().isSiteCanReplay()) && !mSite.getConf().isSiteDirectlyAnswerGame())
				HTML += "<div id=\"validate\" onclick=\"validate('"+type+"');\">" + getResources().getString(R.string.Game_validate) + "</div>";

			// Each present game section counts as 1, and the hidden previous/next links are added
			// only when more than one is present. For example, a quiz plus this game gives 2,
			// which is more than 1.
			if((game.quizz != null ? 1 : 0) + (game.findDiff != null ? 1 : 0) + (game.questionPhoto != null ? 1 : 0) > 1)
				HTML += "<div id =\"previous_next\" style=\"display:none\"><div id=\"previous\" onclick=\"previous();\"> < " + getResources().getString(R.string.Game_quit) + "</div><div id=\"next\" onclick=\"next();\">" + getResources().getString(R.string.Game_nextGame) + " > </div></div>";

			// init sits after the question markup, so the elements it looks up already exist when
			// it runs.
			HTML +=  "<script type=\"text/javascript\">init('"+type+"');</script>";
			HTML += "<div id=\"whiteSpace\">whiteSpace</div>";
			HTML += "</body>";
			
			HTML +=  "</html>";

			WebView mWebView = new WebView(this);

			setContentView(mWebView);

			mWebView.getSettings().setSupportZoom(true);

			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			//JAVA SCRIPT INJECTION
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(new JavaScriptInterface(this, game, mSite, poiCode, scores), "MyGame");
			// The assets base URL lets the relative paths html/style.css, html/functions.js and
			// images/... resolve to the app's assets.
			mWebView.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", null);
		}
	}

}
