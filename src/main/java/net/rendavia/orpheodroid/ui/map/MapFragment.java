/*
 * The menu activity supplies the pager, site and starting map index through setData, which must
 * come before onCreateView because the view step uses all three. The arrow buttons call showMap
 * with the neighbouring index, and showMap swaps the map in MyMapView and hides each arrow at the
 * ends of the site's map list. The fragment is retained across configuration changes, so these
 * fields survive.
 */
package net.rendavia.orpheodroid.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.googlemap.GoogleMapActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.menu.MenuViewPager;

/**
 * Map page of the menu: one of the site's maps at a time in a MyMapView, the left and right
 * buttons going to the previous and next map.
 */
public class MapFragment extends Fragment {

	static final String TAG = "MapFragment";

	/**
	 * mMapId is the index of the map on screen; showMap changes it.
	 */
	private MenuViewPager mPager;
	private Site mSite;
	private int mMapId;
	private Activity menuActivity;
	private MyMapView mMapView;
	private View mButtonLeft, mButtonRight;

	public void setData(MenuViewPager pager, Site site, int mapId) {
		mPager = pager;
		mSite = site;
		mMapId = mapId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		menuActivity = activity;
		// Retaining the fragment keeps the data given by setData, which is not saved in the
		// bundle.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.map, container, false);
		mMapView = (MyMapView) layout.findViewById(R.id.myMapView);
		mMapView.setData(mSite, this);
		mButtonLeft = layout.findViewById(R.id.mapButtonLeft);
		mButtonRight = layout.findViewById(R.id.mapButtonRight);
		mButtonLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// showMap hides this button on the first map, and the right one on the last.
				showMap(mMapId - 1);
			}
		});
		mButtonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMap(mMapId + 1);
			}
		});
		// On the map page the pager swipes only from these buttons, so drags on the map pan it.
		mPager.addHandlerView(mButtonLeft);
		mPager.addHandlerView(mButtonRight);
		showMap(mMapId);
		updateButtons();
		return layout;
	}

	void showMap(int mapId) {
		Log.d(TAG, "show map " + mapId);
		mMapId = mapId;
		// getMap takes the index within the site's maps.
		mMapView.setMap(mSite.getMaps().getMap(mapId));
		mButtonLeft.setVisibility(mapId > 0 ? View.VISIBLE : View.INVISIBLE);
		// Example with three maps: index 0 hides left and shows right, index 1 shows both, index 2
		// shows left and hides right.
		mButtonRight.setVisibility(mapId < mSite.getMaps().getAllMaps().size() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	public void refresh() {
		// Before onCreateView there is no map view, so refresh does nothing then.
		if (mMapView != null)
			mMapView.invalidate();
	}

	/**
	 * Run when the map page is shown: with SiteUseGoogleMap it opens the Google map instead.
	 */
	public void updateButtons() {
		// Acts only when the menu activity lets this page set the back button.
		if (((MenuActivity) menuActivity).canUpdateBackButton(this)) {
			// The Google map screen opens over this page, and the title and back button below are
			// still set.
			if (mSite.getConf().isSiteUseGoogleMap())
				startActivity(new Intent(menuActivity, GoogleMapActivity.class));
			TextView backButton = ((MenuActivity) menuActivity).getBackButton();
			// With tabs the back button is hidden; otherwise it leads back to the map tab.
			if (getResources().getBoolean(R.bool.SiteUseTabs)) {
				backButton.setVisibility(View.INVISIBLE);
			} else {
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						((MenuActivity) menuActivity).returnToMapTab();
					}
				});
			}
			((MenuActivity) menuActivity).getTitleWindow().setText(getResources().getString(R.string.TabHost_MapTitle));
		}
	}
}
