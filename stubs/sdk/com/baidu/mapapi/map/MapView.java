// Stand-in for the Baidu map SDK's MapView: no tiles. It draws a plain background, then the
// BaiduMap's circles and polylines, markers (bottom centre on their position) and the phone's
// own location, all through the map's Projection; the info window is a child view with its
// bottom centre at its position. Dragging pans the map (reported to the status listener);
// a tap on a marker calls OnMarkerClickListener, elsewhere OnMapClickListener.onMapClick.
// OnMapLoadedCallback runs once the view is first laid out with a size.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class MapView extends ViewGroup {
	private final BaiduMap mMap;
	private boolean mLoaded = false;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing runs in the background, so the life-cycle calls have nothing to do.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void showInfoWindow(final InfoWindow infoWindow) {
		if (infoWindow.mListener != null) {
			infoWindow.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					infoWindow.mListener.onInfoWindowClick();
				}
			});
		}
		addView(infoWindow.mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		InfoWindow infoWindow = mMap.mInfoWindow;
		if (infoWindow != null) {
			View v = infoWindow.mView;
			Point p = mMap.getProjection().toScreenLocation(infoWindow.mPosition);
			int w = v.getMeasuredWidth();
			v.layout(p.x - w / 2, p.y - v.getMeasuredHeight(), p.x - w / 2 + w, p.y);
		}
		if (!mLoaded && getWidth() > 0 && getHeight() > 0) {
			mLoaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (mMap.mMapLoadedCallback != null) {
						mMap.mMapLoadedCallback.onMapLoaded();
					}
				}
			});
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Projection projection = mMap.getProjection();
		canvas.drawColor(0xfff5f3f0);
		ArrayList<Overlay> overlays = new ArrayList<Overlay>(mMap.mOverlays);
		for (Overlay overlay : overlays) {
			if (!(overlay instanceof Marker)) {
				overlay.draw(canvas, projection, getContext());
			}
		}
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				overlay.draw(canvas, projection, getContext());
			}
		}
		MyLocationData data = mMap.mMyLocationData;
		if (mMap.mMyLocationEnabled && data != null) {
			Point p = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
			MyLocationConfiguration config = mMap.mMyLocationConfiguration;
			if (config != null && config.customMarker != null) {
				Bitmap bitmap = config.customMarker.getBitmap(getContext());
				canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2, p.y - bitmap.getHeight() / 2, null);
			} else {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xff1e88e5);
				canvas.drawCircle(p.x, p.y, 8, paint);
			}
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Only one-finger drags and taps are handled in this stub, unlike the Baidu map, which
		// also zooms on a pinch or a double tap; other actions fall through to the plain View
		// handling.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!mDragging && (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop)) {
				mDragging = true;
				if (mMap.mMapStatusChangeListener != null) {
					mMap.mMapStatusChangeListener.onMapStatusChangeStart(mMap.getMapStatus());
				}
			}
			if (mDragging) {
				MapStatus status = mMap.getMapStatus();
				mMap.moveTo(new MapStatus(status.zoom, mMap.getProjection().fromScreen(
						getWidth() / 2.0 + mLastX - x, getHeight() / 2.0 + mLastY - y)));
				mLastX = x;
				mLastY = y;
				if (mMap.mMapStatusChangeListener != null) {
					mMap.mMapStatusChangeListener.onMapStatusChange(mMap.getMapStatus());
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mMap.mMapStatusChangeListener != null) {
					mMap.mMapStatusChangeListener.onMapStatusChangeFinish(mMap.getMapStatus());
				}
			} else {
				tap(x, y);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void tap(float x, float y) {
		Projection projection = mMap.getProjection();
		if (mMap.mMarkerClickListener != null) {
			// The marker drawn last is on top, so it is hit first.
			for (int i = mMap.mOverlays.size() - 1; i >= 0; i--) {
				Overlay overlay = mMap.mOverlays.get(i);
				if (overlay instanceof Marker && ((Marker) overlay).hit(projection, getContext(), x, y)) {
					if (mMap.mMarkerClickListener.onMarkerClick((Marker) overlay)) {
						return;
					}
					break;
				}
			}
		}
		if (mMap.mMapClickListener != null) {
			mMap.mMapClickListener.onMapClick(projection.fromScreen(x, y));
		}
	}
}
