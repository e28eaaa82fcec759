/*
 * Builds a score sheet as an HTML page and shows it in a WebView. onCreate walks every map of the
 * current site, keeps the game-type points of interest reached through each map's tags, groups
 * their titles per map into Zone objects and builds a SiteGame for each. Saved score entries are
 * matched to those titles by game type and title, and each line shows three per-game scores and
 * their sum. Grand totals go to the page's setScore script, and a reset control runs its
 * resetScores script, with JavaScriptInterfaceScore exposed to the page as MyScore.
 */
package net.rendavia.orpheodroid.ui.score;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class ScoreActivity extends Activity {

	Site mSite;
	WebView mWebView;

	private TextView backButton;
	private TextView doneButton;
	private TextView titleWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.score);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		backButton = (TextView)findViewById(R.id.title_button_back);
		titleWindow = (TextView) findViewById(R.id.title_window);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mSite = ((OrpheoApplication)getApplicationContext()).getSite();
	
		// One SiteScores instance feeds both the sums below and the JavaScript bridge, so a reset
		// clears the same object the page was built from.
		SiteScores scores = new SiteScores(mSite);

		mWebView = (WebView) findViewById(R.id.score_webview);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setInitialScale(1);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JavaScriptInterfaceScore(this,mSite,scores), "MyScore");

		String HTML = "<!DOCTYPE html>" +
				"<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" />" +
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"html/style.css\" /><script type=\"text/javascript\" src=\"html/functions.js\"></script>" +
				"<title>Scores</title>" +
				"</head><body>";
		HTML += "<div id =\"header\"><div id=\"title\">" + "Scores" +"</div>" +
				"<div id=\"score\"></div></div>";
		
		List<SiteGame> allGames = new ArrayList<SiteGame>();
		
		List<Map> allMaps = mSite.getMaps().getAllMaps();
		List<Zone> zones = new ArrayList<Zone>();

		// Only tags holding a PoiLink to a game-type POI count; a map with none still yields a
		// Zone, but with an empty title list, so it gets no heading below.
		for (int i = 0; i < allMaps.size(); i++) {
			Zone zone = new Zone();
			zone.zone = allMaps.get(i).getTitle();
		    
			List<Tag> tags = allMaps.get(i).getTags();

			List<String> poiTitles = new ArrayList<String>();
			for (int j = 0; j < tags.size(); j++) {
				TagLink link = tags.get(j).getLink();
				if(link instanceof PoiLink){
					PoiLink pl = (PoiLink)link;

					Poi poi = mSite.getData().getPoi(pl.getPoi());
					if(poi.getType() == Poi.PoiType.GAME){
						poiTitles.add(poi.getTitle());
						// The game path joins the site directory, the POI's relative path and its
						// file name with no separator added, so each part must carry its own
						// slashes.
						SiteGame game = new SiteGame(mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename());
						game.setGamePoiTitle(poi.getTitle());
						allGames.add(game);
					}
				}
			}
			
			zone.poiTitles = poiTitles;
			zones.add(zone);
		}
		
		int total = 0;
		int totalQuestion = 0;
		
		for (int i = 0; i < zones.size(); i++) {
			if(zones.get(i).poiTitles.size() > 0){
				HTML += "<div class=\"zone\">" + TextUtils.htmlEncode(String.valueOf(zones.get(i).zone)) + "</div>";
			}

			for (int j = 0; j < zones.get(i).poiTitles.size(); j++) {
				HTML += "<div class=\"line_score\">";
				HTML += "<div class=\"poi_title\">" + TextUtils.htmlEncode(String.valueOf(zones.get(i).poiTitles.get(j)))+"</div>";

				int scoreQuizz = 0;
				int scoreFindDiff = 0;
				int scoreQuestionPhoto = 0;
				
				int nbScoreQuizz = 0;
				int nbScoreFindDiff = 0;
				int nbScoreQuestionPhoto = 0;
				
				String scoreQuizzDisp = "X";
				String scoreFindDiffDisp = "X";
				String scoreQuestionPhotoDisp = "X";
				
				// Entries are matched by POI title, not by id, so POIs sharing a title share
				// scores; each valueScore is parsed as an int and a non-numeric one throws
				// NumberFormatException.
				if(scores.getScores() != null){
					for (int s = 0; s < scores.getScores().size(); s++) {
						if(scores.getScores().get(s).game.equals("quizz") &&
								scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j))){
							scoreQuizz += Integer.parseInt(scores.getScores().get(s).valueScore);
							nbScoreQuizz++;
						}

						if(scores.getScores().get(s).game.equals("findDiff") &&
								scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j))){
							scoreFindDiff += Integer.parseInt(scores.getScores().get(s).valueScore);
							nbScoreFindDiff++;
						}

						if(scores.getScores().get(s).game.equals("questionPhoto") &&
								scores.getScores().get(s).poiTitle.equals(zones.get(i).poiTitles.get(j))){
							scoreQuestionPhoto += Integer.parseInt(scores.getScores().get(s).valueScore);
							nbScoreQuestionPhoto++;
						}

					}
				}
				
				// A game's score is shown only when its entry count equals its question count;
				// otherwise its sum is zeroed and it stays X. For example, a 3-question quiz with
				// entries 1 and 1 gives nbScoreQuizz 2, so it shows X and adds 0. When no game
				// with this title has that game type, the sum is kept but still shows X.
				for(int g = 0; g < allGames.size() ; g++){
					if(allGames.get(g).gamePoiTitle != null && allGames.get(g).gamePoiTitle.equals(zones.get(i).poiTitles.get(j))){
						if(allGames.get(g).quizz != null){
							if(allGames.get(g).quizz.questions.size() == nbScoreQuizz)
								scoreQuizzDisp = String.valueOf(scoreQuizz);
							else
								scoreQuizz = 0;
						}
						if(allGames.get(g).findDiff != null){
							if(allGames.get(g).findDiff.questions.size() == nbScoreFindDiff)
								scoreFindDiffDisp = String.valueOf(scoreFindDiff);
							else
								scoreFindDiff = 0;
						}
						if(allGames.get(g).questionPhoto != null){
							if(allGames.get(g).questionPhoto.questions.size() == nbScoreQuestionPhoto){
								scoreQuestionPhotoDisp = String.valueOf(scoreQuestionPhoto);
								System.out.println("scoreQuestionPhotoDisp ="+scoreQuestionPhotoDisp);
								System.out.println("scoreQuestionPhoto ="+scoreQuestionPhoto);
							}
							else
								scoreQuestionPhoto = 0;
						}
					}
				}

				// total accumulates every line's three numeric scores across all zones and is
				// handed to setScore at the end.
				total += scoreQuizz+scoreFindDiff+scoreQuestionPhoto;
				System.out.println("total = "+total+"("+scoreQuizz+"/"+scoreFindDiff+"/"+scoreQuestionPhoto+")");
				HTML += "<div class=\"poi_score\">"+ scoreQuizzDisp
						+ " + " + scoreFindDiffDisp
						+ " + " + scoreQuestionPhotoDisp
						+ " = <b>"+ (scoreQuizz+scoreFindDiff+scoreQuestionPhoto)
						+ "</b></div>";
				
				HTML += "</div>";
			}
		}

		HTML += "<br /><br /><br /><br />";

		// When configuration does not hide the reset button it is rendered inside the page;
		// otherwise the native score_resetButton is shown and runs the same resetScores script
		// through loadUrl.
		if(!mSite.getConf().isSiteHideResetButton()){
			HTML += "<div id=\"validate\" onclick=\"resetScores();\">"+getResources().getString(R.string.Game_reset)+" !"+"</div>";
		}else{
			Button reset = (Button) findViewById(R.id.score_resetButton);
			reset.setVisibility(View.VISIBLE);

			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWebView.loadUrl("javascript:resetScores();");
				}
			});
		}
		
		// totalQuestion sums the question counts of every game type of every collected game,
		// whether answered or not.
		for(int g = 0; g < allGames.size() ; g++){
			if(allGames.get(g).quizz != null){
				totalQuestion += allGames.get(g).quizz.questions.size();
			}
			if(allGames.get(g).findDiff != null){
				totalQuestion += allGames.get(g).findDiff.questions.size();
			}
			if(allGames.get(g).questionPhoto != null){
				totalQuestion += allGames.get(g).questionPhoto.questions.size();
			}
		}
		
		HTML += "<div id=\"whiteSpace\">whiteSpace</div>";
		HTML += "<script type=\"text/javascript\">setScore('"+total+"','"+totalQuestion+"');</script>";

		HTML += "</body>";
		HTML += "</html>";
		
		// The asset base URL lets the relative html/style.css and html/functions.js links resolve
		// from the app's assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/",HTML, "text/html", "utf-8",null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Orientation follows the device unless the site configuration disables rotation, in which
		// case the requested orientation is left unchanged.
		if(!mSite.getConf().isSiteDisableRotationMenu())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Pairs a map title with the titles of that map's game POIs, in tag order.
	 */
	public class Zone
	{
		String zone;
		List<String> poiTitles;
	}
}
