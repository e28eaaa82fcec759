/*
 * Shows the non-INFO POIs in MenuActivity's pager as an expandable list with one open header per
 * group, moving between the root and a POI's children in place by rebuilding the adapter with a
 * sliding layout animation. setData must be called before the view is created, because fillList,
 * run from onCreateView, reads mSite and rootPois, and listView only exists once onCreateView has
 * run. Tapping a POI opens its player or drills into it; back then returns to the root and
 * restores the saved scroll position. It also drives MenuActivity's shared back button and title,
 * and starts coverflow when turned to landscape.
 */
package net.rendavia.orpheodroid.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.coverflow.PoiCoverFlowActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.menu.MenuViewPager;

public class ListPoiFragment extends Fragment {

    private Context mContext;
    private int poiCode;
    private List<Poi> pois;
    private int mRootPoi;
    private ArrayList<Group> arrayParents;
    private boolean rootPois;
    private final int INTENT_COVERFLOW=1; 
    private Site mSite;
    private MenuViewPager mPager;
    /**
     * Right-to-left plays when entering a child level, left-to-right when returning to the root.
     */
    private LayoutAnimationController controllerLeftToRight, controllerRightToLeft;
    private ExpandableListView listView;
    private Activity menuActivity;	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);	
		// Kept for intents and the adapter, since click handling and fillList run later.
		this.mContext = inflater.getContext();
		 View layout = inflater.inflate(R.layout.list, container, false);
		 
		    listView = (ExpandableListView) layout.findViewById(R.id.poiListView);

		    listView = (ExpandableListView) layout.findViewById(R.id.poiListView);

		    // List divider
		    listView.setChildDivider(this.getResources().getDrawable(R.drawable.list_divider)); 

		    // Animations for list refresh
		    AnimationSet set = new AnimationSet(true);
		    // Rows slide in from one parent width to the right over 300 ms; a delay of 0.5 starts
		    // each row half an animation duration after the previous one.
		    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT ,1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
		    animation.setDuration(300);
		    set.addAnimation(animation);
		    controllerRightToLeft =  new LayoutAnimationController(set, 0.5f); 
		    AnimationSet set2 = new AnimationSet(true);
		    // Mirror of the above: from one width to the left, in a faster 150 ms.
		    Animation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT ,-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
		    animation2.setDuration(150);
		    set2.addAnimation(animation2);
		    controllerLeftToRight =  new LayoutAnimationController(set2, 0.5f); 

		    // Fill POI list
		    try {
				// Any exception is printed and the view is still returned, possibly without an
				// adapter.
				fillList();
			} catch (Exception e) {
				e.printStackTrace();
			}

		    listView.setGroupIndicator(null);

		    // Upon click on an item, create an intent to the corresponding player and start it	    
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {   
				public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) { 
					ArrayList<Poi> items = arrayParents.get(groupPosition).getArrayChildren();
					Poi poi = items.get(childPosition);
					poi.setViewed(true);
					Intent intent=((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
					if (intent != null) { 
						ListPoiFragment.this.startActivity(intent);
					}
					else {
						// A POI without a player is treated as a folder: the scroll position is
						// saved, then the list is rebuilt in place with its children.
						ListPoiFragment.this.poiCode = poi.getCode();
						saveListPosition();
						setPoiCode(poiCode);
						setRootPois(false);
						fillList();
						refresh();
					}
					// Both paths refresh the list and reapply the back button for the current
					// level.
					refresh();
		    		updateButtons();
					return false;
				}
			});
		    
    	return layout;
    }
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Coverflow only starts when MenuActivity's canUpdateBackButton accepts this fragment
			// and the SiteDisableCoverflow resource is false.
			if(((MenuActivity)menuActivity).canUpdateBackButton(this) && !getResources().getBoolean(R.bool.SiteDisableCoverflow)) { 
				startCoverflowMode();
			}
        }
     }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        menuActivity = activity;
        // A retained instance keeps poiCode, rootPois, mSite and the saved position when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	public void startCoverflowMode() {
		Intent intent = new Intent(mContext, PoiCoverFlowActivity.class); 
		// RootPoi is only passed for a child level.
		if(mRootPoi != -1)
			intent.putExtra("RootPoi", mRootPoi);
		startActivityForResult(intent, INTENT_COVERFLOW);
	}
	
	
	/**
	 * Must be called before onCreateView, since fillList uses both the site and the level flag.
	 */
	public void setData(MenuViewPager pager, Site site, boolean rootPois) {
		mPager = pager;
		mSite = site;
		this.rootPois = rootPois;
	}
	
	public void setPoiCode(int poiCode) {
		this.poiCode = poiCode;
	}
	
	public void setRootPois(boolean rootPois) {
		this.rootPois = rootPois;
	}
	
	public boolean getRootPois(){
		return this.rootPois;
	}
	
	/**
	 * Rebuilds the whole list for the current rootPois and poiCode and installs a new adapter;
	 * listView must already exist.
	 */
	public void fillList() {
		pois = new ArrayList<Poi>();
		if(!rootPois)
		{
			this.mRootPoi = poiCode;
			// The POI for poiCode must exist, otherwise this throws a NullPointerException.
			List<Poi> poisTemp = mSite.getData().getPoi(poiCode).getChildren();
			boolean hasChildrenNotHidden = false;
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
			this.mRootPoi = -1;
		}

		// Get headers
		arrayParents = new ArrayList<Group>();

		// Same consecutive-run grouping as the info list but for every non-INFO type: groups
		// A,A,B,A give headers A,B,A, and each A header then lists all A POIs.
		String group = "no_default";
		// Get headers for all POIs other than information cards
		for (int i = 0; i<pois.size(); i++) {
			Log.e("DEBUG","poi title "+pois.get(i).getTitle());
			Log.e("DEBUG","poi title "+pois.get(i).getGroup());

			if (!pois.get(i).getGroup().equals(group) && pois.get(i).getType()!=Poi.PoiType.INFO)
			{
				group = pois.get(i).getGroup();
				
				Group g = new Group();
				g.setTitle(group);
				Log.e("DEBUG","add group : "+g.getTitle());

				arrayParents.add(g);
			} 
		}

		// Get the content of each supergroup (headers)
		for (int i=0; i<arrayParents.size(); i++) {
			ArrayList<Poi> arrayChildren = new ArrayList<Poi>();
			for (int j=0; j<pois.size(); j++) {
				if (pois.get(j).getGroup().equals(arrayParents.get(i).getTitle()) && pois.get(j).getType()!=Poi.PoiType.INFO)
					arrayChildren.add(pois.get(j));
			}
			arrayParents.get(i).setArrayChildren(arrayChildren);
		}

		// This fragment is handed to the adapter, unlike the null passed by ListInfosActivity.
		listView.setAdapter(new PoiAdapter(mContext, arrayParents, mSite, this.mRootPoi, this));


		// Keep groups expanded
		for(int i=0; i < arrayParents.size(); i++)
			listView.expandGroup(i);
		
		if(rootPois)
			listView.setLayoutAnimation(controllerLeftToRight);
		else
			listView.setLayoutAnimation(controllerRightToLeft);
		
	}

	public void refresh() {
		// Invalidating redraws the rows, and requesting layout makes the list lay them out again.
		listView.invalidateViews();
		listView.requestLayout();
	}
	
	public void updateButtons() {
	
		// The shared title bar is only changed when MenuActivity accepts this fragment.
		if(((MenuActivity)menuActivity).canUpdateBackButton((Fragment) this)) { 
		
			// Configure back button
			TextView backButton = ((MenuActivity)menuActivity).getBackButton();
			
			if(getRootPois()) {
				// At root level with tabs the back button is hidden; without tabs it returns to
				// the map tab.
				if(getResources().getBoolean(R.bool.SiteUseTabs)) {
					Log.e("DEBUG","INIVISBLE list");
					backButton.setVisibility(View.INVISIBLE);
				}
				else {
					backButton.setVisibility(View.VISIBLE);
					backButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((MenuActivity)menuActivity).returnToMapTab();
						}
					});
				}
			}
			else {
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Back from any child level goes straight to the root list, not to the
						// parent POI, then scrolls to the saved position.
						setRootPois(true);
						fillList();
						restoreListPosition();
						refresh();
						updateButtons();
					}
				});
			}

			((MenuActivity)menuActivity).getTitleWindow().setText(getResources().getString(R.string.SiteName));
		}
	}
	
	
	
	
	/**
	 * Only one position is stored: it is saved when drilling down and restored on the way back to
	 * the root.
	 */
	private int positionTopList = 0;
	
	public void saveListPosition() {
		positionTopList = listView.getFirstVisiblePosition();
	}
	
	public void restoreListPosition() {
		listView.setSelection(positionTopList);
	}
  
}
