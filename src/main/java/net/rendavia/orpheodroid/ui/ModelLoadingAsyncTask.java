package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.IModelListener;

/**
 * Asynchronous Model loading
 * 
 */
public class ModelLoadingAsyncTask extends
		AsyncTask<IModel, Integer, Exception> implements IModelListener {

	/**
	 * The activity to monitor
	 */
	Activity mActivity;
	
	Dialog mDialog;

	/**
	 * List of loading listener
	 */
	List<IModelLoadingListener> mListeners;

	/**
	 * The progress dialog used to monitor the loading
	 */
	public ProgressDialog mProgressDialog;

	/**
	 * The activity linked to the model
	 * @param activity the linked activity
	 */
	public ModelLoadingAsyncTask(Activity activity) {
		// The dialog is created non-cancelable here but is only shown once the model reports a
		// progress message.
		mActivity = activity;
		mListeners = new ArrayList<IModelLoadingListener>();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Executed just before the start of the task
	 */
	@Override
	protected void onPreExecute() {
		notifyOnPreExecute();
	}

	/**
	 * executed just after the end of the task
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Exception result) {
		try {
			// Exceptions from dismiss are ignored so that listeners are still notified below.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} catch (Exception e) {
		}

		// A null result means every model loaded without throwing.
		if (result == null) {			
			// Notify listener
			notifyModelDidFinishLoad();
		} else {
			// Notify error
			notifyModelDidFailLoadWithError();

			Resources res = mActivity.getResources();
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append(res.getString(R.string.LoadingErrorMessage))
			.append(" (");
			// The exact "Protocol not found: " message is replaced by the no-connection text. Any
			// other message goes inside the parentheses, as in "<LoadingErrorMessage> (timeout)".
			if (result.getLocalizedMessage() != null
					&& result.getLocalizedMessage().equals("Protocol not found: ")) {
				msgBuilder
				.append(res.getString(R.string.Downloading_noConnection));
			} else {
				msgBuilder.append(result.getLocalizedMessage());
			}
			msgBuilder.append(")");

			// With the UDP server client, the error is only toasted and the site configuration
			// reloads with UPDATE=true. Otherwise a non-cancelable dialog waits for OK.
			if(mActivity.getApplicationContext().getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
				Toast.makeText(mActivity, "" + msgBuilder.toString(), Toast.LENGTH_LONG).show();

				Intent intentStart = new Intent(mActivity, SiteConfLoadingActivity.class);
				intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentStart.putExtra("UPDATE", true);
				// Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, which is
				// set above.
				mActivity.getApplicationContext().startActivity(intentStart);
				mActivity.finish();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.DialogTitle_Error);
				builder.setMessage(msgBuilder.toString());
				builder.setCancelable(false); // Notification should remain on
				// screen to be read!

				// on ajout l'action au click on du bouton valider
				String sOk = res.getString(R.string.Dialog_Ok);
				builder.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ok button: go back to the site configuration loading
						Intent intentStart = new Intent(mActivity, SiteConfLoadingActivity.class);
						intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.getApplicationContext().startActivity(intentStart);
						mActivity.finish();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Executed when the progress of the task change
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is the current value and progress[1] the maximum, in the order published by
		// modelDidLoadingProgressChange.
		mProgressDialog.setMax(progress[1]);
		mProgressDialog.setProgress(progress[0]);
	}

	/**
	 * Method used to load the model and update the progress
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Exception doInBackground(IModel... models) {
		// The first exception ends the loop and becomes the result. Models after it are not
		// loaded.
		Exception exception = null;

		try {
			for (IModel model : models) {
				// Already loaded models are skipped. This task listens only while load() runs on
				// the background thread.
				if (!model.isLoaded()){
					model.addListener(this);

					try {
						model.load();
					} finally {
						model.removeListener(this);
					}
				}
			}

		} catch (Exception e) {
			exception = e;
		}

		return exception;
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidStartLoad(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidStartLoad(IModel model) {
	
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidFinishLoad(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidFinishLoad(IModel model) {
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidFailLoadWithError(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidFailLoadWithError(IModel model) {
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidCancelLoad(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidCancelLoad(IModel model) {
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidLoadingProgressChange(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidLoadingProgressChange(IModel model) {
		// Called on the loading thread. publishProgress hands the values to onProgressUpdate on
		// the UI thread.
		Integer[] values = { model.getLoadingProgress(),
				model.getMaxLoadingProgress() };
		publishProgress(values);
	}

	/**
	 * @see net.rendavia.orpheodroid.model.IModelListener#modelDidProgressMessageChange(net.rendavia.orpheodroid.model.IModel)
	 */
	@Override
	public void modelDidProgressMessageChange(final IModel model) {
		// Message changes arrive on the loading thread, so the dialog is touched only through
		// runOnUiThread. The first message switches it to a horizontal bar and shows it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(model.getProgressMessage());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Add a model loading listener
	 * @param listener
	 */
	public void addListener(IModelLoadingListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Remove the active listener
	 * @param listener
	 */
	public void removeListener(IModelLoadingListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Notify the listener about the loading beginning
	 */
	private void notifyOnPreExecute() {
		// Runs from onPreExecute on the UI thread before doInBackground, so listeners receive the
		// dialog before any progress appears.
		for (IModelLoadingListener listener : mListeners) {
			listener.onPreExecute(mProgressDialog);
		}
	}

	/**
	 * Model Loading finished
	 */
	private void notifyModelDidFinishLoad() {
		for (IModelLoadingListener listener : mListeners) {
			listener.modelDidFinishLoad();
		}
	}

	/**
	 * Notify an error occured
	 */
	private void notifyModelDidFailLoadWithError() {
		for (IModelLoadingListener listener : mListeners) {
			listener.modelDidFailLoadWithError();
		}
	}

	/**
	 * Interface to be implemented
	 *
	 */
	public interface IModelLoadingListener {
		/**
		 * Callbacks are delivered on the UI thread by the task above.
		 */
		public void onPreExecute(ProgressDialog progressDialog);

		public void modelDidFinishLoad();

		public void modelDidFailLoadWithError();
	}
}
