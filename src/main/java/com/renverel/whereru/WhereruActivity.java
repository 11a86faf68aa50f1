/*
 * Launcher step that sets up the shared library for this app and then hands off. It marks the
 * application type, registers the three map screen classes under string keys in Util.activities,
 * and starts the splash screen.
 */
package com.renverel.whereru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renverel.whererulib.ScreenSplash;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.umeng.analytics.MobclickAgent;

public class WhereruActivity extends Activity{
	
	 @Override
	    protected void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this);
	    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	WhereRUApplication.getApplication().setAppType(1);
	Util.activities.put("GMapPath", GMapPath.class);
	Util.activities.put("GMapLocation", GMapLocation.class);
	Util.activities.put("GMapFence", GMapFence.class);
	Log.d("GoogleWhereAU", "GMapPath.class is "
    + (GMapPath.class == null ? "NULL" : "loaded"));
	Log.d("GoogleWhereAU", "GMapLocation.class is "
            + (GMapLocation.class == null ? "NULL" : "loaded"));
    Log.d("GoogleWhereAU", "GMapFence.class is "
            + (GMapFence.class == null ? "NULL" : "loaded"));
	Intent intent = new Intent(this, ScreenSplash.class);
	startActivity(intent);
	// Finishing here keeps this entry screen out of the back stack, so Back from the splash does
	// not return to it.
	this.finish();
	}

	
	}
