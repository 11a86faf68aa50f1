/*
 * Robolectric tests that drive the app's push path end to end: Phone boots a stub backend, the Ui
 * helpers register users, log in, call the REST API and send tracker socket reports, and the
 * NotificationService client receives XMPP pushes caused by those actions. Each test calls
 * Phone.boot first and the After hook shuts it down again. Notifications are read from the shadow
 * NotificationManager under id 601, and stored messages are checked through Messages and
 * messages.json. The last test plays the push server's console itself, sending notification IQs
 * straight to the client and waiting for each answer.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.renverel.pushclient.NotificationService;
import com.renverel.whererulib.AcceptFriend;
import com.renverel.whererulib.MessageCenter;
import com.renverel.whererulib.R;
import com.renverel.whererulib.SpotPage;
import com.renverel.whererulib.TrackerPool;
import com.renverel.whererulib.WhereRU;
import com.renverel.whererulib.tools.Messages;


import lbsstub.Phone;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Push client, pushes from the server, message centre. Pushes go through the XMPP server (prosody). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/**
	 * Set by startPush; connection() reads its XMPP connection, so startPush must run before any
	 * call to connection().
	 */
	private NotificationService push;

	/**
	 * Pairs with the Phone.boot call at the start of every test.
	 */
	@After
	public void shutdown() {
		Phone.shutdown();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A tracker of the user with a fence it must not leave (radius 500 m). */
	private static void trackerWithFence(String key) throws Exception {
		// The fence is put on trackers/1, so this relies on the tracker just created getting id 1;
		// the later out-of-fence report depends on the fence being on.
		Ui.rest("POST", "trackers.json?type=android", key, "{\"name\":\"Rex\",\"phoneNumber\":\"13900000001\",\"serialNumber\":\"TK001\",\"trackerType\":\"tracker\"}");
		Ui.rest("PUT", "trackers/1/electronicFence.json", key, "{\"turnOn\":true,\"enterFenceAlarm\":false,\"latitude\":39.9,\"longitude\":116.4,\"radius\":500}");
	}

	/** The tracker reports a location on its socket. */
	private static void report(double lat, String status) throws Exception {
		// The server must answer result 0 to every report these tests send; the status string is
		// passed through as given.
		assertEquals("{\"result\":0}", Ui.report("{\"command\":\"location\",\"serialNumber\":\"TK001\",\"dateTime\":\"20261216T120000Z\","
				+ "\"latitude\":" + lat + ",\"longitude\":116.4,\"valid\":1,\"status\":\"" + status + "\"}"));
	}

	private void startPush() throws Exception {
		push = Ui.startPush();
	}

	private XMPPConnection connection() {
		return Ui.pushConnection(push);
	}

	private static Notification shown() {
		// Each push reuses id 601, so this returns the latest notification, or null if none has
		// been shown.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(601);
	}

	private static String shownText() {
		Notification n = shown();
		// Falls back to an empty string so waitUntil predicates that call contains simply stay
		// false until a notification appears.
		return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String unread(String key) throws Exception {
		// Returns the raw JSON text, which the tests search for a code or parse as an array.
		return Ui.rest("GET", "messages.json?type=1", key, null);
	}

	@Test
	public void loginStartsThePushClientAHeartbeatReconnectsItAndSwitchingAccountStopsIt() throws Exception {
		Phone.boot();
		Ui.registerOnServer("anna", "secret1");
		WhereRU main = Ui.login("anna", "secret1");
		startPush();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The heartbeat is the next scheduled alarm, repeating every 60000 ms, one minute.
		ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.getNextScheduledAlarm();
		assertEquals(60000, heartbeat.interval);
		XMPPConnection before = connection();
		// Dropping the connection and then firing the heartbeat's PendingIntent by hand simulates
		// the next beat after a network loss.
		before.disconnect(); // the network drops
		heartbeat.operation.send();
		// Requiring a different connection object that is authenticated proves the heartbeat
		// reconnected rather than reusing the dropped one.
		Ui.waitUntil(() -> connection() != before && connection().isAuthenticated());
		Ui.registerOnServer("bobby", "secret2");
		Ui.rest("PUT", "friends.json", Ui.apiKey("bobby", "secret2"), "{\"friendUserName\":\"anna\",\"verifyInfo\":\"hi\"}");
		// The friend request only shows up if it was pushed over the new connection.
		Ui.waitUntil(() -> shownText().contains("bobby" + app().getString(R.string.add_you_as_friend)));

		Ui.click(main, R.id.main_button_switch_user);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		// Confirming the account switch must stop NotificationService.
		assertEquals(NotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		XMPPConnection last = connection();
		Phone.stopServices();
		// Once services stop, the heartbeat alarm is gone, and the last connection is then
		// expected to close.
		assertNull(alarms.getNextScheduledAlarm());
		Ui.waitUntil(() -> !last.isConnected());
	}

	@Test
	public void pushesOfTheServerAreStoredNotifiedAndListed() throws Exception {
		Phone.boot();
		Ui.registerOnServer("anna", "secret1");
		trackerWithFence(Ui.apiKey("anna", "secret1"));
		// The first report at 39.9 sits at the fence centre, so it raises no fence alarm.
		report(39.9, "3fffffff");
		WhereRU main = Ui.login("anna", "secret1");
		// Waits for more than one row before clicking row 0, which opens the tracker's SpotPage.
		Ui.waitUntil(() -> ((ListView) main.findViewById(R.id.main_listview_devices)).getCount() > 1);
		((ListView) main.findViewById(R.id.main_listview_devices)).performItemClick(null, 0, 0);
		SpotPage page = (SpotPage) Ui.next();
		startPush();

		// 0.05 degrees of latitude is about 5.5 km, far outside the 500 m radius.
		report(39.95, "3fffffff"); // 5.5 km north: out of the fence
		Ui.waitUntil(() -> shownText().contains(app().getString(R.string.fence_alarm_out)));
		assertEquals(app().getString(R.string.messagetittle), shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.DEFAULT_ALL, shown().defaults);
		report(39.95, "3ffff7ff");
		Ui.waitUntil(() -> shownText().contains(app().getString(R.string.lowbattery_label) + "   name:Rex"));
		// A second notification in a row comes with defaults 0, so it does not ring.
		assertEquals(0, shown().defaults); // only the first one of a run rings
		Ui.waitUntil(() -> shadowOf(((android.widget.ImageView) page.findViewById(R.id.spotpage_image_battery)).getDrawable())
				.getCreatedFromResId() == R.drawable.batterylow);

		// Sending the delete intent resets the run, so the friend request that follows rings again
		// with DEFAULT_ALL.
		shown().deleteIntent.send(); // swiped away: NotificationDelReceiver
		Ui.idleFor(0);
		Ui.registerOnServer("bobby", "secret2");
		Ui.rest("PUT", "friends.json", Ui.apiKey("bobby", "secret2"), "{\"friendUserName\":\"anna\",\"verifyInfo\":\"hi\"}");
		Ui.waitUntil(() -> shownText().contains("bobby" + app().getString(R.string.add_you_as_friend)));
		assertEquals(Notification.DEFAULT_ALL, shown().defaults);
		// Three pushes are stored: the fence alarm, low battery and the friend request.
		assertEquals(3, new Messages().getMessagesByCategory(Messages.MESSAGE_CATEGORY_DEFAULT).size());

		shown().contentIntent.send(); // tapped
		MessageCenter centre = (MessageCenter) Ui.next();
		ListView list = centre.findViewById(R.id.msg_center_listview);
		// Four rows: the three pushes plus the tracker-added message, which comes only from
		// messages.json.
		Ui.waitUntil(() -> list.getCount() == 4);
		String rows = Ui.text(list);
		assertTrue(rows, rows.contains("bobby" + app().getString(R.string.add_you_as_friend)));
		assertTrue(rows, rows.contains(app().getString(R.string.lowbattery_label)));
		assertTrue(rows, rows.contains(app().getString(R.string.fence_alarm_out)));
		assertTrue(rows, rows.contains(app().getString(R.string.succeedaddtrackor))); // only in messages.json
	}

	@Test
	public void messageCentreListsByCategoryOpensAndDeletesOneAndAll() throws Exception {
		Phone.boot();
		Ui.registerOnServer("anna", "secret1");
		Ui.registerOnServer("bobby", "secret2");
		String ann = Ui.apiKey("anna", "secret1");
		trackerWithFence(ann);
		report(39.9, "3ffff7ff");
		Ui.rest("PUT", "friends.json", Ui.apiKey("bobby", "secret2"), "{\"friendUserName\":\"anna\",\"verifyInfo\":\"hi anna\"}");
		WhereRU main = Ui.login("anna", "secret1");
		Ui.click(main, R.id.main_button_msg_center);
		MessageCenter centre = (MessageCenter) Ui.next();
		ListView list = centre.findViewById(R.id.msg_center_listview);
		// Three rows are expected; ticking the filter hides the low-battery row, leaving two, and
		// ticking again restores all three.
		Ui.waitUntil(() -> list.getCount() == 3);
		centre.findViewById(R.id.msg_center_warning).performClick(); // the filter tick
		Ui.waitUntil(() -> list.getCount() == 2 && !Ui.text(list).contains(app().getString(R.string.lowbattery_label)));
		centre.findViewById(R.id.msg_center_warning).performClick(); // the filter tick
		Ui.waitUntil(() -> list.getCount() == 3);

		Ui.tapRow(list, app().getString(R.string.lowbattery_label));
		assertTrue(Ui.dialogText(), Ui.dialogText().contains("Rex"));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.msg_button_del));
		Ui.waitUntil(() -> list.getCount() == 2);
		// Deleting a row must also delete it on the server: this polls until "30201" is no longer
		// in the unread JSON, treating a failed request as not done yet.
		Ui.waitUntil(() -> {
			try {
				return !unread(ann).contains("30201");
			} catch (Exception e) {
				return false;
			}
		});

		// Tapping the friend request row opens AcceptFriend, which shows bobby's verify text.
		Ui.tapRow(list, "bobby");
		Activity accept = Ui.next();
		assertEquals(AcceptFriend.class, accept.getClass());
		assertTrue(Ui.text(accept), Ui.text(accept).contains("hi anna"));

		// Delete-all with a confirm empties both the list and the server's unread messages; a
		// second delete-all on an empty centre shows a toast instead.
		Ui.click(centre, R.id.msg_center_delete_all_message);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		Ui.waitUntil(() -> list.getCount() == 0);
		assertEquals(0, new JSONArray(unread(ann)).length());
		Ui.click(centre, R.id.msg_center_delete_all_message);
		assertEquals(app().getString(R.string.msgcenter_no_msg), Ui.toastText().trim());
	}

	@Test
	public void backFromTheCentreOpensTheMainScreenOnlyWhenItIsNotRunning() throws Exception {
		Phone.boot();
		Ui.registerOnServer("anna", "secret1");
		WhereRU main = Ui.login("anna", "secret1");
		// While the main screen is running, back only closes the centre and Phone.follow finds no
		// new activity.
		Ui.click(Ui.open(MessageCenter.class, new Intent()), R.id.msg_center_back);
		assertNull(Phone.follow());
		main.finish();
		// With the main screen finished, the same back starts WhereRU.
		Ui.click(Ui.open(MessageCenter.class, new Intent()), R.id.msg_center_back); // opened from a notification
		assertEquals(WhereRU.class, Ui.next().getClass());
	}

	@Test
	public void unknownAndSavingStatePushesAreAnsweredButNeitherStoredNorShown() throws Exception {
		Phone.boot();
		Ui.registerOnServer("anna", "secret1");
		trackerWithFence(Ui.apiKey("anna", "secret1"));
		Ui.login("anna", "secret1");
		startPush();
		// A second XMPP client on the push server, with TLS disabled, acting as its console.
		ConnectionConfiguration config = new ConnectionConfiguration("api.lbs-service.example", 5222, "api.lbs-service.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection console = new XMPPConnection(config); // the push server's console
		console.connect();
		try {
			try {
				// createAccount throws when the account already exists; that case is ignored so
				// login can go on.
				console.getAccountManager().createAccount("console", "console");
			} catch (XMPPException e) {
				// made by an earlier run
			}
			console.login("console", "console", "console");
			// The recipient JID is the notificationid saved in the "properties" preferences, with
			// the resource AndroidpnClient.
			String to = RuntimeEnvironment.getApplication().getSharedPreferences("properties", 0).getString("notificationid", "") + "@api.lbs-service.example/AndroidpnClient";
			// An unknown msgType must still get a RESULT answer.
			assertEquals(IQ.Type.RESULT, send(console, to, "1", "{\"msgType\":\"99999\",\"id\":71,\"title\":\"1\",\"time\":\"20261216T120000Z\"}").getType());
			send(console, to, "4", "{\"msgType\":\"10901\",\"id\":72,\"title\":\"4\",\"time\":\"20261216T120000Z\",\"content\":\"Service ends soon\"}");
			send(console, to, "1", "{\"msgType\":\"10701\",\"id\":73,\"title\":\"1\",\"time\":\"20261216T120000Z\",\"trackerID\":1,\"savingEnabled\":true,\"muteEnabled\":false}");
			// The last push is a marker: once its broadcast is seen, the test checks the effects
			// of the earlier pushes.
			send(console, to, "1", "{\"msgType\":\"99999\",\"id\":74,\"title\":\"1\",\"time\":\"20261216T120000Z\"}");
		} finally {
			console.disconnect();
		}
		Ui.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> String.valueOf(i.getStringExtra("NOTIFICATION_MESSAGE")).contains("\"id\":74")));
		// The 10701 push is expected to set savingEnabled on tracker 1.
		Ui.waitUntil(() -> TrackerPool.getTrackerByTrackerId(1).savingEnabled);
		assertTrue(shownText().startsWith("Service ends soon"));
		// Only the "Service ends soon" push is stored; the unknown and saving pushes are not.
		assertEquals(1, new Messages().getMessagesByCategory(Messages.MESSAGE_CATEGORY_DEFAULT).size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> String.valueOf(i.getStringExtra("NOTIFICATION_MESSAGE")).contains("99999")));
	}

	/** Sends a notification IQ and returns the client's answer. */
	private static IQ send(XMPPConnection console, String to, String title, String message) {
		// Builds the androidpn notification element; the JSON message is XML-escaped because of
		// its quotes, while the title is inserted as given.
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<notification xmlns=\"androidpn:iq:notification\"><id>1</id><apiKey>1234567890</apiKey><title>"
						+ title + "</title><message>"
						+ org.jivesoftware.smack.util.StringUtils.escapeForXML(message) + "</message><uri></uri></notification>";
			}
		};
		iq.setType(IQ.Type.SET);
		iq.setTo(to);
		// The collector is registered before sending, filtered by the IQ's packet id, so an answer
		// that arrives quickly is not missed.
		PacketCollector answers = console.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		console.sendPacket(iq);
		// Waits up to 10000 ms; cancel then removes the collector from the connection, and a null
		// answer fails the test.
		IQ answer = (IQ) answers.nextResult(10000);
		answers.cancel();
		assertTrue("no answer from the push client", answer != null);
		return answer;
	}
}
