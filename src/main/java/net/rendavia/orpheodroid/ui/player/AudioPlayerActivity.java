package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.utils.photoview.PhotoViewAttacher;
import net.rendavia.orpheodroid.utils.viewflow.CircleFlowIndicator;
import net.rendavia.orpheodroid.utils.viewflow.ViewFlow;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class AudioPlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl, ISiteBookmarksListener {

	private static String TAG = "AudioPlayer";

	/**
	 * Created in setPoi and released and nulled wherever the screen leaves; several control
	 * methods below call it without a null check, so they assume a live player.
	 */
	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;
	private String mAudioFilename;
	private Poi mPoi;
	private Site mSite;
	/**
	 * How long the controller stays on screen when shown with a timeout, in milliseconds.
	 */
	private int MEDIA_CONTROL_TIMEOUT = 5000; // in millisecondes
	/**
	 * Playback position in milliseconds restored from saved state; stays -1 when no state supplied
	 * one.
	 */
	private int mPreviousPosition = -1;
	/**
	 * Whether onPrepared starts playback; true for a fresh screen, restored from saved state after
	 * recreation.
	 */
	private boolean isPlaying = true;
	private Handler mHandler = new Handler();
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private CircleFlowIndicator indic;

	private Context mContext;
	private Tracker tracker;
	private Id3LoadingAsyncTask mId3Task;
	private List<Bitmap> mImagesList;
	private List<String> mCopyrightList;
	private List<Integer> mDurationList;
	private List<String> mCommentList;

	/**
	 * hasText with poiTextCode selects an existing POI for the text button; hasHardText marks an
	 * HTML file found next to the audio file.
	 */
	private boolean hasText = false;
	private int poiTextCode = 0;
	private boolean hasHardText = false;
	private boolean hasYellowGreenRedChild = false;

	/**
	 * Loop condition of SwitchImageAuto, written on the UI thread by touches, seekTo and onDestroy
	 * and read on the background thread, hence volatile.
	 */
	private volatile boolean switchImageRunning = false;
	private SwitchImageAuto switchImageAuto;
	/**
	 * Image index computed on the background thread and read by the runnable it posts to the UI
	 * thread; -1 means no slot matched.
	 */
	private int imageToDisplay = -1;
	/**
	 * Set while a selection runnable is pending so SwitchImageAuto does not post another before it
	 * runs.
	 */
	private boolean imageIsChanging = false;
	/**
	 * Automatic switching waits until the clock passes this time in milliseconds; a touch on an
	 * image pushes it pauseSwitchAuto into the future.
	 */
	private long restartSwitchImage = System.currentTimeMillis();
	private long pauseSwitchAuto = 4000; // pause after a touch before switching images automatically again
	private ViewFlow viewFlow;
	private String hardTextFilePath;
	private RectF rectOld;

	/**
	 * INVALID_CODEINFO means the matching colour button has no target; hasYellow, hasGreen and
	 * hasRed compare against it.
	 */
	private int poiYellowCode = Poi.INVALID_CODEINFO;
	private int poiGreenCode = Poi.INVALID_CODEINFO;
	private int poiRedCode = Poi.INVALID_CODEINFO;

	private TextView titleWindow;
	private TextView doneButton;
	private TextView backButton;

	/**
	 * When true, taps on an image no longer toggle the controller.
	 */
	private boolean disableShowController = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	// ###########################################################################################
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		// The tracker id comes from a string resource; setPoi uses the tracker to report the
		// screen view.
		tracker = GoogleAnalytics.getInstance(this).getTracker(getResources().getString(R.string.ga_trackingId));

		// The launching Intent must carry extras; getInt yields 0 when the "PoiCode" key is
		// absent.
		int poiCode = getIntent().getExtras().getInt("PoiCode");

		OrpheoApplication myApp = ((OrpheoApplication) getApplicationContext());
		mSite = myApp.getSite();
		mSite.getConf().updateLanguageDisplayed();

		Poi poi = mSite.getData().getPoi(poiCode);

		poi.setViewed(true);

		// Custom title features must be requested before setContentView, and the title layout can
		// only be applied after it, so these three steps keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.audioplayer);

		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		this.backButton = (TextView) findViewById(R.id.title_button_back);
		this.titleWindow = (TextView) findViewById(R.id.title_window);

		// With codes shown, POI 12 titled "Nave" gives the title "12 Nave".
		if (this.getResources().getBoolean(R.bool.SitePoiCodeAvailable)) {
			this.titleWindow.setText(poi.getCode() + " " + poi.getTitle());
		} else {
			this.titleWindow.setText(poi.getTitle());
		}

		this.backButton.setVisibility(View.VISIBLE);
		// The back button stops the player before leaving; a failure to stop is only printed so
		// that the screen still closes.
		this.backButton.setOnClickListener(new View.OnClickListener() {

	        @Override
			public void onClick(View v) {
	    		if(mMediaPlayer != null){
	    			try{
	    				mMediaPlayer.stop();
	    			} catch(Exception e){
	    				e.printStackTrace();
	    			}
				}
	    		((OrpheoApplication)getApplicationContext()).memoryInfos(mContext);
				onBackPressed();
	        }
	    });
		

		// Restores the playback position and play state written by onSaveInstanceState; each
		// colour code is read only if its key is present.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("PreviousPosition"))
				mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
			if (savedInstanceState.containsKey("IsPlaying"))
				isPlaying = savedInstanceState.getBoolean("IsPlaying");

			if (savedInstanceState.containsKey("PoiRedCode")) {
				this.poiRedCode = savedInstanceState.getInt("RedPoiCode");
			}
			if (savedInstanceState.containsKey("PoiGreenCode")) {
				this.poiGreenCode = savedInstanceState.getInt("PoiGreenCode");
			}
			if (savedInstanceState.containsKey("PoiYellowCode")) {
				this.poiYellowCode = savedInstanceState.getInt("PoiYellowCode");
			}

		}

		mImagesList = new ArrayList<Bitmap>();
		mCopyrightList = new ArrayList<String>();
		mDurationList = new ArrayList<Integer>();
		mCommentList = new ArrayList<String>();

		mTextView = (TextView) findViewById(R.id.audioplayer_textView);
		mTextView.bringToFront();

		mProgressBar = (ProgressBar) findViewById(R.id.audioplayer_progressBar);
		this.viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		this.viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {

				if (mCopyrightList != null && mCopyrightList.size() > 0 && !mTextView.getText().equals(mCopyrightList.get(position))) {
					mTextView.setText(mCopyrightList.get(position));
					if (mCopyrightList.get(position).trim().equals("")) {
						mTextView.setVisibility(View.GONE);
					} else {
						mTextView.setVisibility(View.VISIBLE);
					}
				}
				PhotoViewAttacher temp = (PhotoViewAttacher) view.getTag();
				temp.zoomTo(1f, 0f, 0f);

			}
		});

		// Moves the image flow below the circle indicator instead of letting them overlap.
		if (this.getResources().getBoolean(R.bool.SiteImageUnderCirclesIndicator)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, indic.getId());
			viewFlow.setLayoutParams(params);
		}


		// INVALID_CODEINFO means no child. Any child present sets hasYellowGreenRedChild, which
		// onCompletion checks.
		if (poi.getCodeInfo0() != Poi.INVALID_CODEINFO) {
			hasYellowGreenRedChild = true;
			this.poiYellowCode = poi.getCodeInfo0();
		}
		if (poi.getCodeInfo1() != Poi.INVALID_CODEINFO) {
			hasYellowGreenRedChild = true;
			this.poiGreenCode = poi.getCodeInfo1();
		}
		if (poi.getCodeInfo2() != Poi.INVALID_CODEINFO) {
			hasYellowGreenRedChild = true;
			this.poiRedCode = poi.getCodeInfo2();
		}

		if (!this.hasText) {
			// Derives the text file from the audio file: relative path "audio/fr" and file
			// "t1.mp3" give siteDir/html/fr/t1.html; String.replace changes every occurrence, not
			// only the first.
			File HTMLfile = new File(mSite.getConf().getSiteDirString(), poi.getRelativePath().replace("audio", "html") + "/"
					+ poi.getFilename().replace(".mp3", ".html"));

			// Hard text is only recognised when the file exists and the names really contain
			// ".mp3" and "audio", otherwise the derived path would equal the audio path.
			if (HTMLfile.exists() && poi.getFilename().contains(".mp3") && poi.getRelativePath().contains("audio")) {
				this.hasHardText = true;
				this.hardTextFilePath = poi.getFilename().replace(".mp3", ".html");

			} else {
				System.out.println("file doenst exist " + HTMLfile.getAbsolutePath());
			}
		}

		setPoi(poi);

		
	}

	private void setPoi(Poi poi) {

		mPoi = poi;

		// "&cd" is the screen name parameter of the analytics hit, so the view is reported as
		// "AUDIO | " plus the title.
		tracker.set("&cd", "AUDIO | " + poi.getTitle());

		tracker.send(MapBuilder.createAppView().build());
		mTextView.setVisibility(View.GONE);
		mAudioFilename = mSite.getConf().resourceFilePath(poi);
		setTitle(mPoi.getTitle());
		// Hides any controller from an earlier call before a new one replaces it; on the first
		// call the field is still null and the helper does nothing.
		hideMediaController(false);
		mMediaPlayer = new MediaPlayer();
		mMediaController = new MediaController(this, getWindow(), false);

		mMediaController.setAnchorView(findViewById(R.id.audioplayer_rootLayout));

		try {
			// The player reads from the file descriptor, so the stream can be closed right after
			// setDataSource.
			FileInputStream fis = new FileInputStream(mAudioFilename);
			mMediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mMediaPlayer.setOnPreparedListener(this); // AudioPlayerActivity is a
														// MediaPlayer.OnPreparedListener
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation runs in the background and calls onPrepared when done; if any step above
			// throws, onPrepared never runs and the controller stays unwired.
			mMediaPlayer.prepareAsync();

		} catch (IOException e) {
			Log.e(TAG, "Could not open audio file ", e);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp)
	// ###########################################################################################
	{
		// From here the controller queries and drives playback through this activity's
		// MediaPlayerControl methods.
		mMediaController.setMediaPlayer(this);
		// Cancels a still-running metadata task so that two tasks never fill the shared lists at
		// once.
		if (mId3Task != null)
			mId3Task.cancel(true);
		mId3Task = new Id3LoadingAsyncTask();
		mId3Task.execute(mAudioFilename);
		showMediaController();
		// Restores the position saved before the activity was recreated.
		mMediaPlayer.seekTo(mPreviousPosition);

		// Touching the controller resets the hold time to now, so automatic switching can resume
		// on the next poll; returning false lets the controller still handle the event.
		mMediaController.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				restartSwitchImage = System.currentTimeMillis();
				switchImageRunning = true;
				return false; // this forces to keep "down" and "up" events
			}
		});

		// Forward releases the player before starting the next audio POI's screen and finishing
		// this one; if the factory gives no intent, nothing changes. canForward reports whether a
		// next POI exists.
		mMediaController.setForwardListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Poi poi = mSite.getData().getNextAudioPoi(mPoi.getCode());
				Log.e("DEBUG", "open forward poi " + poi.getCode());
				Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				if (intent != null) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					startActivity(intent);
					finish();
				}

			}
		});

		mMediaController.setBackwardListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Poi poi = mSite.getData().getPreviousAudioPoi(mPoi.getCode());
				Log.e("DEBUG", "open previous poi " + poi.getCode());
				Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				if (intent != null) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					startActivity(intent);
					finish();
				}

			}
		});

		// Only records the bookmark; the toast and button refresh come back through bookmarkAdded,
		// registered in onStart.
		mMediaController.setBookmarkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSite.getBookmarks().addBookmark(mPoi.getCode());
			}
		});

		// For hard text a new HtmlPoi is registered under a random code: nextInt(9999) gives 0 to
		// 9998, so codes run from 999 to 10997, and each tap registers another one.
		mMediaController.setTextListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				if (hasText) {
					intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(
							mSite.getData().getPoi(poiTextCode));
				} else if (hasHardText) {
					Random r = new Random();
					poiTextCode = r.nextInt(9999) + 999;
					Poi newHTMLPoi = new HtmlPoi(poiTextCode, mPoi.getTitle(), hardTextFilePath, hardTextFilePath, mPoi.getRelativePath()
							.replace("audio", "html"), false, false, 0, 0, 0, 0, null, "default", "");
					mSite.getData().addPoi(newHTMLPoi);
					intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(newHTMLPoi);
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
		});


		// Opens the yellow child and passes all three colour codes along as extras.
		mMediaController.setYellowListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(
						mSite.getData().getPoi(poiYellowCode));
				intent.putExtra("PoiRedCode", poiRedCode);
				intent.putExtra("PoiYellowCode", poiYellowCode);
				intent.putExtra("PoiGreenCode", poiGreenCode);

				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				startActivity(intent);
				finish();
			}
		});

		mMediaController.setGreenListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("DEBUG", "POI GREEN CODE " + poiGreenCode);
				Intent intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(
						mSite.getData().getPoi(poiGreenCode));
				intent.putExtra("PoiRedCode", poiRedCode);
				intent.putExtra("PoiYellowCode", poiYellowCode);
				intent.putExtra("PoiGreenCode", poiGreenCode);
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				finish();
				startActivity(intent);
			}
		});

		mMediaController.setRedListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = ((OrpheoApplication) mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(
						mSite.getData().getPoi(poiRedCode));
				intent.putExtra("PoiRedCode", poiRedCode);
				intent.putExtra("PoiYellowCode", poiYellowCode);
				intent.putExtra("PoiGreenCode", poiGreenCode);
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				finish();
				startActivity(intent);
			}
		});

		// Shows the ID3 comment; with several comments it picks the one at the selected image, so
		// comments "a/b" with the third image selected fall back to "a". mCommentList.get(0) needs
		// a non-empty list, which hasInfo reports.
		mMediaController.setInfoListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayerActivity.this);

				if (getResources().getBoolean(R.bool.SiteUseCopyrightInsteadInfo)) {
					builder.setTitle("Copyright");
				} else {
					builder.setTitle("Info");
				}
				if(getResources().getBoolean(R.bool.SiteUseSeveralComments)){
					Log.e("DEBUG", "mCommentList size " + mCommentList.size());
					Log.e("DEBUG", "imageToDisplay " + viewFlow.getSelectedItemPosition());
					if (mCommentList.size() > viewFlow.getSelectedItemPosition()) {
						builder.setMessage(mCommentList.get(viewFlow.getSelectedItemPosition()));
					} else {
						builder.setMessage(mCommentList.get(0));
					}
				}else{
					builder.setMessage(mCommentList.get(0));
				}

				builder.setCancelable(true);
				builder.setNegativeButton(getResources().getString(R.string.button_back), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});

				final AlertDialog alert = builder.create();
				alert.setCancelable(true);
				alert.show();
			}
		});

		// Posted to the handler so the controller is enabled and shown after onPrepared has
		// returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				mMediaController.setEnabled(true);
				mMediaController.show(MEDIA_CONTROL_TIMEOUT);
			}
		});

		// A restored paused state leaves the player prepared but silent.
		if (isPlaying)
			mMediaPlayer.start();

		mMediaController.updateStates(); // this is usefull only for some controller that need to update their states
											// (ArrowButton)

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	// ###########################################################################################
	{
		// The menu key toggles the controller and is consumed; the back key releases the player
		// and finishes, then still passes the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mMediaController != null) {
				if (!mMediaController.isShowing()) {
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				} else {
					mMediaController.hide(true);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	// ###########################################################################################
	{
		super.onSaveInstanceState(savedInstanceState);
		try {
			// If the player was already released this throws and is caught, and the last known
			// position is saved instead.
			mPreviousPosition = mMediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}
		savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
		savedInstanceState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bookmark listener is registered only while the screen is visible; onStop removes it
		// under the same condition.
		if (mSite.getConf().isBookmarksAvailable()) {
			mSite.getBookmarks().addBookmarkListener(this);
		}

	}

	@Override
	protected void onStop()
	{
		try {
			if (mSite.getConf().isBookmarksAvailable()) {
				mSite.getBookmarks().removeBookmarkListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();

	}

	@Override
	protected void onResume()
	// ###########################################################################################
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	// ###########################################################################################
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// Each resource is freed in its own try block so that a failure in one step does not
			// skip the others.
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.pause();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mImagesList != null) {
				// Bitmaps are recycled explicitly so their pixel memory is released as the screen
				// goes.
				for (int i = 0; i < mImagesList.size(); i++) {
					mImagesList.get(i).recycle();
				}
				mImagesList.clear();
				mImagesList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mMediaController != null) {
				unbindDrawables(mMediaController);
				mMediaController.remove();
				mMediaController = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Clearing the flag is what ends SwitchImageAuto, because its loop tests only this
			// flag and not cancellation.
			this.switchImageRunning = false;
			if (switchImageAuto != null) {
				switchImageAuto.cancel(true);
				switchImageAuto = null;
			}
			if (mId3Task != null) {
				mId3Task.cancel(true);
				mId3Task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * This method unbinds the Drawables in order to avoid memory leaks
	 * 
	 * @param view
	 *            The view to free the Drawables
	 */
	private void unbindDrawables(final View view) {
		// Clearing the callback keeps the drawable from holding a reference to the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// Children are unbound depth first before the group is emptied.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			((ViewGroup) view).removeAllViews();
		}
	}

	private void showMediaController()
	// ###########################################################################################
	{
		if (mMediaController != null)
			mMediaController.show();
	}

	private void hideMediaController(boolean animated)
	// ###########################################################################################
	{
		if (mMediaController != null)
			mMediaController.hide(animated);
	}

	@Override
	public boolean canPause()
	// ###########################################################################################
	{
		return true;
	}

	@Override
	public int getBufferPercentage()
	// ###########################################################################################
	{
		// Always 0; the source is a local file opened through a FileInputStream.
		return 0;
	}

	@Override
	public int getCurrentPosition()
	// ###########################################################################################
	{
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration()
	// ###########################################################################################
	{
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying()
	// ###########################################################################################
	{
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public void pause()
	// ###########################################################################################
	{
		mMediaPlayer.pause();
	}

	@Override
	public void seekTo(int t)
	// ###########################################################################################
	{
		// Any seek from the controller also re-enables automatic switching immediately; a position
		// of -1 is ignored.
		this.restartSwitchImage = System.currentTimeMillis();
		this.switchImageRunning = true;
		if (t != -1) {
			mMediaPlayer.seekTo(t);
		}

	}

	@Override
	public void start()
	// ###########################################################################################
	{
		mMediaPlayer.start();
	}

	@Override
	public boolean canBackward() // this method is from the MediaControllerInterface
	// ###########################################################################################
	{
		// Backward is offered only when the site allows the buttons and a previous audio POI
		// exists.
		return !mSite.getConf().isSiteDisableForwardBackwardButton() && mSite.getData().getPreviousAudioPoi(mPoi.getCode()) != null;
	}

	@Override
	public boolean canForward() // this method is from the MediaControllerInterface
	// ###########################################################################################
	{
		return !mSite.getConf().isSiteDisableForwardBackwardButton() && mSite.getData().getNextAudioPoi(mPoi.getCode()) != null;
	}

	@Override
	public boolean canBookmark() {
		// Bookmarking is offered only when bookmarks are enabled and this POI is not yet
		// bookmarked.
		return !mSite.getBookmarks().isBookmarked(mPoi.getCode()) && mSite.getConf().isBookmarksAvailable();
	}

	@Override
	public boolean canText() {
		return hasHardText || hasText;
	}

	@Override
	public boolean hasInfo() {
		// Info is available once the metadata task has stored at least one comment.
		if (this.mCommentList != null) {
			if (this.mCommentList.size() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void bookmarkAdded(final Integer poiCode) {
		// Confirms the addition and refreshes the controller's bookmark button.
		final String message = getResources().getString(R.string.Bookmarks_BookmarkAdded);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		mMediaController.updateBookmark();
	}

	@Override
	public void bookmarkRemoved(final Integer poiCode) {

	}

	@Override
	public boolean hasRed() {
		return this.poiRedCode != Poi.INVALID_CODEINFO;
	}

	@Override
	public boolean hasYellow() {
		return this.poiYellowCode != Poi.INVALID_CODEINFO;
	}

	@Override
	public boolean hasGreen() {
		return this.poiGreenCode != Poi.INVALID_CODEINFO;
	}

	@Override
	public boolean hasShare() {
		return false;
	}

	// The media player has reached the end of its data stream
	@Override
	public void onCompletion(MediaPlayer mp) {

		try {
			mMediaController.updateStates(); // this is usefull only for some controller that need to update their states
												// (ArrowButton)
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first matching flag wins: an end-of-track controller for POIs with colour children,
		// then closing the screen, then auto-play; with no flag set the player just stays at the
		// end.
		if (this.getResources().getBoolean(R.bool.SiteDisplayControllerAtEndIfYellowGreenRedChild) && this.hasYellowGreenRedChild) {
			mMediaController.show(MEDIA_CONTROL_TIMEOUT); // We just want to see green or red controller without
															// any problem
		} else if (this.getResources().getBoolean(R.bool.SiteComeBackMediaFinished)) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			finish();
		} else if (this.getResources().getBoolean(R.bool.SitePlayerAutoPlayNextPoiBrother)) {
			// Auto-play uses the next POI in general, not only audio ones, and stops at a root
			// POI; CLEAR_TOP is set on the new intent and the player is released first.
			Poi poi = (mSite.getData().getNextPoi(mPoi.getCode()));
			if (poi != null && !poi.isRoot()) {
				Log.e("DEBUG", "open forward poi " + poi.getCode());
				Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					finish();
					startActivity(intent);
				}
			} else {
				// With no suitable next POI the screen simply closes.
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				finish();

			}

		}

	}

	/**
	 * Reads the audio file's ID3v2 tags off the UI thread into the shared lists; onPreExecute and
	 * onPostExecute run on the UI thread around it.
	 */
	private class Id3LoadingAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			try {
				// Recycles the previous bitmaps and empties every list so a new load never mixes
				// with old entries.
				if (mImagesList != null) {
					for (Bitmap bmp : mImagesList) {
						if (bmp != null)
							bmp.recycle();
					}
					mImagesList.clear();
				}
				mCopyrightList.clear();
				mDurationList.clear();
				mCommentList.clear();
				mProgressBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				mProgressBar.setVisibility(View.GONE);

				// Falls back to the audio thumbnail, so the flow always has at least one page.
				if (mImagesList.size() == 0) {
					mImagesList.add(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_audio));
				}

				if (!mImagesList.isEmpty()) {

					viewFlow.setAdapter(new ImageAdapter(mContext), 0);
					// The circle indicator is shown only for two or more images and when the site
					// does not disable it.
					if (mImagesList.size() <= 1 || getResources().getBoolean(R.bool.SiteDisableCircleFlowIndicator)) {
						indic.setVisibility(View.INVISIBLE);
					} else {
						indic.setVisibility(View.VISIBLE);
						viewFlow.setFlowIndicator(indic);
					}
					try {
						mTextView.setText(mCopyrightList.get(0));
						if (mCopyrightList.get(0).trim().equals("")) {
							mTextView.setVisibility(View.GONE);
						} else {
							mTextView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (mMediaController != null) {
					mMediaController.updateStates();
				}

				// Automatic switching starts only when time slots were computed.
				if (mDurationList.size() > 0) {
					switchImageRunning = true;
					switchImageAuto = new SwitchImageAuto();
					switchImageAuto.execute();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(String... filenames) {
			// Left before the pictures are read, the screen has released the lists and the player:
			// what is left of the work is dropped
			try {
				for (String filename : filenames) {
					File oSourceFile = new File(filename);
					MusicMetadataSet src_set = null;
					try {
						src_set = new MyID3().read(oSourceFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (src_set != null && src_set.id3v2Clean != null) {
						for (Object obj : src_set.id3v2Clean.getPictureList()) {
							ImageData imgData = (ImageData) obj;
							Bitmap bmp = null;
							// Decoding starts at full size and doubles inSampleSize after each
							// OutOfMemoryError, so a picture retried twice is read at a quarter of
							// its width and height.
							BitmapFactory.Options bfOptions = new BitmapFactory.Options();
							bfOptions.inSampleSize = 1;
							bfOptions.inPurgeable = true;
							boolean success = false;
							while (!success) {
								try {
									bmp = BitmapFactory.decodeByteArray(imgData.imageData, 0, imgData.imageData.length, bfOptions);
									success = true;
								} catch (OutOfMemoryError e) {
									success = false;
									e.printStackTrace();
									bfOptions.inSampleSize *= 2;
									Log.w(TAG, "Failed to load image, try with sample size = " + bfOptions.inSampleSize);

								}
							}
							if (bmp != null) {
								mImagesList.add(bmp);
							}
						}

						// With SiteUseSeveralComments the comment is split on "/", so
						// "Painting/Sculpture" gives two entries; otherwise it is kept whole.
						String comments = src_set.id3v2Clean.getComment();
						Log.e("DEBUG", "comments = " + comments);
						if (comments != null) {
							comments.trim();
							if (getResources().getBoolean(R.bool.SiteUseSeveralComments)) {
								String[] coms = comments.split("/");
								for (int i = 0; i < coms.length; i++) {
									mCommentList.add(coms[i]);
								}
							} else {
								mCommentList.add(comments);
							}
						}

						if (mSite.getConf().isSiteCopyrightAvailable()) {
							String copyright = src_set.id3v2Clean.getSongTitle();
							if (copyright != null) {
								String[] copyrights = copyright.split("/");
								for (int i = 0; i < mImagesList.size(); i++) {
									try {
										if (copyrights[i].contains(".mp3") || copyrights[i].contains(".MP3")) {
											mCopyrightList.add("");
										} else {
											String formated = copyrights[i].trim().replace("\\\n", System.getProperty("line.separator"));
											formated = formated.replace("@@", System.getProperty("line.separator"));
											mCopyrightList.add(formated);

										}
									} catch (Exception e) {
										mCopyrightList.add("");
									}
								}
							}
						}
						int timeImage = 0;
						String duration = src_set.id3v2Clean.getAlbum();
						if (duration != null) {
							// The album tag carries one "/"-separated value in seconds per image, kept
							// as each image's end position. A "0" is skipped, and endLoop grows so that
							// a later value is read instead. For example, "5/0/12" with two images
							// gives [5000, 17000].
							String[] durations = duration.split("/");
							int endLoop = mImagesList.size();
							for (int i = 0; i < endLoop; i++) {
								try {
									if (!durations[i].equals("0")) {
										timeImage += Integer.parseInt(durations[i]) * 1000;
										mDurationList.add(timeImage);
									} else if (durations[i].equals("0")) {
										endLoop++;
									}
								} catch (Exception e) {
									// A value that is missing or not a number gives an equal share
									// instead: a 60000 ms track with three images adds 20000.
									timeImage += (mMediaPlayer.getDuration() / (mImagesList.size()));
									mDurationList.add(timeImage);
								}

							}
						} else {
							// Without an album tag the track is cut into equal slots, unless the
							// site disables auto scrolling: 60000 ms and three images give [20000,
							// 40000, 60000].
							if (!mSite.getConf().isSiteDisableAutoScrollingImage()) {
								for (int i = 0; i < mImagesList.size(); i++) {
									timeImage += (mMediaPlayer.getDuration() / (mImagesList.size()));
									mDurationList.add(timeImage);
								}
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Supplies one zoomable page per bitmap in mImagesList to the ViewFlow.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mImagesList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses the recycled page view when one is given, but attaches a new
				// PhotoViewAttacher on every call.
				convertView = mInflater.inflate(R.layout.audioplayer_image_item, null);
			}

			final ImageView img = (ImageView) convertView.findViewById(R.id.imgView);
			img.setImageBitmap(mImagesList.get(position));

			final PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);

			// A tap on the picture toggles the controller unless disableShowController is set.
			mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Log.e("", "onPhotoTap");
					if (!disableShowController && mMediaController != null) {
						if (!mMediaController.isShowing()) {
							mMediaController.show(MEDIA_CONTROL_TIMEOUT);
						} else {
							mMediaController.hide(true);
						}
					}
				}
			});

			mAttacher.getImageView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch holds automatic switching for pauseSwitchAuto (4000 ms), then
					// forwards the event to the attacher for zooming and panning.
					restartSwitchImage = System.currentTimeMillis() + pauseSwitchAuto;
					mAttacher.onTouch(v, event);
					return true;

				}
			});

			// Set the PhotoViewAttacher as view tag
			convertView.setTag(mAttacher);

			return convertView;
		}
	}

	/**
	 * Keeps the displayed image in step with the playback position while switchImageRunning is
	 * true.
	 */
	private class SwitchImageAuto extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				while (switchImageRunning) {
					if (mMediaPlayer != null)
						if (mMediaPlayer.isPlaying()) {
							try {
								// Runs only while the player is playing and the touch hold time
								// has passed.
								if (switchImageRunning && System.currentTimeMillis() > restartSwitchImage) {
									imageToDisplay = -1;

									// A position past the last end time selects the last image;
									// otherwise the downward scan leaves the smallest index whose
									// end time is at or after the position. Ends [20000, 40000,
									// 60000] at 25000 ms select index 1.
									if (mMediaPlayer.getCurrentPosition() >= mDurationList.get(mDurationList.size() - 1)) {
										imageToDisplay = mDurationList.size() - 1;
									} else {
										for (int i = mDurationList.size() - 1; i >= 0; i--) {
											if (mMediaPlayer.getCurrentPosition() <= mDurationList.get(i)) {
												imageToDisplay = i;
											}
										}
									}

									if (imageToDisplay != -1 && imageToDisplay != viewFlow.getSelectedItemPosition() && !imageIsChanging) {
										imageIsChanging = true;
										// Views may only be changed on the UI thread, so the
										// selection is posted there.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// Rechecked because the background loop may have
													// changed imageToDisplay or the user may have swiped
													// before this runnable ran.
													if (imageToDisplay != -1 && imageToDisplay != viewFlow.getSelectedItemPosition()) {
														viewFlow.setSelection(imageToDisplay);
														mTextView.setText(mCopyrightList.get(imageToDisplay));
														if (mCopyrightList.get(imageToDisplay).trim().equals("")) {
															mTextView.setVisibility(View.GONE);
														} else {
															mTextView.setVisibility(View.VISIBLE);
														}
													}
													// Clearing the flag in both paths lets the loop post
													// the next change even after a failure.
													imageIsChanging = false;
												} catch (Exception e) {
													e.printStackTrace();
													imageIsChanging = false;
												}
											}
										});
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
	}

}
