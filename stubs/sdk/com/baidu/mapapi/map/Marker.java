// Stand-in for the Baidu map SDK's Marker: an icon whose bottom centre is on its position;
// carries the caller's extra info Bundle.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private Bundle mExtraInfo = null;

	Marker(LatLng position, BitmapDescriptor icon) {
		mPosition = position;
		mIcon = icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}

	@Override
	void draw(Canvas canvas, Projection projection, Context context) {
		Bitmap bitmap = mIcon.getBitmap(context);
		Point p = projection.toScreenLocation(mPosition);
		canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2, p.y - bitmap.getHeight(), null);
	}

	/** Whether screen point (x, y) falls on the icon. */
	boolean hit(Projection projection, Context context, float x, float y) {
		Bitmap bitmap = mIcon.getBitmap(context);
		Point p = projection.toScreenLocation(mPosition);
		int left = p.x - bitmap.getWidth() / 2;
		int top = p.y - bitmap.getHeight();
		return x >= left && x < left + bitmap.getWidth() && y >= top && y < p.y;
	}
}
