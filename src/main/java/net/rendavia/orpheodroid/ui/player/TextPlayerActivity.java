/*
 * Shows a text POI. It reads the POI code from the "PoiCode" extra and looks the POI up in the
 * site data held by OrpheoApplication. The POI's title goes into a custom window title, and its
 * whole text resource goes into a TextView.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class TextPlayerActivity extends Activity {
    
    TextView backButton;
    TextView doneButton;
    TextView titleWindow;

    private String title;
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The custom title feature must be requested before setContentView, and setFeatureInt
        // afterwards fills it with the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.textplayer);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        backButton = (TextView) findViewById(R.id.title_button_back);	
        titleWindow = (TextView) findViewById(R.id.title_window);	
        
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				onBackPressed();
  			}
  		});
        
        
        // getInt yields 0 when the key is absent, and getExtras is null when the intent has no
        // extras at all. The code therefore expects an intent carrying a "PoiCode" extra, like
        // those PlayerIntentFactory builds.
        int mCode = getIntent().getExtras().getInt("PoiCode");
        
        OrpheoApplication app = (OrpheoApplication) getApplicationContext();        
        Site site = app.getSite();
        
        Poi poi = site.getData().getPoi(mCode);
        title = poi.getTitle();     
        
        titleWindow.setText(title);
        
        TextView textView = (TextView) findViewById(R.id.textplayer_textView); 
        
    	String string = null;
    	InputStream is = site.getConf().resourceInputStream(poi.getFilename(),poi.getRelativePath());
    	// InputStreamReader decodes with the platform default charset, so the text resource must
    	// be stored in that encoding to display correctly.
    	BufferedReader r = new BufferedReader(new InputStreamReader(is));

        StringBuilder total = new StringBuilder();
        try {
			// readLine drops line terminators, so each line gets its line break back.
			while ((string = r.readLine()) != null) {
			    total.append(string).append('\n');
			}
			
			string = total.toString();
			
			textView.setText(string);  
		} catch (IOException e) {
			// on a read error the text is left unset
		}
        
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    }
    
	@Override
	public void onStop() {
		super.onStop();
	}
 
}
