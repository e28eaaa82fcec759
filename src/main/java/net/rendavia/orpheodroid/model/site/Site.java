/*
 * Aggregates one site's configuration, data, bookmarks, waypoints and maps, each created lazily by
 * its getter from the current configuration and the stored Context. load brings the parts up in a
 * fixed order and marks the site loaded only if every step succeeds. invalidate passes the
 * invalidation down to each part. clear drops every part, so the next getter builds fresh objects,
 * including a new SiteConf in place of the one given to the constructor.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Model;

public class Site extends Model {

	private static String TAG = "Site";
	private String          	mId;
	protected Context       	mContext;
	private SiteBookmarks		mBookmarks;
	private SiteConf        	mConf;
	private SiteData        	mData;
	private SiteMaps        	mMaps;
	private SiteWaypoints		mWaypoints;
	
	public Site(Context context, SiteConf conf) {
		// The id comes from the SiteID string resource, not from conf.
		mId = context.getResources().getString(R.string.SiteID);
		mContext = context;
		mConf = conf;
	}
	
	public void clear()
	{				
		mConf = null;
		mData = null;
		mBookmarks = null;
		mWaypoints = null;
		mMaps = null;
	}
	
    public String getId() {
        return mId;
    }

	public SiteConf getConf() {
		if (mConf == null) {
			mConf = new SiteConf(mContext);
			mConf.setLoaded(false);
		}
		return mConf;
	}

	public SiteData getData() {
		if (mData == null) {
			mData = new SiteData(getConf(), mContext);
			mData.setLoaded(false);
		}
		return mData;
	}
	
	public SiteBookmarks getBookmarks() {
		if (mBookmarks == null) {
			mBookmarks = new SiteBookmarks(getConf(), mContext);
			mBookmarks.setLoaded(false);
		}
		return mBookmarks;
	}
	
	public SiteWaypoints getWaypoints() {
		if (mWaypoints == null) {
			mWaypoints = new SiteWaypoints(getConf());
		}
		return mWaypoints;
	}

	public SiteMaps getMaps() {
		if (mMaps == null) {
			mMaps = new SiteMaps(getConf(), mContext);
		}
		return mMaps;
	}	
	
    @Override
    public boolean isLoaded() {
        // Waypoints and maps are not checked here; after clear, the getters build fresh unloaded
        // parts, so this returns false.
        return getConf().isLoaded() && getData().isLoaded() && getBookmarks().isLoaded();
    }

    @Override
    public void load() throws Exception {
        setLoading(true);
        try {
	        // Conf goes first, and only if it is not already loaded, because every other part was
	        // built with it; SiteBookmarks, for one, reads the site directory from it while
	        // loading.
	        if (!getConf().isLoaded()) { getConf().load(); }
	        getData().load();
	        getWaypoints().load();
	        getMaps().load();
	        getBookmarks().load();
        }
        catch (Exception exception) {
        	// Flags are reset before rethrowing, so a failed site never reads as loaded or as
        	// still loading.
        	Log.e(TAG, "Loading site failed", exception);
        	setLoading(false);
        	setLoaded(false);
        	throw exception;
        }
        setLoading(false);
        setLoaded(true);
    }

    @Override
    public void invalidate() {
        getConf().invalidate();
        getData().invalidate();
        getWaypoints().invalidate();
        getMaps().invalidate();
        getBookmarks().invalidate();
        setLoaded(false);
    }



}
