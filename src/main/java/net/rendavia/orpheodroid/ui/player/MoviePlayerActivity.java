/*
 * Plays a site POI's video on a SurfaceView under a custom media controller, and can open an HTML
 * text page tied to that POI. onCreate resolves the POI from the "PoiCode" extra, restores the
 * saved position and play state, and picks the text source: an HTML child POI, or else an .html
 * file found beside the video. Every onResume calls setPoi, which releases any old player, builds
 * a fresh controller and waits for the surface. surfaceCreated then builds and prepares the
 * MediaPlayer, seeks to the saved position and sizes the surface. mPreviousPosition and isPlaying
 * carry playback across pause, rotation and restore.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Serves as the control interface handed to the controller, receives bookmark events between
 * onStart and onStop, and gets callbacks for the surface registered in setPoi.
 */
public class MoviePlayerActivity extends Activity implements MediaController.MediaPlayerControl, ISiteBookmarksListener, SurfaceHolder.Callback
{
	private static String TAG = "MoviePlayer";

	//PLAYER
	private MediaPlayer mMediaPlayer;
	private String mVideoFilename;
	private SurfaceView mSurfaceView;
	private ProgressBar mProgressBar;
	private MediaController mMediaController;

	private Site mSite;
	private Poi mPoi;
	//INTERFACCIA GRAFICA
	private TextView backButton;
	private TextView titleWindow;
	private ImageView textButton;

	/**
	 * Milliseconds the controller stays up when shown by a tap on the layout, by the menu key or
	 * when the player is prepared.
	 */
	private int MEDIA_CONTROL_TIMEOUT = 4000;
	
	/**
	 * Position in ms to seek to when a player is built again; -1 means none, and seekTo skips it.
	 */
	private int mPreviousPosition = -1;
	/**
	 * Whether a newly prepared player starts on its own: true at first launch, then taken from the
	 * player in onPause or from the saved bundle.
	 */
	private boolean isPlaying = true; 
	/**
	 * True between surfaceCreated and surfaceDestroyed, so setPoi can build the player at once
	 * when the surface outlived a pause.
	 */
	private boolean surfaceAlive = false;

	/**
	 * Set when the POI has an HTML child; startHTMLActivity checks it before hasHardText.
	 */
	private boolean hasText = false;
	/**
	 * The code of the HTML child when hasText is set. Otherwise startHTMLActivity sets it to the
	 * code it draws for the HtmlPoi it builds.
	 */
	private int poiTextCode = 0;

	/**
	 * Set only when no HTML child exists but the matching .html file does; hardTextFilePath then
	 * holds the file name alone, without its folder.
	 */
	private boolean hasHardText = false;
	private String hardTextFilePath;
	private SurfaceHolder holder;
	private TextView doneButton;
	private Context mContext;
	private Tracker tracker;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Log.e("DEBUG", "MoviePlayerActivity !!!!!");
		mContext = this;
		//Instanciate the tracker to send data to Google Analytics
		tracker =  GoogleAnalytics.getInstance(this).getTracker(getResources().getString(R.string.ga_trackingId));
		//recuperating the Code of the POI and the site
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		
		OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		mSite = app.getSite();
		mSite.getConf().updateLanguageDisplayed();

		Poi poi = mSite.getData().getPoi(poiCode);
		poi.setViewed(true);
		
		//Specific setting of architecture
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.movieplayer);
		
		// Installs the custom title layout after the content view; the title views looked up next
		// come from it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		backButton = (TextView) this.findViewById(R.id.title_button_back);
		titleWindow =  (TextView) this.findViewById(R.id.title_window);
		textButton = (ImageView) this.findViewById(R.id.title_button_textPlayer);

		titleWindow.setText(poi.getTitle());
		//En fin on met les listener a ce texte (dans ce cas Fermer)
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				if(null != mMediaPlayer){
					MoviePlayerActivity.this.mMediaPlayer.stop();
				}
				MoviePlayerActivity.this.onBackPressed();
			}
		});
		
		// A null bundle means a fresh launch, so the defaults of -1 and true stay.
		if (savedInstanceState != null) 
		{
			Log.e("DEBUG", "instance restaured");
			if (savedInstanceState.containsKey("PreviousPosition")) 
			{
				mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
			}

			if (savedInstanceState.containsKey("IsPlaying")) 
			{
				isPlaying = savedInstanceState.getBoolean("IsPlaying");
			}
		}

		//Progress bar of the loading of the video
		mProgressBar = (ProgressBar)findViewById( R.id.movieplayer_progressBar );

		
		// If several children are HTML, the last one wins and poiTextCode holds its code.
		for(int i=0; i<poi.getChildren().size(); i++)
		{
			if(poi.getChildren().get(i).getType() == Poi.PoiType.HTML)
			{
				hasText = true;
				poiTextCode = poi.getChildren().get(i).getCode();
			}
		}

		if(!hasText)
		{
			// Example: relative path "video/tour" and file "intro.mp4" give
			// siteDir/html/tour/intro.html; replace changes every occurrence of "video", not just
			// the first.
			File HTMLfile = new File(mSite.getConf().getSiteDirString(), poi.getRelativePath().replace("video", "html")+"/"+poi.getFilename().replace(".mp4", ".html").replace(".m4v", ".html").replace(".avi", ".html"));

			// The file counts only if it exists, the name carries one of the three video
			// extensions and the path contains "video"; otherwise the missing path is printed.
			if(HTMLfile.exists() && (poi.getFilename().contains(".mp4") || poi.getFilename().contains(".m4v") || poi.getFilename().contains(".avi")) && poi.getRelativePath().contains("video"))
			{
				hasHardText = true;
				hardTextFilePath = poi.getFilename().replace(".mp4", ".html").replace(".m4v", ".html").replace(".avi", ".html");

			}else
			{
				System.out.println("file doenst exist "+HTMLfile.getAbsolutePath());
			}
		}

		mPoi = poi;

		// The title-bar text button needs both the resource flag and one of the two text sources.
		if(getResources().getBoolean(R.bool.SiteAlwaysDisplayTextButton) && (hasHardText || hasText))
		{
			textButton.setVisibility(View.VISIBLE);
			textButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v){

					startHTMLActivity();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the controller and is consumed only when a controller exists; otherwise it
		// falls through to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mMediaController != null)	{
				if (!mMediaController.isShowing()) {
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				}
				else {
					mMediaController.hide(true);
				}
				return true;
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)  {
			// Back stops the player and finishes, yet still passes the key on to super.
			if(mMediaPlayer != null)
				mMediaPlayer.stop();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.e("DEBUG", "onSaveInstanceState movie");
		try 
		{
			// IsPlaying goes in first so it is saved even if the player calls below throw, for
			// example when mMediaPlayer is null; super runs either way.
			outState.putBoolean("IsPlaying", isPlaying);
			mMediaPlayer.pause();
			mPreviousPosition = mMediaPlayer.getCurrentPosition();
			Log.e("DEBUG", "onSaveInstanceState mPreviousPosition"+mPreviousPosition);
			outState.putInt("PreviousPosition", mPreviousPosition);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "onSaveInstanceState error ");
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume()	
	{
		super.onResume();
		Log.e("DEBUG", "onResume");
		// Each resume rebuilds the player and the controller for the current POI.
		setPoi(mPoi);
	}

	@Override
	public void onPause(){
		Log.e("DEBUG", "onPause");
		super.onPause();
		if(mMediaPlayer != null) {
			// Whether it played, for the player made again on resume or after a rotation
			isPlaying = mMediaPlayer.isPlaying();
			mMediaPlayer.pause();
		}
	}

	@Override
	protected void onStart()	{
		super.onStart();
		Log.e("DEBUG", "onStart");
		// Registered only while started, so bookmarkAdded can touch the controller only while the
		// activity is visible.
		mSite.getBookmarks().addBookmarkListener(this);
	}
	
	@Override
	protected void onStop()	{
		Log.e("DEBUG", "onStop");
		super.onStop();
		mSite.getBookmarks().removeBookmarkListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("DEBUG", "onDestroy MoviePlayerActivity");
		try
		{
			// Player and controller are freed in separate try blocks so a failure in one does not
			// skip the other.
			if(mMediaPlayer != null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		try
		{
			if(mMediaController != null)
			{
				unbindDrawables(mMediaController);
				mMediaController.remove();
				mMediaController = null;
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth-first, detaching every background drawable's callback and emptying
	 * every ViewGroup after its children are handled, so drawables keep no reference to views.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/*---------------------------------------------*/

	// Show media controller
	private void showMediaController() {
		if (mMediaController != null) {
			mMediaController.show();
		}
	}

	// Hide media controller with specified animated mode
	private void hideMediaController(boolean animated) {
		if (mMediaController != null) {
			mMediaController.hide(animated);
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// No buffering data is reported; the value is always 0.
		return 0;
	}

	@Override
	public int getCurrentPosition() {

		// This and getDuration need a player, which exists only from surfaceCreated until it is
		// released.
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
	}

	@Override
	public void pause() {
		mMediaPlayer.pause();
	}

	@Override
	public void seekTo(int position) {
		
		// -1 marks "no saved position"; any other value is handed to the player.
		if(position != -1)
		{
			mMediaPlayer.seekTo(position);
		}
		Log.e("DEBUG", "seek to "+position);
	}

	@Override
	public void start() {
		mMediaPlayer.start();
	}


	@Override
	public boolean canForward() {
		return false;
	}

	@Override
	public boolean canBackward() {
		return false;
	}

	public boolean canBookmark()
	{
		// True only when the POI is not already bookmarked and the site allows bookmarks.
		return (!mSite.getBookmarks().isBookmarked(mPoi.getCode()) && mSite.getConf().isBookmarksAvailable());
	}

	public boolean canText()
	{
		return (hasHardText || hasText);
	}
	
	public boolean hasInfo() {
		return false;
	}
	public boolean hasShare() {
		return false;
	}

	@Override
	public void bookmarkAdded(Integer poiCode) 
	{
		String text = getResources().getString(R.string.Bookmarks_BookmarkAdded);
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		// Refreshes the controller's bookmark control after the toast.
		mMediaController.updateBookmark();
	}

	@Override
	public void bookmarkRemoved(Integer poiCode) 
	{

	}

	@Override
	public boolean hasRed() {
		return false;
	}

	@Override
	public boolean hasYellow() {
		return false;
	}

	@Override
	public boolean hasGreen() {
		return false;
	}

	/*----------------------------------------------------------------------*/
	private void setPoi(Poi poi)
	{
		// Saves the old player's position, releases it, logs a screen view, then builds a new
		// controller bound to the root layout and registers for surface callbacks; the player
		// itself is built in surfaceCreated.
		this.mPoi = poi;
		if (mMediaPlayer != null) {
			try {
				// Read before release so the new player resumes at the same spot.
				mPreviousPosition = mMediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
				// A player whose file failed has no position
				e.printStackTrace();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// The screen name sent to the tracker is "AUDIO | " followed by the POI title.
		this.tracker.set("&cd", "AUDIO | "+poi.getTitle());
		this.tracker.send(MapBuilder.createAppView().build());
		this.mVideoFilename = mSite.getConf().resourceFilePath(poi);
		setTitle(mPoi.getTitle());
        // Hides the old controller, if any, before the field is replaced.
        hideMediaController(false);
        mMediaController = new MediaController(MoviePlayerActivity.this, getWindow(), true);
    	RelativeLayout mainLayout = (RelativeLayout) findViewById( R.id.movieplayer_rootLayout);
    	// A tap anywhere on the root layout toggles the controller.
    	mainLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mMediaController != null)
				{
					if (!mMediaController.isShowing())
					{
						mMediaController.show(MEDIA_CONTROL_TIMEOUT);
					} 
					else 
					{
						mMediaController.hide(true);
					}
				}
			}});
    	mMediaController.setAnchorView(mainLayout);

		mSurfaceView = (SurfaceView) findViewById(R.id.movieplayer_surface);
		holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		// Below Honeycomb, a surface used for video must be set to push buffers.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} 
		
		mMediaController.setBookmarkListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						mSite.getBookmarks().addBookmark(mPoi.getCode());
					}});
		
		mMediaController.setTextListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						startHTMLActivity();
					}});

		// A surface kept across a pause gets no new surfaceCreated: the player is made again here
		if (surfaceAlive)
			surfaceCreated(holder);
	}
	
	/**
	 * Uses the HTML child when present; otherwise builds a page POI from the file found in
	 * onCreate.
	 */
	public void startHTMLActivity()
	{
		Intent intent = null;
		if(hasText)
		{
			intent =((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mSite.getData().getPoi(poiTextCode));
		}
		else if(hasHardText)
		{
			// The generated page gets a code of its own, between 999 and 10997, as the audio
			// player gives its own. The POI is registered in the site data before its intent is built.
			poiTextCode = new Random().nextInt(9999) + 999;
			// Each click draws a new code and adds another POI to the site data, using the video's
			// path with "video" replaced by "html".
			Poi newHTMLPoi = new HtmlPoi(poiTextCode, mPoi.getTitle(), hardTextFilePath, hardTextFilePath, mPoi.getRelativePath().replace("video", "html"), false, false, 0, 0, 0, 0, null, "default", "");
			mSite.getData().addPoi(newHTMLPoi);
			intent =((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(newHTMLPoi);
		}

		// The intent stays null when neither text source is set or the factory returns null; then
		// nothing starts.
		if(intent != null)
		{
			startActivity(intent);
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// Builds a new player on every call; the data source is the file's descriptor, and open
		// errors are only logged.
		surfaceAlive = true;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setScreenOnWhilePlaying(true);
		try {
			FileInputStream fis = new FileInputStream(mVideoFilename);
			mMediaPlayer.setDataSource(fis.getFD());

			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not open video file ");
		}
		// The controller reads and drives playback through this activity's MediaPlayerControl
		// methods.
		mMediaController.setMediaPlayer(this);
		mMediaPlayer.setDisplay(holder);

		try {
			// Errors from prepare are logged and the method goes on.
			mMediaPlayer.prepare();
		} catch (IllegalStateException e1) {
			Log.e(TAG, "IllegalStateException ");
			e1.printStackTrace();
		} catch (IOException e1) {
			Log.e(TAG, "IllegalStateException ");
			e1.printStackTrace();
		}
		
		Log.e("DEBUG", "seek to "+mPreviousPosition);
		// Restores the saved position; the initial -1 is skipped.
		seekTo(mPreviousPosition);
		mMediaController.updateStates();


		// lecture de la taille de la video								
		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();


		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			
			lp.width = screenWidth;
			lp.height = (int) (((float)videoHeight/(float)videoWidth) * (float)screenWidth);
			
		}else{

			lp.height = screenHeight;
			lp.width = (int) (((float)videoWidth/(float)videoHeight) * (float)screenHeight);
		}
		
		mSurfaceView.setLayoutParams(lp);

		// On prepare, hides the spinner, starts only if isPlaying was true, and shows the
		// controller.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{

				// Hide progress bar
				mProgressBar.setVisibility( View.GONE );

				// Start player
				if(isPlaying)
					mp.start();

				// Enable and show media controller
				mMediaController.setEnabled(true);
				mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				if(mMediaController != null)
					mMediaController.updateStates();
			}
		} );


		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				// Both flags may be set; each is checked independently.
				if(getResources().getBoolean(R.bool.SiteComeBackMediaFinished))
				{
					MoviePlayerActivity.this.finish();
				}
				
				if(getResources().getBoolean(R.bool.SitePlayerAutoPlayNextPoiBrother))
				{
					// Opens the next sibling with CLEAR_TOP, or finishes when there is none or it
					// is the root.
					Poi nextPoi =  mSite.getData().getNextPoi(mPoi.getCode());
					
					if(nextPoi != null && !nextPoi.isRoot())
					{
						Log.e("DEBUG", "open forward poi "+nextPoi.getCode());
						Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(nextPoi);
						if (null != intent)
						{
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MoviePlayerActivity.this.finish(); 
							MoviePlayerActivity.this.startActivity(intent);
						}
					}
					else MoviePlayerActivity.this.finish(); 
				}
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// Only clears the flag; the player is released in setPoi and onDestroy.
		surfaceAlive = false;
	}

}
