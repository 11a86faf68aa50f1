// Stand-in for the outside web services the app calls (served by LbsServer on port 80 through stubs/hosts):
// Baidu's GPS->BD-09 coordinate conversion (api.map.baidu.com/ag/coord/convert), Google's reverse geocoding
// (maps.google.com/maps/api/geocode/json) and Google's directions XML (maps.google.com/maps/api/directions/xml).
// Every answer is computed from the coordinates in the request.
package lbsstub;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebMaps {
	/** ?from=0&to=N&x=<lon>&y=<lat> -> {"error":0,"x":base64(BD-09 longitude),"y":base64(BD-09 latitude)}. */
	static JSONObject baiduConvert(Map<String, String> q) throws JSONException {
		double lon, lat;
		try {
			lon = Double.parseDouble(q.get("x"));
			lat = Double.parseDouble(q.get("y"));
		} catch (RuntimeException e) {
			return new JSONObject().put("error", 1);
		}
		LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lon)).convert();
		return new JSONObject().put("error", 0).put("x", base64(Double.toString(bd.longitude))).put("y", base64(Double.toString(bd.latitude)));
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** ?latlng=<lat>,<lon> -> {"status":"OK","results":[{"formatted_address":...}]} naming the place by its coordinates. */
	static JSONObject geocode(Map<String, String> q) throws JSONException {
		double[] p = point(q.get("latlng"));
		if (p == null) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		}
		// Google's geocoder answers with a street address, while this stub only prints the
		// coordinates with hemisphere letters: latlng=-33.86,151.2 gives "33.86000 S, 151.20000
		// E".
		String address = String.format(Locale.US, "%.5f %s, %.5f %s", Math.abs(p[0]), p[0] < 0 ? "S" : "N", Math.abs(p[1]), p[1] < 0 ? "W" : "E");
		return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("formatted_address", address)));
	}

	/** ?origin=<lat>,<lon>&destination=<lat>,<lon> -> a route in straight steps from origin to destination. */
	static String directions(Map<String, String> q) {
		double[] from = point(q.get("origin")), to = point(q.get("destination"));
		if (from == null || to == null) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n";
		}
		StringBuilder points = new StringBuilder();
		int steps = 4, lastLat = 0, lastLon = 0;
		for (int i = 0; i <= steps; i++) {
			int lat = (int) Math.round((from[0] + (to[0] - from[0]) * i / steps) * 1e5);
			int lon = (int) Math.round((from[1] + (to[1] - from[1]) * i / steps) * 1e5);
			encode(points, lat - lastLat);
			encode(points, lon - lastLon);
			lastLat = lat;
			lastLon = lon;
		}
		long meters = Math.round(distance(from[0], from[1], to[0], to[1]));
		// Google's directions follow roads and report steps and durations, while this stub gives
		// one leg with only a great-circle distance and a straight polyline of five evenly spaced
		// points, from origin to destination.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n"
				+ "  <summary>Straight route</summary>\n  <leg>\n   <distance>\n    <value>" + meters + "</value>\n    <text>" + meters
				+ " m</text>\n   </distance>\n  </leg>\n  <overview_polyline>\n   <points>" + points + "</points>\n  </overview_polyline>\n"
				+ " </route>\n</DirectionsResponse>\n";
	}

	/** One value of Google's encoded polyline format (what GMapLocation.decodePoly reads). */
	private static void encode(StringBuilder out, int value) {
		int v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	private static double[] point(String latlng) {
		try {
			String[] p = latlng.split(",");
			return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
