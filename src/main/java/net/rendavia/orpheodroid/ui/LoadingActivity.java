/*
 * Abstract base screen that shows a loading layout with a spinning wheel and gets its model
 * loaded. Subclasses supply the model through createModel; getModel creates it lazily and keeps it
 * until deleteModel clears it. On creation it either starts a ModelLoadingAsyncTask with itself as
 * listener, or, if the model is already loaded, calls modelDidFinishLoad at once; the task hands
 * its progress dialog back through onPreExecute.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;

/**
 * Loading Activity : load the activity given model
 *
 */
public abstract class LoadingActivity extends Activity implements
		ModelLoadingAsyncTask.IModelLoadingListener {
	static final String TAG = "LoadingActivity";
	
	public ProgressDialog progressDialog;
	
	/**
	 * The used model
	 */
	protected IModel model;
	
	/**
	 * Get or create the current model
	 * @return the current model
	 */
	protected IModel getModel() {
		if (model == null) {
			// Created only on first use; later calls return the same instance until deleteModel
			// clears it.
			model = createModel();
		}

		return model;
	}

	/**
	 * Remove the current model
	 */
	protected void deleteModel() {
		// The next getModel call builds a fresh model through createModel.
		model = null;
	}
	
	/**
	 * Abstract function to create the model
	 * @return the created model
	 */
	protected abstract IModel createModel();
	
	/**
	 * Create the loading activity
	 * @param savedInstanceState the saved activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate " + TAG);
		try {
			// The custom title is requested before setContentView because Android requires window
			// features to be set before content is added.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.loading);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	        
	        TextView titleWindow = ((TextView) findViewById(R.id.title_window));
	        titleWindow.setText(getResources().getString(R.string.SiteName));
	        
	        RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.title_bar);
	        ImageView wheel = (ImageView)findViewById (R.id.loadingWheel);
	        
	        // Pivoting at half the view's width and height spins the wheel about its centre; with
	        // infinite repeats and a linear interpolator it turns steadily at one turn per 5000
	        // ms.
	        RotateAnimation animation = new RotateAnimation(0, 360,
	        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        animation.setRepeatCount(Animation.INFINITE);
	        animation.setDuration(5000);
	        animation.setInterpolator(new LinearInterpolator());
	        wheel.startAnimation(animation);
		} catch (Exception e) {
			// A failure in the title or animation setup is only printed, so the loading step below
			// still runs.
			e.printStackTrace();
		}

		// Launch loading thread
		if (!getModel().isLoaded() && !getModel().isLoading()) {
			// A task starts only when the model is neither loaded nor loading; if it is already
			// loading, nothing is started and no completion is reported from here.
			Log.v(TAG, "onCreate AppLoadingAsyncTask");
			ModelLoadingAsyncTask asyncTask = new ModelLoadingAsyncTask(this);
			asyncTask.addListener(this);
			asyncTask.execute(getModel());
		}
		
		else if (getModel().isLoaded()) {
			Log.e(TAG, "modelDidFinishLoad " + TAG);
			// No task will call back for a model that was already loaded, so completion is
			// reported directly.
			modelDidFinishLoad();
		}
	}

	/**
	 * @see net.rendavia.orpheodroid.ui.ModelLoadingAsyncTask.IModelLoadingListener#onPreExecute(android.app.ProgressDialog)
	 */
	@Override
	public void onPreExecute(ProgressDialog progressDialog) {
		// Keeps the task's progress dialog so subclasses can reach it.
		this.progressDialog=progressDialog;
	}
}
