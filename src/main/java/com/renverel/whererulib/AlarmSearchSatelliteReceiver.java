/*
 * Turns one broadcast into another: when the received action is searchsatellitereceiver, it logs
 * and sends the searchsatellite broadcast.
 */
package com.renverel.whererulib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmSearchSatelliteReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.renverel.action.searchsatellitereceiver")){
			Log.d("AlarmSearchSatelliteReceiver","AlarmSearchSatelliteReceiver");
			context.sendBroadcast(new Intent("com.renverel.action.searchsatellite"));
		}
	}
}
