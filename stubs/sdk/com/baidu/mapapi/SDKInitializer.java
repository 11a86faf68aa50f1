// Stand-in for the Baidu map SDK's SDKInitializer: nothing to set up for the stand-in map.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
	public static void initialize(Context context) {
		Log.d("SDKInitializer", "initialize");
	}
}
