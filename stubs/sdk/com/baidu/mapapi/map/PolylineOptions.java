// Stand-in for the Baidu map SDK's PolylineOptions: points, width (px) and colour of a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
	private List<LatLng> mPoints = new ArrayList<LatLng>();
	private int mWidth = 5;
	private int mColor = 0xff000000;

	public PolylineOptions points(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions width(int width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Polyline(mPoints, mWidth, mColor);
	}
}
