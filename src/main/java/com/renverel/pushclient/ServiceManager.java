/*
 * Front end that apps use to run the push service. The constructor reads host and port once from a
 * raw properties resource. startService packs them, with the notification id and icon, into the
 * start intent that NotificationService reads.
 */
package com.renverel.pushclient;

import java.io.InputStream;
import java.util.Properties;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renverel.whererulib.R;

/**
 * Starts and stops the NotificationService. The XMPP host and port come from
 * res/raw/androidpn.properties; the notification id is both the XMPP user name and password.
 */
public final class ServiceManager {

	private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);

	private Context context;

	private String notificationId;

	private String xmppHost;

	private String xmppPort;

	private int notificationIcon;

	public ServiceManager(Context context, String notificationId) {
		this.context = context;
		this.notificationId = notificationId;

		// When the resource cannot be opened or parsed, the error is logged and props stays empty.
		// xmppHost is then null and xmppPort falls back to "5222".
		Properties props = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.androidpn);
			props.load(in);
			in.close();
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not find the properties file.", e);
		}
		xmppHost = props.getProperty("xmppHost");
		xmppPort = props.getProperty("xmppPort", "5222");
		Log.d(LOGTAG, "xmppHost=" + xmppHost + ", xmppPort=" + xmppPort);
	}

	public void setNotificationIcon(int iconId) {
		this.notificationIcon = iconId;
	}

	/** A second start reaches the running service, which ignores it. */
	public void startService() {
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra(NotificationService.EXTRA_NOTIFICATION_ID, notificationId);
		intent.putExtra(NotificationService.EXTRA_XMPP_HOST, xmppHost);
		// The port is parsed here, at start time, not in the constructor. A non-numeric xmppPort
		// property throws NumberFormatException from startService.
		intent.putExtra(NotificationService.EXTRA_XMPP_PORT, Integer.parseInt(xmppPort));
		intent.putExtra(NotificationService.EXTRA_NOTIFICATION_ICON, notificationIcon);
		context.startService(intent);
	}

	public void stopService() {
		// Stopping the service runs its onDestroy, which cancels the heartbeat and disconnects.
		context.stopService(new Intent(context, NotificationService.class));
	}

}
