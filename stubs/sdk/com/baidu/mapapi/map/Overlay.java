// Stand-in for the Baidu map SDK's Overlay: something BaiduMap draws over the map
// (Marker, Circle or Polyline).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;

public abstract class Overlay {
	abstract void draw(Canvas canvas, Projection projection, Context context);
}
