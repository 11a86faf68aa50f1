// Stand-in for the Google Maps v1 add-on's Overlay: something drawn over a MapView that may
// take its touches. MapView calls draw for each overlay, and onTouchEvent / onTap from the
// last added to the first until one returns true.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
