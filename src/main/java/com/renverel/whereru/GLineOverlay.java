/*
 * Draws a path through a list of geographic points on a Google Maps view, one segment at a time,
 * with chevron stamps and rounded corners. Each draw projects every point to pixels and carries
 * over its cell flag. When base stations are included, each consecutive pair forms a segment,
 * drawn red if either end is a cell point and blue otherwise. When they are excluded, cell points
 * are skipped and each non-cell point joins the next non-cell point. The following flag only
 * changes which way the chevrons face.
 */
package com.renverel.whereru;

import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class GLineOverlay extends Overlay {
    /**
     * Point of the line with cell flag
     */
    public static class MyGeoPoint {
        public GeoPoint geoPoint;
        public long status;
        /**
         * Flagged points are either skipped or make their segments red, depending on
         * mIsIncludeBaseStationInPath.
         */
        public boolean bCellPoint = false;
    }

    /**
     * A pixel-space copy of a point, rebuilt on every draw because the projection changes as the
     * map moves.
     */
    private class MyPoint {
        public Point point;
        public boolean bCellPoint = false;
    }

    private boolean mIsFollowing = false;
    /**
     * Defaults to true; only the three-argument constructor can clear it, and only when not
     * following.
     */
    private boolean mIsIncludeBaseStationInPath = true;
    private List<MyGeoPoint> linePoints = new ArrayList<MyGeoPoint>();

    /**
     * @param points     Set of the points(Geographic)
     * @param bFollowing The path dash effect for Reader(can be followed)
     */
    public GLineOverlay(final List<MyGeoPoint> points, boolean bFollowing) {
        super();
        // Only the references are copied, so later changes to the caller's list do not affect this
        // overlay, but the point objects are shared.
        linePoints.addAll(points);
        mIsFollowing = bFollowing;
    }

    /**
     * @param points     Set of the points(Geographic)
     * @param bFollowing The path dash effect for Reader(can be followed)
     */
    public GLineOverlay(final List<MyGeoPoint> points, boolean bFollowing, boolean isIncludeBaseStationInPath) {
        super();
        linePoints.addAll(points);
        mIsFollowing = bFollowing;
        // When following, the base-station argument is ignored and cell points stay in the path.
        if(!bFollowing) {
            if(!isIncludeBaseStationInPath) {
                mIsIncludeBaseStationInPath = false;
            }
        }
    }

    /**
     * Clear all points of line
     */
    public void clear() {
        linePoints.clear();
    }

    /**
     * Draw the path dash effect for the Reader can be followed
     *
     * @return The dash path of line
     */
    private Path	makePathDashFollowing() {
        // The shape's tip is at (12,0) on the +x side. Under ROTATE, +x follows the path
        // direction, so these chevrons point toward later points.
        Path p = new Path();
        p.moveTo(4, 0);
        p.lineTo(0, 4);
        p.lineTo(8, 4);
        p.lineTo(12, 0);
        p.lineTo(8, -4);
        p.lineTo(0, -4);
        return p;
    }

    /**
     * Draw the path dash effect for the Reader can follow
     *
     * @return The dash path of line
     */
    private Path makePathDash() {
        // The tip sits at (0,0) with the notch at (8,0), so these chevrons point back toward
        // earlier points.
        Path p = new Path();
        p.moveTo(8, 0);
        p.lineTo(12, 4);
        p.lineTo(4, 4);
        p.lineTo(0, 0);
        p.lineTo(4, -4);
        p.lineTo(12, -4);
        return p;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        Paint paint = new Paint();
        paint.setColor(0x880000ff);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);

        Projection projection = mapView.getProjection();

        List<MyPoint> pointList = new ArrayList<MyPoint>();
        for (int i = 0; i < linePoints.size(); i++) {
            MyPoint myPoint = new MyPoint();
            myPoint.point = new Point();
            projection.toPixels(linePoints.get(i).geoPoint, myPoint.point);
            myPoint.bCellPoint = linePoints.get(i).bCellPoint;
            pointList.add(myPoint);
        }

        // ComposePathEffect applies this inner effect first, rounding corners with radius 10
        // before the chevrons are stamped.
        PathEffect cornerEffect = new CornerPathEffect(10);
        PathEffect chevronEffect = null;
        if (!mIsFollowing) { //Path dash effect for Reader
            // A stamp every 14 pixels with phase 1, each one rotated to the path's tangent.
            chevronEffect = new PathDashPathEffect(makePathDash(), 14, 1, PathDashPathEffect.Style.ROTATE);
        } else {//Path dash effect for Consumer
            chevronEffect = new PathDashPathEffect(makePathDashFollowing(), 14, 1, PathDashPathEffect.Style.ROTATE);
        }
        PathEffect pathEffect = new ComposePathEffect(chevronEffect, cornerEffect);

        int i = 0;
        while (i < pointList.size()) {
            // Every segment needs a following point, so an empty list or a single point draws
            // nothing.
            if (i == pointList.size() - 1) { //The last point
                break;
            }

            if (!mIsIncludeBaseStationInPath) {
                if (pointList.get(i).bCellPoint) {
                    i++;
                    continue;
                }
            }

            Path path = new Path();
            path.moveTo(pointList.get(i).point.x, pointList.get(i).point.y);

            if (!mIsIncludeBaseStationInPath) {
                // Finds the next non-cell point; for example, flags [false,true,true,false] give
                // one segment from 0 to 3, after which i=3 ends the loop.
                int firstIndex = -1;
                for (int j = i + 1; j < pointList.size(); j++) {
                    if (!pointList.get(j).bCellPoint) {
                        firstIndex = j;
                        break;
                    }
                }
                if (firstIndex == -1) {
                    // With no non-cell point left there are no more segments, so draw ends.
                    return ;
                }
                path.lineTo(pointList.get(firstIndex).point.x, pointList.get(firstIndex).point.y);
                // Both ends are non-cell here, so the segment is always blue.
                paint.setColor(0x880000ff);
                i = firstIndex;
            } else {
                path.lineTo(pointList.get(i + 1).point.x, pointList.get(i + 1).point.y);
                // For example, flags [false,true,false] give segments 0→1 and 1→2, and both are
                // red.
                if (pointList.get(i).bCellPoint || pointList.get(i + 1).bCellPoint) { //Cell point, draw color for red
                    paint.setColor(0x88f80000);
                } else {
                    paint.setColor(0x880000ff);
                }
                i++;
            }

            paint.setPathEffect(pathEffect);
            canvas.drawPath(path, paint);
        }
    }
}
