/*
 * Shows the site's points of interest as markers on a Google map, frames the view, follows the
 * user's position, and asks for a walking route to a tapped marker. onCreate keeps only waypoints
 * that some map tag links to as a POI, and builds one item overlay per waypoint; every overlay
 * shares the shadePOIs list and the Itinerary. Location fixes move the map center and set the
 * route origin (Itinerary.A), while the item overlays set the destination. Location listening
 * starts in onResume and stops in onPause and onStop. The shade list, both toggles and the
 * viewport are carried across recreation through onSaveInstanceState and onCreate.
 */
package net.rendavia.orpheodroid.ui.googlemap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Waypoint;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.llatracking.ARViewActivity;

public class GoogleMapActivity extends MapActivity implements LocationListener {
	private MapView mapView;
	private MapController mc;
	/**
	 * Waypoints kept for display: those whose POI code matches a PoiLink tag on any map.
	 */
	private List<Waypoint> mWaypoints;
	/**
	 * POI codes whose markers are drawn gray; the same list object is handed to every item
	 * overlay, which adds to it on a disclosure tap, so it is what gets saved.
	 */
	private ArrayList<Integer> shadePOIs;
	private MyLocationOverlay myLocation;
	/**
	 * Reassigned once per waypoint in onCreate, so it ends up as the last overlay created, or null
	 * when no waypoint matched.
	 */
	private GoogleMyItemizedOverlay myPOIs;
	private Site mSite;
	int mapID;

	private LocationManager lm = null;
	/**
	 * Route shared with the overlays: this activity sets its origin A from location fixes, and the
	 * overlays set destination B and draw it.
	 */
	public Itinerary myItinerary;

	/**
	 * Starts from the site setting in onCreate, then a saved value replaces it.
	 */
	private boolean positionFollowing = true;
	private boolean satelliteView = false;

	private final int MENU_KILLAPP = Menu.FIRST;
	private final int MENU_FOLLOW_POS = Menu.FIRST + 1;
	private final int MENU_SAT_VIEW = Menu.FIRST + 2;

	private List<Waypoint> waypoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.googlemap);

		mSite = ((OrpheoApplication) getApplicationContext()).getSite();

		positionFollowing = mSite.getConf().isSiteFollowUserPosition();

		// In landscape with LLA tracking enabled, the AR view is started on top, but this activity
		// still goes on to build its map.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Launch LLATracking
			if (mSite.getConf().isSiteUseLLATracking()) {
				Intent intent = new Intent(this, ARViewActivity.class);
				startActivity(intent);
			}
		}

		// Values saved by onSaveInstanceState win over the defaults set above; a missing key keeps
		// the default.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ShadePOIs")) {
				shadePOIs = savedInstanceState.getIntegerArrayList("ShadePOIs");
			}
			if (savedInstanceState.containsKey("PosFollowing")) {
				positionFollowing = savedInstanceState.getBoolean("PosFollowing");
			}
			if (savedInstanceState.containsKey("SatView")) {
				satelliteView = savedInstanceState.getBoolean("SatView");
			}
		}

		// A fresh start has no saved list, so no marker begins shaded.
		if (shadePOIs == null)
			shadePOIs = new ArrayList<Integer>();

		mapView = (MapView) findViewById(R.id.googleMapView);
		mc = mapView.getController();

		// Its location and compass are enabled in onResume, which follows
		myLocation = new MyLocationOverlay(getApplicationContext(), mapView);

		mapView.setSatellite(satelliteView);

		// Overlays draw in list order, so the touch overlay and the location dot lie under the POI
		// markers added later.
		mapView.getOverlays().add(new MapOverlay());
		mapView.getOverlays().add(myLocation);

		myItinerary = new Itinerary(mapView);

		List<Map> allMaps = mSite.getMaps().getAllMaps();

		List<Tag> tags = new ArrayList<Tag>();

		for (int i = 0; i < allMaps.size(); i++) {
			tags.addAll(allMaps.get(i).getTags());
		}

		waypoints = mSite.getWaypoints().getListWaypoints();
		mWaypoints = new ArrayList<Waypoint>();

		// Each waypoint is compared with every tag, so a waypoint linked by two PoiLink tags is
		// added twice and gets two markers.
		for (int i = 0; i < waypoints.size(); i++) {
			for (int j = 0; j < tags.size(); j++) {
				TagLink link = tags.get(j).getLink();

				if (link instanceof PoiLink) {
					PoiLink pl = (PoiLink) link;

					if (waypoints.get(i).getPoiCode() == pl.getPoi())
						mWaypoints.add(waypoints.get(i));
				}
			}
		}

		// A saved center means the activity is being recreated, so its viewport is restored
		// instead of reframing the first map.
		if (savedInstanceState != null && savedInstanceState.containsKey("LatE6Center")) {
			GeoPoint point = new GeoPoint(savedInstanceState.getInt("LatE6Center"), savedInstanceState.getInt("LongE6Center"));
			mc.animateTo(point);
			// The span keys hold a third of the old visible span, as written in
			// onSaveInstanceState.
			mc.zoomToSpan(savedInstanceState.getInt("LatE6Span"), savedInstanceState.getInt("LongE6Span"));
		} else {

			// Point to the center of the map
			double minLat = allMaps.get(0).getBottomLeft().getLatitude();
			double minLong = allMaps.get(0).getBottomLeft().getLongitude();
			double maxLat = allMaps.get(0).getTopLeft().getLatitude();
			double maxLong = allMaps.get(0).getBottomRight().getLongitude();
			// The center is the midpoint of the first map's corners in microdegrees, e.g.
			// latitudes 48.00 and 48.02 give 48010000, and the span of 0.02 degrees gives 20000.
			GeoPoint point = new GeoPoint((int) ((maxLat + minLat) / 2.0 * 1E6), (int) ((maxLong + minLong) / 2.0 * 1E6));
			Log.i("", "zoom init latitude: " + point.getLatitudeE6() + " / longitute: " + point.getLongitudeE6());
			mc.animateTo(point);
			Log.i("", "zoom init : " + (int) ((maxLat - minLat) * 1E6) + " / " + (int) ((maxLong - minLong) * 1E6));
			// Zoom on fit with the map
			mc.zoomToSpan((int) ((maxLat - minLat) * 1E6), (int) ((maxLong - minLong) * 1E6));
		}

		Drawable marker;
		for (int i = 0; i < mWaypoints.size(); i++) {
			Boolean shade = false;
			for (int sh = 0; sh < shadePOIs.size(); sh++) {
				// The marker is grayed when this POI's code is in the shade list restored from
				// saved state.
				if (shadePOIs.get(sh) == mWaypoints.get(i).getPoiCode()) {
					shade = true;
				}
			}

			if (shade) {
				// Decoding the resource afresh gives a separate grayscale copy for this marker
				// only.
				Bitmap bmpShade = toGrayscale(BitmapFactory.decodeResource(getResources(), R.drawable.default_button_hd));
				marker = new BitmapDrawable(getResources(), bmpShade);
			} else {
				marker = getResources().getDrawable(R.drawable.default_button_hd);
			}

			// The marker height sets how far the balloon is raised and where the code label sits
			// in the overlay.
			int markerHeight = ((BitmapDrawable) marker).getBitmap().getHeight();

			// A new overlay is made per waypoint, each holding a single item and added to the map
			// below.
			myPOIs = new GoogleMyItemizedOverlay(marker, this, mSite, mapView, markerHeight, shadePOIs, myItinerary);

			// Create locations of interest
			Location loc = mWaypoints.get(i).getPosition();
			// Degrees become microdegree ints truncated toward zero, e.g. 48.1234567 becomes
			// 48123456.
			GeoPoint p = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
			String titlePoi = mSite.getData().getPoi(mWaypoints.get(i).getPoiCode()).getTitle();
			// The POI code is kept on the item so the overlay can label, shade and open it.
			GoogleMyOverlayItem poi = new GoogleMyOverlayItem(p, titlePoi, this.getResources().getString(R.string.BalloonSnippet), mWaypoints.get(i).getPoiCode());

			myPOIs.addOverlay(poi);
			mapView.getOverlays().add(myPOIs);

		}

	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size, drawn through a color matrix with
	 * saturation 0, so each pixel keeps its brightness and loses its color; the source bitmap is
	 * not changed.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Disabled in onPause
		myLocation.enableMyLocation();
		myLocation.enableCompass();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (lm != null) {

			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// GPS and network both report to onLocationChanged at most every 10 s with no
				// minimum distance; a provider that is off now is not listened to until the next
				// onResume.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0, this);
			}

			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 0, this);
			}
		}

		// Unless the site locks rotation, the system is again left to choose the screen
		// orientation.
		if (!mSite.getConf().isSiteDisableRotationMenu()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * With kill-on-back, it finishes the parent activity and ends the process, after an OK in the
	 * dialog when confirmation is on; otherwise it sends the user to the home screen and leaves
	 * this activity in place.
	 */
	public void onBackPressed() {

		if (mSite.getConf().isSiteBackButtonKillApp()) {
			if (mSite.getConf().isSiteBackButtonAskConfirmation()) {
				// If the activity is set as entry point, this event close
				// the application
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							getParent().finish();
							System.exit(0);
							break;

						// Cancel only closes the dialog.
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getResources().getString(R.string.Dialog_confirmQuit))
						.setPositiveButton(this.getResources().getString(R.string.Dialog_Ok), dialogClickListener).setNegativeButton(this.getResources().getString(R.string.Dialog_Cancel), dialogClickListener)
						.show();
			} else {
				getParent().finish();
				System.exit(0);
			}
		} else {
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(setIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The manager is null until the first onResume.
		if (lm != null)
			lm.removeUpdates(this);
		myLocation.disableMyLocation();
		myLocation.disableCompass();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (lm != null)
			lm.removeUpdates(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// store POIs listened
		savedInstanceState.putIntegerArrayList("ShadePOIs", shadePOIs);
		savedInstanceState.putBoolean("PosFollowing", positionFollowing);
		savedInstanceState.putBoolean("SatView", satelliteView);
		// The viewport is stored as a center and spans in microdegrees.
		savedInstanceState.putInt("LatE6Center", mapView.getMapCenter().getLatitudeE6());
		savedInstanceState.putInt("LongE6Center", mapView.getMapCenter().getLongitudeE6());
		// Only a third of each span is stored, so zoomToSpan on restore asks for a view a third as
		// wide, e.g. a span of 30000 is saved as 10000.
		savedInstanceState.putInt("LatE6Span", mapView.getLatitudeSpan() / 3);
		savedInstanceState.putInt("LongE6Span", mapView.getLongitudeSpan() / 3);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_KILLAPP, 1, R.string.Menu_KillAppTitle);
		// Titles name the action the item will take, the opposite of the current state.
		if (positionFollowing) {
			menu.add(0, MENU_FOLLOW_POS, 2, R.string.Map_followPosition_disable);
		} else {
			menu.add(0, MENU_FOLLOW_POS, 2, R.string.Map_followPosition_enable);
		}

		if (satelliteView) {
			menu.add(0, MENU_SAT_VIEW, 3, R.string.Map_satelliteView_disable);
		} else {
			menu.add(0, MENU_SAT_VIEW, 3, R.string.Map_satelliteView_enable);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ok = true;

		switch (item.getItemId()) {

		case MENU_KILLAPP:
			finish();
			break;

		case MENU_FOLLOW_POS:
			// The menu is built once, so each toggle also rewrites its own title to the opposite
			// action.
			if (positionFollowing) {
				item.setTitle(R.string.Map_followPosition_enable);
				positionFollowing = false;
			} else {
				item.setTitle(R.string.Map_followPosition_disable);
				positionFollowing = true;
			}
			break;

		case MENU_SAT_VIEW:
			if (satelliteView) {
				mapView.setSatellite(false);
				item.setTitle(R.string.Map_satelliteView_enable);
				satelliteView = false;
			} else {
				mapView.setSatellite(true);
				item.setTitle(R.string.Map_satelliteView_disable);
				satelliteView = true;
			}
			break;

		default:
			// Any other id goes to the default handling.
			ok = super.onOptionsItemSelected(item);
		}

		return ok;
	}

	// LocationListener implementation
	@Override
	public void onLocationChanged(Location location) {
		// With following off, fixes are ignored entirely, so the route origin A also stops
		// updating.
		if (positionFollowing) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			Toast.makeText(getBaseContext(), "Location change to : Latitude = " + lat + " Longitude = " + lng, Toast.LENGTH_SHORT).show();

			GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			mc.animateTo(p);
			// Calling setCenter right after animateTo puts the map on the point at once.
			mc.setCenter(p);

			// The next balloon tap routes from this fix.
			myItinerary.A = p;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Returns false when the connectivity service or its Wi-Fi info is missing; otherwise it
	 * returns whether Wi-Fi is connected.
	 */
	private static boolean isWifiConnected(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * Same check as isWifiConnected, for the mobile network.
	 */
	private static boolean is3GConnected(Context context) {

		boolean ret = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;

		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}
		if (networkInfo != null) {
			ret = networkInfo.isConnected();
		}

		return ret;
	}

	/**
	 * Closes the open balloon when the map is tapped rather than dragged.
	 */
	class MapOverlay extends Overlay {

		private float x;
		private float y;

		public boolean onTouchEvent(MotionEvent event, MapView map) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				// The down position is kept to compare with the lift position.
				x = event.getX();
				y = event.getY();

				break;

			}

			case MotionEvent.ACTION_UP:

				// A lift more than 3 px from the down point on either axis counts as a drag and
				// does nothing.
				if ((Math.abs(event.getX() - x) > 3) || (Math.abs(event.getY() - y) > 3)) {
				} else {
					// Close the opened bubble (each overlay closes every waypoint's); with no
					// waypoint there is none
					if (myPOIs != null)
						myPOIs.hideAllBalloons();
				}
				break;
			}

			// Returning false leaves the event to the other overlays and to map panning.
			return false;
		}
	}

}
