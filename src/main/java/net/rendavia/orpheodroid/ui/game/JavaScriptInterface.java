package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Score;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;

/**
 * This class defines the communication between Javascript and application
 */
public class JavaScriptInterface {
	private Context mContext;
	private Site mSite;
	private SiteGame mGame;
	private SiteScores mScores;
	private Poi mPoi;

	/** Instantiate the interface and set the context */
	JavaScriptInterface(Context c, SiteGame game, Site site, int poiCode, SiteScores scores) {
		// The POI is looked up once from its code and reused by every call.
		mContext = c;
		mGame = game;
		mSite = site;
		mPoi = mSite.getData().getPoi(poiCode);
		mScores = scores;
	}

	/** Return the list of scores */
	public List<Score> getScores() {
		// Other code here treats a null list as "no scores yet".
		return mScores.getScores();
	}
	
	/** Show a toast from the web page */
	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/** Close the parent game activity */
	public void previous() {
		((GameActivity)((Activity)mContext).getParent()).finish();
	}
	
	/**
	 * Tab indexes count the hidden tab, so the last game tab equals getNumberTabs(). With 3 game
	 * tabs, moving on from tab 3 gives 4 > 3 and closes the game. Otherwise a new GameActivity
	 * opens at the next tab and this embedded activity finishes. Failures are only logged.
	 */
	public void next() {
		int currentTab = ((GameActivity)((Activity)mContext).getParent()).mTabHost.getCurrentTab();
		++currentTab;
		if(currentTab > ((GameActivity)((Activity)mContext).getParent()).getNumberTabs()) {
			((GameActivity)((Activity)mContext).getParent()).finish();
		}
		else {
			try {
				Intent intent = new Intent(mContext, GameActivity.class);
				intent.putExtra("PoiCode", mPoi.getCode());
				intent.putExtra("TabIndex", currentTab);
				// The three parts are joined as they are; no separator is added.
				intent.putExtra("URL", mSite.getConf().getSiteDirString()+mPoi.getRelativePath()+mPoi.getFilename());
				mContext.startActivity(intent);
				((Activity)mContext).finish();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/** Give if application must display game solution directly or if its user must validate his answers */
	public boolean isSiteDirectlyAnswerGame() {
		return mSite.getConf().isSiteDirectlyAnswerGame();
	}
	
	/** Give if a game can be replayed or not */
	public boolean isSiteCanReplay() {
		return mSite.getConf().isSiteCanReplay();
	}
	
	/** Allow Javascript to have the title for display */
	public String getTitlePage() {
		return mPoi.getTitle();
	}	
	
	/** Allow Javascript to have the "game finished" message */
	public String getStringGameFinished() {
		return mContext.getResources().getString(R.string.Game_gameFinished);
	}	

	/** Return the number of questions which are presents in a game */
	public int getNumberQuestions(String type) {
		System.out.println("getNumberQuestions "+type);
		// The type must be "quizz", "findDiff" or "questionPhoto", and that game must exist. Any
		// other type gives 0.
		if(type.equals("quizz")) return mGame.quizz.questions.size();
		else if(type.equals("findDiff")) return mGame.findDiff.questions.size();
		else if(type.equals("questionPhoto")) return mGame.questionPhoto.questions.size();
		else return 0;
	}

	/** Return the number of answers of a questions */
	public int getNumberAnswers(String type, int question) {
		System.out.println("getNumberAnswers "+type+"/"+question);
		// A question index outside the list throws from List.get.
		if(type.equals("quizz")) return mGame.quizz.questions.get(question).suggestions.size();
		else if(type.equals("findDiff")) return mGame.findDiff.questions.get(question).suggestions.size();
		else if(type.equals("questionPhoto")) return mGame.questionPhoto.questions.get(question).suggestions.size();
		else return 0;
	}

	/** Return the response of a question */
	public int getAnswer(String type, int question) {
		if(type.equals("quizz")) return mGame.quizz.questions.get(question).answer;
		else if(type.equals("findDiff")) return mGame.findDiff.questions.get(question).answer;
		else if(type.equals("questionPhoto")) return mGame.questionPhoto.questions.get(question).answer;
		else return 0;
	}

	/** Return explanation of a question */
	public String getExplanation(String type, int question, int explanation) {
		if(type.equals("quizz")) return mGame.quizz.questions.get(question).explanations.get(explanation);
		else if(type.equals("findDiff")) return mGame.findDiff.questions.get(question).explanations.get(explanation);
		else if(type.equals("questionPhoto")) return mGame.questionPhoto.questions.get(question).explanations.get(explanation);
		else return "not found";
	}
	
	/** Return the solution image filename of a question */
	public String getImageSolution(String type, int question) {
		if(type.equals("quizz")) return mGame.quizz.questions.get(question).imageSolution;
		else if(type.equals("findDiff")) return mGame.findDiff.questions.get(question).imageSolution;
		else if(type.equals("questionPhoto")) return mGame.questionPhoto.questions.get(question).imageSolution;
		else return "";
	}
	
	/** Return a value of the score */
	public String getScore(String type) {
		int i, score = 0;
		if(mScores.getScores() != null) {
			for(i=0; i< mScores.getScores().size() ;i++) {
				// Adds up valueScore over records that match this POI's title and the game type.
				// Each value must parse as an int. For example, two records of "1" in a 3-question
				// game give "2/3".
				if(mScores.getScores().get(i).poiTitle.equals(mPoi.getTitle()) && mScores.getScores().get(i).game.equals(type)) score += Integer.parseInt(mScores.getScores().get(i).valueScore);
			}
		}
		if(type.equals("quizz")) return(String.valueOf(score)+"/"+mGame.quizz.questions.size());
		else if(type.equals("findDiff")) return(String.valueOf(score)+"/"+mGame.findDiff.questions.size());
		else if(type.equals("questionPhoto")) return(String.valueOf(score)+"/"+mGame.questionPhoto.questions.size());
		else return"";
	}

	/** Update score */
	public void updateScore(String type, String score, int idQuestion) {
		System.out.println("updateScore "+type+"/"+score+"/"+idQuestion);
		// SiteScores.updateScore takes the score before the type, the reverse of this method's
		// order.
		mScores.updateScore(score, type, mPoi, idQuestion);
	}
}
