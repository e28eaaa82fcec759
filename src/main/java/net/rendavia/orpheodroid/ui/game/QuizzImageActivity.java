/*
 * Runs one image quiz screen inside a parent GameActivity: a game loaded from the URL extra
 * supplies a list of questions, and updateView renders the question at indexQuizzImage with its
 * picture, subject text, a cover flow of suggestion images and a spoken subject sound. The
 * cover-flow listeners, the adapter and the next-question button all read indexQuizzImage and
 * currentPos at event time, so advancing the index and calling updateView again redraws everything
 * for the next question. A single MediaPlayer field is swapped by playSound and released in
 * onDestroy.
 */
package net.rendavia.orpheodroid.ui.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteGame;
import net.rendavia.orpheodroid.model.site.SiteScores;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.coverflow.AbstractCoverFlowImageAdapter;
import net.rendavia.orpheodroid.ui.coverflow.CoverFlow;
import net.rendavia.orpheodroid.ui.coverflow.ReflectingImageAdapter;
import net.rendavia.orpheodroid.utils.imagezoom.ImageViewTouch;

/**
 * Portrait-only activity; it must be started as a child of GameActivity because the back button is
 * borrowed from getParent().
 */
public class QuizzImageActivity extends Activity {
    private Context mContext;
	private SiteGame game;
	private TextView suggestion;
	private ScrollView suggestionScrollView;
	private TextView subject;
	private CoverFlow coverFlow;
	private TextView nextQuestion;
	private TextView backButton;
	/**
	 * Zero-based index into game.quizzImage.questions; the starting value comes from the
	 * IndexQuizzImage extra and the next-question button raises it.
	 */
	private int indexQuizzImage = 0; //question en cours
	private MediaPlayer player;
	/**
	 * Cover-flow position last selected or clicked; a click only counts as an answer when it hits
	 * this position.
	 */
	private int currentPos = 0;
	private ImageViewTouch image;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.game_quizz_image);
    	mContext = this;
    	
    	//set back button
    	backButton = ((GameActivity)this.getParent()).getBackButton();
    	// Stops any playing sound before leaving, since the player keeps playing otherwise until
    	// onDestroy releases it.
    	backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(player != null)
					player.stop();
				QuizzImageActivity.this.onBackPressed();
				
			}
		});
    	
    	Intent i = getIntent();
		i.getExtras().getInt("PoiCode");
    	String URL = i.getExtras().getString("URL");
		indexQuizzImage = i.getExtras().getInt("IndexQuizzImage");

    	OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		final Site mSite = app.getSite();
		
		// The quiz content is built from the URL extra; without a quizzImage section the layout
		// stays unfilled.
		this.game = new SiteGame(URL);
		new SiteScores(mSite);

		player = new MediaPlayer();
		
		if(game.quizzImage != null) {
			updateView();
		}
    }
    
    /**
     * Rebuilds every view for the current question, so it is called once from onCreate and again
     * for each next question.
     */
    public void updateView() {
    	image = ((ImageViewTouch)findViewById(R.id.image));
    	image.setFitToScreen(true);
    	image.setForceFitXY(true);
    	image.setFirstDraw(true);
		Bitmap bitmap = null;
		try {
			// A missing image name, an asset that cannot be opened, or a failed decode all leave
			// bitmap null and fall back to the header image below.
			if(game.quizzImage.questions.get(indexQuizzImage).image != null) {
				String imageName = game.quizzImage.questions.get(indexQuizzImage).image;
				AssetManager assetManager = mContext.getAssets();
				InputStream istr = assetManager.open("images/"+imageName);
				System.out.println("image = images/"+imageName);
				bitmap = BitmapFactory.decodeStream(istr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bitmap != null)
		    image.setImageBitmap(bitmap);
		else
			image.setImageBitmap(getBitmapFromAsset(this, "images/quizzimage-entete.jpg"));
		
		subject = ((TextView)findViewById(R.id.subject));
		subject.setText(game.quizzImage.questions.get(indexQuizzImage).subject);
		
		coverFlow = (CoverFlow) findViewById(R.id.coverflow);
		coverFlow.setImageHeight(190.f);
		coverFlow.setSpacing(-100);
		coverFlow.setWithReflection(false);
		BaseAdapter coverImageAdapter = new ReflectingImageAdapter(new ResourceImageAdapter());
		coverFlow.setAdapter(coverImageAdapter);
    	// currentPos is not reset here, so after moving to the next question the cover flow opens
    	// at the index left by the previous one.
    	coverFlow.setSelection(currentPos, true);

		coverFlow.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The first tap on another cover only moves currentPos; a second tap on that same,
        		// now current, cover submits it as the answer.
        		if(currentPos == position) {
		        	// Explanations, sounds and solution images are all looked up by the cover
		        	// position, so those lists are indexed like suggestionImages.
		        	if(game.quizzImage.questions.get(indexQuizzImage).explanations != null && game.quizzImage.questions.get(indexQuizzImage).explanations.get(position) != null) {
			    		suggestionScrollView.setVisibility(ScrollView.VISIBLE);
			    		suggestion.setText(game.quizzImage.questions.get(indexQuizzImage).explanations.get(position));
			    	} else {
			    		suggestionScrollView.setVisibility(ScrollView.GONE);
			    	}
		        	// A position is correct if it appears in the answers list or equals the single
		        	// answer field; for example, with answers [1, 3] and answer 0, positions 0, 1
		        	// and 3 turn the text green.
		        	boolean isAccurate = false;
		        	if(game.quizzImage.questions.get(indexQuizzImage).answers != null) {
			        	for(int i=0; i<game.quizzImage.questions.get(indexQuizzImage).answers.size(); i++) {
			        		if(position ==  game.quizzImage.questions.get(indexQuizzImage).answers.get(i))
			        			isAccurate = true;
			        	}
		        	}
		        	if(position == game.quizzImage.questions.get(indexQuizzImage).answer)
		    			isAccurate = true;
		        	if(isAccurate)
		        		suggestion.setTextColor(Color.GREEN);
		        	else
		        		suggestion.setTextColor(Color.RED);
		        	if(game.quizzImage.questions.get(indexQuizzImage).suggestionSounds != null && game.quizzImage.questions.get(indexQuizzImage).suggestionSounds.get(position) != null) {
		    			playSound("sounds/"+game.quizzImage.questions.get(indexQuizzImage).suggestionSounds.get(position));
		    		}
		        	// A per-position solution image wins over the shared imageSolution; when
		        	// neither exists, the question image stays.
		        	if(game.quizzImage.questions.get(indexQuizzImage).imageSolutions != null && game.quizzImage.questions.get(indexQuizzImage).imageSolutions.get(position) != null) {
		    			String imagePath = game.quizzImage.questions.get(indexQuizzImage).imageSolutions.get(position);
		    			Bitmap bitmap = getBitmapFromAsset(mContext, "images/"+imagePath);
		    			image.setImageBitmap(bitmap);
		    		} else if(game.quizzImage.questions.get(indexQuizzImage).imageSolution != null) {
		    			String imagePath = game.quizzImage.questions.get(indexQuizzImage).imageSolution;
		    			Bitmap bitmap = getBitmapFromAsset(mContext, "images/"+imagePath);
		    			image.setImageBitmap(bitmap);
		    		}
        		}
		    	currentPos = position;
            }
        });
        
		coverFlow.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a cover shows its hint in black, clearing the green or red left by an
				// earlier answer.
				currentPos = position;
		    	if(game.quizzImage.questions.get(indexQuizzImage).suggestions != null && game.quizzImage.questions.get(indexQuizzImage).suggestions.get(position) != null) {
		    		suggestion.setText(game.quizzImage.questions.get(indexQuizzImage).suggestions.get(position));
		    		suggestion.setTextColor(Color.BLACK);
		    	} 
			}
			public void onNothingSelected(AdapterView<?> view) {}
        });
		coverFlow.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> item, View v, int position, long id) {
                return false;
            }
        });
		// The listeners above only read these fields when an event fires, so assigning them after
		// registration still gives them the views.
		suggestion = ((TextView)findViewById(R.id.suggestion));
		
		suggestionScrollView = ((ScrollView)findViewById(R.id.suggestionScrollView));
    	// The first hint shown is the one for position 0; with no suggestions at all the hint area
    	// is hidden.
    	if(game.quizzImage.questions.get(indexQuizzImage).suggestions != null && game.quizzImage.questions.get(indexQuizzImage).suggestions.get(0) != null) {
    		suggestion.setText(game.quizzImage.questions.get(indexQuizzImage).suggestions.get(0));
    		suggestion.setTextColor(Color.BLACK);
    	} else {
    		suggestionScrollView.setVisibility(ScrollView.GONE);
    	}

		nextQuestion = ((TextView)findViewById(R.id.nextQuestion));
		nextQuestion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//lancer la question suivante
				indexQuizzImage++;
				updateView();
			}
		});
		// Hides the button on the last question: with 3 questions, index 2 gives 2 >= 2 and the
		// button disappears, so the index never passes the end via this button.
		if(indexQuizzImage >= game.quizzImage.questions.size()-1) {
			nextQuestion.setText("");
			nextQuestion.setVisibility(TextView.GONE);
		}
		else {
			nextQuestion.setText(getResources().getString(R.string.Game_nextQuestion));
			nextQuestion.setVisibility(TextView.VISIBLE);
		}
	    
	    // Slides the views in from one parent width to the right to their place, over 100 ms.
	    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
	    animation.setDuration(100);
	    suggestion.startAnimation(animation);
	    subject.startAnimation(animation);
	    coverFlow.startAnimation(animation);
	    image.startAnimation(animation);

		// The subject sound starts after the views are set, replacing whatever the previous
		// question was playing.
		playSound("sounds/"+game.quizzImage.questions.get(indexQuizzImage).subjectSound);

    }
    
    /**
     * Each call discards the old player and prepares a new one from an asset file descriptor; any
     * failure, such as a missing asset, is only printed and leaves the new player silent.
     */
    public void playSound(String sound) {
        try {
        	player.stop();
        	player.release();
        	player = new MediaPlayer();
            AssetFileDescriptor descriptor = getAssets().openFd(sound);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.prepare();
            player.start();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Frees the native player resources held by the last player that playSound created.
     */
    public void onDestroy() {
        super.onDestroy();
        if(player != null)
            player.release();
    }
    
    public void onStop() {
    	super.onStop();
    }
    
    /**
     * Supplies the cover flow with the current question's suggestion images, read from assets on
     * demand.
     */
    public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {

        private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

        public ResourceImageAdapter() {
            notifyDataSetChanged();
        }

        public synchronized int getCount() {
            // Reads indexQuizzImage on each call, so a new adapter built after the index changes
            // reports the new question's image count.
            return game.quizzImage.questions.get(indexQuizzImage).suggestionImages.size();
        }
                
        @Override
        protected Bitmap createBitmap(int position) {
    		String image = game.quizzImage.questions.get(indexQuizzImage).suggestionImages.get(position);
    		Bitmap bitmap = getBitmapFromAsset(mContext, "images/"+image);

            // Each created bitmap is recorded against its position only through a weak reference,
            // so the map does not keep it in memory.
            bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
            return bitmap;
        }
    }
    
    /**
     * Opens an asset by path relative to the assets root and decodes it; an IOException or
     * undecodable data returns null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }

        return bitmap;
    }
}
