/*
 * Lets the user pick a guide language and then a label for a site, saves the choice in the shared
 * SiteConf, and routes to a data download or to the site's start screen. The screen runs twice.
 * The first pass, with DisplayLabels false, lists languages with duplicates removed. The second
 * pass is started by loadNextActivity with DisplayLabels true and lists labels. Once the model has
 * loaded, modelDidFinishLoad fills the parallel languages, flags and labels lists that
 * MyListAdapter and the row click handler both read. When only one entry is left, the pass is
 * skipped and its choice is made without asking. After the label is chosen, the download status,
 * connectivity and an optional background check decide which screen opens next.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.model.site.SiteDownloadData;
import net.rendavia.orpheodroid.model.site.SiteDownloadOptions;
import net.rendavia.orpheodroid.ui.HomeAudioActivity;
import net.rendavia.orpheodroid.ui.HomeVideoActivity;
import net.rendavia.orpheodroid.ui.LoadingActivity;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

public class SiteDownloadOptionsActivity extends LoadingActivity
{
	/**
	 * Parallel lists taken from the model, where entry i of each describes the same option; in the
	 * first pass, languages is replaced by a copy with duplicates removed, so its positions no
	 * longer match flags.
	 */
	private List<String> languages, flags;
	/**
	 * Labels shown in the second pass, filtered to the configured language when the site uses the
	 * choose-language view, otherwise the model's full list.
	 */
	private List<String> labels;
	private AlertDialog mLanguageDialog, mDownloadModeDialog;
	private ListView list;
	/**
	 * The choice waiting to be written into mConf by loadNextActivity; mFlag keeps its previous
	 * value when the model offers no flags.
	 */
	private String mLanguage, mFlag;
	private SiteConf mConf;
	private String mLabel;
	/**
	 * Set in onCreate; the background check uses it for its progress dialog, its confirmation
	 * dialog and SiteDownloadData.
	 */
	private Context mContext;
	private boolean mPartialDownload;
	/**
	 * False on the first pass and true on the second, copied from the intent extra in createModel;
	 * it decides what the adapter, the click handler and loadNextActivity do.
	 */
	private boolean displayLabels = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		mContext = this;
    }
    
    @Override
    protected IModel createModel()
    {
        Intent intent = getIntent();
        
      // Reads the extra that loadNextActivity puts on the restarted screen, which marks the label
      // pass.
      displayLabels = intent.getExtras().getBoolean("DisplayLabels");
      
      ((OrpheoApplication)getApplicationContext()).resetEnigme();
		Log.e("DEBUG","displayLabels "+displayLabels);
		// The application-wide SiteConf; this screen writes the chosen language, flag and label
		// into it for the screens that follow.
		mConf = ((OrpheoApplication)getApplicationContext()).getConf();
		
		return new SiteDownloadOptions(mConf, this);
    }
    
    /******************************************************
     * The model has finished loading
     ******************************************************/
    public void modelDidFinishLoad()
    {
		Log.e("DEBUG","modelDidFinishLoad");
		SiteDownloadOptions model = (SiteDownloadOptions) getModel();
		
		if(model == null)
		{
			Log.e("DEBUG","NULLISIME");
		}
		else
		{
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.DownloadOptions_ChooseLanguageTitle);	
				languages = model.getAvailableLanguages();
				flags = model.getAvailableFlags();
				List<String> labelsTemp = model.getAvailableLabels();
				labels = new ArrayList<String>();
				// In the label pass of a choose-language site, only the labels whose language
				// equals the configured one (case ignored) are kept. For example, languages [fr,
				// en, fr] with labels [A, B, C] and configured language "FR" give [A, C]. This
				// assumes labelsTemp is no longer than languages.
				if(mConf.isSiteUseViewChooseLanguage() && displayLabels)
				{
					for(int i=0; i<labelsTemp.size(); i++)
					{
						if(mConf.getLanguage().equalsIgnoreCase(languages.get(i)))
							labels.add(labelsTemp.get(i));		
					}	
				}
				else
					labels = labelsTemp;
				
				// The first pass keeps the first occurrence of each language in model order. For
				// example, [fr, en, fr, de] becomes [fr, en, de]. The nested scan is quadratic,
				// which is fine for short language lists.
				if(!displayLabels)
				{
					Log.e("","file size "+languages.size());
					List<String> languagesnew = new ArrayList<String>();
					//remove double languages
					for(int i=0; i<languages.size(); i++)
					{
						boolean newListHasThisOne = false;
						
	  					for(int j=0; j<languagesnew.size(); j++)
						{
	  						if(languagesnew.get(j).equals( languages.get(i)))
							{
								newListHasThisOne = true;
							}
						}
						if(!newListHasThisOne)
							languagesnew.add(languages.get(i));
					}
					languages = languagesnew;	
				}
				
				// With a single entry there is nothing to choose, so the list is never shown and
				// the pass goes straight on with entry 0. In the first pass, labels is then the
				// unfiltered model list.
				if(languages.size() == 1)
				{
					//one lang only
					((OrpheoApplication)getApplicationContext()).setOnlyOnelanguage(true);
					mLanguage = languages.get(0);
					mLabel = labels.get(0);
					loadNextActivity();
				}
				else
				{
					((OrpheoApplication)getApplicationContext()).setOnlyOnelanguage(false);
					setContentView(R.layout.download_option);
					list = (ListView) findViewById(R.id.listView); 
					// Each row slides in from one parent width to the right over 300 ms. The
					// controller delay of 0.5 starts each row half an animation (150 ms) after the
					// one before.
					AnimationSet set = new AnimationSet(true);
			    	Animation animation = new TranslateAnimation(
			    		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
			        );
			        animation.setDuration(300);
			        set.addAnimation(animation);        
			        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
			        list.setLayoutAnimation(controller);
					list.setAdapter(new MyListAdapter());
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// Reads the model's unfiltered lists, not the fields, so that the
							// index found below selects matching entries in languages, labels and
							// flags.
							SiteDownloadOptions model = (SiteDownloadOptions) getModel();
							List<String> languages = model.getAvailableLanguages();
					  		List<String> labels = model.getAvailableLabels();
					  		
							// The rows show the de-duplicated languages (first pass) or the labels
							// of the chosen language (second pass): find the model's entry of the
							// row tapped, whose language, label and flag go together.
							int index = position;
							// For example, in a choose-language label pass with model languages
							// [fr, en, fr, en] and configured language "en", tapping row 1 counts
							// the matches at i=1 (row 0) and i=3 (row 1), so index becomes 3. The
							// && makes row advance only on a matching language.
							if(!displayLabels)
								index = languages.indexOf(SiteDownloadOptionsActivity.this.languages.get(position));
							else if(mConf.isSiteUseViewChooseLanguage())
								for(int i = 0, row = -1; row < position; i++)
									if(mConf.getLanguage().equalsIgnoreCase(languages.get(i)) && ++row == position) index = i;
							mLanguage = languages.get(index);
							mLabel = labels.get(index);
							
							// A model with no flags leaves mFlag as it was, so the flag passed to
							// mConf may be null or an earlier value.
							if(flags.size() > 0)
							{
								mFlag = flags.get(index);
							}
							loadNextActivity();
						}
							
					});							
				}
			
			}	
			
		}
    }
    
	public void modelDidFailLoadWithError()
	{
		
		
	}
   
	/******************************************************
     * Load the next activity
     ******************************************************/
    private void loadNextActivity()
    {
		Log.e("DEBUG","loadNextActivity");
    	// The language and flag are written before the branch, so both passes store their choice
    	// and the label pass sees the language chosen in the first.
    	mConf.setLanguage(mLanguage);
    	mConf.setFlag(mFlag);
		mConf.updateLanguageDisplayed();
    	
    	//load same activity saying displaying labels
    	if(!displayLabels)
    	{
			Log.e("DEBUG","load same activity saying displaying labels now");
    		// Opens this screen again in label mode; CLEAR_TOP clears the activities above an
    		// existing instance of it in the task, so the label pass takes its place in the back
    		// stack.
    		Intent intent = new Intent (SiteDownloadOptionsActivity.this, SiteDownloadOptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("DisplayLabels", true);
            startActivity(intent);    	
    	}
		else	//load next activity
		{
			Log.e("DEBUG","load next activity with label "+mLabel);
			// readStatus needs the label to be set first, since the download status it loads
			// belongs to that label.
			mConf.setLabel(mLabel);
			mConf.readStatus(mLabel);
			Log.e("DEBUG","Status = "+mConf.getDownloadStatus());
			// Data that is up to date, or a site forced to count as up to date, skips the
			// download. It is checked for newer content only when a network is connected and the
			// SiteCheckNewDataAvailable resource flag is on.
			if(mConf.getDownloadStatus() == SiteConf.DownloadStatus.UP_TO_DATE || mConf.getSiteForceUpToDate())
			{
				if(is3GConnected(SiteDownloadOptionsActivity.this) || isWifiConnected(SiteDownloadOptionsActivity.this))
				{
					if(getResources().getBoolean(R.bool.SiteCheckNewDataAvailable))
					{
						//check if we have the latest data from the website
						CheckNewDataAvailable check = new CheckNewDataAvailable();
						// Runs in the background; the choice between downloading and moving on is
						// made later in onPostExecute.
						check.execute();	
					}
					else
					{
						startNextActivity();
					}
									
				}
				else
					startNextActivity();
			}
			else
			{
				//Wifi connected ?
				boolean isWiFiAvailable,is3GAvailable;
				
				// The data is missing or out of date, so it has to be downloaded. Wi-Fi starts the
				// download at once, mobile data asks first, and with no network the user is told
				// and the screen closes.
				isWiFiAvailable = isWifiConnected(SiteDownloadOptionsActivity.this);
				is3GAvailable = is3GConnected(SiteDownloadOptionsActivity.this);
				
				if(isWiFiAvailable)
				{
					startSiteDownloadDataActivity();
				}
				else if(is3GAvailable)
				{
					// Cancel only closes the dialog and leaves this screen open, so the user can
					// pick another row.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									startSiteDownloadDataActivity();
									break;
		
								case DialogInterface.BUTTON_NEGATIVE:
								break;
							}
						}	
					};
										
					AlertDialog.Builder builder = new AlertDialog.Builder(SiteDownloadOptionsActivity.this);
					
					builder.setMessage(getResources().getString(R.string.Downloading_with3G))
						.setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
						.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener)
							.show();
				}
				else
				{
					
					// Without any connection the data cannot be fetched, so OK finishes this
					// screen.
					AlertDialog.Builder alertbox = new AlertDialog.Builder(SiteDownloadOptionsActivity.this);
					alertbox.setMessage(getResources().getString(R.string.Downloading_noConnection));
					alertbox.setNeutralButton(getResources().getString(R.string.Dialog_Ok),new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							finish();
						}
					});

					alertbox.show();
				}
			}		
		}
	}
    
    
	public void startSiteDownloadDataActivity()
	{
	
		// Starts a full download (PartialMode false) of the data for the label stored in mConf,
		// and removes this screen from the back stack.
		Intent myIntent = new Intent(getApplicationContext(), SiteDownloadDataActivity.class);
		myIntent.putExtra("PartialMode", false);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		
		finish();
	}
	
	public void startNextActivity()
	{
		// Sites with neither a video nor an audio home go to the menu; otherwise the video home
		// wins when both flags are set.
		if(!mConf.isSiteHomeVideo() && !mConf.isSiteHomeAudio())
		{
			Intent myIntent = new Intent(SiteDownloadOptionsActivity.this, MenuActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);	
			finish();
			}
		else 
		{
			//afficher l'applicaiton OU recharger la vue
			Intent starterView;
			if(mConf.isSiteHomeVideo())
			{
				starterView = new Intent(getApplicationContext(), HomeVideoActivity.class);
			}
			else
			{
				starterView = new Intent(getApplicationContext(), HomeAudioActivity.class);
			}
			
			starterView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(starterView);	
			finish();
		}
	}
    ///////////////////////////////////////////////////////////////////
    /////////////////////////// NESTED CLASSES/////////////////////////
    ///////////////////////////////////////////////////////////////////
	
	private static boolean isWifiConnected(Context context)
	{
			// Returns false when the connectivity service or the Wi-Fi network info is
			// unavailable, and otherwise whether Wi-Fi is connected.
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = null;
			if(connManager != null)	
				networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return (networkInfo == null) ? false : networkInfo.isConnected();
		}
		
		
	/**
	 * Same check as isWifiConnected, applied to the mobile network type.
	 */
	private static boolean is3GConnected(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if(connManager != null)	
			networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (networkInfo != null ? networkInfo.isConnected() : false);
	}
	
	
	
	
	/**
	 * Asks SiteDownloadData whether the server has newer data than the copy on the device, while a
	 * progress dialog is shown. The answer decides between a download and the start screen.
	 */
	private class CheckNewDataAvailable extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI-thread callback.
		 */
		boolean isNewDataAvailable;
		/**
		 * Created when the task is constructed, so mContext must already be set by onCreate.
		 */
		private ProgressDialog dialog = new ProgressDialog(mContext);		
		public CheckNewDataAvailable()
		{
			
		}
			
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(mContext.getResources().getString(R.string.Data_CheckNewDataAvailable));
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			
			
			if(dialog.isShowing())dialog.dismiss();
			if(isNewDataAvailable)
			{
				Log.v("","new data available !! ");
				// The SiteConfirmDownloadNewData resource flag decides whether the user is asked
				// before the new data replaces the current copy.
				if(getResources().getBoolean(R.bool.SiteConfirmDownloadNewData))
				{
					Log.v("","Ask confirmation");
					//demander a TOUT le monde
					
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
					    @Override
					    public void onClick(DialogInterface dialog, int which)
					    {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            startSiteDownloadDataActivity();
					            break;
					        // Declining keeps the current data and continues to the start screen.
					        case DialogInterface.BUTTON_NEGATIVE:
					            startNextActivity();
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SiteDownloadOptionsActivity.this.mContext);
					builder.setMessage(getResources().getString(R.string.Dialog_confirmDownloadNewData))
					    .setPositiveButton(getResources().getString(R.string.Dialog_Ok), dialogClickListener)
					    .setNegativeButton(getResources().getString(R.string.Dialog_Cancel), dialogClickListener)
					    .show();		
							
				}
				else
				{
					//no confirmation
					Log.v("","Dont ask, directly download the new data");
					
					startSiteDownloadDataActivity();
				}
				
			}
			else
			{
				Log.v("","Site is already up to date");
				startNextActivity();
			}
		}
		
		@Override
		protected Integer doInBackground(String... filenames)
		{
			// The false arguments and null are passed unchanged to SiteDownloadData; only
			// isNewDataAvailable is used here.
			SiteDownloadData siteDownloadData = new SiteDownloadData(mContext, mConf, false, null, false);
			isNewDataAvailable = false;
			
			try
			{
				isNewDataAvailable = siteDownloadData.isNewDataAvailable();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// The Integer result is not read; onPostExecute uses the isNewDataAvailable field
			// instead.
			return null;
		}
	}
	
	/**
	 * A text and icon-resource pair whose toString returns the text, for use as a list entry.
	 */
	public static class Item
	{
		public final String text;
		public final int icon;
		
		public Item(String text, int icon)
		{
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString()
		{
			return text;
		}
	}
	
	/**
	 * Supplies the rows for both passes from the activity's fields, so it has to be created after
	 * modelDidFinishLoad has filled them.
	 */
	public class MyListAdapter extends BaseAdapter
	{
	    public MyListAdapter()
	    {
	    }
	    public int getCount()
	    {
			// Rows are the labels in the label pass and the de-duplicated languages in the first
			// pass.
			return displayLabels ? labels.size() : languages.size();
	    }	
	    
	    public String getItem(int index)
	    {
			return displayLabels ? labels.get(index) : languages.get(index);
	    }
	    
	    @Override
	    public long getItemId(int position)
	    {
	        // Every row reports id 0; the click handler works from the position instead.
	        return 0;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        View v = convertView;
	        // A recycled row is reused as it is; only a new one is inflated, without attaching it
	        // to the parent.
	        if(v == null)
	        {
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.download_option_item, parent, false);
	        }
			TextView t = (TextView)v.findViewById(R.id.text);
	        ImageView img=(ImageView)v.findViewById(R.id.icon);
			
			
			
			if(displayLabels)
			{
				t.setText(labels.get(position));
				Bitmap flagImg = null;
				// A choose-language site shows the flag chosen in the first pass on every label
				// row; otherwise each row loads its own flag file from the site directory.
				if(mConf.isSiteUseViewChooseLanguage())
				{
					flagImg = BitmapFactory.decodeFile(mConf.getSiteDirString()+mConf.getFlag());
				}
				else if(flags.size()>0)
				{
					flagImg = BitmapFactory.decodeFile(mConf.getSiteDirString()+flags.get(position));
				}
					
				
			
				// BitmapFactory.decodeFile returns null when the file is missing or cannot be
				// decoded, so a built-in flag is picked instead.
				if(flagImg != null)
				{
					img.setImageBitmap(flagImg);	
				}
				else
				{
					img.setImageDrawable(null);
					
						// The language at the same position is lowercased and tested by substring,
						// and the first test that matches wins. For example, "fr_FR" gives
						// flag_fr, and "enf" fails the English test because of its "enf"
						// exclusion, passes no other test, and reaches flag_enfants_fr. Anything
						// unmatched keeps flag_unknown.
						Integer id = R.drawable.flag_unknown;
						
						if(languages.get(position).toLowerCase().contains("fr"))
						{
							id = R.drawable.flag_fr;	
						}
						else if(languages.get(position).toLowerCase().contains("de") || languages.get(position).toLowerCase().contains("al") || languages.get(position).toLowerCase().contains("ge"))
						{
							id = R.drawable.flag_de;						
						}
						else if((languages.get(position).toLowerCase().contains("en") && !languages.get(position).toLowerCase().contains("enf")) || languages.get(position).toLowerCase().contains("us"))
						{
							id = R.drawable.flag_en;	
						}
						else if(languages.get(position).toLowerCase().contains("cn") || languages.get(position).toLowerCase().contains("zh") || languages.get(position).toLowerCase().contains("chi") || languages.get(position).toLowerCase().contains("manda"))
						{
							id = R.drawable.flag_cn;	
						}
						else if(languages.get(position).toLowerCase().contains("ne") || languages.get(position).toLowerCase().contains("du") || languages.get(position).toLowerCase().contains("nl"))
						{
							id = R.drawable.flag_nl;
						}
						else if(languages.get(position).toLowerCase().contains("sp"))
						{
							id = R.drawable.flag_es;
						}
						else if(languages.get(position).toLowerCase().contains("it"))
						{
							id = R.drawable.flag_it;
						}
						else if(languages.get(position).toLowerCase().contains("ru"))
						{
							id = R.drawable.flag_ru;
						}
						else if(languages.get(position).toLowerCase().contains("pl") || languages.get(position).toLowerCase().contains("pol"))
						{
							id = R.drawable.flag_pl;
						}
						else if(languages.get(position).toLowerCase().contains("kr") || languages.get(position).toLowerCase().contains("ko"))
						{
							id = R.drawable.flag_kr;
						}
						else if(languages.get(position).toLowerCase().contains("jp") || languages.get(position).toLowerCase().contains("ja"))
						{
							id = R.drawable.flag_ja;
						}
						else if(languages.get(position).toLowerCase().contains("pt") || languages.get(position).toLowerCase().contains("po"))
						{
							id = R.drawable.flag_pt;
						}
						else if(languages.get(position).toLowerCase().contains("el") || languages.get(position).toLowerCase().contains("gr"))
						{
							id = R.drawable.flag_gr;
						}
						else if(languages.get(position).toLowerCase().contains("enf"))
						{
							id = R.drawable.flag_enfants_fr;
						}					
						img.setImageResource(id);
					}	
			}
			else
			{
				// The first pass has no flag files to load, so it shows only the language code and
				// a built-in flag.
				t.setText(languages.get(position));
				// The same substring chain as the label pass, where the first match wins and
				// unmatched languages keep flag_unknown, but this one has no el/gr test.
				Integer id = R.drawable.flag_unknown;
				if(languages.get(position).toLowerCase().contains("fr"))
				{
					id = R.drawable.flag_fr;	
				}
				else if(languages.get(position).toLowerCase().contains("de") || languages.get(position).toLowerCase().contains("al") || languages.get(position).toLowerCase().contains("ge"))
				{
					id = R.drawable.flag_de;						
				}
				else if((languages.get(position).toLowerCase().contains("en") && !languages.get(position).toLowerCase().contains("enf")) || languages.get(position).toLowerCase().contains("us"))
				{
					id = R.drawable.flag_en;	
				}
				else if(languages.get(position).toLowerCase().contains("cn") || languages.get(position).toLowerCase().contains("zh") || languages.get(position).toLowerCase().contains("chi") || languages.get(position).toLowerCase().contains("manda"))
				{
					id = R.drawable.flag_cn;	
				}
				else if(languages.get(position).toLowerCase().contains("ne") || languages.get(position).toLowerCase().contains("du") || languages.get(position).toLowerCase().contains("nl"))
				{
					id = R.drawable.flag_nl;
				}
				else if(languages.get(position).toLowerCase().contains("sp"))
				{
					id = R.drawable.flag_es;
				}
				else if(languages.get(position).toLowerCase().contains("it"))
				{
					id = R.drawable.flag_it;
				}
				else if(languages.get(position).toLowerCase().contains("ru"))
				{
					id = R.drawable.flag_ru;
				}
				else if(languages.get(position).toLowerCase().contains("pl") || languages.get(position).toLowerCase().contains("pol"))
				{
					id = R.drawable.flag_pl;
				}
				else if(languages.get(position).toLowerCase().contains("kr") || languages.get(position).toLowerCase().contains("ko"))
				{
					id = R.drawable.flag_kr;
				}
				else if(languages.get(position).toLowerCase().contains("jp") || languages.get(position).toLowerCase().contains("ja"))
				{
					id = R.drawable.flag_ja;
				}
				else if(languages.get(position).toLowerCase().contains("pt") || languages.get(position).toLowerCase().contains("po"))
				{
					id = R.drawable.flag_pt;
				}
				else if(languages.get(position).toLowerCase().contains("enf"))
				{
					id = R.drawable.flag_enfants_fr;
				}					
				img.setImageResource(id);
			}

            return v;
	    }
	}	//fin class listAdapter
}
