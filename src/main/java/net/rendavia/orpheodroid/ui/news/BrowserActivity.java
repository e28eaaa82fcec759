/*
 * Shows a web page in a WebView under a custom title bar that has a back button. onCreate starts
 * LoadNews, whose background step builds a language-specific page address from the URL extra,
 * probes it over HTTP, and falls back to the base address if the probe fails. It then posts the
 * WebView setup and page load to the UI thread. A progress dialog created with the task is shown
 * before the probe and dismissed by BrowserWebViewClient when a page finishes. Back, from the key,
 * the title button or a system press, first walks the WebView's history and only finishes the
 * activity when no history is left.
 */
package net.rendavia.orpheodroid.ui.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {

    String orientation;
    TextView backButton;
    TextView doneButton;
    TextView titleWindow;
    private Context mContext;
    private Site mSite;
    private ProgressBar progress;
    private ProgressDialog dialog;
    private Tracker tracker;

    private WebView webView;
    /**
     * The address actually loaded, set by LoadNews. onResume can read it before the task sets it,
     * and the tracked screen name then ends in "null".
     */
    private String URLChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tracker = GoogleAnalytics.getInstance(this).getTracker(
                getResources().getString(R.string.ga_trackingId));

        mContext = this;
        // The application object must be an OrpheoApplication. The site's configuration is
        // refreshed for the display language before it is used.
        mSite = ((OrpheoApplication) this.getApplicationContext()).getSite();
        mSite.getConf().updateLanguageDisplayed();


        // The custom title must be requested before setContentView and its layout set after it;
        // requesting the feature after the content is set makes the window throw.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.browser);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        backButton = (TextView) findViewById(R.id.title_button_back);
        titleWindow = (TextView) findViewById(R.id.title_window);
        progress = (ProgressBar) findViewById(R.id.progress);

        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) this.findViewById(R.id.webView);

        LoadNews load = new LoadNews();
        load.execute();

    }

    @Override
    public void onResume() {
        super.onResume();

        // "&cd" is the analytics screen-name field, so each resume records a view named "News | "
        // followed by the loaded address.
        tracker.set("&cd", "News | " + URLChecked);
        tracker.send(MapBuilder.createAppView().build());

        // Rotation is freed only when the site does not disable it; otherwise the orientation is
        // left as it was.
        if (mSite.getConf().isSiteDisableRotationMenu() == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        backButton.setText(getResources().getString(R.string.button_back));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the client stops onPageFinished from touching the progress views. Nulling the
        // field lets the setup posted by LoadNews see that the screen is gone.
        webView.removeAllViews();
        webView.setWebViewClient(null);
        webView.clearView();
        webView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        boolean result;
        // Back is consumed while the page has history. Other keys, and Back with no history left,
        // get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else {
            finish();
        }
    }

    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            progress.setVisibility(View.INVISIBLE);
            // onPageFinished runs for every page, including links followed later. The dialog is
            // dismissed only while it is still showing, so later pages leave it alone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public class LoadNews extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mContext.getResources()
                    .getString(R.string.Loading));
            dialog.show();

        }

        /**
         * Creating the dialog here sets the shared field before onPreExecute shows it and before
         * the web client can dismiss it.
         */
        public LoadNews() {
            dialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPostExecute(Boolean success) {

        }

        /**
         * Runs off the UI thread and does not read args. It returns true whatever the probe's
         * result, and onPostExecute does nothing with that value.
         */
        @Override
        protected Boolean doInBackground(String... args) {
            boolean success = false;


            // The base address that the language page is appended to; if the intent has no extras,
            // this line throws.
            String url = getIntent().getExtras().getString("URL");
            String URLLang;

            // Example: with the language "pt", the candidate is the base plus "pt.php"; any
            // language other than fr, en or pt uses the "en.php" page.
            String currentLanguage = getResources().getConfiguration().locale.getLanguage();

            if (currentLanguage.equals("fr")) {
                URLLang = url + "fr.php";
            } else if (currentLanguage.equals("en")) {
                URLLang = url + "en.php";
            } else if (currentLanguage.equals("pt")) {
                URLLang = url + "pt.php";
            } else {
                URLLang = url + "en.php";
            }

            // We check if the "dynamic" URL is accessible (news in the concerned language). If not, we take a default fallback (static version)
            try {
                URL urlCheck = new URL(URLLang);
                HttpURLConnection myHttpURLConnection = null;
                myHttpURLConnection = (HttpURLConnection) urlCheck.openConnection();
                // Only the connect step is limited to 3 seconds, and only a 200 status counts as
                // available. Any IOException, including a timeout or a malformed address, leaves
                // success false, so the base address is loaded instead.
                myHttpURLConnection.setConnectTimeout(3000);
                myHttpURLConnection.connect();
                if (myHttpURLConnection.getResponseCode() == 200) {
                    success = true;
                } else {
                    success = false;
                }

            } catch (IOException e) {
            }
            if (success) {
                url = URLLang;
            }
            // Written here on the background thread, then read by the posted runnable and by
            // onResume.
            URLChecked = url;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left (its web view released) meanwhile
                    if (webView == null)
                        return;
                    try {
                        // If the loading drawable cannot be decoded for lack of memory, the error
                        // is printed and the page still loads.
                        webView.setBackgroundResource(R.drawable.background_loading);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // remove a blanking in scrolling
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    // The client is set before loadUrl so that the first page's finish dismisses
                    // the dialog.
                    webView.setWebViewClient(new BrowserWebViewClient());

                    Log.e("DEBUG", "URL CHecked " + URLChecked);
                    webView.loadUrl(URLChecked);

                    if (mSite.getConf().isSiteUseLoadingScreenAsBackgroundNews()) {

                        // Whatever lies behind the page content shows through.
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });

            return true;
        }

    }
}
