/*
 * Extends the platform MediaController so that Back finishes the hosting MoviePlayerActivity, and
 * setAnchorView adds a left-aligned text button when text exists. The constructor stores the POI
 * and text settings; on anchoring, one button is built whose click asks the player intent factory
 * for an intent, either for a child of the POI or for an HtmlPoi made from the hard text file. The
 * context must be a MoviePlayerActivity for the Back cast to succeed.
 */
package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class MyMediaController extends android.widget.MediaController
{
    private boolean hasText = false;
	private boolean hasHardText = false;
	private Context context;
    private Poi poi;
    /**
     * Holds the constructor's poiTextCode; the text branch uses it as an index into the POI's
     * children, and the hard-text branch uses it as the new HtmlPoi's code.
     */
    private int poiTextIndex;
	private String hardTextFilePath;
	
	public MyMediaController(Context context, Poi poi, boolean useFastForward, boolean hasText, int poiTextCode, boolean hasHardText, String hardTextFilePath) 
	{
		super(context, useFastForward);
		this.context = context;
        this.hasText = hasText;
        this.poi = poi;
        this.poiTextIndex = poiTextCode;
        this.hasHardText = hasHardText;
        this.hardTextFilePath = hardTextFilePath;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// The Back event is still passed to super after finishing.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			((MoviePlayerActivity)context).finish();
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void setAnchorView(View view) {

		super.setAnchorView(view);
        // Only one button is added; hasText takes precedence over hasHardText.
        if( hasText == true )
        {
	        ImageButton text = new ImageButton(context);
	        text.setImageResource(R.drawable.text_icon);
	        text.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					Intent intent = ((OrpheoApplication) MyMediaController.this.context.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi.getChildren().get(poiTextIndex));
					if (null != intent)
						MyMediaController.this.context.startActivity(intent);
				}
			});
	        
	    	FrameLayout.LayoutParams params = 
	    	new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
	    	
	        params.gravity = Gravity.LEFT;
	    	// Margins are left, top, right, bottom in pixels.
	    	params.setMargins( 10, 2, 10, 10 );
	     
	        addView(text, params);
        }
        else if (hasHardText)
        {
	        ImageButton text = new ImageButton(context);
	        text.setImageResource(R.drawable.text_icon);
	        text.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					//create new poi for html only for intent
					Poi temp = new HtmlPoi(poiTextIndex, poi.getTitle() , hardTextFilePath, hardTextFilePath, poi.getRelativePath().replace("audio", "html"), false, false, 0, 0, 0, 0, null, "default", "");
					Intent intent = ((OrpheoApplication) MyMediaController.this.context.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(temp);
					if (null != intent)
						MyMediaController.this.context.startActivity(intent);
				}
			});
	        
	    	FrameLayout.LayoutParams params = 
	    	new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
	    	
	        params.gravity = Gravity.LEFT;
	    	params.setMargins( 10, 2, 10, 10 );
	     
	        addView(text, params);
        }
	}    
}
