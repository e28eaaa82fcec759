// Stands in for the directions service that googlemap/Itinerary asks (maps/api/directions/json):
// computes a walking route from the query's origin and destination (first along the origin's
// latitude, then along the destination's longitude, each leg cut into steps) and writes it as a
// Directions JSON reply with the standard encoded polylines. Used by DataServer.
package dataserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Directions-style JSON reply for a walking route from the query's origin and
 * destination. The route is an L-shaped path through one corner, cut into steps, with haversine
 * distances and encoded polylines.
 */
class Directions {
	private static final int STEPS_PER_LEG = 2;
	private static final double WALK_SPEED = 1.3; // m/s

	static String reply(String rawQuery) {
		double[] origin = null, dest = null;
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] kv = pair.split("=", 2);
			// Only origin and destination are read, and only as "lat,lng". Unlike the Directions
			// API, a place name or address gives INVALID_REQUEST. Mode and key are ignored, so the
			// reply is always walking, where the API defaults to driving.
			if (kv.length == 2 && kv[0].equals("origin"))
				origin = latLng(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			else if (kv.length == 2 && kv[0].equals("destination"))
				dest = latLng(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		if (origin == null || dest == null)
			return "{\n \"routes\" : [],\n \"status\" : \"INVALID_REQUEST\"\n}\n";
		// the path: origin, corner, destination, each leg cut into steps
		double[] corner = {origin[0], dest[1]};
		List<double[]> points = new ArrayList<double[]>();
		points.add(origin);
		for (double[][] leg : new double[][][] {{origin, corner}, {corner, dest}})
			for (int i = 1; i <= STEPS_PER_LEG; i++) {
				double f = (double) i / STEPS_PER_LEG;
				points.add(new double[] {leg[0][0] + (leg[1][0] - leg[0][0]) * f, leg[0][1] + (leg[1][1] - leg[0][1]) * f});
			}
		StringBuilder steps = new StringBuilder();
		long total = 0;
		for (int i = 1; i < points.size(); i++) {
			double[] a = points.get(i - 1), b = points.get(i);
			long d = Math.round(distance(a, b));
			total += d;
			String heading = a[0] == b[0] ? (b[1] >= a[1] ? "east" : "west") : (b[0] >= a[0] ? "north" : "south");
			steps.append(i > 1 ? ",\n" : "").append("{ \"distance\" : ").append(value(d + " m", d))
					.append(", \"duration\" : ").append(value(Math.round(d / WALK_SPEED / 60) + " mins", Math.round(d / WALK_SPEED)))
					.append(", \"start_location\" : ").append(loc(a)).append(", \"end_location\" : ").append(loc(b))
					.append(", \"html_instructions\" : \"Head <b>").append(heading).append("</b>\"")
					.append(", \"polyline\" : { \"points\" : \"").append(esc(encode(List.of(a, b)))).append("\" }")
					.append(", \"travel_mode\" : \"WALKING\" }");
		}
		String leg = "{ \"distance\" : " + value(total + " m", total) + ", \"duration\" : " + value(Math.round(total / WALK_SPEED / 60) + " mins", Math.round(total / WALK_SPEED))
				+ ", \"start_address\" : \"" + loc2(origin) + "\", \"end_address\" : \"" + loc2(dest) + "\""
				+ ", \"start_location\" : " + loc(origin) + ", \"end_location\" : " + loc(dest) + ",\n \"steps\" : [\n" + steps + "\n] }";
		String bounds = "{ \"northeast\" : " + loc(new double[] {Math.max(origin[0], dest[0]), Math.max(origin[1], dest[1])})
				+ ", \"southwest\" : " + loc(new double[] {Math.min(origin[0], dest[0]), Math.min(origin[1], dest[1])}) + " }";
		return "{\n \"routes\" : [ {\n \"bounds\" : " + bounds + ",\n \"copyrights\" : \"Data server stand-in\",\n \"legs\" : [ " + leg
				+ " ],\n \"overview_polyline\" : { \"points\" : \"" + esc(encode(points)) + "\" },\n \"summary\" : \"\",\n \"warnings\" : [],\n \"waypoint_order\" : []\n } ],\n \"status\" : \"OK\"\n}\n";
	}

	private static double[] latLng(String s) {
		String[] p = s.split(",");
		try {
			return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** The standard encoded polyline algorithm (1e5 precision, deltas, 5-bit chunks + 63). */
	static String encode(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
				long v = delta < 0 ? ~(delta << 1) : delta << 1;
				while (v >= 0x20) {
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String loc(double[] p) {
		return String.format(Locale.ROOT, "{ \"lat\" : %.6f, \"lng\" : %.6f }", p[0], p[1]);
	}

	private static String loc2(double[] p) {
		return String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]);
	}

	private static String value(String text, long v) {
		return "{ \"text\" : \"" + text + "\", \"value\" : " + v + " }";
	}
}
