/*
 * Shows a remote news page inside a WebView hosted by the MenuActivity. onCreateView inflates the
 * browser layout and starts LoadNews. Its background step takes the news URL from the site
 * configuration and may swap in a per-language page, then onPostExecute configures the WebView and
 * loads the chosen URL. BrowserWebViewClient calls updateButtons on each navigation event, so the
 * shared title-bar back button follows the WebView history. setData must be called before the view
 * is created, because both LoadNews steps read mSite.
 */
package net.rendavia.orpheodroid.ui.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

/**
 * Creates the news view which is simply a remote HTML page contained in a WebView
 */
@SuppressLint("SetJavaScriptEnabled")
public class NewsFragment extends Fragment
{
	private String					URL;
	private Context					mContext;
	private WebView					webView;
	private ProgressBar				progress;
	/**
	 * URL finally loaded: the per-language page if the probe succeeded, otherwise the plain news
	 * URL; written in doInBackground and read in onPostExecute.
	 */
	private String					URLChecked;
	private Activity				menuActivity;
	TextView						backButton;
	TextView 						doneButton;
	TextView		 				titleWindow;
	String 							orientation;
	private Site mSite;
		
	public void setData(Site site){
		mSite = site;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = inflater.getContext();
		View layout = inflater.inflate(R.layout.browser, container, false);

		webView = (WebView) layout.findViewById(R.id.webView);
		progress = (ProgressBar) layout.findViewById(R.id.progress);

		LoadNews load = new LoadNews();
		load.execute();

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		menuActivity = activity;
		// Keeps this instance across configuration changes, so mSite and URLChecked survive a
		// rotation, while onCreateView still runs again and starts a new LoadNews.
		setRetainInstance(true);
	}
	
	public void updateButtons()
	{
        // The activity decides whether this fragment currently owns the shared title bar; if not,
        // the buttons and title are left untouched.
        if(((MenuActivity)menuActivity).canUpdateBackButton(this))
        {
    		TextView backButton = ((MenuActivity)menuActivity).getBackButton();    
    		Log.e("DEBUG", "INIVISBLE news");
    		backButton.setVisibility(View.INVISIBLE);

    		if(webView != null)
    		{
        		Log.e("DEBUG", "webView.getUrl() "+webView.getUrl());
        		Log.e("DEBUG", "URLChecked "+URLChecked);
    			if(webView.canGoBack())
    			{
    	    		backButton.setVisibility(View.VISIBLE);
    	    		backButton.setOnClickListener(new View.OnClickListener()
    				{
    					@Override
    					public void onClick(View v)
    					{
	    					webView.goBack();
	    					// Re-evaluated after stepping back, so the button hides once the
	    					// history is exhausted.
	    					updateButtons();
    					}
    				});
    			}
    			else
    			{
    	    		// With no history, the button is removed from layout, and a tap on it is
    	    		// handed to the activity's own back handling.
    	    		backButton.setVisibility(View.GONE);
    	    		backButton.setOnClickListener(new View.OnClickListener()
    				{
    					@Override
    					public void onClick(View v)
    					{
    						((MenuActivity)menuActivity).onBackPressed();
    					}
    				});
    			}
    		}
    		
            ((MenuActivity)menuActivity).getTitleWindow().setText(getResources().getString(R.string.TabHost_NewsTitle));
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		webView.removeAllViews();
		webView.setWebViewClient(null);
		webView.clearView();
		webView = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public void refresh()
	{
		return;
	}

	/**
	 * Async task that checks for a localized news page and loads the news in the WebView.
	 */
	public class LoadNews extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{			
		}

		@Override
		protected void onPostExecute(Boolean success)
		{	
			// When the site option is on, a loading image sits behind the page and the WebView
			// background is made transparent after loading starts; an OutOfMemoryError while
			// setting the drawable only keeps the default background.
			if(mSite.getConf().isSiteUseLoadingScreenAsBackgroundNews())
			{
				try 
				{
					webView.setBackgroundResource(R.drawable.background_loading);
				}
				catch (OutOfMemoryError e) 
				{
					e.printStackTrace();
				}		
			}     
			
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new BrowserWebViewClient());
			webView.loadUrl(URLChecked);
			Log.e("DEBUG","URL CHECKED = "+URLChecked);
			
			if(mSite.getConf().isSiteUseLoadingScreenAsBackgroundNews())
			{
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		@Override
		protected Boolean doInBackground(String... args)
		{
			String currentLanguage    = getResources().getConfiguration().locale.getLanguage();
			boolean success = false;
			
			URL = mSite.getConf().getNewsURL();
			
			// A resource flag turns on the language probe; without it the configured news URL is
			// used as is.
			if (getResources().getBoolean(R.bool.SiteNewsAutoCheckLanguage))
			{
				Log.e("DEBUG","URL "+URL);
				String URLLang = "";
				// The language suffix is appended directly to the base URL, so with device
				// language de and base URL ending in news/ the probe targets news/en.php; fr, en
				// and pt get their own page, and all other languages fall back to en.php.
				if (     currentLanguage.equals("fr"))	URLLang = URL+"fr.php";
				else if (currentLanguage.equals("en")) 	URLLang = URL+"en.php"; 
				else if (currentLanguage.equals("pt"))	URLLang = URL+"pt.php"; 
				else                                    URLLang = URL+"en.php"; 
				
				try 
				{
					URL urlCheck = new URL(URLLang);
					HttpURLConnection con = (HttpURLConnection) urlCheck.openConnection();
					// Only the connect step is bounded at 3 seconds; reading the response code has
					// no timeout set here.
					con.setConnectTimeout(3000);
					con.connect();

					// Only an exact 200 counts; any other status or an IOException keeps the base
					// URL.
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
		            	success = true;
					else
		            	success = false;
				} 
				catch (IOException e1) 
				{
					success = false;
					e1.printStackTrace();
				} 

				if(success)	URL = URLLang;
			}

			URLChecked = URL;
			// Always true; onPostExecute does not read the value.
			return true;
		}
	}

	private class BrowserWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			updateButtons();
			// Returning the default lets the WebView load the link itself instead of an outside
			// browser.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			updateButtons();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.e("DEBUG", "invisible progressbar");
			// Once a page finishes, the progress bar is hidden; nothing in this file shows it
			// again.
			progress.setVisibility(View.INVISIBLE);
			updateButtons();
		}
	}
}
