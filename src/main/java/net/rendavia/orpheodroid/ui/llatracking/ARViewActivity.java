package net.rendavia.orpheodroid.ui.llatracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.Vector3d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Waypoint;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * AR view of the site's waypoints around the user (LLA tracking): each waypoint linked to a POI is a
 * billboard placed from the user's position, the seek bar sets the farthest distance shown, and a
 * touched billboard offers to play its POI. A licence key refused by the AR SDK closes the screen
 * (the base class's check).
 */
public class ARViewActivity extends net.rendavia.orpheodroid.ui.player.ar.ARViewActivity implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "LLATrackingARView";

	protected Location mUserLocation;
	/** The billboard of each shown waypoint, in the waypoints' order */
	protected final Map<IUnifeyeMobileGeometry, Waypoint> mBillboards = new LinkedHashMap<IUnifeyeMobileGeometry, Waypoint>();

	@Override
	protected void loadUnifeyeContents() {
		setContentView(R.layout.activity_ar);

		mUserLocation = getUserLocation();
		mMobileSDK.setTrackingData(writeTrackingData());
		int maxDistance = loadBillboards();
		findViewById(R.id.ar_progress).setVisibility(View.GONE);

		((TextView) findViewById(R.id.ar_min_distance_max)).setText("0 m");
		((TextView) findViewById(R.id.ar_max_distance_max)).setText(maxDistance + " m");
		SeekBar seekBar = (SeekBar) findViewById(R.id.ar_seekbar);
		seekBar.setMax(maxDistance);
		seekBar.setProgress(maxDistance);
		seekBar.setOnSeekBarChangeListener(this);
		showWithin(maxDistance);
	}

	/** Last known GPS, else network fix; without any, the site's configured user position */
	private Location getUserLocation() {
		Location location = null;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Log.e(TAG, "Location not allowed", e);
		}
		if (location == null) {
			location = new Location("");
			location.setLatitude(mSite.getConf().getSiteUserPositionLatitude());
			location.setLongitude(mSite.getConf().getSiteUserPositionLongitude());
		}
		Log.d(TAG, "User position: " + location.getLatitude() + " / " + location.getLongitude());
		return location;
	}

	/** Writes the LLA (GPS and orientation sensors) tracking configuration; returns its path */
	private String writeTrackingData() {
		File file = new File(getCacheDir(), "TrackingData_LLA.xml");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(("<?xml version=\"1.0\"?>\n<TrackingData><Sensors><Sensor type=\"GPSSensorSource\"><SensorID>GPS</SensorID></Sensor>"
					+ "<Sensor type=\"OrientationSensorSource\"><SensorID>Orientation</SensorID></Sensor></Sensors></TrackingData>\n").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Tracking data not written", e);
		}
		return file.getAbsolutePath();
	}

	/** One billboard per waypoint linked to a POI, placed east/north of the user in metres; returns the farthest distance */
	private int loadBillboards() {
		float farthest = 0;
		for (Waypoint waypoint : mSite.getWaypoints().getListWaypoints()) {
			Poi poi = mSite.getData().getPoi(waypoint.getPoiCode());
			if (poi == null)
				continue;
			IUnifeyeMobileGeometry billboard = mMobileSDK.loadImageBillboard(billboardImage(poi));
			if (billboard == null) {
				Log.e(TAG, "No billboard for waypoint " + waypoint.getTitle());
				continue;
			}
			float distance = mUserLocation.distanceTo(waypoint.getPosition());
			double bearing = Math.toRadians(mUserLocation.bearingTo(waypoint.getPosition()));
			billboard.setMoveTranslation(new Vector3d((float) (distance * Math.sin(bearing)), (float) (distance * Math.cos(bearing)), 0));
			mBillboards.put(billboard, waypoint);
			farthest = Math.max(farthest, distance);
		}
		return (int) Math.ceil(farthest);
	}

	/** The POI's thumbnail file, else the list thumbnail taken from its MP3's picture */
	private String billboardImage(Poi poi) {
		if (poi.getThumbnailImage() != null)
			return mSite.getConf().getSiteDirString() + poi.getThumbnailImage();
		return mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename() + "_listThumbnail.png";
	}

	/** Shows the billboards of the waypoints at most maxDistance metres away */
	private void showWithin(int maxDistance) {
		((TextView) findViewById(R.id.ar_current_distance_max)).setText(getString(R.string.AR_distance_filter, maxDistance));
		for (Map.Entry<IUnifeyeMobileGeometry, Waypoint> entry : mBillboards.entrySet()) {
			entry.getKey().setVisible(mUserLocation.distanceTo(entry.getValue().getPosition()) <= maxDistance);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showWithin(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onGeometryTouched(IUnifeyeMobileGeometry geometry) {
		Waypoint waypoint = mBillboards.get(geometry);
		if (waypoint != null) {
			confirmPlay(mSite.getData().getPoi(waypoint.getPoiCode()));
		}
	}

	/** Asks before opening the POI's player; a null intent means no player, and nothing is started */
	private void confirmPlay(final Poi poi) {
		new AlertDialog.Builder(this).setTitle(poi.getTitle()).setMessage(R.string.AR_Dialog_confirmPlay)
				.setPositiveButton(R.string.Dialog_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = ((OrpheoApplication) getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
						if (intent != null) {
							startActivity(intent);
						}
					}
				}).setNegativeButton(R.string.Dialog_Cancel, null).show();
	}
}
