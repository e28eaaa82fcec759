package net.rendavia.orpheodroid.ui.googlemap;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import net.rendavia.orpheodroid.R;

/**
 * Route from A, the user's followed position, to B, the tapped POI, drawn as a map overlay.
 */
public class Itinerary {
	
	public GeoPoint A;
	public GeoPoint B;
	public int color = Color.BLUE;
	
	private ItineraryRouteOverlay routeOverlay;
	private ItineraryRoute route;
	
	
	private MapView mMapView;
		
	public Itinerary(MapView map){
	
		mMapView = map;
		
	}
	
	public void draw()
	{	
		// The directions are asked for off the UI thread, where Android allows no network access
		new AsyncTask<Void, Void, ItineraryRoute>() {
			@Override
			protected ItineraryRoute doInBackground(Void... params) {
				return directions(A, B);
			}

			@Override
			protected void onPostExecute(ItineraryRoute result) {
				if (routeOverlay != null){
					//an itinerary is already drawing
					// remove it
					mMapView.getOverlays().remove(routeOverlay);
				}
				
				// A null result, including when A is unset and building the URL throws, leaves no new
				// route drawn, and the user is told.
				route = result;
				if (route != null)
				{
			
					routeOverlay = new ItineraryRouteOverlay(route, Color.BLUE);
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
				}
				else
					Toast.makeText(mMapView.getContext(), R.string.LoadingErrorMessage, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
	
	private ItineraryRoute directions(GeoPoint start, GeoPoint dest)
	{
		ItineraryRoute result = null;
		
		String urlJSON = "http://maps.google.com/maps/api/directions/json?";
		String url = urlJSON;
		try {
			StringBuffer sBuf = new StringBuffer(url);
			sBuf.append("origin=");
			// Microdegrees back to degrees: 48100000 becomes 48.1.
			sBuf.append(start.getLatitudeE6() / 1E6);
			sBuf.append(',');
			sBuf.append(start.getLongitudeE6() / 1E6);
			
			sBuf.append("&mode=walking");
			
			sBuf.append("&destination=");
			sBuf.append(dest.getLatitudeE6() / 1E6);
			sBuf.append(',');
			sBuf.append(dest.getLongitudeE6()/ 1E6);
			sBuf.append("&sensor=true");
			
			ItineraryParser parser = new ItineraryGoogleParser(sBuf.toString());
			result = parser.parse();
		}catch(Exception e) {
			Log.e("Itinerary", "Directions failed", e);
		}
		
		return result;
	}

}
