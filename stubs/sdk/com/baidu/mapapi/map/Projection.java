// Stand-in for the Baidu map SDK's Projection: converts between LatLng and the MapView's
// screen pixels for the map's current status. Web-Mercator with 256 px tiles: the world is
// 256 * 2^zoom pixels wide and the status target sits in the middle of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import static mapstub.Mercator.*;

public final class Projection {
	private final BaiduMap mMap;
	private final MapView mView;

	Projection(BaiduMap map, MapView view) {
		mMap = map;
		mView = view;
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
		return new LatLng(yToLat(wy, size), xToLon(wx, size));
	}

	/** Pixels covering the given metres at the given latitude. */
	double metersToPixels(double meters, double latitude) {
		return meters / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))) * worldSize(mMap.getMapStatus().zoom);
	}
}
