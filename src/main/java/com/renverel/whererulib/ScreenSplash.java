package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Started by WhereruActivity. Shows the splash for a moment, then opens Help on the
 * first run (help flag not yet set) or Login otherwise. Auto-login is left to Login,
 * which does it on its own from the autoLogin/rememberPassword prefs.
 */
public class ScreenSplash extends Activity {
	private static final String LOG_TAG = "ScreenSplash";
	private static final long SPLASH_DELAY = 1500;

	private Handler mHandler = new Handler();

	private Runnable mShowNext = new Runnable() {
		public void run() {
			Intent intent;
			if (WhereRUApplication.getApplication().getHelpFlag()) {
				intent = new Intent(ScreenSplash.this, Login.class);
			} else {
				Log.d(LOG_TAG, "first run, show help");
				intent = new Intent(ScreenSplash.this, Help.class);
				intent.putExtra("com.renverel.whererulib.launchloginview", true);
			}
			startActivity(intent);
			ScreenSplash.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		mHandler.postDelayed(mShowNext, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		// leaving the splash with back must not open the next screen later
		mHandler.removeCallbacks(mShowNext);
		super.onDestroy();
	}
}
