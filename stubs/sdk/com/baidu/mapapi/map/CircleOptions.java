// Stand-in for the Baidu map SDK's CircleOptions: centre, radius in metres, fill and stroke.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Chained setters collect the circle's settings; createOverlay copies them into a Circle.
 */
public final class CircleOptions extends OverlayOptions {
	private LatLng mCenter = null;
	private int mRadius = 0;
	private int mFillColor = 0xff000000;
	private Stroke mStroke = new Stroke(5, 0xff000000);

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		mStroke = stroke;
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Circle(mCenter, mRadius, mFillColor, mStroke);
	}
}
