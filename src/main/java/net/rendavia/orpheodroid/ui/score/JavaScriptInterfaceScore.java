/*
 * Lets the score page's JavaScript reset scores: ScoreActivity registers an instance as MyScore,
 * and resetScores clears the stored scores, reopens MenuActivity on tab index 3 without animation,
 * then finishes the hosting activity.
 */
package net.rendavia.orpheodroid.ui.score;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

public class JavaScriptInterfaceScore {
	private Context mContext;
	
	private Site mSite;
	private SiteScores mScores;

    /** Instantiate the interface and set the context */
    JavaScriptInterfaceScore(Context c,Site site,SiteScores scores) {
        mContext = c;
        mSite = site;
        mScores = scores;
    }

    public void resetScores() {
    	
    	mScores.resetScores();
    	
    	Intent myIntent = new Intent(mContext, MenuActivity.class);
    	myIntent.putExtra("CurrentTabIndex",3);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	mContext.startActivity(myIntent);
    	
    	// The context must be an Activity, or this cast throws ClassCastException after the menu
    	// has already been started.
    	Activity currentAct = (Activity)mContext;
    	currentAct.finish();
    }
}
