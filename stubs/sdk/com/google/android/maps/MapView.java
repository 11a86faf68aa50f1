// Stand-in for the Google Maps v1 add-on's MapView: no tiles. The view keeps a centre
// (GeoPoint) and an integer zoom level; positions use web-Mercator with 256 px tiles, so the
// world is 256 * 2^zoom pixels wide and the centre sits in the middle of the view. It draws a
// plain background and then its overlays; children (pop views) are placed with their bottom
// centre on MapView.LayoutParams.point. Dragging pans the map; a tap goes to the overlays'
// onTap, the last added first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import static mapstub.Mercator.*;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** Where the child's bottom centre goes; null puts the child at the top left. */
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point) {
			super(width, height);
			this.point = point;
		}
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	// Plain background without tiles: there is nothing to switch for these.
	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return mZoom;
	}

	/** Largest zoom at which the spans, around the current centre, fit in the view. */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			// Not laid out yet: the map fills the screen in the app's layouts.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		double lat = mCenter.getLatitudeE6() / 1E6;
		double latSpan = latSpanE6 / 1E6;
		double lonSpan = lonSpanE6 / 1E6;
		int zoom = MIN_ZOOM;
		for (int z = MAX_ZOOM; z > MIN_ZOOM; z--) {
			double size = worldSize(z);
			double dx = lonSpan / 360.0 * size;
			double dy = Math.abs(latToY(lat - latSpan / 2, size) - latToY(lat + latSpan / 2, size));
			if (dx <= w && dy <= h) {
				zoom = z;
				break;
			}
		}
		setZoom(zoom);
	}


	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize(mZoom);
			double x = lonToX(in.getLongitudeE6() / 1E6, size) - lonToX(mCenter.getLongitudeE6() / 1E6, size);
			double y = latToY(in.getLatitudeE6() / 1E6, size) - latToY(mCenter.getLatitudeE6() / 1E6, size);
			out.set((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize(mZoom);
			double wx = lonToX(mCenter.getLongitudeE6() / 1E6, size) + x - getWidth() / 2.0;
			double wy = latToY(mCenter.getLatitudeE6() / 1E6, size) + y - getHeight() / 2.0;
			return new GeoPoint((int) Math.round(yToLat(wy, size) * 1E6), (int) Math.round(xToLon(wx, size) * 1E6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EARTH_CIRCUMFERENCE * worldSize(mZoom));
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			GeoPoint point = ((LayoutParams) child.getLayoutParams()).point;
			if (point != null) {
				mProjection.toPixels(point, pt);
			} else {
				pt.set(w / 2, h);
			}
			child.layout(pt.x - w / 2, pt.y - h, pt.x - w / 2 + w, pt.y);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xffe8e4d8);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop) {
				mDragging = true;
			}
			if (mDragging) {
				setCenter(mProjection.fromPixels(Math.round(getWidth() / 2.0f + mLastX - x),
						Math.round(getHeight() / 2.0f + mLastY - y)));
				mLastX = x;
				mLastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = mProjection.fromPixels((int) x, (int) y);
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
