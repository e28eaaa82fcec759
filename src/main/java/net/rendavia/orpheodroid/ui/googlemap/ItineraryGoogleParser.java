package net.rendavia.orpheodroid.ui.googlemap;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a Google Directions JSON reply: the first route's overview polyline (the standard encoded
 * polyline) becomes the route's points. No route, or a reply that cannot be read, gives null.
 */
public class ItineraryGoogleParser extends ItineraryXMLParser implements ItineraryParser {

	public ItineraryGoogleParser(String feedUrl) {
		super(feedUrl);
	}

	@Override
	public ItineraryRoute parse() {
		InputStream in = getInputStream();
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			JSONArray routes = json.getJSONArray("routes");
			if (routes.length() == 0) {
				Log.e("DEBUG", "no route: " + json.optString("status"));
				return null;
			}
			String encoded = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
			ItineraryRoute route = new ItineraryRoute();
			decodePolyline(encoded, route);
			return route;
		} catch (Exception e) {
			Log.e("DEBUG", "directions reply not read: " + e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The encoded polyline algorithm: each latitude and longitude (in 1e-5 degrees) is the delta to
	 * the previous one, zig-zag signed, in 5-bit chunks offset by 63, a set 0x20 bit meaning more
	 * chunks follow.
	 */
	private static void decodePolyline(String encoded, ItineraryRoute route) {
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			route.addPoint(new GeoPoint(lat * 10, lng * 10));
		}
	}
}
