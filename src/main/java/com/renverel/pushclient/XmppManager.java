/*
 * Builds, logs in and tears down a Smack XMPPConnection for one user. Both public operations
 * submit a Runnable to the shared single-thread executor, so the connection field is only replaced
 * on that worker. The notification listener is created once and attached to every new connection
 * before it logs in.
 */
package com.renverel.pushclient;

import java.util.concurrent.ExecutorService;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Owns the XMPP connection. connect() and disconnect() queue their work on the service's
 * single worker thread, so they never overlap.
 */
public class XmppManager {

	private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

	private static final String XMPP_RESOURCE_NAME = "AndroidpnClient";

	private Context context;

	private ExecutorService executorService;

	private String xmppHost;

	private int xmppPort;

	private String username;

	private String password;

	/**
	 * volatile so that getConnection, when read from outside the worker thread, sees the instance
	 * the worker last assigned.
	 */
	private volatile XMPPConnection connection;

	private PacketListener notificationPacketListener;

	public XmppManager(Context context, ExecutorService executorService, String xmppHost,
			int xmppPort, String notificationId) {
		this.context = context;
		this.executorService = executorService;
		this.xmppHost = xmppHost;
		this.xmppPort = xmppPort;
		this.username = notificationId;
		// Both credentials come from the notification id.
		this.password = notificationId;
		notificationPacketListener = new NotificationPacketListener(this);
	}

	public Context getContext() {
		return context;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/** Connects and logs in unless already logged in. */
	public void connect() {
		executorService.submit(new Runnable() {
			public void run() {
				// Only an authenticated connection counts as up. A connection that connected but
				// failed to log in falls through and is rebuilt.
				if (connection != null && connection.isAuthenticated()) {
					Log.d(LOGTAG, "XMPP connected already");
					return;
				}
				// Closes the stale connection before it is replaced, so two sockets are not left
				// open at once.
				if (connection != null) {
					connection.disconnect();
				}
				Log.d(LOGTAG, "connect " + xmppHost + ":" + xmppPort);

				ConnectionConfiguration connConfig = new ConnectionConfiguration(xmppHost, xmppPort, xmppHost);
				connConfig.setSecurityMode(SecurityMode.disabled);
				connConfig.setSASLAuthenticationEnabled(true);
				connConfig.setReconnectionAllowed(true);
				// Registers PLAIN at preference index 0, making it the first mechanism tried.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);

				// Called on every connect. Registering again under the same element name and
				// namespace replaces the earlier provider entry.
				ProviderManager.getInstance().addIQProvider("notification",
						"androidpn:iq:notification", new NotificationIQProvider());

				connection = new XMPPConnection(connConfig);
				// added before login, so a notification sent as soon as the client is online is not missed
				connection.addPacketListener(notificationPacketListener,
						new PacketTypeFilter(NotificationIQ.class));
				try {
					connection.connect();
					connection.login(username, password, XMPP_RESOURCE_NAME);
					Log.d(LOGTAG, "Logged in successfully");
				} catch (Exception e) {
					Log.e(LOGTAG, "XMPP connect/login failed", e);
					return;
				}
			}
		});
	}

	public void disconnect() {
		executorService.submit(new Runnable() {
			public void run() {
				if (connection != null) {
					connection.disconnect();
					// Cleared so that a later connect builds a fresh connection without calling
					// disconnect on a closed one.
					connection = null;
				}
			}
		});
	}

}
