/*
 * Turns the statuscheck broadcast into the status broadcast, and ignores any other action.
 */
package com.renverel.whererulib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmStatusCheckReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.renverel.action.statuscheck")){
			context.sendBroadcast(new Intent("com.renverel.action.status"));
		}
	}
}
