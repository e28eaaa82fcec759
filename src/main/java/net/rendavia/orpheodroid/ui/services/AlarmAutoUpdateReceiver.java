/*
 * Starts an update check when its broadcast arrives, but only if the device is charging, on Wi-Fi
 * and configured for automatic updates. It first kills the background processes of every installed
 * package, then after a random delay under five seconds runs CheckServerStatus off the main
 * thread. That task polls a status page and counts connections serving this site; after three free
 * readings in a row it starts SiteConfLoadingActivity with the UPDATE extra. The charging flag
 * comes from OrpheoApplication, which PowerPluggedReceiver keeps current.
 */
package net.rendavia.orpheodroid.ui.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

public class AlarmAutoUpdateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context mContext, Intent intent) {
		Log.e("DEBUG","onReceive AlarmAutoUpdateReceiver "+intent.getAction());
		Log.e("DEBUG","((OrpheoApplication)mContext.getApplicationContext()).isPluggedPower() "+((OrpheoApplication)mContext.getApplicationContext()).isPluggedPower());
		Log.e("DEBUG","isWifiConnected(mContext) "+isWifiConnected(mContext));
		Log.e("DEBUG","mContext.getResources().getBoolean(R.bool.SiteAutoUpdate) "+mContext.getResources().getBoolean(R.bool.SiteAutoUpdate));
		
		//Kill the background processes of the installed apps
		if (((OrpheoApplication) mContext.getApplicationContext())
				.isPluggedPower() && isWifiConnected(mContext) && mContext.getResources().getBoolean(R.bool.SiteAutoUpdate)) {
	

			List<ApplicationInfo> packages;
			PackageManager pm;
			pm = mContext.getPackageManager();
			packages = pm.getInstalledApplications(0);

			ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			// getInstalledApplications(0) lists every installed package, this one included, and
			// killBackgroundProcesses affects only processes in the background.
			for (ApplicationInfo packageInfo : packages) {
				Log.v("DEBUG","Kill bg process " + packageInfo.packageName);

				mActivityManager.killBackgroundProcesses(packageInfo.packageName);
			}

			//Start the server check after a random delay
			Random r = new Random();
			// nextInt(5000) yields 0 to 4999 ms; the Handler is bound to the thread running
			// onReceive, so the task is started from that thread.
			int startCheck = r.nextInt(5000); //Between 0 to 5 sec
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					CheckServerStatus checkServerStatus = new CheckServerStatus(mContext);
					checkServerStatus.execute();
				}
			}, startCheck);
		}
	}
	
	/**
	 * Returns false when the connectivity service or its Wi-Fi network info is unavailable, so a
	 * missing manager reads as not connected.
	 */
	private boolean isWifiConnected( Context context ) {

	    ConnectivityManager conMan = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo netInfo = null;
	    if ( conMan != null ) {
	        netInfo = conMan.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
	    }

	    return netInfo == null ? false : netInfo.isConnected();
	}
	
	
	private class CheckServerStatus extends AsyncTask<String, Integer, Integer> {

		private Context mContext;
		
		/**
		 * Stays true until enough free readings have been seen, which ends the loop in
		 * doInBackground.
		 */
		private boolean serverIsbuSy = true;
		
		public CheckServerStatus(Context mContext){
			this.mContext = mContext;
		}

		@Override
		protected Integer doInBackground(String... filenames) {

			String contentServerStatus = null;
			
			
			// Counts down the free readings still needed; three in a row launch the update.
			int sufficient = 3;
			
			while(serverIsbuSy){
				contentServerStatus = null;
				try {
					URL serverStatus = new URL(mContext.getResources().getString(R.string.SiteServerStatusURL));

					URLConnection conn = serverStatus.openConnection();
					HttpURLConnection httpConn = (HttpURLConnection) conn;
					httpConn.setRequestMethod("GET");
					httpConn.connect();

					// A non-200 response leaves contentServerStatus null, which stops the loop
					// just below, as does any exception.
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = httpConn.getInputStream();
						contentServerStatus = convertStreamToString(inputStream);
						inputStream.close();
						httpConn.disconnect();
					}
				} catch (Exception e) {
					Log.e("DEBUG","Error during recovering content server status");
					e.printStackTrace();
				}

				// A status that could not be read ends tonight's poll; the next alarm tries again
				if (contentServerStatus == null)
					break;

				// Because . does not match line breaks, a match spans a line with Server and a
				// bracketed state containing Write or Keepalive, the next line, and a third line
				// holding {GET / followed by this site's id, which is inserted into the pattern
				// text as is.
				Pattern pattern = Pattern.compile("Server(.*?)\\[((.*?)Write(.*?)|(.*?)Keepalive(.*?))\\](.*?)\n(.*?)\n(.*?)\\{GET\\s\\/"+((OrpheoApplication) mContext.getApplicationContext()).getSite().getId()+"(.*?)\\}");
				int nbConnections = 0;
				if (pattern != null) {
					Matcher matcher = pattern.matcher(contentServerStatus);
					matcher.matches();
					// Each find counts one connection for this site; the pattern is compiled again
					// on every pass.
					while (matcher.find()) {
						nbConnections++;
					}
				}
				// Example with a limit of 4: readings 2, 5, 1, 1, 1 go free (2 left), busy (reset
				// to 3, wait 30 s), then three frees in a row, which starts the update. Free
				// readings are polled back to back without waiting.
				if(nbConnections < mContext.getResources().getInteger(R.integer.SiteAutoUpdateMaxConnection)){

					--sufficient;
					if(sufficient == 0){
						Log.v("DEBUG", "Server is free start app saying to update");
						serverIsbuSy = false;

						Intent intentStart = new Intent(mContext, SiteConfLoadingActivity.class);
						// NEW_TASK is needed to start an activity from this non-activity context,
						// and CLEAR_TOP removes activities above an existing
						// SiteConfLoadingActivity.
						intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

						intentStart.putExtra("UPDATE", true);
						mContext.startActivity(intentStart);
					}else{
						Log.v("DEBUG", "Server appears to be free, retry to be sure");
					}
				}else{
					sufficient = 3;
					Log.v("DEBUG", "Server is busy... waiting a moment");

					try {
						// A busy server is polled again after 30 seconds; an interrupt only ends
						// the wait early.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}


			return 0;

		}

		/**
		 * Reads the body line by line, re-appending a newline to each so the pattern's line
		 * separators still match, and closes the stream in the finally block.
		 */
		private String convertStreamToString(InputStream is) {

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return sb.toString();
		}
	}
}
