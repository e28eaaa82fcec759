package net.rendavia.orpheodroid.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;

/**
 * Loading Activity : load the activity given model
 *
 */
public abstract class LoadingFragment extends FragmentActivity implements
		ModelLoadingAsyncTask.IModelLoadingListener {
	static final String TAG = "LoadingActivity";
	
	
	/**
	 * The used model
	 */
	protected IModel model;
	
	protected Button home;
	
	/**
	 * Get or create the current model
	 * @return the current model
	 */
	protected IModel getModel() {
		if (model == null) {
			model = createModel();
		}

		return model;
	}

	/**
	 * Abstract function to create the model
	 * @return the created model
	 */
	protected abstract IModel createModel();
	
	/**
	 * Remove the current model
	 */
	protected void deleteModel() {
		model = null;
	}
	
	/**
	 * Shows home only when the application reports more than one language. It is never hidden
	 * here, and nothing happens while home is still null before onCreate.
	 */
	public void enableHomeButton() {
		if(home!=null) {
			//Activer home si le site contient plus d'une langue
	        if(!((OrpheoApplication)getApplicationContext()).hasOnlyOneLanguage()) {
	        	home.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	/**
	 * Create the loading activity
	 * @param savedInstanceState the saved activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// Must come before setContentView, otherwise Android throws when the custom title is
		// requested.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.loading);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	    
	    TextView titleWindow = ((TextView) findViewById(R.id.title_window));
	    titleWindow.setText(getResources().getString(R.string.SiteName));

	    setTitle(getResources().getString(R.string.SiteName));
	    home = ((Button) findViewById(R.id.title_button_home));
	    // Home restarts SiteConfLoadingActivity. CLEAR_TOP drops the activities above an existing
	    // instance, and this activity finishes itself as well.
	    home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadingFragment.this, SiteConfLoadingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

	    
	    RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.title_bar);
        ImageView wheel = (ImageView)findViewById (R.id.loadingWheel);
        
        Log.e(TAG,"start animation");

        // Same wheel as LoadingActivity: a turn every 5000 ms around its centre, repeated
        // indefinitely.
        RotateAnimation animation = new RotateAnimation(0, 360,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(5000);
        animation.setInterpolator(new LinearInterpolator());
        wheel.startAnimation(animation);
        
        Log.e(TAG,"animating...");
        
		// Launch loading thread
		if (!getModel().isLoaded() && !getModel().isLoading()) {
			Log.v(TAG, "onCreate AppLoadingAsyncTask");
			ModelLoadingAsyncTask asyncTask = new ModelLoadingAsyncTask(this);
			asyncTask.addListener(this);
			asyncTask.execute(getModel());
		}
		
		// If the model was loaded before this activity existed, no task will call back, so
		// completion is reported immediately (a task started above reports it itself).
		else if (getModel().isLoaded()) {
			Log.v(TAG, "onCreate modelDidFinishLoad()");
			modelDidFinishLoad();
		}
	}

	@Override
	protected void onResume() {
		Log.e("DEBUG","onResume " + TAG);
		super.onResume();
		Log.v(TAG, "onResume " + TAG);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart " + TAG);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop " + TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause " + TAG);
	}
	/**
	 * @see net.rendavia.orpheodroid.ui.ModelLoadingAsyncTask.IModelLoadingListener#onPreExecute(android.app.ProgressDialog)
	 */
	@Override
	public void onPreExecute(ProgressDialog progressDialog) {
	}
	
	public void changeMessage() {
	}
}
