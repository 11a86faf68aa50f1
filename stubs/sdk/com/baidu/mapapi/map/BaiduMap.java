// Stand-in for the Baidu map SDK's BaiduMap: the map state behind a MapView (status, overlays,
// info window, own-location display and listeners). Status changes take effect at once and
// are reported to the OnMapStatusChangeListener (start, change, finish) straight away.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView mMapView;
	private final Projection mProjection;
	private MapStatus mStatus = new MapStatus(12, new LatLng(39.915, 116.404));
	final List<Overlay> mOverlays = new ArrayList<Overlay>();
	InfoWindow mInfoWindow = null;
	boolean mMyLocationEnabled = false;
	MyLocationConfiguration mMyLocationConfiguration = null;
	MyLocationData mMyLocationData = null;
	OnMarkerClickListener mMarkerClickListener = null;
	OnMapClickListener mMapClickListener = null;
	OnMapLoadedCallback mMapLoadedCallback = null;
	OnMapStatusChangeListener mMapStatusChangeListener = null;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
		mProjection = new Projection(this, mapView);
	}

	/** Only the plain normal map is drawn. */
	public void setMapType(int type) {
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update.apply(mStatus));
	}

	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update.apply(mStatus));
	}

	void changeStatus(MapStatus status) {
		if (mMapStatusChangeListener != null) {
			mMapStatusChangeListener.onMapStatusChangeStart(mStatus);
		}
		moveTo(status);
		if (mMapStatusChangeListener != null) {
			mMapStatusChangeListener.onMapStatusChange(mStatus);
			mMapStatusChangeListener.onMapStatusChangeFinish(mStatus);
		}
	}

	/** Sets the status without telling the listener (MapView reports drags itself). */
	void moveTo(MapStatus status) {
		mStatus = new MapStatus(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, status.zoom)), status.target);
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		mOverlays.add(overlay);
		mMapView.invalidate();
		return overlay;
	}

	/** Removes all overlays and the info window. */
	public void clear() {
		mOverlays.clear();
		hideInfoWindow();
		mMapView.invalidate();
	}

	public Projection getProjection() {
		return mProjection;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		mInfoWindow = infoWindow;
		mMapView.showInfoWindow(infoWindow);
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mMapView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	/** The callback runs once, after the MapView is first laid out with a size. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mMapLoadedCallback = callback;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mMapStatusChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		mMapView.invalidate();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mMyLocationConfiguration = configuration;
		mMapView.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
		mMapView.invalidate();
	}
}
