// Stand-in for the sending side of the AndroidPN push server: with Smack it creates the users' XMPP accounts
// in-band on the XMPP server (prosody, stubs/prosody.cfg.lua) and, logged in as lbsserver, sends the androidpn
// notification IQ to <notificationID>@api.lbs-service.example/AndroidpnClient. When no XMPP server answers,
// pushes are skipped (the messages stay queued for messages.json).
package lbsstub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class Pusher {
	static final String DOMAIN = "api.lbs-service.example";
	private static final String API_KEY = "1234567890";
	private static final String SELF = "lbsserver";

	private final Set<String> accounts = ConcurrentHashMap.newKeySet();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "lbsstub-push");
		t.setDaemon(true);
		return t;
	});
	private XMPPConnection connection;

	private static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		config.setRosterLoadedAtLogin(false);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		return c;
	}

	/** Makes sure the XMPP account name/name exists; false when the XMPP server cannot be reached. */
	boolean createAccount(String name) {
		if (accounts.contains(name)) {
			return true;
		}
		try {
			XMPPConnection c = connect();
			try {
				c.getAccountManager().createAccount(name, name);
			} catch (XMPPException e) {
				if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
					throw e;
				}
			} finally {
				c.disconnect();
			}
			accounts.add(name);
			return true;
		} catch (XMPPException e) {
			System.out.println("lbsstub: no XMPP account for " + name + ": " + e.getMessage());
			return false;
		}
	}

	/** Sends the notification in the background, in order. */
	void push(String notificationID, long id, String title, String message) {
		sender.submit(() -> send(notificationID, id, title, message));
	}

	private void send(String notificationID, long id, String title, String message) {
		try {
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				if (connection != null) {
					connection.disconnect();
				}
				connection = null;
				if (!createAccount(SELF)) {
					return;
				}
				XMPPConnection c = connect();
				c.login(SELF, SELF, SELF);
				connection = c;
			}
			IQ iq = new IQ() {
				@Override
				public String getChildElementXML() {
					return "<notification xmlns=\"androidpn:iq:notification\"><id>" + id + "</id><apiKey>" + API_KEY + "</apiKey><title>"
							+ title + "</title><message>" + StringUtils.escapeForXML(message) + "</message><uri></uri></notification>";
				}
			};
			iq.setType(IQ.Type.SET);
			iq.setTo(notificationID + "@" + DOMAIN + "/AndroidpnClient");
			connection.sendPacket(iq);
			System.out.println("lbsstub: pushed to " + notificationID + ": " + message);
		} catch (XMPPException | RuntimeException e) {
			System.out.println("lbsstub: push to " + notificationID + " skipped: " + e);
		}
	}
}
