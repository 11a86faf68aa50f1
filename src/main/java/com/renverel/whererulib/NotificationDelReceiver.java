/*
 * Broadcast receiver that, on the "com.renverel.notification.delete" action, tells the application
 * the user cancelled its notification.
 */
package com.renverel.whererulib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationDelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WhereRUApplication", "notification delete....");
		 if (intent.getAction().equals("com.renverel.notification.delete")) {
			 WhereRUApplication.getApplication().setNoficationCancel();
		 }
	}

}
