/*
 * Draws a circular fence on a Google Maps view as a 3-pixel outline followed by a translucent fill
 * of the same circle. The constructor fixes one of two modes. In reader mode the circle stays on
 * the given GeoPoint, and its pixel radius is recomputed from meters at every draw using the
 * current projection and latitude. In the other mode the center follows the map center at each
 * draw, and the radius is a fixed pixel value taken from the screen size. setFenceMode picks the
 * color pair, and touches force a redraw.
 */
package com.renverel.whereru;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class GFenceOverlay extends Overlay {
    private final static String LOG_TAG = "FenceOverlay";
    private int mFenceColor = 0xffff0000;
    private int mFenceFillColor = 0x0fcc0033;
    private GMapActivity mContext = null;
    private Point centerPoint = new Point();
    private GeoPoint centerGeoPoint;
    private double mRadius = 0;
	private double mRadiusMeter = 0;
	private boolean isReader = true; 
    /**
     * @param center The geopoint of fence
     * @param radius The radius of fence in meters
     * @param bFencein The mode of fence
     * @param context The context of application
     * @param bReader The mode of Reader/Consumer
     */
    public GFenceOverlay(GeoPoint center, double radius, boolean bFencein, GMapActivity context, boolean bReader) {
    	super();
    	isReader = bReader;
        centerGeoPoint = center;
        mRadiusMeter = radius;
        mContext = context;
        // Only the non-reader mode needs a pixel radius, so in reader mode mRadius stays 0.
        if(!isReader) {
	        mRadius = getRadiusInPixel();
        }
        setFenceMode(bFencein);
    }
    
    /**
     * Half the smaller screen side minus a 25-pixel margin, using integer division; for example,
     * 1080x1920 gives 1080/2 - 25 = 515.
     */
    private double getRadiusInPixel() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
	    int w = dm.widthPixels;
	    int h = dm.heightPixels;
	    if(w >= h) {
	    	w = h;
	    }
    	return w/2 - 25;
    }
    
    /**
     * metersToEquatorPixels measures the distance at the equator; dividing by cos(latitude) scales
     * it for the map's stretching away from the equator, so at 60 degrees the radius doubles.
     */
    private float metersToRadius(float meters, MapView map, double latitude) {
    	final Projection p = map.getProjection();
    	return (float) (p.metersToEquatorPixels(meters) / Math.cos(Math.toRadians(latitude)));
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        if(!isReader) {
	        // The center tracks the map center, so getFenceGeoPoints returns the center of the
	        // most recent draw.
	        centerGeoPoint = mapView.getMapCenter();
        }
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Projection projection = mapView.getProjection();

        // The centerPoint field is reused as the output buffer instead of allocating a point on
        // each draw.
        projection.toPixels(centerGeoPoint, centerPoint);
        
        paint.setColor(mFenceColor);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        if(isReader) {
        	// getLatitudeE6 is in microdegrees, so dividing by 1E6 gives degrees for the cosine.
        	canvas.drawCircle(centerPoint.x, centerPoint.y, metersToRadius((float)mRadiusMeter, mapView, centerGeoPoint.getLatitudeE6()/1E6), paint);
        }
        else {
        	canvas.drawCircle(centerPoint.x, centerPoint.y, (float)mRadius, paint);
        }
        
        // The fill is drawn after the outline with alpha 0x0f, so the map stays visible inside the
        // fence.
        paint.setColor(mFenceFillColor);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        if(isReader) {
        	canvas.drawCircle(centerPoint.x, centerPoint.y, metersToRadius((float)mRadiusMeter, mapView, centerGeoPoint.getLatitudeE6()/1E6), paint);
        }
        else {
        	canvas.drawCircle(centerPoint.x, centerPoint.y, (float)mRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Invalidating on every touch redraws the fence while the map pans, and returning super's
        // result leaves the gesture to the map.
        mapView.invalidate();
        return (super.onTouchEvent(event, mapView));
    }

    public GeoPoint getFenceGeoPoints() {
        return centerGeoPoint;
    }

    /**
     * This is in pixels, not meters, and is 0 in reader mode.
     */
    public double getFenceRadius() {
        return mRadius;
    }

    /**
     * Set the border color and fill color according to the fence mode
     * 
     * @param bFencein The mode of fence
     */
    public void setFenceMode(boolean bFencein) {
        // True selects the red outline and red fill; false selects the blue pair.
        if (bFencein) {
            mFenceColor = 0xffff0000;
            mFenceFillColor = 0x0fcc0033;
        } else {
            mFenceColor = 0xff0000ff;
            mFenceFillColor = 0x0f0033cc;
        }
    }
}
