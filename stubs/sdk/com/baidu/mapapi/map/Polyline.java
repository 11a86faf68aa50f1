// Stand-in for the Baidu map SDK's Polyline: straight segments through its points.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Joins the projected points into one path and strokes it with round caps and joins.
 */
public final class Polyline extends Overlay {
	private final List<LatLng> mPoints;
	private final int mWidth;
	private final int mColor;

	Polyline(List<LatLng> points, int width, int color) {
		mPoints = points;
		mWidth = width;
		mColor = color;
	}

	@Override
	void draw(Canvas canvas, Projection projection, Context context) {
		Path path = new Path();
		for (int i = 0; i < mPoints.size(); i++) {
			Point p = projection.toScreenLocation(mPoints.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(mWidth);
		paint.setColor(mColor);
		canvas.drawPath(path, paint);
	}
}
