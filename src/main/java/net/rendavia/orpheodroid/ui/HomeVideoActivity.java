/*
 * Plays a language-specific intro video from assets on a SurfaceView, then opens MenuActivity when
 * it ends or when the video or its layout is touched while the play button is not held. Each
 * onResume acquires the wake lock if permitted and calls loadVideo, which finds the views, creates
 * a player when none exists and registers the surface callback once. In fullscreen mode loadVideo
 * hides the four corner images; otherwise it animates them along with a play button whose pulsing
 * is driven by a Timer. When the surface is created, Play_Video sets the data source, prepares,
 * sizes the surface to the video's aspect ratio and starts by itself only in fullscreen mode;
 * otherwise pressing the play button starts it. onPause cancels the timer and releases the wake
 * lock, and surface destruction releases the player.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

public class HomeVideoActivity extends Activity {
	
	
	/**
	 * Released and set to null by surfaceDestroyed or on completion; loadVideo creates a new one
	 * when it finds null.
	 */
	private MediaPlayer mMediaPlayer;
    private SurfaceHolder holder;
    private ImageView playButton;
    private ImageView imageTopLeft;
    private ImageView imageTopRight;
    private ImageView imageBotLeft;
    private ImageView imageBotRight;
    private LinearLayout layout_2;
    private LinearLayout imagesTop;
    private LinearLayout imagesBot;
    private LinearLayout container;
    private SurfaceView mPreview;
    private Timer timer;
    /**
     * True from ACTION_DOWN to ACTION_UP on the play button; meanwhile, touches on the video and
     * layout do not open the menu.
     */
    private boolean playButtonPressed =false;
    /**
     * Null unless the WAKE_LOCK permission is granted, so every use checks for null first.
     */
    private PowerManager.WakeLock wl;
    private String mSiteID;
    
    /**
     * Set once in onCreate; Play_Video reads it to build the asset name.
     */
    private SiteConf mConf;
    
    private final int INTENT_LOAD_SITE = 1;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         mConf = ((OrpheoApplication) getApplicationContext()).getConf();
         mConf.updateLanguageDisplayed();

         Log.e("DEBUG", "HomeVideoActivity onCreate");
         
         setContentView(R.layout.home_video);
         
         PackageManager pm = this.getPackageManager();
         int hasPerm = pm.checkPermission(
                 android.Manifest.permission.WAKE_LOCK,
                 this.getPackageName());
         if (hasPerm == PackageManager.PERMISSION_GRANTED) {
        	 PowerManager pm2 = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        	 // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while held, from
        	 // onResume until onPause or a back press.
        	 wl = pm2.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
         }
    }
    
    @Override 
    public void onResume() {
    	super.onResume();
    	if (wl != null) {
    		wl.acquire();
    	}
    	
    	// This local shadows the field and only refreshes the displayed language; Play_Video keeps
    	// reading the field.
    	final SiteConf mConf = ((OrpheoApplication) getApplicationContext()).getConf();
    	mConf.updateLanguageDisplayed();

         // Runs on every resume, so listeners and animations are set up again each time.
         loadVideo();
    }    
    
    /**
     * Flipped on each timer tick to alternate a pulse and a spin of the play button.
     */
    boolean rotationAnimation = false; 
    /**
     * Keeps loadVideo, which runs on every resume, from adding a second callback to the holder.
     */
    private boolean surfaceCallbackAdded = false;
    
    private void loadVideo() {

         // Creation du SurfaceView
         mPreview = (SurfaceView) findViewById(R.id.home_surface);
         playButton = (ImageView) findViewById(R.id.imageViewplayButton);
         imageTopLeft = (ImageView) findViewById(R.id.imageViewTopLeft);
         imageTopRight = (ImageView) findViewById(R.id.imageViewTopRight);
         imageBotLeft = (ImageView) findViewById(R.id.imageViewBotLeft);
         imageBotRight = (ImageView) findViewById(R.id.imageViewBotRight);
         layout_2 = (LinearLayout) findViewById(R.id.home_video_layout);
         imagesTop = (LinearLayout) findViewById(R.id.home_images_top);
         imagesBot = (LinearLayout) findViewById(R.id.home_images_bottom);
         container = (LinearLayout) findViewById(R.id.home_container);
         
         holder = mPreview.getHolder();

 		// initialisation du lecteur video: a player kept with its surface across a pause is
         // still prepared and shown, and surfaceCreated does not come again for it
         if (mMediaPlayer == null) {
         // The first player is reset and released at once, leaving the second, idle one as the
         // player used.
         mMediaPlayer = new MediaPlayer();
         mMediaPlayer.reset();
         mMediaPlayer.release();
         mMediaPlayer = new MediaPlayer();
         }
         
         // setting display configuration for the video
         holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

         // add callback, once: it serves every later surface
         if (!surfaceCallbackAdded) {
         surfaceCallbackAdded = true;
         holder.addCallback(new SurfaceHolder.Callback() {

                 @Override
                 public void surfaceCreated(SurfaceHolder sHolder) {

                         holder = sHolder;
                         // The player needs this display before it plays, or the video has no
                         // output.
                         mMediaPlayer.setDisplay(holder);

                         /*
                          * The video starts by itself once prepared only in fullscreen mode
                          */
                         Play_Video(getResources().getBoolean(R.bool.SiteHomeVideoFullScreen));
                 }

                 @Override
                 public void surfaceChanged(SurfaceHolder holder, int format,
                                 int width, int height) {
                        	
                        	
                 }

                 @Override
                 public void surfaceDestroyed(SurfaceHolder holder) {

                         // Freeing the player here lets the next loadVideo find null and create a
                         // new one for the next surface.
                         releaseMediaPlayer();
                 }
         });
         }
         
         mPreview.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
					// Reacts to any touch action, so the first touch on the video skips to the
					// menu.
					if(!playButtonPressed) {
						Intent menuActivityIntent = new Intent(HomeVideoActivity.this, MenuActivity.class);
						menuActivityIntent.putExtra("SiteID", mSiteID);
				    	startActivity(menuActivityIntent);
				    	finish();
					}
				return false;
			}
         });
         
         layout_2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
				 if(!playButtonPressed) {
				    	Intent menuActivityIntent = new Intent(HomeVideoActivity.this, MenuActivity.class);
				    	menuActivityIntent.putExtra("SiteID", mSiteID);
				    	startActivity(menuActivityIntent);
				    	finish();
				 }
				 return false;
			}
			});
         
         playButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
					// The button starts playback itself because, outside fullscreen mode,
					// Play_Video prepares the player without starting it.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						playButton.clearAnimation();
						playButtonPressed = true;
					    
				        // Stops the pulse and spin ticks so they don't restart an animation on the
				        // hidden button.
				        if (timer != null) {
				        	timer.cancel();
				        }
						Animation anim = new AlphaAnimation(1,0);
				     	anim.setDuration(800);
				     	playButton.startAnimation(anim);
				     	// INVISIBLE: the button keeps its space in the layout.
				     	playButton.setVisibility(View.INVISIBLE);
				     	
						mMediaPlayer.start();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						playButtonPressed = false;
					}
					// Returning true consumes the DOWN event, which lets this listener receive the
					// matching UP.
					return true;
			}
		});
         
         	/*
         	 * In fullscreen mode the 4 images are hidden, otherwise they are animated
         	 */
         	
			if(getResources().getBoolean(R.bool.SiteHomeVideoFullScreen)){
				
				// Play the video in fullscreen mode
				for (int i=0; i<2; i++) {
					// Two LENGTH_LONG toasts queue back to back, keeping the skip hint up twice as
					// long.
					Toast.makeText(HomeVideoActivity.this, getResources().getString(R.string.Home_video_skip_toast),Toast.LENGTH_LONG).show();
				}
				
            	// GONE, so the container can take the freed space with weight 3.
            	imagesTop.setVisibility(View.GONE);
            	imagesBot.setVisibility(View.GONE);
            	container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 3));
            	// Hidden because in fullscreen mode the video starts by itself once prepared.
            	playButton.setVisibility(View.INVISIBLE);
            	
         }else{
         
         
	         // Load the 4 images and set a translate animation to them 
	         
	         Animation image1 = new TranslateAnimation(-400,0,0,0);
	         // Each corner image slides 400 px in from its own side over 2 s: top-left from the
	         // left, top-right from above, bottom-left from below, bottom-right from the right.
	         image1.setDuration(2000);
	         imageTopLeft.startAnimation(image1);
	         
	         Animation image2 = new TranslateAnimation(0,0,-400,0);
	         image2.setDuration(2000);
	         imageTopRight.startAnimation(image2);
	         
	         Animation image3 = new TranslateAnimation(0,0,400,0);
	         image3.setDuration(2000);
	         imageBotLeft.startAnimation(image3);
	         
	         Animation image4 = new TranslateAnimation(400,0,0,0);
	         image4.setDuration(2000);
	         imageBotRight.startAnimation(image4);
	         
	         
	         // Pivots RELATIVE_TO_SELF at 0.5 are the centre. The button grows from
	         // nothing while turning once, with both parts sharing one interpolator.
	         AnimationSet animSet = new AnimationSet(true);
	         
	         Animation scale = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	         scale.setDuration(2000);
	         
	         animSet.addAnimation(scale);
	         
	         // set Animation for the PlayButton
	         Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        
	         // A repeat count of 0 plays the turn once.
	         anim.setRepeatCount(0);
	         anim.setDuration(2000);
	         
	         animSet.addAnimation(anim);
	         
	         playButton.startAnimation(animSet);
		         
		         // A cancelled Timer cannot be reused, so each loadVideo makes a new one, which
		         // onPause cancels.
		         timer = new Timer();
		         
		         // The first tick comes at 4000 ms, two seconds after the 2 s intro ends, then
		         // every 2000 ms: a pulse at 4 s, a spin at 6 s, a pulse at 8 s, and so on.
		         timer.schedule(
	             new TimerTask() {
	                 @Override
	                 public void run() {
	                     runOnUiThread(new Runnable() {
	                         public void run() {

	                                 if(!rotationAnimation) {
	                                         // Repeat count 3 with REVERSE gives four 200 ms
	                                         // passes, 800 ms in all: shrink to 80%, grow back,
	                                         // shrink, grow back, ending at full size.
	                                         Animation anim = new ScaleAnimation(1, 0.8f, 1, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	                                         anim.setInterpolator(new LinearInterpolator());
	                                         anim.setRepeatCount(3);
	                                         anim.setRepeatMode(Animation.REVERSE);
	                                         anim.setDuration(200);
	                                         playButton.startAnimation(anim);

	                                 }
	                                 else{
	                                         Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	                                         anim.setRepeatCount(0);
	                                         anim.setInterpolator(new LinearInterpolator());
	                                         // A single linear 600 ms turn.
	                                         anim.setDuration(600);
	                                         playButton.startAnimation(anim);
	                                 }

	                                 rotationAnimation = !rotationAnimation;

	                         }
	                     });
	                 }
	             },
	             4000, 2000);

         }
         
    }

    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// The timer and the button animation are both rebuilt by loadVideo on the next resume.
    	if (timer != null) {
    		timer.cancel();
    	}
    	
    	if (playButton != null) {
    		playButton.clearAnimation();
    	}
    	
    	// The isHeld check skips the release when onBackPressed has already let the lock go.
    	if (wl != null && wl.isHeld()) {
     		wl.release();
     	}
    }
    
    
 // Function to load play the Video
    private void Play_Video(final boolean startWhenPrepared){
    	/**
         * Load the raw video file 
         */
        
        try {
        	
        	Log.e("DEBUG", "language : " +  mConf.getLanguageDevice());
			
			AssetFileDescriptor afd;
	        // The asset name follows the device language, e.g. a code fr gives home_fr.mp4; a
	        // missing asset goes to the IOException branch and leaves the player unprepared.
	        afd = getAssets().openFd("home_" + mConf.getLanguageDevice() + ".mp4"); // load the video from the asset.
	        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        
			// Prepares synchronously on the UI thread.
			mMediaPlayer.prepare();
			
		} catch (IllegalArgumentException e) {
			Log.e("DEBUG", "one");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("DEBUG", "two");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("DEBUG", "three");
			e.printStackTrace();
		}
        
        /*
         * Get the video resolution and set it to the device's display
         */
        
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        
        LayoutParams lp = mPreview.getLayoutParams();
        lp.width = screenWidth;
        // Width fills the screen and height keeps the aspect ratio: a 1280 x 720 video on an 800
        // px wide screen gives 720 / 1280 * 800 = 450 px.
        lp.height = (int) (((float)videoHeight / (float)videoWidth) * (float) screenWidth);

        mPreview.setLayoutParams(lp);
         
        Log.e("DEBUG", "bonjour");
         
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				// Releasing and nulling first means the later surfaceDestroyed finds no player and
				// does nothing.
				releaseMediaPlayer();
				
				Intent menuActivityIntent = new Intent(HomeVideoActivity.this, MenuActivity.class);
				menuActivityIntent.putExtra("SiteID", mSiteID);
				startActivity(menuActivityIntent);
				finish();
				
			}
		});
         
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				
				// Only fullscreen mode starts playback here; in the other mode the play button's
				// touch starts it.
				if (startWhenPrepared && mp != null) {
					
					mp.start();
				}
			}
			
		});
         
    }
    
    private void releaseMediaPlayer() {
        // The null check makes a second call harmless, as when completion is followed by
        // surfaceDestroyed.
        if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
        }
}
    
    public void onBackPressed() {

    	// Released before the default handling finishes the activity, so the following onPause
    	// finds it no longer held.
    	if (wl != null && wl.isHeld()) {
     		wl.release();
     	}
    	
        super.onBackPressed();
    }
 
}
