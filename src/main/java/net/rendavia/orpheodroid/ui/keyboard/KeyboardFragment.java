/*
 * A numeric keypad screen that turns a typed code into an action. Digit keys append to a display,
 * the erase key removes the last character, and the play and colour keys parse the display and
 * pass a code to playCode. playCode either runs a special code or looks up a Poi in the site data.
 * A Poi of type EMPTY with children opens a popup list that setOnCLick walks level by level; any
 * other Poi launches a player intent. playCode, setOnCLick and the popup's listeners share
 * poiRoot, items1, items2, dialog and lv, and setData must run before the view is built because
 * initLayout reads the site configuration.
 */
package net.rendavia.orpheodroid.ui.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Poi.PoiType;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.map.MyMapView.Item;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

/**
 * The instance is retained across activity recreation (see onAttach), and onConfigurationChanged
 * rebuilds its view in place instead of relying on recreation.
 */
public class KeyboardFragment extends Fragment {

	
	/**
	 * Set only through setData. initLayout reads its configuration and playCode reads its data, so
	 * it must be non-null before onCreateView runs.
	 */
	private Site mSite;
	/**
	 * Holds the typed code as plain text. Every key listener reads or rewrites it, and it is
	 * cleared on a parse or lookup error and after some successful launches.
	 */
	private TextView mDisplayTextView;
	/**
	 * Taken from the inflater in onCreateView and used for assets, dialogs and the speaker toggle,
	 * so it is null until the first view is created.
	 */
	private Context mContext;
	private Tracker tracker;
	/**
	 * Stored on every onAttach. It is cast to MenuActivity in updateButtons, owns the popup dialog
	 * and starts the player intents.
	 */
	private Activity menuActivity;
	/**
	 * The last Poi resolved by playCode. The drill-down back button rebuilds the top-level popup
	 * list from it.
	 */
	private Poi poiRoot;
	/**
	 * Top-level popup rows, kept so the back button can restore that level without rebuilding the
	 * bitmaps.
	 */
	private Item[] items1;
	/**
	 * Rows of the level currently shown by setOnCLick. The click listener reads it at click time,
	 * so each deeper drill-down overwrites it.
	 */
	private Item[] items2;
	/**
	 * Popup created by playCode. setOnCLick and the back button look up views inside it, so they
	 * assume it has already been shown.
	 */
	private Dialog dialog;
	/**
	 * List inside the popup. Its adapter and item-click listener are swapped at each level.
	 */
	ListView lv;
	/**
	 * Colour keys. initLayout hides them when the site configuration turns them off.
	 */
	private TextView color0;
	private TextView color1;
	private TextView color2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(getResources().getString(R.string.ga_trackingId));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must be assigned before initLayout runs, because initLayout loads the display font
		// through this context.
		mContext=inflater.getContext();
		
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		View layout1 = inflater.inflate(R.layout.keyboard, container, false);
		layout1= initLayout(layout1);
		return layout1;
	}
	
	/**
	 * Wires every key on the given root and returns that same root. It is called from onCreateView
	 * and again from onConfigurationChanged on a freshly inflated copy. The digit, cancel, play
	 * and colour views are dereferenced directly here, so the layout must contain them.
	 */
	public View initLayout(View layout1){
		
		mDisplayTextView = (TextView) layout1.findViewById(R.id.keyboard_displayTextView);
		// The display starts empty. After a configuration change the rebuilt view therefore loses
		// any digits that had been typed.
		String currentDisplay = new String();
		mDisplayTextView.setText(currentDisplay);
		// If the font asset fails to load, the exception is swallowed and the display keeps its
		// default typeface.
		try {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/digit.ttf");
			mDisplayTextView.setTypeface(tf);
		}
		catch (Exception e) {}
		LinearLayout ledRoot = (LinearLayout) layout1.findViewById(R.id.keyboardRoot);
		color0 = (TextView) layout1.findViewById(R.id.keyboard_color0Button);
		color1 = (TextView) layout1.findViewById(R.id.keyboard_color1Button);
		color2 = (TextView) layout1.findViewById(R.id.keyboard_color2Button);
		LinearLayout layoutYGR = (LinearLayout) layout1.findViewById(R.id.keyboard_colorLinearLayout);
		// The null checks let a layout omit any of these views when the configuration hides the
		// colour row.
		if (!mSite.getConf().isSiteKeyboardDisplayYellowGreenRedButtons()){
			if(color0!=null)
				color0.setVisibility(View.GONE);
			if(color1!=null)
				color1.setVisibility(View.GONE);
			if(color2!=null)
				color2.setVisibility(View.GONE);
			if(layoutYGR!=null)
				layoutYGR.setVisibility(View.GONE);
		}
		// One listener serves all ten digit keys. It appends the key's own label, so the digit
		// comes from the button text rather than from the button's id.
		AppendListener appendListener = new AppendListener();
		TextView key0 = (TextView) layout1.findViewById(R.id.keyboard_key0Button);
		TextView key1 = (TextView) layout1.findViewById(R.id.keyboard_key1Button);
		TextView key2 = (TextView) layout1.findViewById(R.id.keyboard_key2Button);
		TextView key3 = (TextView) layout1.findViewById(R.id.keyboard_key3Button);
		TextView key4 = (TextView) layout1.findViewById(R.id.keyboard_key4Button);
		TextView key5 = (TextView) layout1.findViewById(R.id.keyboard_key5Button);
		TextView key6 = (TextView) layout1.findViewById(R.id.keyboard_key6Button);
		TextView key7 = (TextView) layout1.findViewById(R.id.keyboard_key7Button);
		TextView key8 = (TextView) layout1.findViewById(R.id.keyboard_key8Button);
		TextView key9 = (TextView) layout1.findViewById(R.id.keyboard_key9Button);
			
		key0.setOnClickListener(appendListener);
		key1.setOnClickListener(appendListener);
		key2.setOnClickListener(appendListener);
		key3.setOnClickListener(appendListener);
		key4.setOnClickListener(appendListener);
		key5.setOnClickListener(appendListener);
		key6.setOnClickListener(appendListener);
		key7.setOnClickListener(appendListener);
		key8.setOnClickListener(appendListener);
		key9.setOnClickListener(appendListener);
		
		// These are the same views as color0 to color2. The tags 0, 1 and 2 tell CodeInfoListener
		// which of the Poi's codeInfo values to play.
		TextView keyCodeInfo0 = (TextView) layout1.findViewById(R.id.keyboard_color0Button);
		TextView keyCodeInfo1 = (TextView) layout1.findViewById(R.id.keyboard_color1Button);
		TextView keyCodeInfo2 = (TextView) layout1.findViewById(R.id.keyboard_color2Button);
		
		keyCodeInfo0.setTag(new Integer(0));
		keyCodeInfo1.setTag(new Integer(1));
		keyCodeInfo2.setTag(new Integer(2));
		CodeInfoListener codeInfoListener = new CodeInfoListener();
		keyCodeInfo0.setOnClickListener(codeInfoListener);
		keyCodeInfo1.setOnClickListener(codeInfoListener);
		keyCodeInfo2.setOnClickListener(codeInfoListener);

		TextView cancel = (TextView) layout1.findViewById(R.id.keyboard_keyCancelButton);
		cancel.setOnClickListener(new EraseListener());
		
		TextView play = (TextView) layout1.findViewById(R.id.keyboard_keyPlayStop);
		play.setOnClickListener(new PlayListener());
		
		return layout1;

	}
	
	@Override 
	public void onAttach(Activity activity) {
		// setRetainInstance keeps mSite and the popup state across activity recreation.
		// menuActivity is refreshed on each attach so it points at the current activity.
		super.onAttach(activity);
		menuActivity=activity;
		setRetainInstance( true );
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View newView = layoutInflater.inflate(R.layout.keyboard, null);
		newView= initLayout(newView);
		ViewGroup parent = ((ViewGroup)getView());
		parent.removeAllViews();
		parent.addView(newView);
	}
	
	public void updateButtons(){
		// Acts only when MenuActivity grants this fragment control of the shared back button and
		// title. With tabs the back button is hidden; without them it returns to the map tab.
		if(((MenuActivity)menuActivity).canUpdateBackButton(this)){
			TextView backButton = ((MenuActivity)menuActivity).getBackButton();
			if(getResources().getBoolean(R.bool.SiteUseTabs)){
				Log.e("DEBUG","INIVISBLE keyboard");
				backButton.setVisibility(View.INVISIBLE);
			}else{
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							((MenuActivity)menuActivity).returnToMapTab();
						}
				});
			}
			((MenuActivity)menuActivity).getTitleWindow().setText(getResources().getString(R.string.TabHost_KeyboardTitle));
		}
	}
	public void refresh() {
		
	}

	/**
	 * Must be called before the view is created, since initLayout dereferences the site
	 * configuration immediately.
	 */
	public void setData(Site site) {
        mSite = site;
	}
	
	/**
	 * Resolves the typed code to a Poi and plays that Poi's codeInfo3 code instead of the Poi
	 * itself. The two literal typed codes below count as success without playing anything.
	 */
	private class SharpListener implements OnClickListener {
		
	    public void onClick(View v) {     	
	        String text = mDisplayTextView.getText().toString();
	        
	        if (text.length() > 0){
	        	boolean error = true;
	        	try {
		        	// Text that is not numeric, or that exceeds the int range such as
		        	// "99999999999", throws NumberFormatException. error then stays true and the
		        	// invalid-code dialog is shown.
		        	int poiCode = Integer.parseInt(text);
		        	Poi poi = mSite.getData().getPoi(poiCode);
	        		if (poi == null || poi.isHidden()) {
	        			//rien
	        		}
	        		else {
	        			int childPoiCode = poi.getCodeInfo3();
	        			
	        			// The switch tests the typed code, not the child code, so the two listed
	        			// codes skip playCode entirely.
	        			switch (poiCode) {
			        		case 873283:
			        		case 8377466:
			        			error = false;
			        			break;
			        			
			        		default:		        			
			        			if (playCode(childPoiCode)) {
			        				error = false;
			        			}
			        			else {
			        				error = true;
			        			}
			        			break;
	        			}
	        		}
	        	}
	        	catch(NumberFormatException e) {

	        	}
	        	
	        	// On any failure the display is cleared and a cancelable info dialog with a single
	        	// OK button is shown.
	        	if (error) {
	        		mDisplayTextView.setText("");
	        		String title = getResources().getString(R.string.DialogTitle_Infos);
	        		String message = getResources().getString(R.string.Keyboard_InvalidPoi);
	        		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        		builder.setTitle(title);
	           	    builder.setMessage(message);
	        		builder.setCancelable(true);
	        		builder.setPositiveButton(R.string.Dialog_Ok, null);
	        		    
	                AlertDialog alert = builder.create();
	        	    alert.show();
	        	}
	        }
	    }
    }
	    
	
	//*************************************************************
	// PRIVATE INTERNAL CLASSES
	//*************************************************************
	
	private class AppendListener implements OnClickListener {
		
	    /**
	     * Concatenates with no length limit: a display of "12" and key "3" gives "123".
	     */
	    public void onClick(View v) {       
	        TextView b = (TextView)v;
	        String displayText = mDisplayTextView.getText().toString();
	        String buttonText = b.getText().toString();
	                
	        mDisplayTextView.setText(displayText + buttonText);
	        
	    }
    }

	private class EraseListener implements OnClickListener {
		
	    /**
	     * Drops the last character, so "123" becomes "12". An empty display is left unchanged.
	     */
	    public void onClick(View v) {       
	        String text = mDisplayTextView.getText().toString();
	        if (text.length() > 0){
	        	
	        	text = text.substring(0, text.length()-1);
	        	mDisplayTextView.setText(text);
	        }
	    }
    }
	
	private class PlayListener implements OnClickListener {

		/**
		 * Passes the whole typed number to playCode. A parse failure or a false result clears the
		 * display and shows the invalid-code dialog. Paths that return true leave the display for
		 * playCode to manage.
		 */
		public void onClick(View v) {
			String text = mDisplayTextView.getText().toString();
			if (text.length() > 0){

				boolean error = true;
				try {
					int poiCode = Integer.parseInt(text);
					if (playCode(poiCode)) {
						error = false;
					}
					else {
						error = true;
					}
				}catch(NumberFormatException e) {

				}

				if (error) {
					mDisplayTextView.setText("");
					String title =getResources().getString(R.string.DialogTitle_Infos);
					String message = 	getResources().getString(R.string.Keyboard_InvalidPoi);

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.Dialog_Ok, null);

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	/**
	 * Deletes depth first, removing children before their directory because a non-empty directory
	 * cannot be deleted. The boolean results of delete are ignored, so a failed deletion passes
	 * silently.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();

	}

	/**
	 * Returns true when the code was handled: a special code, an opened popup, or a started
	 * player. It returns false when the Poi is missing or hidden, or when no player intent can be
	 * built. Callers use false to show the invalid-code dialog.
	 */
	public boolean playCode(int poiCode) {				
		boolean res = false;
		// special codes: quit the app, toggle speaker/headphone, download an update, delete the site data
		if(poiCode==159357){
			// The process ends here, so nothing after this call runs.
			System.exit(1);
		}
		else if(poiCode==999){
			((OrpheoApplication)mContext.getApplicationContext()).toggleSpeakerHeadphone();
			return true;
		}else if(poiCode==12321){
			DownloadAPKTask downloadTask = new DownloadAPKTask();
            // The path is joined by plain concatenation with no separator added, so a data URL
            // ending in "data/" yields "data/apk/update.apk".
            Log.e("DEBUG","download apk "+mSite.getConf().getDataURL()+"apk/update.apk");
            downloadTask.execute(mSite.getConf().getDataURL()+"apk/update.apk");
            return true;
		}else if(poiCode==666000){
			// Returns true as soon as the confirmation is shown, before the user chooses. Back
			// cannot dismiss it. Only OK deletes the site directory and restarts configuration
			// loading in a new task.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder
	         .setMessage(getResources().getString(R.string.Dialog_confirmDelete))
	         .setCancelable(false)
	         .setPositiveButton(getResources().getString(R.string.Dialog_Ok), new DialogInterface.OnClickListener() {

                        /*Called when the confirm button is selected*/
                        public void onClick(DialogInterface dialog, int id) {
                        	DeleteRecursive(mSite.getConf().getSiteDir());
          					Intent intentStart=new Intent(mContext,SiteConfLoadingActivity.class);
          					intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          					startActivity(intentStart);
                        }
         })
         .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), null)
	         .show();
			return true;
		}
		
		else {
		
			Poi poi = mSite.getData().getPoi(poiCode);
			if (poi == null || poi.isHidden()) {
				//rien
			}
			
			else {
				
				// Kept so the drill-down back button in setOnCLick can rebuild the top level from
				// this Poi.
				poiRoot = poi;
				final List<Poi> children = poiRoot.getChildren();
					
				// A popup opens only for an EMPTY Poi with at least one child. Every other Poi
				// goes straight to a player intent below.
				if((children!=null)&&(children.size()>0)&&(poiRoot.getType()==PoiType.EMPTY)){
			        Item[] items = new Item[children.size()];
			        for(int i=0; i<children.size(); i++) {
			        	List<Poi> childrenChildren = children.get(i).getChildren();
			        	// Top-level rows have no parent item. A thumbnail is decoded for each
			        	// child before the dialog is shown.
			        	items[i] = new Item(null, children.get(i), getBitmapPoi(children.get(i)), childrenChildren);
			        }
			        items1 = items;
			        dialog = new Dialog(menuActivity);
			        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        dialog.setContentView(R.layout.list_popup_map);
			        
			        lv = (ListView) dialog.findViewById(R.id.list_popup);
			        TextView title = (TextView)dialog.findViewById(R.id.title_popup);
					title.setText(poiRoot.getTitle());
					title.setBackgroundColor(getResources().getColor(R.color.OrpheoTitleBot));		
					// Tapping the popup's title bar closes it.
					title.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
								
			        lv.setAdapter(new PopupAdapter(items,menuActivity));	
			        
			        // Rows follow the order of children, so position indexes both children and
			        // items1. A child with no player intent is drilled into instead of launched.
			        lv.setOnItemClickListener(new OnItemClickListener() {
				        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				            Log.e("DEBUG","on click item ");
				        	Intent intent = ((OrpheoApplication)menuActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(children.get(position));
				        	if (intent != null) {
				        		menuActivity.startActivity(intent);
				        	}
				        	else {
				        		setOnCLick(items1,position);
				        	}
				        }
				    });
			        dialog.setCancelable(true);
					dialog.setTitle(poiRoot.getTitle());
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					// The display is not cleared on this path; it is cleared only later, when a
					// deeper level launches a player.
					return true;
			     }
				else {
					// If the factory returns null, res stays false and the caller reports an
					// invalid code.
					Intent intent = ((OrpheoApplication)menuActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poiRoot);
				
					if (intent != null) {
						Log.e("DEBUG","INTENT NOT = NULL");

						res = true;
						mDisplayTextView.setText("");
						menuActivity.startActivity(intent);
					}
				}
			}
		}

		return res;
	}

	/**
	 * Looks up the typed Poi and replaces the code with the codeInfo slot selected by the button
	 * tag. For example, tag 1 plays poi.getCodeInfo1(). The replacement goes through playCode, so
	 * it can be a special code or another Poi.
	 */
	private class CodeInfoListener implements OnClickListener {

		public void onClick(View v) {
			TextView b = (TextView)v;
			String text = mDisplayTextView.getText().toString();

			if (text.length() > 0) {
				boolean error = true;
				try {
					int poiCode = Integer.parseInt(text);
					Poi poi = mSite.getData().getPoi(poiCode);
					if (poi == null || poi.isHidden()) {
						//rien
					}
					else {
						Integer tag = (Integer) b.getTag();
						// Only tags 0 to 2 reassign poiCode. Any other tag would replay the typed
						// code unchanged.
						switch (tag) {
						case 0: poiCode = poi.getCodeInfo0(); break;
						case 1: poiCode = poi.getCodeInfo1(); break;
						case 2: poiCode = poi.getCodeInfo2(); break;
						}

						if (playCode(poiCode)) {
							error = false;
						} else {
							error = true;
						}
					}
				} catch (NumberFormatException e) {

				}

				if (error) {
					mDisplayTextView.setText("");
					String title = getResources().getString(R.string.DialogTitle_Infos);
					String message =getResources().getString(R.string.Keyboard_InvalidPoi);

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.Dialog_Ok, null);

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
    /**
     * Supplies one popup row per Item, with a title, an optional thumbnail and a drill-down arrow
     * when the item has grandchildren.
     */
    public class PopupAdapter extends BaseAdapter {
    	Item[] mItems;
        private LayoutInflater mInflater;

        public PopupAdapter(Item[] items, Context context) {
            mItems = items;
            mInflater = LayoutInflater.from(menuActivity);
        }

        public int getCount() {
            return mItems.length;
        }
        
        public Object getItem(int position) {
            return mItems[position];
        }

        public long getItemId(int position) {
            return position;
        }
        
		public View getView(final int position, View convertView, ViewGroup parent) {

			final RelativeLayout layoutItem;
			final TextView title;
			final ImageView thumbnail;
			final ImageView accessory;
			// Child views are cached as keyed tags on the row, so a recycled row skips the
			// findViewById lookups.
			if (convertView == null) {
				layoutItem = (RelativeLayout) mInflater.inflate(R.layout.list_popup_map_item, parent, false);
				title = (TextView) layoutItem.findViewById(R.id.titleTextView);
				thumbnail = (ImageView) layoutItem.findViewById(R.id.thumbnailImageView);
				accessory = (ImageView) layoutItem.findViewById(R.id.thumbnailAccessory);

				layoutItem.setTag(R.id.titleTextView, title);
	            layoutItem.setTag(R.id.thumbnailImageView, thumbnail);
	            layoutItem.setTag(R.id.thumbnailAccessory, accessory);
				
			} else {
				layoutItem = (RelativeLayout) convertView;
				title = (TextView) layoutItem.getTag(R.id.titleTextView);
				thumbnail = (ImageView) layoutItem.getTag(R.id.thumbnailImageView);
				accessory = (ImageView) layoutItem.getTag(R.id.thumbnailAccessory);
			}
			
			title.setText(mItems[position].poi.getTitle());
		
	        if (mItems[position].icon!= null) {
	        	thumbnail.setImageBitmap(mItems[position].icon);
	        	thumbnail.setVisibility(View.VISIBLE);
	        }
	        else {
	        	thumbnail.setVisibility(View.GONE);
	        }
	        
	        // Rows titled with either literal string are drawn white on black. Every other row
	        // gets its background reset, because a recycled row may still carry the black style.
	        if (mItems[position].poi.getTitle().equals("Y aller") || mItems[position].poi.getTitle().equals("Go there")) {
				layoutItem.setBackgroundColor(Color.BLACK);
				title.setTextColor(Color.WHITE);
			}
			else {
				layoutItem.setBackgroundDrawable(null);
				title.setTextColor(Color.BLACK);
			}
		
	        // The arrow stores its row position in its tag. A tap drills into that row through
	        // setOnCLick, using this adapter's own item array.
	        if ((mItems[position].childrenChildren!=null)&&(mItems[position].childrenChildren.size()>0)) {
				accessory.setVisibility(View.VISIBLE);
				accessory.setTag(Integer.valueOf(position));
				accessory.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setOnCLick(mItems,(Integer) v.getTag());							
					}
				});
			}
			else {
				accessory.setVisibility(View.GONE);
			}
			return layoutItem;
		}
    }
    /**
     * Moves the popup one level deeper. If the item has children, the list, its click handling and
     * the title are replaced, and a back button is shown that always returns to the top level from
     * poiRoot, not to the previous level. An item with no children is launched directly.
     */
    private void setOnCLick(final Item[] mItems,final int position){
    	final List<Poi> children = mItems[position].childrenChildren;
		if((children!=null)&&(children.size()>0)){
			Item[] items = new Item[children.size()];
			for(int i=0; i<children.size(); i++) {
				items[i] = new Item(mItems[position].poi, children.get(i), getBitmapPoi(children.get(i)), children.get(i).getChildren());	
			}
			// Overwritten at every level. The click listener reads items2 when the click happens,
			// so it always matches the adapter set just below.
			items2 = items;
			lv.setAdapter(new PopupAdapter(items,menuActivity));
			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.e("DEBUG","on click item ");
					Intent intent = ((OrpheoApplication)menuActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(items2[position].poi);
		        	
					if (intent != null) {
						menuActivity.startActivity(intent);
						mDisplayTextView.setText("");
					}else{
						setOnCLick(items2,position);
					}
				}
			});
			TextView title = (TextView)dialog.findViewById(R.id.title_popup);
			title.setText(mItems[position].poi.getTitle());
			Button back = (Button)dialog.findViewById(R.id.title_button_back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					// Rebuilds the top level from poiRoot and the saved items1, then hides the
					// back button again. The condition matches the one playCode used to open the
					// popup.
					final List<Poi> children = poiRoot.getChildren();
					TextView title = (TextView)dialog.findViewById(R.id.title_popup);
					title.setText(poiRoot.getTitle());
					if((children!=null)&&(children.size()>0)&&(poiRoot.getType()==PoiType.EMPTY)){
						Button b = ((Button)dialog.findViewById(R.id.title_button_back));
						b.setVisibility(View.INVISIBLE);
						lv.setAdapter(new PopupAdapter(items1,menuActivity));
						lv.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
					        	Log.e("DEBUG","on click item ");
					        	Intent intent = ((OrpheoApplication)menuActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(children.get(position));
						        if (intent != null) {
						        	menuActivity.startActivity(intent);
						        	mDisplayTextView.setText("");
						        }else{
						        	setOnCLick(items1,position);
						        }
							}
						});
					}
				}
			});
		}else{
			// A leaf with no player intent does nothing, and the popup stays as it is.
			Intent intent = ((OrpheoApplication)menuActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mItems[position].poi);
			if (intent != null) {
	        	menuActivity.startActivity(intent);
			}
		}	
    	
    }
	/**
	 * Picks a thumbnail in three steps. First the Poi's own thumbnail path under the site
	 * directory, then relativePath plus filename plus "_listThumbnail.png" (for example "p/" and
	 * "a" give "p/a_listThumbnail.png"), then a bundled image for the Poi type. For types not
	 * listed it returns null, and the row hides the thumbnail.
	 */
	private Bitmap getBitmapPoi(Poi poi) {
		
		Bitmap thumbnail = null;
		boolean foundImage = false;
		String thumbnailFilename = new StringBuilder()
				.append(mSite.getConf().getSiteDirString()).append(poi.getThumbnailImage())
				.toString();
		File thumbnailFile = new File(thumbnailFilename);
		if (thumbnailFile.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution. inPurgeable lets the system reclaim
			// the pixel memory.
			opts.inSampleSize = 1;
			opts.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFilename, opts);
			if (null != bitmap) {
				thumbnail = bitmap;
				foundImage = true;
			}
		}
		// No existence check is done here; decodeFile returns null for a missing file, which falls
		// through to the type default.
		if (!foundImage) {
			thumbnailFilename = new StringBuilder()
					.append(mSite.getConf().getSiteDirString())
					.append(poi.getRelativePath()).append(poi.getFilename())
					.append("_listThumbnail.png").toString();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFilename, opts);
			if (null != bitmap) {
				thumbnail = bitmap;
				foundImage = true;
			}
		}
		if (!foundImage) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;

			Bitmap defaultThumbnail = null;
			switch (poi.getType()) {
			case VIDEO:
				defaultThumbnail = BitmapFactory.decodeResource(menuActivity.getResources(), R.drawable.thumbnail_video, opts);
				break;
			case HTML:
				defaultThumbnail = BitmapFactory.decodeResource(menuActivity.getResources(), R.drawable.thumbnail_html, opts);
				break;
			case AUDIO:
				defaultThumbnail = BitmapFactory.decodeResource(menuActivity.getResources(), R.drawable.thumbnail_audio, opts);
				break;
			case TEXT:
				defaultThumbnail = BitmapFactory.decodeResource(menuActivity.getResources(), R.drawable.thumbnail_text, opts);
				break;
			case GAME:
				defaultThumbnail = BitmapFactory.decodeResource(menuActivity.getResources(), R.drawable.thumbnail_game, opts);
				break;
			default:
				break;
			}
			thumbnail = defaultThumbnail;
		}
		return thumbnail;
	}
    
    /**
     * onPreExecute shows a progress dialog. The background step streams the file into the site
     * directory as update.apk and returns null on success or an error text on failure.
     * onPostExecute then opens the installer, or deletes a failed download and shows an error.
     */
    private class DownloadAPKTask extends AsyncTask<String, Integer, String> {
        /**
         * This field hides the fragment's popup dialog field, so inside the task "dialog" always
         * means this progress dialog.
         */
        private  ProgressDialog dialog =
            new ProgressDialog(mContext);

        public DownloadAPKTask() {
        }

        @Override
        protected void onPreExecute() {
        	dialog.setMessage(mContext.getResources().getString(R.string.download_apk));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response returns before the output file is opened, so no file is
                    // written for it.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                Log.e("DEBUG","save apk in "+mSite.getConf().getSiteDir()+"/update.apk");
                output = new FileOutputStream(mSite.getConf().getSiteDir()+"/update.apk");
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        // A cancelled task returns here. AsyncTask then calls onCancelled instead
                        // of onPostExecute, so the partial file is not cleaned up by this class.
                        return null;
                    }
                    // The multiplication is done in long, so large files cannot overflow. For
                    // example, 2048 of 8192 bytes gives 25 percent.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception is turned into its text, which onPostExecute treats as a failure.
                return e.toString();
            } finally {
                // The streams are closed in finally on every path, and close errors are ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            File apk = new File(mSite.getConf().getSiteDir()+"/update.apk");
            // A failed download that still left a file behind is deleted, so the installer never
            // sees a partial archive.
            if (result != null && apk.exists()) {
                apk.delete();
            }
            // Success requires both a null result and the file on disk. ACTION_VIEW with the
            // package-archive MIME type hands the file to the system installer.
            if(result == null && apk.exists()){
            	Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
    			startActivity(intent);
            }else{
            	// Covers both an error text and a null result with no file. The user sees a
            	// non-cancelable error dialog whose OK button only closes it.
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	            builder.setTitle(R.string.DialogTitle_Error);
	            builder.setMessage(getResources().getString(R.string.download_no_apk));
	            builder.setCancelable(false);
	            String ok=getResources().getString(R.string.Dialog_Ok);
	            builder.setPositiveButton(ok, 
	                                      new DialogInterface.OnClickListener() {
	                                         public void onClick(DialogInterface dialog, 
	                                                             int id) {
	                                        	 
	                                         }
	                                      });
	              
	            AlertDialog alert = builder.create();
	            alert.show();
            }
        }
    }

}
