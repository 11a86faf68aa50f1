// Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and the
// MapView's screen pixels, for the view's current centre and zoom (MapView holds the maths).
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/** Pixels covering the given metres at the equator for the current zoom. */
	float metersToEquatorPixels(float meters);
}
