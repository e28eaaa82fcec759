/*
 * Lists the INFO POIs either at the site's root or among the visible children of the POI given by
 * "PoiCode", in an expandable list with one open header per group. It runs either inside
 * MenuActivity, borrowing that parent's title bar and buttons, or standalone with its own custom
 * title. In landscape, unless the site disables coverflow, it starts PoiCoverFlowActivity on top.
 * Tapping an entry opens that POI's player, or another ListInfosActivity for it when no player
 * applies. mRootPoi holds -1 at root level, and this decides what back does.
 */
package net.rendavia.orpheodroid.ui.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.coverflow.PoiCoverFlowActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

/**
 * Activity that manages the list of the information POI 
 * Extends android.app.Activity
 */
public class ListInfosActivity extends Activity {
	private ArrayList<Group> arrayParents;
	private List<Poi> pois;
	private boolean rootPois;
	private int mRootPoi;
	private Drawable bg;
	/**
	 * Request code passed with the coverflow launch.
	 */
	private final int INTENT_COVERFLOW=1; 
	private Site mSite;
	private Context mContext;
	private TextView backButton, doneButton, titleWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("","ONCREATE LIST");
		// Kept so the child click listener can start a nested list.
		this.mContext=this;

		// Get current site configuration
		mSite = ((OrpheoApplication) getApplicationContext()).getSite();

		// Check the language
		mSite.getConf().updateLanguageDisplayed();
		
		// Use the title bar of the parent activity if we are running inside MenuActivity
		if (getParent() instanceof MenuActivity) {
			// Inside MenuActivity the title bar belongs to the parent, so only the content is set
			// here.
			doneButton = ((MenuActivity)getParent()).getDoneButton(); 
			backButton = ((MenuActivity)getParent()).getBackButton();
			titleWindow = ((MenuActivity)getParent()).getTitleWindow();
			setContentView(R.layout.list);	
		}
		
		// Or launch ListInfosActivity as a normal Activity
		else {
			// Set window title layout
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.list); 
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title );
			backButton = (TextView) findViewById(R.id.title_button_back);
			doneButton = (TextView) findViewById(R.id.title_button_done);
			titleWindow = (TextView) findViewById(R.id.title_window);
		}

		pois = new ArrayList<Poi>();
		// Defaults to false when the extra is absent; getExtras() itself must not be null.
		rootPois = this.getIntent().getExtras().getBoolean("RootPois", false);

		// Get the POI list child corresponding to the POI parent
		if(!rootPois)
		{
			int poiCode = this.getIntent().getExtras().getInt("PoiCode");
			mRootPoi = poiCode;
			// The POI for this code must exist, otherwise this line throws a NullPointerException.
			titleWindow.setText(mSite.getData().getPoi(poiCode).getTitle());
			List<Poi> poisTemp = mSite.getData().getPoi(poiCode).getChildren();
			boolean hasChildrenNotHidden = false;
			// Hidden children are skipped, so only visible ones are listed.
			for(int i=0;i<poisTemp.size();i++)
				if(!poisTemp.get(i).isHidden())	{
					hasChildrenNotHidden = true;
					pois.add(poisTemp.get(i));
				}
			if(!hasChildrenNotHidden)
				pois = new ArrayList<Poi>(); // nothing visible: an empty level

		}
		// Get root POI lists
		else {
			pois = mSite.getData().getRootPois();
			// -1 marks the root level for onBackPressed and the coverflow launch.
			mRootPoi = -1;
		}

		// The list below is still built, so it is in place when the coverflow activity is left.
		if(this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE && !mSite.getConf().isSiteDisableCoverflow()) {
			Intent intent = new Intent(ListInfosActivity.this, PoiCoverFlowActivity.class); 
			// RootPoi is only passed for a child level.
			if(mRootPoi != -1)
				intent.putExtra("RootPoi", mRootPoi);
			startActivityForResult(intent, INTENT_COVERFLOW);
		}
		
		ExpandableListView listView = (ExpandableListView) this.findViewById(R.id.poiListView);

		// List divider
		listView.setChildDivider(this.getResources().getDrawable(R.drawable.list_divider)); 

		// Get the group headers
		arrayParents = new ArrayList<Group>(); 
		// A header is added only when an INFO POI's group differs from the previous header's, so
		// only consecutive runs merge: groups A,A,B,A give headers A,B,A.
		String group = "null";
		// Get Headers for information cards
		for (int i = 0; i<pois.size(); i++) {
			if (!pois.get(i).getGroup().equals(group) && pois.get(i).getType()==Poi.PoiType.INFO)
			{
				group = pois.get(i).getGroup();
				Group g = new Group();
				g.setTitle(group);
				arrayParents.add(g);
			} 
		}

		// Get the content of each headers (groups)
		for (int i=0; i<arrayParents.size(); i++) {
			ArrayList<Poi> arrayChildren = new ArrayList<Poi>();
			for (int j=0; j<pois.size(); j++) {
				if (pois.get(j).getGroup().equals(arrayParents.get(i).getTitle()) && pois.get(j).getType()==Poi.PoiType.INFO)
					arrayChildren.add(pois.get(j));
			}
			arrayParents.get(i).setArrayChildren(arrayChildren);
		}

		// Fill the list
		listView.setAdapter(new PoiAdapter(this, arrayParents, mSite, mRootPoi, null));
		
		// Keep the groups expanded
		for(int i=0; i < arrayParents.size(); i++)
			listView.expandGroup(i);

		// Groups stay expanded, so the expand indicator is removed.
		listView.setGroupIndicator(null);
		
		// When a click on an item is done, get the matching POI and start the corresponding media player
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {   
			public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) { 
				ArrayList<Poi> items = arrayParents.get(groupPosition).getArrayChildren();
				Poi poi = items.get(childPosition);
				// onResume invalidates the list views, so rows are redrawn when this screen comes
				// back.
				poi.setViewed(true);
				Intent intent=((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				if (intent != null) { 
					startActivity(intent);
		            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
				else {
					// A POI without a player is treated as a folder: its children open in a new
					// ListInfosActivity.
					Intent listIntent = new Intent(mContext, ListInfosActivity.class);
					listIntent.putExtra("PoiCode", poi.getCode());			
					mContext.startActivity(listIntent);
				}
				// Returning false reports the click as not handled.
				return false;
			}
		});

	}
	
	/** Do something upon back button press */
	@Override 
	public void onBackPressed() {
		// At root level back either ends the app, with or without a confirmation dialog, or sends
		// it to the home screen; at a child level it finishes and returns to the parent list.
		if(mRootPoi == -1) { 
			if(mSite.getConf().isSiteBackButtonKillApp()) {
				if(mSite.getConf().isSiteBackButtonAskConfirmation())
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Only the positive button acts; Cancel just closes the dialog.
								getParent().finish();  
								// Finishes the hosting parent, then ends the whole process.
								System.exit(0);
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(ListInfosActivity.this);
					builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit))
					.setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
					.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
				}
				else {
					getParent().finish(); 
					System.exit(0);
				}
			}
			else {
				// Going to the home screen leaves the app running in the background.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		        homeIntent.addCategory(Intent.CATEGORY_HOME);
		        startActivity(homeIntent);
			}
		} 
		else 
			finish();  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if(!mSite.getConf().isSiteDisableRotationMenu())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// The cast works because ExpandableListView is a ListView; invalidating redraws rows after
		// a player returns.
		ListView listView = (ListView) findViewById(R.id.poiListView);
		listView.invalidateViews();
		
		// Configure back button
		if(!rootPois) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		else {
			backButton.setVisibility(View.GONE);
		}
	}

	protected void onPause() {
		super.onPause();
		backButton.setVisibility(View.GONE);
	}
}
