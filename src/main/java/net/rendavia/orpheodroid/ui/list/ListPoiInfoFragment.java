/*
 * Shows a site's information POIs as an expandable list grouped by their group title, either at
 * the root level or for the visible children of one POI. setData must supply the site before the
 * view is created, because onCreateView calls fillList, which reads mSite and builds the Group
 * list and a PoiAdapter over it. Tapping a row marks the POI viewed and either opens the intent
 * that the application's player factory returns or, when that is null, rebuilds the list around
 * that POI. updateButtons then wires the parent MenuActivity's back button to climb back to the
 * root list at its saved scroll position.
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

public class ListPoiInfoFragment extends Fragment {

	private Context mContext;
	private List<Poi> pois;
	private MenuViewPager mPager;
	private Site mSite;
	/**
	 * True when the list shows the site's root POIs; false when it shows the children of poiCode.
	 */
	private boolean rootPois;
	private int poiCode;
	/**
	 * Code of the POI whose children are listed, or -1 at the root level; passed to the adapter
	 * and to the coverflow screen.
	 */
	private int mRootPoi;
	/**
	 * Built by fillList; the child click handler indexes it by the positions the
	 * ExpandableListView reports, so it must be the same list the adapter renders.
	 */
	private ArrayList<Group> arrayParents;
	private final int INTENT_COVERFLOW = 1;
	private ExpandableListView listView;
	/**
	 * First visible row, saved before drilling into a POI and restored when the back button
	 * returns to the root list.
	 */
	private int positionTopList = 0;
	private Activity menuActivity;// Pointer to parent
	private LayoutAnimationController controllerRightToLeft;
	private LayoutAnimationController controllerLeftToRight;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = inflater.getContext();
		View layout = inflater.inflate(R.layout.list, container, false);
		
		listView = (ExpandableListView) layout.findViewById(R.id.poiListView);
		listView.setChildDivider(getResources().getDrawable(R.drawable.list_divider));
		
		//Animation
		AnimationSet mAnimationSetRightToLeft = new AnimationSet(true);
    	// Slides each row in from one full parent width to the right over 300 ms; the 0.5 delay
    	// starts each row half that duration after the previous one. Used when a child level is
    	// shown.
    	Animation a1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.00f, 
				Animation.RELATIVE_TO_PARENT, 0.00f, 
				Animation.RELATIVE_TO_PARENT, 0.00f,
				Animation.RELATIVE_TO_PARENT, 0.00f);
		a1.setDuration(300);
		mAnimationSetRightToLeft.addAnimation(a1);
		controllerRightToLeft = new LayoutAnimationController(mAnimationSetRightToLeft, 0.5f);
		
		AnimationSet mAnimationSetLeftToRight = new AnimationSet(true);
		// Mirror slide in from the left over 150 ms, used when the root list is shown.
		Animation a2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.00f, 
				Animation.RELATIVE_TO_PARENT, 0.00f, 
				Animation.RELATIVE_TO_PARENT, 0.00f, 
				Animation.RELATIVE_TO_PARENT, 0.00f);
		a2.setDuration(150);
		mAnimationSetLeftToRight.addAnimation(a2);
		controllerLeftToRight = new LayoutAnimationController(mAnimationSetLeftToRight, 0.5f);
		
		// fillList dereferences mSite, so if it throws, for example with no site set, the stack
		// trace is printed and the view may be returned without an adapter.
		try {
			fillList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		listView.setGroupIndicator(null);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Positions map straight into arrayParents, the same list the adapter renders.
				Poi poi = arrayParents.get(groupPosition).getArrayChildren().get(childPosition);
				poi.setViewed(true);
				// When the factory returns null, the POI is opened as a new list level of its
				// children instead of being played.
				Intent intent = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				if (intent != null) {
					startActivity(intent);
				} else {
					//new list, with POI is a root
					poiCode = poi.getCode();
					// The scroll position must be saved before fillList replaces the adapter, so
					// the back button can restore it.
					saveListPosition();
					setPoiCode(poiCode);
					setRootPois(false);
					fillList();		
					refresh();
				}
				refresh();
				// Rewires the back button for whichever level is now shown.
				updateButtons();
				// Returning false reports the click as not consumed.
				return false;
			}

		});
		
		return layout;
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Start coverflow on landscape mode
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && ((MenuActivity)menuActivity).canUpdateBackButton(this)){ //Only if this list is the current page
			if(!getResources().getBoolean(R.bool.SiteDisableCoverflow)){
				startCoverflowMode();
			}
		}
	}
    
    
    @Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
        menuActivity = activity;
        // Retaining the instance keeps fields such as mSite, poiCode and the saved position across
        // activity re-creation.
        setRetainInstance(true);
    }
    
    @Override
    public void onDetach(){
    	super.onDetach();
    }
    
    public void startCoverflowMode() {
    	Intent intent = new Intent(mContext, PoiCoverFlowActivity.class);
    	// At the root mRootPoi is -1, so no extra is sent.
    	if(mRootPoi != -1) //To center txtcoverflow on it
    		intent.putExtra("RootPoi", mRootPoi);
    	startActivityForResult(intent, INTENT_COVERFLOW);	
	}

	//Set pager, site and list mode
    public void setData(MenuViewPager pager, Site site, boolean rootPois) {
    	this.mPager = pager;
    	this.mSite = site;
    	this.rootPois = rootPois;
    }
    
    public void setPoiCode(int poiCode) {
    	this.poiCode = poiCode;    	
    }
    
    public void setRootPois(boolean rootPois) {
    	this.rootPois = rootPois;
    }
    
    public boolean getRootPois() {
    	return this.rootPois;
    }
    
    //Fill a list with POIS
	public void fillList() {
		this.pois = new ArrayList<Poi>();
		if (!rootPois) {
			mRootPoi = poiCode;
			// Only non-hidden children are kept; with none visible the level is empty and no
			// groups are built.
			List<Poi> poisTemp = mSite.getData().getPoi(poiCode).getChildren();
			boolean hasChildrenNotHidden = false;
			for (int i = 0; i < poisTemp.size(); i++) {
				if (!poisTemp.get(i).isHidden()) {
					hasChildrenNotHidden = true;
					pois.add(poisTemp.get(i));
				}
			}
			if (!hasChildrenNotHidden)
				pois = new ArrayList<Poi>(); // nothing visible: an empty level
		} else {
			//Main list
			pois = mSite.getData().getRootPois();	
			// Root POIs are used as returned, without the hidden filter; -1 marks the root level.
			mRootPoi = -1;
		}
	
		/**
		 * ExpandableListView
		 */
		arrayParents = new ArrayList<Group>(); //Contient la balise <group> des POI
		// Only INFO POIs start groups, and a new group starts only when an INFO POI's title
		// differs from the last one taken, so groups come out in list order.
		String group = "no_default";
		for(int i=0; i<pois.size(); i++){			//On analyse la liste de POI, il contient la balise <group>
			if( !pois.get(i).getGroup().equals(group) && pois.get(i).getType() == Poi.PoiType.INFO){	//Si le groupe est trouvé on l'ajoute dans tableau de groupes
				group = pois.get(i).getGroup();
				Group g = new Group();
				g.setTitle(group);
				
				arrayParents.add(g);
			}
		}
		
		ArrayList<Poi> arrayChildren;
		// Trie les objets de la liste sur leur groupe <group>
		for(int i=0; i<arrayParents.size(); i++){
			// Each group collects every INFO POI whose group equals its title, keeping the order
			// of pois.
			arrayChildren = new ArrayList<Poi>();
			for(int j=0; j<pois.size(); j++){
				if( pois.get(j).getGroup().equals(arrayParents.get(i).getTitle()) && pois.get(j).getType() == Poi.PoiType.INFO )
					arrayChildren.add(pois.get(j));
			}
			arrayParents.get(i).setArrayChildren(arrayChildren); // Liste des POI, contenue dans <group>
		}
		
		// A null fragment is passed; the adapter uses it only for the expand button, which it
		// shows only for non-INFO POIs, and every POI here is INFO.
		listView.setAdapter(new PoiAdapter(mContext, arrayParents, mSite, mRootPoi, null));
		
		//Expand groups
		for(int i=0; i<arrayParents.size(); i++)
			listView.expandGroup(i);
		
		// Returning to the root slides in from the left; a child level slides in from the right.
		if(rootPois)
			listView.setLayoutAnimation(controllerLeftToRight);
		else
			listView.setLayoutAnimation(controllerRightToLeft);
	}
	
	
	//To refresh List view, call it from outside 
    public void refresh() {
    	// invalidateViews rebinds the visible rows, so changes such as the viewed flag are
    	// redrawn.
    	listView.invalidateViews();
    	listView.requestLayout();
    }
    
    
    public void updateButtons() {
    	// Only the fragment that is MenuActivity's current page touches the shared back button and
    	// title.
    	if(((MenuActivity)menuActivity).canUpdateBackButton(this)){
    		TextView backButton = ((MenuActivity)menuActivity).getBackButton();
    		if(getRootPois()){
    			// At the root, tabbed sites hide the back button; otherwise it returns to the map
    			// tab.
    			if(getResources().getBoolean(R.bool.SiteUseTabs)){
    				Log.e("DEBUG", "INIVISBLE list");
    				backButton.setVisibility(View.INVISIBLE);
    			} else {
    				backButton.setVisibility(View.VISIBLE);
    				backButton.setOnClickListener(new View.OnClickListener() {  
    					@Override
    					public void onClick(View v) {
    						((MenuActivity)menuActivity).returnToMapTab();
    					}  
    				});  	        
    			}
    		} else {
    			backButton.setVisibility(View.VISIBLE);
    			backButton.setOnClickListener(new View.OnClickListener() {  
    				@Override
    				public void onClick(View v) {
    					// Going back always returns to the root list, not to an intermediate
    					// level, then restores the position saved before drilling in.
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
    
    public void saveListPosition() {
    	positionTopList = listView.getFirstVisiblePosition();
    }
    
    public void restoreListPosition() {
    	listView.setSelection(positionTopList);
    }
    
    
}
