// Shared by the Google and Baidu map stand-ins: Web-Mercator with 256 px tiles, the world being
// 256 * 2^zoom pixels wide (earth radius 6378137 m).
package mapstub;

public final class Mercator {
	public static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
	private static final double MAX_LAT = 85.05112878;

	private Mercator() {
	}

	public static double worldSize(double zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	public static double lonToX(double lon, double size) {
		return (lon + 180.0) / 360.0 * size;
	}

	public static double latToY(double lat, double size) {
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	public static double xToLon(double x, double size) {
		return x / size * 360.0 - 180.0;
	}

	public static double yToLat(double y, double size) {
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / size) * 2 * Math.PI)) - Math.PI / 2);
	}
}
