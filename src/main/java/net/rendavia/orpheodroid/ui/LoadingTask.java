/*
 * Shows a progress dialog with the Loading string while a background thread waits until
 * stopLoading is called, then dismisses it. startLoading must run first, since it sets the context
 * and dialog that onPreExecute uses.
 */
package net.rendavia.orpheodroid.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.rendavia.orpheodroid.R;

public class LoadingTask extends AsyncTask<String, Void, Boolean>{
	
	private Context mContext;
	private volatile boolean loading = false;
	private ProgressDialog dialog;
	
	public void startLoading(Context context) {
		mContext = context;
		loading = true;
		dialog = new ProgressDialog(mContext);
		execute();
	}
	
	public void stopLoading() {
		loading = false;
	}

	@Override
	  protected void onPreExecute() {
	    dialog.setMessage(mContext.getResources().getString(R.string.Loading));
	    dialog.show();
	  }
	
	@Override
	protected void onPostExecute(Boolean result) {
	  if (dialog.isShowing()) {
	    dialog.dismiss();
	  }
	}
	
	@Override
	protected Boolean doInBackground(String... args) {	
		// Loops until stopLoading clears the volatile flag, which lets this thread see the write;
		// returning then runs onPostExecute on the UI thread.
		while(loading) { // do nothing 
		}
		return null;
	}

}
