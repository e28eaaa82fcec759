/*
 * Shows a bundled HTML help page in a WebView, under a custom title bar whose back button closes
 * the screen.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;

/**
 * Help page of the audio home : the asset page named by Home_htmlFile
 */
public class HomeAudioHTMLActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set just after it, because Android refuses window features once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.browser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView) findViewById(R.id.title_window)).setText(getResources().getString(R.string.SiteName));

		TextView backButton = (TextView) findViewById(R.id.title_button_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The page is a local asset, so the spinner from the shared browser layout is hidden.
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/" + getResources().getString(R.string.Home_htmlFile));
	}
}
