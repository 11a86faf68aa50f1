// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre and/or zoom
// (a null target or NaN zoom keeps the current one).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final LatLng mTarget;
	private final float mZoom;

	MapStatusUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	MapStatus apply(MapStatus status) {
		return new MapStatus(Float.isNaN(mZoom) ? status.zoom : mZoom,
				mTarget == null ? status.target : mTarget);
	}
}
