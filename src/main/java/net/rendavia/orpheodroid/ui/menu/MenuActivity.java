/*
 * Hosts a site's main tabbed screen. createModel supplies a Site, and when loading ends
 * modelDidFinishLoad either opens the player directly or builds the pages with setFragments. Each
 * enabled feature (map, list, keyboard, QR code, news, info list) becomes a MenuViewPager page and
 * a TabHost tab, added in the same order. mTagTabIdPager maps each tab's title to that shared
 * index. Tab changes move the pager and page changes move the tab, so the two stay in step. The
 * slide-down menu list, the back-button policy and the title-bar views shared with child fragments
 * are handled here too.
 */
package net.rendavia.orpheodroid.ui.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.LoadingFragment;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.bookmarks.BookmarksFragment;
import net.rendavia.orpheodroid.ui.keyboard.KeyboardFragment;
import net.rendavia.orpheodroid.ui.list.ListPoiFragment;
import net.rendavia.orpheodroid.ui.list.ListPoiInfoFragment;
import net.rendavia.orpheodroid.ui.map.MapFragment;
import net.rendavia.orpheodroid.ui.news.NewsFragment;
import net.rendavia.orpheodroid.ui.qrcode.QRCodeFragment;

/**
 * Its base class drives loading through the createModel and modelDidFinishLoad hooks; no tabs
 * exist until the second one runs.
 */
public class MenuActivity extends LoadingFragment {

	// ############################################################################

	static final String TAG = "MenuActivity";
	
	MapFragment mMapFragment;
	private TabHost mTabHost;
    
	private LocationManager lm = null;
	
	PowerManager.WakeLock wakeLock;
	
	private PagerAdapter mPagerAdapter;

	/**
	 * Maps a tab tag, which is the localized tab title, to its index in both the pager and the tab
	 * host. A feature that was left out has no entry, so get returns null for it.
	 */
	private HashMap<String,Integer> mTagTabIdPager=new HashMap<String,Integer>();
	private TextView backButton, doneButton, titleWindow;
	private ImageView menuList;

	MenuViewPager pager;
	
	private String listTitle, mapTitle, keyboardTitle, qrcodeTitle, newsTitle, listInfoTitle;
	
	MenuListFragment mMenuListFragment;
	ListPoiFragment mListPoiFragment;
	ListPoiInfoFragment mListPoiInfoFragment;
	KeyboardFragment mKeyboardFragment;
	QRCodeFragment mQRCodeFragment;
	BookmarksFragment mBookmarksFragment;
	NewsFragment mNewsFragment;
	
	/**
	 * Null until modelDidFinishLoad runs, which is why onBackPressed checks it.
	 */
	private Site mSite;
	protected Button homeButton;	
	
	// ############################################################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Locks portrait while the site loads; the orientation is released to UNSPECIFIED once the
		// tabs are built.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
			
		Log.e("MENU", "onCreate MenuActivity");
	}
	
	public void onResume(){
		super.onResume();
		Log.e("DEBUG", "onResume menu activity");
		// Each fragment field stays null until setFragments creates it, and only for enabled
		// features. A resume before loading, or with a feature turned off, skips that refresh.
		if(mListPoiFragment!=null)mListPoiFragment.refresh();
		if(mKeyboardFragment!=null)mKeyboardFragment.refresh();
		if(mMapFragment!=null)mMapFragment.refresh();
		if(mQRCodeFragment!=null)mQRCodeFragment.refresh();
		if(mNewsFragment!=null) mNewsFragment.refresh();
		if(mListPoiInfoFragment!=null) mListPoiInfoFragment.refresh();
	}	
	/**
	 * Runs only after the site is loaded, since several steps read mSite. It sets the menu layout,
	 * builds the pages and tabs, links their listeners, picks the start page and may open an
	 * auto-start poi.
	 */
	private void setFragments() {


		//set window background
		getWindow().setBackgroundDrawableResource(android.R.color.background_light);
		backButton = (TextView) findViewById(R.id.title_button_back);
		doneButton = (TextView) findViewById(R.id.title_button_done);
		titleWindow =  (TextView) findViewById(R.id.title_window);
		menuList = (ImageView) findViewById(R.id.menu_list);
		// Darkens the menu icon while it is pressed by multiplying its colours with grey, and
		// clears the filter on release.
		menuList.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					menuList.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
				else if(event.getAction()==MotionEvent.ACTION_UP)menuList.setColorFilter(null);				
				// Returning false leaves the event unconsumed, so the click listener set further
				// down still toggles the menu.
				return false;
			}
			
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}		
		});						
		setContentView(R.layout.menu);
		

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		
		// Only the tab strip is hidden here; the pages can still be reached by swiping.
		if (!getResources().getBoolean(R.bool.SiteUseTabs)){
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}
        pager = (MenuViewPager) super.findViewById(R.id.viewpager);
                   
        // The menu button shows if bookmarks or score are available, or if news is available but
        // has no tab of its own. For example, news on with tabs off shows it, and news on with
        // tabs on hides it.
        if (!mSite.getConf().isBookmarksAvailable() && !mSite.getConf().isScoreAvailable() && (!mSite.getConf().isNewsAvailable() || getResources().getBoolean(R.bool.SiteUseTabs)))   
        {  
        	menuList.setVisibility(View.GONE);
        } 
        else
        {
            menuList.setVisibility(View.VISIBLE);        	

            FragmentManager fragmentManager = getSupportFragmentManager();
		    mMenuListFragment = (MenuListFragment) fragmentManager.findFragmentById(R.id.menuListFragment);
	        mMenuListFragment.setData(mSite);   
            // Starts the menu list hidden, which also sets its isHidden flag for the toggle below.
            hideMenuList();
        }         


		//Add tabs according to the site configuration
		List<Fragment> fragments = new ArrayList<Fragment>();
		listTitle=getResources().getString(R.string.TabHost_ListTitle);
	    mapTitle=getResources().getString(R.string.TabHost_MapTitle);
	    keyboardTitle=getResources().getString(R.string.TabHost_KeyboardTitle);
	    newsTitle=getResources().getString(R.string.TabHost_NewsTitle);
	    qrcodeTitle=getResources().getString(R.string.TabHost_QRCodeTitle);
	    listInfoTitle=getResources().getString(R.string.TabHost_ListInfosTitle);

		// Map-first sites put the map first and the list after it; otherwise the list leads. Each
		// fragment is appended and its tab added right after, so fragments.size()-1 is both its
		// page and tab index. With map first and map, list and keyboard enabled: map 0, list 1,
		// keyboard 2.
		if( getResources().getBoolean(R.bool.SiteTabUseMapAsFirstTab) ){
			// The value passed matches the map's page when both map and list are enabled: 0 when
			// the map leads, 1 when it follows the list.
			pager.setTabIDWhenPagerMustBeDisabled(0);
	        if(getResources().getBoolean(R.bool.SiteMapsAvailable)){
	            mMapFragment=(MapFragment) Fragment.instantiate(this, MapFragment.class.getName());
	            mMapFragment.setData(pager,mSite,0);
	            fragments.add(mMapFragment);
	            setupTab(new TextView(this), mapTitle, R.drawable.tab_map);
	            mTagTabIdPager.put(mapTitle,fragments.size()-1);		
	        }       
	        if(getResources().getBoolean(R.bool.SiteListAvailable)){
	            mListPoiFragment=(ListPoiFragment) Fragment.instantiate(this, ListPoiFragment.class.getName());
	        	mListPoiFragment.setData(pager,mSite,true);
	            fragments.add(mListPoiFragment);
	            setupTab(new TextView(this), listTitle, R.drawable.tab_list);
	            mTagTabIdPager.put(listTitle,fragments.size()-1);
	        }			
		}else{
			pager.setTabIDWhenPagerMustBeDisabled(1);
	        if(getResources().getBoolean(R.bool.SiteListAvailable)){
	            mListPoiFragment=(ListPoiFragment) Fragment.instantiate(this, ListPoiFragment.class.getName());
	        	mListPoiFragment.setData(pager,mSite,true);
	            fragments.add(mListPoiFragment);
	            setupTab(new TextView(this), listTitle, R.drawable.tab_list);
	            mTagTabIdPager.put(listTitle,fragments.size()-1);
	        }			        
	        if(getResources().getBoolean(R.bool.SiteMapsAvailable)){
				mMapFragment=(MapFragment) Fragment.instantiate(this, MapFragment.class.getName());
				mMapFragment.setData(pager,mSite,0);
				fragments.add(mMapFragment);
				setupTab(new TextView(this), mapTitle, R.drawable.tab_map);
				mTagTabIdPager.put(mapTitle,fragments.size()-1);		
			}
		}
       
		if(getResources().getBoolean(R.bool.SiteKeyboardAvailable)){
			mKeyboardFragment=(KeyboardFragment) Fragment.instantiate(this, KeyboardFragment.class.getName());
			mKeyboardFragment.setData(mSite);
			fragments.add(mKeyboardFragment);
			setupTab(new TextView(this), keyboardTitle, R.drawable.tab_keyboard);
			mTagTabIdPager.put(keyboardTitle,fragments.size()-1);
		}
        // QR code, news and info list pages exist only in tab mode; the info list also needs the
        // locale resource to be exactly fr.
        if(getResources().getBoolean(R.bool.SiteQRCodeAvailable) && getResources().getBoolean(R.bool.SiteUseTabs)){
                mQRCodeFragment=(QRCodeFragment) Fragment.instantiate(this, QRCodeFragment.class.getName());
                mQRCodeFragment.setData(mSite);
                fragments.add(mQRCodeFragment);
                setupTab(new TextView(this),qrcodeTitle , R.drawable.tab_qrcode);
                mTagTabIdPager.put(qrcodeTitle,fragments.size()-1);	
        }
        if(getResources().getBoolean(R.bool.SiteNewsAvailable) && getResources().getBoolean(R.bool.SiteUseTabs)){
            mNewsFragment=(NewsFragment) Fragment.instantiate(this, NewsFragment.class.getName());
            mNewsFragment.setData(mSite);
            fragments.add(mNewsFragment);
            setupTab(new TextView(this),newsTitle , R.drawable.tab_news);
            mTagTabIdPager.put(newsTitle, fragments.size()-1);
        }
        if(getResources().getBoolean(R.bool.SiteListInfosAvailable) && getResources().getBoolean(R.bool.SiteUseTabs) && getResources().getString(R.string.locale).equals("fr") ){
            mListPoiInfoFragment=(ListPoiInfoFragment) Fragment.instantiate(this, ListPoiInfoFragment.class.getName());
            mListPoiInfoFragment.setData(pager,mSite,true);
            fragments.add(mListPoiInfoFragment);
            setupTab(new TextView(this),listInfoTitle , R.drawable.tab_news);
            mTagTabIdPager.put(listInfoTitle, fragments.size()-1);
        }
		
		
		mPagerAdapter = new MenuPagerAdapter(super.getSupportFragmentManager(), fragments, mTagTabIdPager, this);
		this.pager.setAdapter(mPagerAdapter);
		// Keeps up to four pages on each side of the current one alive, so moving back to them
		// does not rebuild their fragments.
		this.pager.setOffscreenPageLimit(4); 
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				// The tab id is the title string given to setupTab, so it has an entry here. The
				// page change then sets the same tab again, which TabHost ignores because the
				// index is unchanged.
				MenuActivity.this.pager.setCurrentItem(mTagTabIdPager.get(tabId),true);
			}
			
		});
		
		// The start page is chosen in priority order: forced keyboard, then map, then list. Each
		// branch expects that tab to have been added above.
		if (getResources().getBoolean(R.bool.SiteTabForceOpenKeyboard) ){ 
			pager.setCurrentItem(mTagTabIdPager.get(keyboardTitle));
        	mTabHost.setCurrentTab(mTagTabIdPager.get(keyboardTitle));
		}
		else if (getResources().getBoolean(R.bool.SiteMapsAvailable) ) {
			pager.setCurrentItem(mTagTabIdPager.get(mapTitle));
			mTabHost.setCurrentTab(mTagTabIdPager.get(mapTitle));
		}
		else{
			pager.setCurrentItem(mTagTabIdPager.get(listTitle));
			mTabHost.setCurrentTab(mTagTabIdPager.get(listTitle));			
		}
		
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				
				
				// The page position equals the tab index because both were added in the same
				// order.
				mTabHost.setCurrentTab(position);
				
	        	
	    		// Each null check stops a missing entry from being unboxed; only the fragment of
	    		// the selected page refreshes its buttons.
	    		if(mTagTabIdPager.get(listTitle)!=null && mTagTabIdPager.get(listTitle) == position) 
	    		{
	    			    			
	    			mListPoiFragment.updateButtons();               			
	 
	    			if (getResources().getBoolean(R.bool.SiteUsePopUpMessageCoverflowEnable))
					{
	    				Toast.makeText(MenuActivity.this, getResources().getString(R.string.liste_pop_message_coverflow_enable), Toast.LENGTH_LONG).show();	    				
					}
	    			
	    		}
	    		if(mTagTabIdPager.get(mapTitle)!=null && mTagTabIdPager.get(mapTitle) == position)	mMapFragment.updateButtons();	    		    		
	    		if(mTagTabIdPager.get(keyboardTitle)!=null && mTagTabIdPager.get(keyboardTitle) == position)	mKeyboardFragment.updateButtons();
	    		// The QR code fragment is also told whether it is the current page: true when it
	    		// is selected, false on any other selection.
	    		if(mTagTabIdPager.get(qrcodeTitle)!=null && mTagTabIdPager.get(qrcodeTitle) == position) { 
	    			mQRCodeFragment.updateButtons();
	    			mQRCodeFragment.setCurrentFragment(true); 
	    		}else if(mQRCodeFragment!=null) mQRCodeFragment.setCurrentFragment(false);
	    		if(mTagTabIdPager.get(listInfoTitle)!=null && mTagTabIdPager.get(listInfoTitle) == position)	if(mListPoiInfoFragment!=null) mListPoiInfoFragment.updateButtons();
	    		if(mTagTabIdPager.get(newsTitle)!=null && mTagTabIdPager.get(newsTitle) == position) if(mNewsFragment!=null) mNewsFragment.updateButtons();
			}

		});
		
        menuList.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				if(mMenuListFragment.isHidden)
					showMenuList();
				else
					hideMenuList();
			}		
		});	
		

	    //Manage auto Open Poi Code
		if (getResources().getString(R.string.SiteAutoOpenPoiCode) != null && !getResources().getString(R.string.SiteAutoOpenPoiCode).equals(""))
		{
			// The resource must hold a decimal integer poi code, because Integer.valueOf throws
			// NumberFormatException otherwise. The player opens on top of the tabs only when the
			// factory returns an intent.
			Poi poi = mSite.getData().getPoi(Integer.valueOf(getResources().getString(R.string.SiteAutoOpenPoiCode)));
			Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
			
			if(intent != null) 
			{
				startActivity(intent);
			}
		}
		
		// With a single page, swiping is turned off through the pager.
		if(fragments!=null && fragments.size()==1){
			Log.e("DEBUG","disable pager");
			pager.disablePager();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		

	}

	/**
	 * Setting the tab fires onTabChanged, which moves the pager to the map page.
	 */
	public void returnToMapTab(){
		mTabHost.setCurrentTab(mTagTabIdPager.get(mapTitle));	
	}

	
    /**
     * Adds one tab whose tag is the title, so the tag doubles as the key into mTagTabIdPager, and
     * whose indicator is an inflated icon-and-label view.
     */
    private void setupTab(final View view, final String tag, int drawableId) {
    	final View v = view;
    	
    	
    	View tabview = createTabView(mTabHost.getContext(), tag, drawableId);
    	
	    TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).
	            setContent(new TabHost.TabContentFactory(){

					@Override
					public View createTabContent(String tagId) {
						return v;
					}
	            });

		setContent.setContent(new EmptyTabFactory());

		// The order of the calls fixes the tab index, which must match the fragment's pager
		// position that the caller computed.
		mTabHost.addTab(setContent);
	}	
	
	private class EmptyTabFactory implements TabHost.TabContentFactory {

        @Override
        public View createTabContent(String tag) {

            // Create a dummy view to satisfy the mTabHost
            return new View(((OrpheoApplication)getApplicationContext()));
        }
    }
    
	/**
	 * Inflates tabs_bg with no parent, then fills in its icon background and label.
	 */
	private static View createTabView(final Context context, final String text, int drawableId) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    
	    ImageView img = (ImageView)  view.findViewById(R.id.tabsIcon);
        img.setBackgroundResource(drawableId);
        
	    tv.setText(text);
	    return view;
	}



	// ############################################################################

    @Override
    public void onBackPressed() {        
    	Log.e("DEBUG", "WTF");
		// Back either ends this activity, optionally after a confirmation dialog, or sends the
		// user to the home screen and leaves it running.
		// While the site loads (no mSite yet) back takes the user home
		if (mSite != null && mSite.getConf().isSiteBackButtonKillApp()){
			if ( mSite.getConf().isSiteBackButtonAskConfirmation()){	    
		        // Positive finishes the activity; negative does nothing beyond closing the dialog.
		        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:		
		                	finish();
		                    break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                    break;
		                }
		            }
		        };
		
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(getResources().getString(R.string.Dialog_confirmQuit)).setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
		            .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener).show();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// Launching the home screen moves this activity to the background without finishing
			// it.
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(setIntent);
		}
	} 

	// ############################################################################
 
    public void showMenuList() {    	
    	// isHidden is set before the commit so the menu button's toggle reads the new state at
    	// once.
    	mMenuListFragment.isHidden = false;
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.setCustomAnimations(R.animator.slide_in_top,R.animator.slide_out_bottom);
    	ft.show(mMenuListFragment).commit();
    }

    public void hideMenuList() {    	
    	// Any exception from the flag or the transaction is printed and not rethrown.
    	try
    	{
	    	mMenuListFragment.isHidden = true;
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	ft.setCustomAnimations(R.animator.slide_in_bottom,R.animator.slide_out_top);
	    	ft.hide(mMenuListFragment).commit();	    	
    	}
    	catch(Exception ex)
    	{ex.printStackTrace();}
    }

    // ############################################################################
    
	@Override
	public void onPreExecute(ProgressDialog progressDialog) {		
	}

    // ############################################################################



	@Override
	public void modelDidFinishLoad() {
		// The model is a Site because createModel builds one; it is also stored on the
		// application.
		mSite = (Site) getModel();
		((OrpheoApplication)getApplicationContext()).setSite(mSite);
		

		List<Poi> pois = mSite.getData().getPois();
		
		Log.e("DEBUG", "list size poi "+pois.size());
		boolean TourHasKrpano = false;
		
		// Stops at the first KRPANO poi, since one is enough to set the flag.
		for ( Poi poi : pois)
		{
			if ( poi.getType() == Poi.PoiType.KRPANO)
			{
				TourHasKrpano = true;
				break;
			}
		}
		
		// In simple-app mode, a tour with any KRPANO poi skips the tabs: the player for the first
		// poi starts and this activity finishes. If the factory returns null, nothing starts and
		// no tabs are built.
		if(getResources().getBoolean(R.bool.SiteUseSimpleApp) && TourHasKrpano)
		{
			try
			{
				Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mSite.getData().getPois().get(0));
				if(intent != null) {
					finish();
					startActivity(intent);
				}
			}
			catch(Exception e1)
			{e1.printStackTrace();}				
		}
		else
		{
			// Otherwise it builds the tabs, releases the portrait lock and enables the home
			// button.
			setFragments();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
			enableHomeButton();
			
		}
	}

	@Override
	public void modelDidFailLoadWithError() {			
	}

	
	public TextView getBackButton() {
		return backButton;
	}
	
	/**
	 * Lets a fragment change the shared back button only while its own page is current. For
	 * example, a MapFragment asking while page 0 is shown, with the map at 0, gets true. A
	 * fragment of none of the five checked types gets false.
	 */
	public boolean canUpdateBackButton(Fragment fragmentAsking) {
		
		boolean can = false;
		
		if(fragmentAsking instanceof MapFragment)
		{
			if(mTagTabIdPager.get(mapTitle) == pager.getCurrentItem()) {
				can = true;
			}
		}
		
		if(fragmentAsking instanceof ListPoiFragment)
		{
			if(mTagTabIdPager.get(listTitle) == pager.getCurrentItem()) {
				can = true;
			}
		}
		
		if(fragmentAsking instanceof KeyboardFragment)
		{
			if(mTagTabIdPager.get(keyboardTitle) == pager.getCurrentItem()) {
				can = true;
			}
		}

		
		if(fragmentAsking instanceof NewsFragment)
		{
			if(mTagTabIdPager.get(newsTitle) == pager.getCurrentItem()) {
				can = true;
			}
		}

		if(fragmentAsking instanceof ListPoiInfoFragment)
		{
			if(mTagTabIdPager.get(listInfoTitle) == pager.getCurrentItem()) {
				can = true;
			}
		}

		return can;
	}	
	
	public TextView getDoneButton() {
		return doneButton;
	}
	
	public TextView getTitleWindow() {
		return titleWindow;
	}
	
	@Override
	protected IModel createModel() {
		// Builds the Site from the application context and its configuration; the loaded instance
		// later comes back through getModel in modelDidFinishLoad.
		return new Site((OrpheoApplication)getApplicationContext(),((OrpheoApplication)getApplicationContext()).getConf());
	}
}
