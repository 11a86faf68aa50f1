/*
 * Turns one broadcast into another: when the received action is searchlocationreceiver, it logs
 * and sends the searchlocation broadcast.
 */
package com.renverel.whererulib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umeng.common.Log;

public class AlarmSearchLocationReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.renverel.action.searchlocationreceiver")){
			Log.d("AlarmSearchLocationReceiver","AlarmSearchLocationReceiver");
			context.sendBroadcast(new Intent("com.renverel.action.searchlocation"));
		}
	}
}
