// Stand-in for the Baidu map SDK's Circle: a filled, outlined circle of a radius in metres.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Draws the fill, then the outline on top; metres of radius become pixels at the centre's
 * latitude.
 */
public final class Circle extends Overlay {
	private final LatLng mCenter;
	private final int mRadius;
	private final int mFillColor;
	private final Stroke mStroke;

	Circle(LatLng center, int radius, int fillColor, Stroke stroke) {
		mCenter = center;
		mRadius = radius;
		mFillColor = fillColor;
		mStroke = stroke;
	}

	@Override
	void draw(Canvas canvas, Projection projection, Context context) {
		Point p = projection.toScreenLocation(mCenter);
		float r = (float) projection.metersToPixels(mRadius, mCenter.latitude);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mFillColor);
		canvas.drawCircle(p.x, p.y, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStroke.strokeWidth);
		paint.setColor(mStroke.color);
		canvas.drawCircle(p.x, p.y, r, paint);
	}
}
