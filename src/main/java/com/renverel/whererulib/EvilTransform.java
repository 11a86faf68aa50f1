/*
 * Pure static coordinate math with no state. transform first tests the point against a
 * latitude/longitude box and returns it as-is when outside. Otherwise it evaluates two offset
 * functions around a fixed reference point and converts their results into degree offsets that
 * depend on latitude.
 */
package com.renverel.whererulib;

/**
 * WGS-84 to GCJ-02, the offset coordinates the Google map uses inside China. Points outside
 * China are returned unchanged.
 */
public class EvilTransform {
	private static final double pi = 3.14159265358979324;
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;

	public static class EPoint {
		public double lat;
		public double lon;
	}

	/**
	 * Always returns a new EPoint and never modifies the caller's values.
	 */
	public static EPoint transform(double wgLat, double wgLon) {
		EPoint p = new EPoint();
		if (outOfChina(wgLat, wgLon)) {
			p.lat = wgLat;
			p.lon = wgLon;
			return p;
		}
		// Both offset functions take the point's offset from longitude 105 and latitude 35 as x
		// and y.
		double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Turns the raw offsets into degrees using the constants a and ee and the sine and cosine
		// of the latitude. The longitude term divides by cos(radLat), so it grows as the latitude
		// rises.
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		p.lat = wgLat + dLat;
		p.lon = wgLon + dLon;
		return p;
	}

	/**
	 * A plain rectangle test. For example, lat 48.85 and lon 2.35 fails on lon < 72.004 and is
	 * returned unchanged by transform.
	 */
	private static boolean outOfChina(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347)
			return true;
		if (lat < 0.8293 || lat > 55.8271)
			return true;
		return false;
	}

	/**
	 * A polynomial in x and y plus three sine series. transformLon below has the same shape but
	 * different coefficients.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}
}
