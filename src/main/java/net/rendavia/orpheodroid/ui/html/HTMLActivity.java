/*
 * Shows one point of interest's HTML content in a WebView. onCreate reads the "PoiCode" and "URL"
 * extras, looks the POI up in the application's current site, chooses a base URL for relative
 * resources, and loads the file read from URL with that base; KRPANO POIs instead load the
 * extracted tour page directly by file URL. An EnigmeInterface lets the page's script call back
 * into the app. onResume applies the site's rotation setting and sends an analytics screen view,
 * and onDestroy empties the WebView.
 */
package net.rendavia.orpheodroid.ui.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

@SuppressLint("SetJavaScriptEnabled")
public class HTMLActivity extends Activity {
    
	private WebView webView;
    private ProgressBar progress;
	private Site mSite;
	private Poi poi;
	private TextView backButton, doneButton, titleWindow;
	private Tracker t;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The tracker is created here because onResume uses it on every resume.
		t = GoogleAnalytics.getInstance(this).getTracker(getResources().getString(R.string.ga_trackingId));

		// Set window title layout
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature has to be requested before the content view is set, and the
		// title layout can only be installed after it.
		setContentView(R.layout.browser); 
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title );
		backButton = (TextView) findViewById(R.id.title_button_back);
		titleWindow = (TextView) findViewById(R.id.title_window);

		// Restore back button
		backButton.setVisibility(View.VISIBLE);

		// Manage back behavior depending on SiteUseSimpleApp configuration
		if(getResources().getBoolean(R.bool.SiteUseSimpleApp)) {
			// In simple app mode, back closes this page and brings up SiteConfLoadingActivity with
			// CLEAR_TOP and NEW_TASK, so activities above an existing instance of it are cleared.
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					HTMLActivity.this.finish();
					Intent intent = new Intent(HTMLActivity.this, SiteConfLoadingActivity.class);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	        		HTMLActivity.this.startActivity(intent);				}
			});
		}
		else {
			// Otherwise the title bar's back button acts like the system back key.
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					HTMLActivity.this.onBackPressed();
				}
			});
		}
		
		// Get current site
		mSite = ((OrpheoApplication) getApplicationContext()).getSite();
		
        // Get current POI
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		// A missing "PoiCode" extra reads as 0; the POI may be null, and every later use of it
		// checks for that first.
		poi = mSite.getData().getPoi(poiCode);
		Log.e("DEBUG"," poi.getTitle() "+(poi != null ? poi.getTitle() : null));
		if(poi != null) { 
			if(getResources().getBoolean(R.bool.SitePoiCodeAvailable))
				titleWindow.setText(poi.getTitle());
			else
				titleWindow.setText(poi.getTitle());
		}

		// Get URL 
        String URL = getIntent().getExtras().getString("URL");
        
        // Get Base URL  
        String BaseURL = null;
        if(poi == null || poi.getType() == Poi.PoiType.GAME || mSite.getConf().isSiteUseAssetBaseURL())
        	BaseURL = "file:///android_asset/";
        else {
        	BaseURL = "file://"+mSite.getConf().getSiteDirString()+poi.getRelativePath();
        	if(poi.getType() == Poi.PoiType.KRPANO) {
        		BaseURL = "file://"+mSite.getConf().getSiteDirString()+poi.getRelativePath()+"/"+poi.getFilename().replace(".zip", "")+"/";
        	}
        }
        
        // WebView Config
        webView = (WebView) findViewById(R.id.webView);
        progress = (ProgressBar) findViewById(R.id.progress);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient()); 
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // This text is what the page shows if reading the file fails.
        String HTML = "ERROR DURING READING FILE";
        try {
			// URL is opened with FileReader, so it must be a plain file system path, not a URL
			// with a scheme.
			HTML = getDataFromHTML(URL);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("","ERROR DURING READING FILE");
		}
        Log.e("DEBUG","URL "+URL);
        Log.e("DEBUG","BaseURL "+BaseURL);
        // Registered before loading so the page's script can already reach MyEnigme.
        webView.addJavascriptInterface(new EnigmeInterface(this,this,mSite), "MyEnigme");
        if(poi!=null && poi.getType() == Poi.PoiType.KRPANO) {
        	// KRPANO tours load virtualtour.html from the extracted folder; the HTML read above is
        	// not used on this path.
        	webView.loadUrl("file://"+mSite.getConf().getSiteDirString()+poi.getRelativePath()+"/"+poi.getFilename().replace(".zip", "")+"/virtualtour.html");
        }
        else {
        	Log.e("DEBUG","HTML "+HTML);
        	// Relative links and resources in the HTML resolve against BaseURL.
        	webView.loadDataWithBaseURL(BaseURL, HTML,"text/html",  "utf-8", null);
        }
        
        getResources().getStringArray(R.array.SiteGameEnigme);
         
        // The progress bar is hidden as soon as the load call is issued, not when the page
        // finishes.
        progress.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Check the site configuration to know if we must disable the rotation
	    if(!mSite.getConf().isSiteDisableRotationMenu())
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// A ScreenView should be sent as soon as each Activity is resumed.
	    t.set(Fields.SCREEN_NAME, "HTML | "+(poi != null ? poi.getTitle() : ""));
		// The screen name is "HTML | " followed by the POI title, or just "HTML | " without a POI.
		t.send(MapBuilder.createAppView().build());
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	// The page stays while the screen is only hidden, and is cleared when it is left for good
	public void onDestroy() {
		super.onDestroy();
		if(webView!=null) {
			webView.stopLoading();
			webView.loadUrl("");
			webView.reload();
			// Nulling the field makes the cleanup run at most once.
			webView = null; 
		}
	}
	
    private String getDataFromHTML(String URL) throws IOException {
        BufferedReader reader;
        char[] buf;
        int numRead = 0;
        // Reads in 1024-char chunks until read returns -1; a 2500-char file arrives as 1024, 1024
        // and 452 chars. FileReader decodes with the platform default charset.
        StringBuffer fileData = new StringBuffer(1000);
        reader = new BufferedReader(new FileReader(URL));
        buf = new char[1024];
        while((numRead=reader.read(buf)) != -1){
          String readData = String.valueOf(buf, 0, numRead);
          fileData.append(readData);
          buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }
}
