package com.renverel.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renverel.whererulib.WhereRUApplication;

public class HeartBreakReceiver extends BroadcastReceiver {
	
	/** The log tag of this class */
	private static final String LOGTAG = LogUtil.makeLogTag(HeartBreakReceiver.class);
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the com.renverel.xmpp.heartbreak action is handled; it is relayed as a
		// com.renverel.xmpp.checkconnection broadcast through the application object, and other
		// actions are ignored.
		if ("com.renverel.xmpp.heartbreak".equals(intent.getAction())) {
			Log.d(LOGTAG, "HeartBreakReceiver");
			
			Intent it = new Intent("com.renverel.xmpp.checkconnection");
			WhereRUApplication.getApplication().sendBroadcast(it);
		}
	}

}
