/*
 * Lets a web page's script call into the app: it can show a toast, read and write entries of the
 * static OrpheoApplication.enigme string array, open another point of interest in its player, and
 * close the hosting activity. The host activity and current site are fixed at construction, and
 * HTMLActivity registers an instance under the name "MyEnigme" before loading its page.
 */
package net.rendavia.orpheodroid.ui.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class EnigmeInterface {
	
	private Context mContext;
	private Activity mActivity;
	private Site mSite;
	
	/** Instantiate the interface and set the context */
	EnigmeInterface(Context c, Activity a, Site s) {
		mContext = c;
		mActivity = a;
		mSite = s;
	}

	/** Show a toast from the web page */
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	public void setChar(int position, String c) {
		// The array is static, so values written here persist across pages and activities for the
		// life of the process; a position outside the array throws ArrayIndexOutOfBoundsException.
		OrpheoApplication.enigme[position] = c;
	}
	
	public String getChar(int position) {
		return OrpheoApplication.enigme[position];
	}
	
	public String getChars() {
		// Joins every entry in index order, for example {"A","B","C"} gives "ABC".
		String ret = "";
		for(int i=0;i<OrpheoApplication.enigme.length;i++) {
			ret += OrpheoApplication.enigme[i];
		}
		return ret;
	}
	
	public void openPoi(int poiCode) {
		// Looks the POI up by code in the site given at construction and asks the application's
		// player intent factory for an intent; a null intent means the POI has no player.
		Intent intent=((OrpheoApplication) mActivity.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(mSite.getData().getPoi(poiCode));
		if (intent != null) { 
			Log.e("DEBUG","INTENT NOT = NULL");
			mActivity.startActivity(intent);
			// Finishing after the start keeps this page out of the back stack.
			mActivity.finish();
		}
		else {
			Log.e("DEBUG","INTENT IS NULL");
		}
	}
	
	public void close() {
		try  {
		    mActivity.finish();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
}
