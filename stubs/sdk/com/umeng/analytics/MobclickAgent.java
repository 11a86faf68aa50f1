// Stand-in for the Umeng analytics SDK's MobclickAgent: the calls the app makes, with no
// analytics behind them; each one only writes a log line.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String LOG_TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(LOG_TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(LOG_TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(LOG_TAG, "onEvent " + eventId);
	}

	public static void onError(Context context) {
		Log.d(LOG_TAG, "onError");
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(LOG_TAG, "updateOnlineConfig");
	}
}
