package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.rendavia.orpheodroid.R;

/**
 * A view containing controls for a MediaPlayer. Typically contains the
 * buttons like "Play/Pause", "Rewind", "Fast Forward" and a progress
 * slider. It takes care of synchronizing the controls with the state
 * of the MediaPlayer.
 * <p>
 * The way to use this class is to instantiate it programatically.
 * The MediaController will create a default set of controls
 * and add them to the view specified with setAnchorView().
 * By default, the controls will disappear if they aren't touched for
 * 3 seconds after the last touch.
 * 
 */
public class MediaController extends FrameLayout {

	private MediaPlayerControl  mPlayer;
	private RelativeLayout		mRoot;
	private SeekBar				mProgress;
	private TextView			mEndTime, mCurrentTime;
	private final int			sDefaultTimeout = 3000;
	private final int			FADE_OUT = 1;
	private final int			SHOW_PROGRESS = 2;
	private boolean				mShowing;
	private boolean				mIsHidding;
	private boolean				mDragging;
	private StringBuilder		mFormatBuilder;
	private Formatter			mFormatter;
	private ImageButton			mPlayButton;
	private ImageButton			mBackwardButton;
	private ImageButton			mForwardButton;
	private ImageButton			mBookmarkButton;
	private ImageButton			mTextButton;
	private ImageButton			mInfoButton;
	private ImageButton			mShareButton;
	private ImageView			mYellowButton;
	private ImageView			mGreenButton;
	private ImageView			mRedButton;
	private View				mAnchor;
	private boolean				isVideo = false;
	private boolean				hasYellow, hasGreen, hasRed;
	Message 					msge;
	
	
	/**
	 * Interface to decouple MediaPlayer at a higher level of object
	 * 
	 *  This interface instantiate all methods required to control the media player (mediaPlayer or AudioPlayer, etc.)
	 *
	 */
	public interface MediaPlayerControl {
		void	start();
		void	pause();
		int		getDuration();
		int		getCurrentPosition();
		void	seekTo(int pos);
		boolean	isPlaying();
		int		getBufferPercentage();
		boolean	canPause();
		boolean	canForward();
		boolean	canBackward();
		boolean	canBookmark();
		boolean	canText();
		boolean hasYellow();
		boolean hasGreen();
		boolean hasRed();
		boolean hasInfo();
		boolean hasShare();
	}
	
	/**
	 * Creates a media controller
	 * 
	 * @param context	Activity context
	 * @param window	Window to send to vol control stream
	 * @param isVideo	is the media controller for a video
	 */
	public MediaController(Context context, Window window, boolean isVideo) {
		super(context);

		// Volume keys in this window adjust the music stream rather than the ringer.
		window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		makeControllerView();
		mIsHidding = false;
		this.isVideo = isVideo;
	}
	
	/**
	 * Set the media player to control
	 * 
	 * @param player	Interface parematers for the media player
	 * @see MediaPlayerControl
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updateStates();
	}
	
	/** 
	 * Update the state of the media controller buttons
	 */
	public void	updateStates() {
		if (mPlayer != null) {
			// A failing player query is logged so the caller continues. Buttons later in the list
			// may then keep their old state.
			try {
				updatePausePlay();
				updateBackwardForward();
				updateInfo();
				updateBookmark();
				updateText();
				updateColors();
				updateShare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected View makeControllerView() {
		LayoutInflater inflate = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added with wrap-content params.
		mRoot = (RelativeLayout)inflate.inflate(R.layout.mediacontroller, null);

		initControllerView(mRoot);
		addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return mRoot;
	}

	@Override
	public void onFinishInflate() {
		// Rebinds the child views if the controller view already exists when inflation finishes.
		if (mRoot != null)
			initControllerView(mRoot);
	}

	private void initControllerView(View v) {
		mPlayButton = (ImageButton)v.findViewById(R.id.mediacontroller_playButton);
		if (mPlayButton != null) {
			mPlayButton.requestFocus();
			mPlayButton.setOnClickListener(mPauseListener);
		}
		mForwardButton = (ImageButton)v.findViewById(R.id.mediacontroller_forwardButton);
		mBackwardButton = (ImageButton)v.findViewById(R.id.mediacontroller_backwardButton);
		mBookmarkButton = (ImageButton)v.findViewById(R.id.mediacontroller_bookmarkButton);
		mTextButton = (ImageButton)v.findViewById(R.id.mediacontroller_textButton);
		mInfoButton = (ImageButton)v.findViewById(R.id.mediacontroller_infoButton);
		mShareButton = (ImageButton)v.findViewById(R.id.mediacontroller_shareButton);
		mYellowButton = (ImageView)v.findViewById(R.id.mediacontroller_yellow);
		mGreenButton = (ImageView)v.findViewById(R.id.mediacontroller_green);
		mRedButton = (ImageView)v.findViewById(R.id.mediacontroller_red);
		// The three colour views are dereferenced here with no null check, so the layout must
		// contain them.
		mYellowButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					mYellowButton.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);
				else if(event.getAction() == MotionEvent.ACTION_UP)
					mYellowButton.setColorFilter(null);
				// Returning false lets the click listener set through setYellowListener still
				// fire. The grey multiply only darkens the view while it is pressed.
				return false;
			}
		});
		mGreenButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					mGreenButton.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);
				else if(event.getAction() == MotionEvent.ACTION_UP)
					mGreenButton.setColorFilter(null);
				return false;
			}
		});
		mRedButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					mRedButton.setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);
				else if(event.getAction() == MotionEvent.ACTION_UP)
					mRedButton.setColorFilter(null);
				return false;
			}
		});


		mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_timelineSeekBar);
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// Progress and secondary progress are both expressed in this 0..1000 scale.
			mProgress.setMax(1000);
		}

		mEndTime = (TextView) v.findViewById(R.id.mediacontroller_lengthTextView);
		mCurrentTime = (TextView) v.findViewById(R.id.mediacontroller_currentTimeTextView);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		if (getResources().getBoolean(R.bool.SiteUseCopyrightInsteadInfo)) {
			mInfoButton.setImageResource(R.drawable.copyright);
		}
	}

	/**
	 * Set the view that acts as the anchor for the control view.
	 * This can for example be a VideoView, or your Activity's main view.
	 *
	 * @param view	The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(View view) {
		mAnchor = view;
	}

	/**
	 * Remove the pending progress update messages
	 */
	public void	remove() {
		// msge holds the last rescheduled progress message, so this cancels every pending
		// SHOW_PROGRESS.
		if (mHandler != null && msge != null )
			mHandler.removeMessages(msge.what);
	}
	/**
	 * Show the controller on screen. It will go away
	 * automatically after 3 seconds of inactivity.
	 */
	public void show() {
		show(sDefaultTimeout);
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 'timeout' milliseconds of inactivity.
	 *
	 * @param timeout	The timeout in milliseconds.
	 * 			Use 0 to show the controller until hide() is called.
	 */
	public void show(int timeout) {
		// Shown unless the resource flag for this media type (audio or video) says to always hide
		// the controller.
		if ((isVideo || !getResources().getBoolean(R.bool.SiteAlwaysHideMediacontrollerAudio)) && (!isVideo || !getResources().getBoolean(R.bool.SiteAlwaysHideMediacontrollerVideo))) {
			if (!mShowing && mAnchor != null) {
				setProgress();

				mShowing = true;
				mIsHidding = false;

				RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
																						LayoutParams.FILL_PARENT,
																						LayoutParams.WRAP_CONTENT
																						);
				frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				frameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				frameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				if (mIsHidding) {
					ViewGroup v = (ViewGroup)getParent();
					v.removeView(this);
				}
				((ViewGroup)mAnchor).addView(this, frameParams);
				updateStates();
			}
			Log.v("MediaController", "Empty Progress Message");
			// Sent on every call, so the progress loop also restarts when the controller is
			// already showing.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);

			Message msg = mHandler.obtainMessage(FADE_OUT);
			// With timeout 0 no FADE_OUT is posted here, so the controls stay until hide() is
			// called.
			if (timeout != 0) {
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendMessageDelayed(msg, timeout);
			}
		}
	}

	public boolean isShowing() {
		// A controller that is sliding out already counts as hidden.
		return mShowing && !mIsHidding;
	}

	public void hide(boolean animated) {
		if (mAnchor == null)
			return;

		// Returns without hiding when the always-show resource flag applies to this media type.
		if (!(isVideo || !getResources().getBoolean(R.bool.SiteAlwaysShowMediacontrollerAudio)) || !(!isVideo || !getResources().getBoolean(R.bool.SiteAlwaysShowMediacontrollerVideo))) {
			return;
		}

		mHandler.removeMessages(FADE_OUT);

		if (mShowing && !mIsHidding) {
			if (animated) {
				try {
					AnimationSet set = new AnimationSet(true);
					// Slides the controller down by its parent's height over 500 ms. The view is
					// detached only in onAnimationEnd, not here.
					Animation animation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f,
																				Animation.RELATIVE_TO_SELF, 0.0f,
																				Animation.RELATIVE_TO_SELF, 0.0f,
																				Animation.RELATIVE_TO_PARENT, 1.0f);
					animation.setDuration(500);
					set.addAnimation(animation);
					set.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationEnd(Animation animation) {
							// Stops progress updates before detaching, so a queued tick does not
							// refresh a removed view.
							mHandler.removeMessages(SHOW_PROGRESS);
							ViewGroup v = (ViewGroup)getParent();
							v.removeView(MediaController.this);
							mShowing = false;
							mIsHidding = false;
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
							// Makes isShowing() report false during the slide-out and stops a
							// second hide() from starting another animation.
							mIsHidding = true;
						}

					});
					LayoutAnimationController controller = new LayoutAnimationController(set, 0.0f);
					this.setLayoutAnimation(controller);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					Log.e("MediaController", "already removed");
				}
			} else {
				mHandler.removeMessages(SHOW_PROGRESS);
				ViewGroup v = (ViewGroup)getParent();
				v.removeView(this);

				mShowing = false;
				mIsHidding = false;
			}
		}
	}

	private int setProgress() {
		// Stays -1 only if reading the position throws. It is 0 while there is no player or the
		// user is dragging, so the bar keeps the user's thumb position.
		int position = -1;
		if (mPlayer == null || mDragging)
			position = 0;
		else {
			try {
				position = mPlayer.getCurrentPosition();
				int duration = mPlayer.getDuration();
				if (mProgress != null) {
					if (duration > 0) {
						// use long to avoid overflow
						long pos = 1000L * position / duration;
						mProgress.setProgress( (int) pos);
					}
					int percent = mPlayer.getBufferPercentage();
					// Buffer percent 0..100 is scaled to the same 0..1000 range; e.g. 42 gives
					// 420.
					mProgress.setSecondaryProgress(percent * 10);
				}
	
				if (mEndTime != null)
					mEndTime.setText(stringForTime(duration));
				if (mCurrentTime != null)
					mCurrentTime.setText(stringForTime(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return position;
	}

	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
	
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;
	
		// The formatter appends to this builder, so it is cleared before each use. Examples:
		// 3725000 ms gives "1:02:05" and 125000 ms gives "02:05".
		mFormatBuilder.setLength(0);
		
		if (hours > 0)
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
	
		return mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	private void updateText() {
		if (mRoot == null)
			return;
		ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_textButton);
		if (button == null)
			return;

		button.setVisibility(mPlayer.canText() ? View.VISIBLE : View.GONE);
	}
	
	
	
	private void	updatePausePlay() {
		if (mRoot == null)
			return;
			
		ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_playButton);
		if (button == null)
			return;
			
		if (mPlayer != null && mPlayer.isPlaying()) {
			button.setImageResource(R.drawable.pause);
		} else {
			button.setImageResource(R.drawable.play);
		}
	}


	public void updateBookmark() {
		if (mRoot == null || mPlayer == null)
			return;
			
		ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_bookmarkButton);
		if (button == null)
			return;
		Log.v("AudioPlayer", "Show bookmark :" + mPlayer.canBookmark());
		button.setVisibility(mPlayer.canBookmark() ? View.VISIBLE : View.GONE);
	}

	public void updateColors() {
		if (mRoot == null || mPlayer == null)
			return;
	
		ImageView buttonYellow = (ImageView)mRoot.findViewById(R.id.mediacontroller_yellow);
		ImageView buttonGreen = (ImageView)mRoot.findViewById(R.id.mediacontroller_green);
		ImageView buttonRed = (ImageView)mRoot.findViewById(R.id.mediacontroller_red);

		// Clears any press tint left on the colour views, e.g. after a touch that ended without
		// ACTION_UP.
		buttonYellow.setColorFilter(null);
		buttonGreen.setColorFilter(null);
		buttonRed.setColorFilter(null);
		
		buttonYellow.setVisibility(mPlayer.hasYellow() ? View.VISIBLE : View.GONE);
		buttonGreen.setVisibility(mPlayer.hasGreen() ? View.VISIBLE : View.GONE);
		buttonRed.setVisibility(mPlayer.hasRed() ? View.VISIBLE : View.GONE);
	}


private void updateInfo() {
	if (mRoot == null)
		return;

	ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_infoButton);
	if (button == null || mPlayer == null)
		return;
		
	button.setVisibility(mPlayer.hasInfo() ? View.VISIBLE : View.GONE);
}


private void updateShare() {
	if (mRoot == null)
		return;
	ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_shareButton);
	if (button == null || mPlayer == null)
		return;
		
	button.setVisibility(mPlayer.hasShare() ? View.VISIBLE : View.GONE);
}


private void	updateBackwardForward() {
	if (mRoot == null || mPlayer == null)
		return;

	ImageButton button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_backwardButton);
	if (button == null || mPlayer == null)
		return;
	button.setVisibility(mPlayer.canBackward() ? View.VISIBLE : View.GONE);
	button = (ImageButton)mRoot.findViewById(R.id.mediacontroller_forwardButton);
	if (button == null || mPlayer == null)
		return;
	button.setVisibility(mPlayer.canForward() ? View.VISIBLE : View.GONE);
}


	private	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			Log.v("Mediacontroller", "Handle Message");
			switch (msg.what) {
			case FADE_OUT:
				hide(true);
				break;
			case SHOW_PROGRESS:
				pos = setProgress();
				// The progress loop re-arms only while shown, playing and not dragging. Once
				// playback pauses it stops, and show() restarts it.
				if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
					Log.v("Mediacontroller", "Send Progress Message");
					Message message = obtainMessage(SHOW_PROGRESS); 
					msge = message;
					// Waits until the next whole second of playback so the clock ticks on second
					// boundaries; e.g. pos 12345 gives 1000 - 345 = 655 ms. If setProgress
					// returned -1, the wait is 1001 ms.
					sendMessageDelayed(message, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};
	
	
	/**
	 * mPlayer must be set before any play/pause input arrives.
	 */
	private void	doPauseResume() {
		if (mPlayer.isPlaying())
			mPlayer.pause();
		else
			mPlayer.start();
		updatePausePlay();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the controller restarts the 3 s timeout, and the event is consumed.
		show(sDefaultTimeout);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(sDefaultTimeout);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		// Repeat count 0 makes a held key toggle play/pause only once.
		if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN
			&& (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE))
		{
			doPauseResume();
			show(sDefaultTimeout);
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			// Stop only pauses, so the position is kept.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// don't show the controls for volume adjustment
			handled = super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and Menu are consumed here (handled stays true), so they only hide the
			// controls.
			hide(true);
		} else {
			show(sDefaultTimeout);
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}


	private OnClickListener mPauseListener = new OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
				show(sDefaultTimeout);
			}
	};

	

	@Override
	public void setEnabled(boolean enabled) {
		if (mPlayButton != null) {
			mPlayButton.setEnabled(enabled);
		}
		if (mForwardButton != null) {
			mForwardButton.setEnabled(enabled);
		}
		if (mBackwardButton != null) {
			mBackwardButton.setEnabled(enabled);
		}
		if (mBookmarkButton != null) {
			mBookmarkButton.setEnabled(enabled);
		}
		if (mTextButton != null) {
			mTextButton.setEnabled(enabled);
		}
		if (mInfoButton != null) {
			mInfoButton.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		if (mShareButton != null) {
			mShareButton.setEnabled(enabled);
		}
		if (mYellowButton != null) {
			mYellowButton.setEnabled(enabled);
		}
		if (mGreenButton != null) {
			mGreenButton.setEnabled(enabled);
		}
		if (mRedButton != null) {
			mRedButton.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}
	
	/** 
	 * Set the callback to called when forward button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setForwardListener(OnClickListener listener) {
		if (mForwardButton != null) {
			mForwardButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when yellow button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setYellowListener(OnClickListener listener) {
		if (mYellowButton != null) {
			mYellowButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when green button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setGreenListener(OnClickListener listener) {
		if (mGreenButton != null) {
			mGreenButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when red button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setRedListener(OnClickListener listener) {
		if (mRedButton != null) {
			mRedButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when backward button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setBackwardListener(OnClickListener listener) {
		if (mBackwardButton != null) {
			mBackwardButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when bookmark button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setBookmarkListener(OnClickListener listener) {
		if (mBookmarkButton != null) {
			mBookmarkButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when info button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setInfoListener(OnClickListener listener) {
		if (mInfoButton != null) {
			mInfoButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when text button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setTextListener(OnClickListener listener) {
		if (mTextButton != null) {
			mTextButton.setOnClickListener(listener);
		}
	}
	/** 
	 * Set the callback to called when share button is pressed 
	 * @param listener		OnClickListener Listener
	 */
	public void		setShareListener(OnClickListener listener) {
		if (mShareButton != null) {
			mShareButton.setOnClickListener(listener);
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		long duration;
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the controls up for the whole drag. onStopTrackingTouch
			// brings it back to the 3 s default.
			show(3600000);

			duration = mPlayer.getDuration();
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Calls from setProgress() arrive with fromuser false and must not seek, or each
			// refresh would seek the player back onto itself.
			if (!fromuser)
				return;
			
			// While set, setProgress() leaves the bar and labels alone and the SHOW_PROGRESS loop
			// does not re-arm.
			mDragging = true;

			// We will be seeking the currently playing media to times based on the 
			// position the slider is at the moment.
			duration = mPlayer.getDuration();
			// Reverses the per-mille mapping using the long duration, so there is no overflow.
			// Example: progress 500 of 240000 ms seeks to 120000.
			long newposition = (duration * progress) / 1000L;
			mPlayer.seekTo( (int) newposition);

			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime( (int) newposition));
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			
			setProgress();

			updatePausePlay();
			show(sDefaultTimeout);
		}
	};


}
