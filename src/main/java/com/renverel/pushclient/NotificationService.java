/*
 * Android service that holds one XmppManager for its lifetime. The first start intent supplies
 * host, port and notification id, creates the manager, registers the check-connection receiver,
 * arms the repeating alarm and connects. Every later connect, whether from the receiver or the
 * start, is queued on the single-thread executor created in onCreate. onDestroy undoes the alarm
 * and receiver, queues a disconnect, and then shuts the executor down.
 */
package com.renverel.pushclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the XMPP connection of the push client. All network work runs on one worker thread.
 * A repeating alarm broadcasts com.renverel.xmpp.heartbreak to HeartBreakReceiver, which answers
 * with com.renverel.xmpp.checkconnection; that reconnects when the connection is down.
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);

	public static final String EXTRA_NOTIFICATION_ID = "com.renverel.pushclient.NOTIFICATION_ID";

	public static final String EXTRA_XMPP_HOST = "com.renverel.pushclient.XMPP_HOST";

	public static final String EXTRA_XMPP_PORT = "com.renverel.pushclient.XMPP_PORT";

	public static final String EXTRA_NOTIFICATION_ICON = "com.renverel.pushclient.NOTIFICATION_ICON";

	/**
	 * Sixty seconds, used both as the first delay and as the repeat period of the heartbeat alarm.
	 */
	private static final long HEARTBREAK_INTERVAL = 60 * 1000;

	private ExecutorService executorService;

	private XmppManager xmppManager;

	private PendingIntent heartBreakIntent;

	/**
	 * Runs on the main thread, but connect() only queues work. When the connection is already
	 * authenticated, that queued task just logs and returns, so each heartbeat is a cheap check.
	 */
	private BroadcastReceiver checkConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOGTAG, "checkconnection");
			xmppManager.connect();
		}
	};

	@Override
	public void onCreate() {
		Log.d(LOGTAG, "onCreate()...");
		// This one executor is passed to XmppManager, so connect and disconnect tasks run one at a
		// time in submission order.
		executorService = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOGTAG, "onStartCommand()...");
		// A null intent, which is possible on a restart, leaves the service idle. Once the manager
		// exists, later start intents change nothing here.
		if (xmppManager == null && intent != null) {
			xmppManager = new XmppManager(this, executorService,
					intent.getStringExtra(EXTRA_XMPP_HOST),
					intent.getIntExtra(EXTRA_XMPP_PORT, 5222),
					intent.getStringExtra(EXTRA_NOTIFICATION_ID));

			registerReceiver(checkConnectionReceiver, new IntentFilter("com.renverel.xmpp.checkconnection"));

			Intent it = new Intent(this, HeartBreakReceiver.class);
			it.setAction("com.renverel.xmpp.heartbreak");
			// Request code 0 and flags 0. onDestroy cancels the alarm with this same PendingIntent
			// instance.
			heartBreakIntent = PendingIntent.getBroadcast(this, 0, it, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP wakes the device for each beat. The first beat fires one interval after
			// this start, and the connect below covers the time until then.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBREAK_INTERVAL,
					HEARTBREAK_INTERVAL, heartBreakIntent);

			xmppManager.connect();
		}
		// If the process is killed, the system restarts the service and redelivers the last start
		// intent, so host, port and id are supplied again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()...");
		// The receiver and alarm exist only when the manager was created. Calling
		// unregisterReceiver on a receiver that was never registered throws.
		if (xmppManager != null) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(heartBreakIntent);
			unregisterReceiver(checkConnectionReceiver);
			xmppManager.disconnect();
		}
		// shutdown still lets the already-queued disconnect task run before the worker stops.
		executorService.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
