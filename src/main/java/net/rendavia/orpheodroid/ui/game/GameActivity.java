/*
 * Hosts the games of one point of interest as tabs, each tab running a game activity inside this
 * group. Tab 0 is a hidden placeholder, so the game tabs take indices 1 to numberTabs in the order
 * quiz, image quiz, find-the-difference, question-with-photo, and the TabIndex extra picks which
 * one opens. The bridge's next() reads the current tab and getNumberTabs to decide whether to
 * relaunch this activity on the following tab or finish it. The chosen tab survives recreation
 * through the saved instance state, and each resume reports a screen view to analytics.
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.ui.InvisibleActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class GameActivity extends ActivityGroup {
	/**
	 * Index into the tab host, where 0 is the hidden placeholder. onCreate overwrites it from the
	 * TabIndex extra, which yields 0 when the extra is absent.
	 */
	private int currentTabIndex = 1;
	/**
	 * Counts game tabs only, not the placeholder.
	 */
	private int numberTabs = 0;
	TextView backButton;
	TextView doneButton;
	TextView titleWindow;
	TabHost mTabHost;
	private Tracker tracker;
	private int poiCode;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.getTracker(this.getResources().getString(R.string.ga_trackingId));
		
		currentTabIndex = getIntent().getExtras().getInt("TabIndex");
		poiCode = getIntent().getExtras().getInt("PoiCode");
		String URL = getIntent().getExtras().getString("URL");
		
		// A failure while reading the site or updating its displayed language is only printed, so
		// the screen is still built.
		try {
			Site mSite = ((net.rendavia.orpheodroid.ui.OrpheoApplication) this.getApplicationContext()).getSite();	
			mSite.getConf().updateLanguageDisplayed();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SiteGame game = new SiteGame(URL);

		// Android requires the custom title feature to be requested before setContentView, with
		// setFeatureInt coming after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.game_tab);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);		
		backButton = ((TextView) findViewById(R.id.title_button_back));
		titleWindow = ((TextView) findViewById(R.id.title_window));
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
		           public void onClick(View v) {
		        	   onBackPressed();   
		           }
		});

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// The local activity manager lets tabs whose content is an Intent run activities inside
		// this group.
		mTabHost.setup(this.getLocalActivityManager());
		Intent intent = new Intent(this, InvisibleActivity.class);
		TabHost.TabSpec invSpec = mTabHost.newTabSpec("Invisible Tab");
		invSpec.setContent(intent);
		invSpec.setIndicator("Invisible Tab");
		mTabHost.addTab(invSpec);
		// The placeholder takes index 0 and its indicator is hidden, which shifts every game tab
		// to index 1 or higher.
		mTabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE); //hide tab


		if(game.quizz != null){
			String title = "Quiz";
			Intent intentQuizz = new Intent(this, QuizzActivity.class);
			intentQuizz.putExtra("URL", URL);
			intentQuizz.putExtra("PoiCode", poiCode);
			this.setupTab(new TextView(this), title, R.drawable.tab_score, intentQuizz);
			++numberTabs;
		}
		
		if(game.quizzImage != null){
			String title = "Quiz";
			Intent intentQuizz = new Intent(this, QuizzImageActivity.class);
			intentQuizz.putExtra("URL", URL);
			intentQuizz.putExtra("PoiCode", poiCode);
			intentQuizz.putExtra("IndexQuizzImage", 0);
			this.setupTab(new TextView(this), title, R.drawable.tab_score, intentQuizz);	
			++numberTabs;
		}		
		

		if(game.findDiff != null){
			String title = this.getResources().getString(R.string.Game_diff);
			Intent intentFindDiff = new Intent(this, FindDiffActivity.class);
			intentFindDiff.putExtra("URL", URL);
			intentFindDiff.putExtra("PoiCode", poiCode);
			this.setupTab(new TextView(this), title, R.drawable.tab_score, intentFindDiff);
			++numberTabs;
		}
		
		if(game.questionPhoto != null){
			String title = "Question";
			Intent intentQuestionPhoto = new Intent(this, QuestionPhotoActivity.class);
			intentQuestionPhoto.putExtra("URL", URL);
			intentQuestionPhoto.putExtra("PoiCode", poiCode);
			this.setupTab(new TextView(this), title, R.drawable.tab_score, intentQuestionPhoto);
			++numberTabs;
		}
		
		// With index 0 from a missing extra, the hidden placeholder is the tab shown.
		mTabHost.setCurrentTab(currentTabIndex);	
		mTabHost.getTabWidget().setStripEnabled(true);
		
		// With one game or none the tab strip is hidden, and the single game fills the screen.
		if(numberTabs <= 1){
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// "&cd" is the tracker's screen-name field; for point of interest 12 the view is reported
		// as "Game | 12".
		tracker.set("&cd","Game | "+poiCode);
		tracker.send(MapBuilder.createAppView().build());	
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The bridge's next() uses this to tell whether a following game tab exists.
	 */
	public int getNumberTabs() {
		return numberTabs;
	}

	/**
	 * The tag doubles as the tab's label. The later setContent(intent) replaces the content
	 * factory, so the tab shows the activity started from the intent rather than the passed view.
	 */
	private void setupTab(final View view, final String tag, int icon, Intent intent) {
		View tabview = createTabView(mTabHost.getContext(), tag, icon);

		TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabContentFactory() {
					public View createTabContent(String tag) {return view;}
				});
		setContent.setContent(intent);

		mTabHost.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text, int icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView img = (ImageView) view.findViewById(R.id.tabsIcon);
		img.setBackgroundResource(icon);
		tv.setText(text);
		return view;
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
	    super.onRestoreInstanceState(savedInstanceState); 
	    // Reads the same TabIndex key that onSaveInstanceState writes, so the tab shown before
	    // recreation is reselected over the one onCreate took from the intent.
	    mTabHost.setCurrentTab(savedInstanceState.getInt("TabIndex")); 
	} 
	 
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState) { 
	    savedInstanceState.putInt("TabIndex", mTabHost.getCurrentTab()); 
	     
	    super.onSaveInstanceState(savedInstanceState); 
	}
	
	public TextView getBackButton() {
		return this.backButton;
	}
}
