/*
 * Plays an intro sound while a timed slideshow of drawables named home_audio_1, home_audio_2 and
 * so on slides across the screen, then opens MenuActivity when the sound ends or the skip button
 * is tapped. onCreate either loads the site through ModelLoadingAsyncTask, whose completion
 * callback calls loadAudio, or calls loadAudio directly, and it builds the Runnable and TimerTask
 * that move the slideshow forward. The source is either the first point of interest's file or a
 * bundled asset. The prepared listener starts playback, gives each image an equal share of the
 * sound's length and schedules the timer. A playback offset saved in the Bundle resumes both the
 * sound and the matching image.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.utils.imagezoom.ImageViewTouch;

public class HomeAudioActivity extends Activity implements ModelLoadingAsyncTask.IModelLoadingListener{



	/**
	 * -1 means there is nothing to resume; otherwise it is a playback offset in milliseconds,
	 * taken from the player in onSaveInstanceState and read back in onCreate.
	 */
	private int mPreviousPosition = -1; //Variable qui sauvegarde la position du son si l'écran s'éteint.
	
	private MediaPlayer player;
	/**
	 * homeAudio is the root layout that turns black once the sound is ready; passer and help are
	 * buttons that onPrepared makes visible and wires up.
	 */
	private LinearLayout homeAudio, passer, help;
	private ImageViewTouch gallerie;
	/**
	 * Second half of an image change: once the old image has slid out, it shows the current image
	 * and slides it in.
	 */
	private Runnable transition;
	
	private TimerTask timerTask;
	private Timer timer;
	private int audioDuration, timePerPhoto, timeFirstPhoto;
	/**
	 * One-based index into the home_audio_ drawables; timerTask advances it and onPrepared
	 * recomputes it when resuming.
	 */
	private int currentPhoto = 1;
	private Handler handler;
	private Context mContext;
	private int nbPhotos;
	
	private Site mSite;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSite = ((OrpheoApplication) getApplicationContext()).getSite();
		mSite.getConf().updateLanguageDisplayed();
			
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.home_audio);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		mContext = this;
		
		// The key must match the one written in onSaveInstanceState; with no saved state, playback
		// starts at the beginning.
		if(savedInstanceState != null && savedInstanceState.containsKey("PreviousPosition")){
			 mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
		}
		
		
		// While the site is still loading, this task runs after that load (tasks run one at a
		// time), finds the site loaded, and loadAudio comes from modelDidFinishLoad.
		if (!mSite.isLoaded()) {
			
			System.out.println("not loaded");
			final ModelLoadingAsyncTask modelLoader = new ModelLoadingAsyncTask(this);
			modelLoader.addListener(this);
			modelLoader.execute(mSite);		
		}
		
		else {
			
			System.out.println("loaded");
			loadAudio();
		}
		
		// Must be positive, because onPrepared divides the audio duration by it to get each
		// image's time on screen.
		nbPhotos = mSite.getConf().getSiteHomeAudioNbOfImages();
		
		
		homeAudio = (LinearLayout) findViewById(R.id.home_audio);
		passer = (LinearLayout) findViewById(R.id.passer);
		help = (LinearLayout) findViewById(R.id.help);
		gallerie = (ImageViewTouch)findViewById(R.id.gallerie);
		
        transition = new Runnable() {
        	
            @Override
            public void run()
            {
            	// Resolves the drawable named after currentPhoto, which timerTask has already
            	// advanced, e.g. 3 gives home_audio_3.
            	gallerie.setImageResource(getImageId(mContext, "home_audio_" + currentPhoto));

                // Starts one view width to the right and ends at 0, so the new image slides in
                // from the right over 500 ms.
                Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				translate.setDuration(500);
		        gallerie.startAnimation(translate);
            }
        };
        
        // Timer runs this on its own background thread, so all view work is handed to the UI
        // thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                    	
                		// Incremented before the bound check, so after the last image later ticks
                		// only raise the counter and nothing moves; the timer keeps ticking until
                		// onDestroy cancels it.
                		currentPhoto++;
                		
                		if (currentPhoto <= nbPhotos) {
                			
                            // Slides the current image out to the left; the swap in transition is
                            // posted 500 ms later so it happens only after this slide ends.
                            Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    		translate.setDuration(500);
                            gallerie.startAnimation(translate);
                            
                            // Kept in a field so onSaveInstanceState can remove a transition still
                            // pending on it.
                            handler = new Handler();
                            handler.postDelayed(transition, 500);
                		}
                    }
                });
            }
        };
		
        // Scheduled only in onPrepared, once the audio length is known.
        timer = new Timer();

	}
	
	
	/**
	 * Creates a fresh player, picks its source from the site configuration, installs both
	 * listeners, then prepares synchronously; an exception anywhere here is printed and nothing
	 * plays.
	 */
	private void loadAudio() {
		
		try {
			
			player = new MediaPlayer();
            
			if (mSite.getConf().isSiteHomeAudioUseFirstPoiAsAudio()) {

				Poi poi = mSite.getData().getPoi(0);
				String mAudioFilename = mSite.getConf().resourceFilePath(poi);
				FileInputStream fis = new FileInputStream(mAudioFilename);
				player.setDataSource(fis.getFD());
				// setDataSource has what it needs from the descriptor once it returns, so the
				// stream can be closed here.
				fis.close();
				
			} else {

				AssetFileDescriptor afd;
		        afd = getAssets().openFd("home_audio.mp3"); // load the background sound from the asset.
		        // openFd gives a descriptor on the packaged file, so the offset and length limit
		        // playback to this asset's bytes.
		        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			
            player.setOnCompletionListener(new OnCompletionListener() {

        		@Override
    			public void onCompletion(MediaPlayer mp) {
    				
    				Intent menuActivityIntent = new Intent(HomeAudioActivity.this, MenuActivity.class);
    				startActivity(menuActivityIntent);
    				// Finishing keeps this screen out of the back stack behind the menu.
    				finish();
    				
    			}
        	});
            
            player.setOnPreparedListener(new OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
                	
                	homeAudio.setBackgroundColor(Color.BLACK);
                	
                	gallerie.clear();
        			gallerie.setImageResource(getImageId(mContext, "home_audio_" + currentPhoto));
                	
                	
                	Animation anim_alpha = new AlphaAnimation(0, 1);
                	anim_alpha.setDuration(2000);
                	gallerie.startAnimation(anim_alpha);
                	
        			
        			// These constructor values are absolute pixels, so the button starts 400 px
        			// right of its place.
        			Animation anim = new TranslateAnimation(400, 0, 0, 0);
        			anim.setDuration(2000);
        			
		            passer.setVisibility(LinearLayout.VISIBLE);
		            passer.startAnimation(anim); 
		            passer.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
	    					// stop the main menu music
	    					player.stop();
	    					
	    					
	    					Intent menuActivityIntent = new Intent(HomeAudioActivity.this, MenuActivity.class);
	    					// Unlike the completion path, this clears any activities above an
	    					// existing MenuActivity in the task.
	    					menuActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    					startActivity(menuActivityIntent);
	    					finish();
						}
					});
		            
		                try {
		                	

		                	// Affiche le bouton help
		                	System.out.println("file exist");
		                	help.setVisibility(LinearLayout.VISIBLE);
		                	
			                
		                	help.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									Intent menuActivityIntent = new Intent(mContext, HomeAudioHTMLActivity.class);
			    					// Opens the help page on top without finishing this activity.
			    					startActivity(menuActivityIntent);
								}
							});
					        
					        
		                } catch (Exception ex) {
		                	ex.printStackTrace();
		                }
		                
		                
		                // Example: 60000 ms over 4 images gives 15000 ms each, so the timer fires
		                // at 15, 30 and 45 s to show images 2, 3 and 4.
		                audioDuration = mp.getDuration();
		                timePerPhoto = audioDuration / nbPhotos;
		                timeFirstPhoto = timePerPhoto;
		                
		     
		                player.start();
		                
		                

		                if (mPreviousPosition != -1 ){
		                	
		                	// Resuming at 40000 ms with 15000 ms per image gives currentPhoto
		                	// (40000 + 15000) / 15000 = 3, covering 30000 to 44999 ms, and
		                	// timeFirstPhoto 15000 - (40000 - 30000) = 5000, so image 4 still
		                	// comes at 45000 ms.
		                	currentPhoto = (mPreviousPosition + timePerPhoto) / timePerPhoto;
		                	timeFirstPhoto = timePerPhoto - (mPreviousPosition - timePerPhoto * (currentPhoto - 1));  
		                	 
		                	//On continue la lecture de là ou on l'avait arrêtée
		                	player.seekTo(mPreviousPosition);
		                	
		                	gallerie.clear();
		        			gallerie.setImageResource(getImageId(mContext, "home_audio_" + currentPhoto));
		                }
		                // demarre le diaporama, from the photo the saved offset gives
	                	timer.schedule(timerTask, timeFirstPhoto, timePerPhoto);
		                

                }
    		});

            // Blocks the UI thread until the source is ready.
            player.prepare();
           
			
		} catch (Exception e) {
			// If prepare fails, onPrepared never runs, so neither playback nor the slideshow
			// starts.
			e.printStackTrace();
			
		}


	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved position is already read in onCreate, so nothing more is restored here.
		super.onRestoreInstanceState(savedInstanceState);
		
		
	}
	
	
	// Cette méthode est appelée si l'Activity est arrêtée. Par exemple si on presse sur le bouton Home ou si l'écran se met en veille.
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
         super.onSaveInstanceState(savedInstanceState);
         
         try {
        	 
        	 if (handler != null) {
        		 // Drops an image swap still pending from the last tick.
        		 handler.removeCallbacks(transition);
        	 }
 
        	 // Sauve la position du MediaPlayer pour pouvoir y revenir au retour de l'Activity.
 			mPreviousPosition = player.getCurrentPosition();
 		} catch (Exception e) {
 			// If player was never created, the exception lands here and the earlier value, -1 on a
 			// first run, is what gets saved.
 			e.printStackTrace();
 		}
 		
 		savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Stops further slideshow ticks before the player is freed.
    	timer.cancel();
    	if (player != null)
    		player.release();
    }
    
    // retourne l'identifiant de l'image dans le dossier drawable à partir de son nom
   public static int getImageId(Context context, String imageName) {
       // getIdentifier returns 0 when no drawable has that name.
       return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
   }

		/* Methodes héritées de IModelLoadingListener----------------------------------------------------*/

		@Override
		public void onPreExecute(ProgressDialog dialog) {
			
			dialog.setMessage(getResources().getString(R.string.Loading));
		}
		
		@Override
		public void modelDidFinishLoad() {
			
			// The site is now loaded, so the sound can be set up.
			loadAudio();
		}
		
		@Override
		public void modelDidFailLoadWithError() {
			
		}
		
	    //Intent demandant le chargement du site
	    private final int INTENT_LOAD_SITE = 1;
	    
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {   
	        switch (requestCode) {
	            //Intent Charggement du site
	            case INTENT_LOAD_SITE:
	                if (resultCode == RESULT_OK) {
	                	// Audio loads only for an OK result on the site-loading request; the zoom
	                	// transition below runs for every result.
	                	loadAudio();
	                }
	                break;
	        }
	        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	    }
	    
	    public void onBackPressed() {

	    	// Ends the whole process rather than only this activity, so onDestroy does not run.
	    	System.exit(0);
	    }
}
