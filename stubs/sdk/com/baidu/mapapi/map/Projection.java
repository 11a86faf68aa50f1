// Stand-in for the Baidu map SDK's Projection: converts between LatLng and the MapView's
// screen pixels for the map's current status. Web-Mercator with 256 px tiles: the world is
// 256 * 2^zoom pixels wide and the status target sits in the middle of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
	private static final double MAX_LAT = 85.05112878;

	private final BaiduMap mMap;
	private final MapView mView;

	Projection(BaiduMap map, MapView view) {
		mMap = map;
		mView = view;
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double lonToX(double lon, double size) {
		return (lon + 180.0) / 360.0 * size;
	}

	private static double latToY(double lat, double size) {
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	public Point toScreenLocation(LatLng latLng) {
		MapStatus status = mMap.getMapStatus();
		double size = worldSize(status.zoom);
		double x = lonToX(latLng.longitude, size) - lonToX(status.target.longitude, size);
		double y = latToY(latLng.latitude, size) - latToY(status.target.latitude, size);
		return new Point((int) Math.round(x + mView.getWidth() / 2.0), (int) Math.round(y + mView.getHeight() / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	LatLng fromScreen(double x, double y) {
		MapStatus status = mMap.getMapStatus();
		double size = worldSize(status.zoom);
		double wx = lonToX(status.target.longitude, size) + x - mView.getWidth() / 2.0;
		double wy = latToY(status.target.latitude, size) + y - mView.getHeight() / 2.0;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(lat, wx / size * 360.0 - 180.0);
	}

	/** Pixels covering the given metres at the given latitude. */
	double metersToPixels(double meters, double latitude) {
		return meters / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))) * worldSize(mMap.getMapStatus().zoom);
	}
}
