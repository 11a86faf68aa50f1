/*
 * Tests friend requests, accepting and rejecting them, deleting friends and sharing trackers
 * between two users, alice and bobby, who both have the password "secret". Only one user at a time
 * is logged in on the phone through Ui.login, while the other user's earlier steps go to the
 * server as REST calls through api() with that user's key. The helpers below share no state:
 * messagesOf, trackerPage and openShare open a screen and wait until its list has rows; row waits
 * for a row's text and taps it; rows reads every row through the adapter; confirm taps OK on the
 * newest dialog. The REST paths use id 1 for the first friend request and tracker and id 2 for
 * bobby, the second user registered.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renverel.whererulib.AcceptFriend;
import com.renverel.whererulib.AddFriend;
import com.renverel.whererulib.FriendPanel;
import com.renverel.whererulib.MessageCenter;
import com.renverel.whererulib.MessageDialog;
import com.renverel.whererulib.R;
import com.renverel.whererulib.SpotPage;
import com.renverel.whererulib.TrackerShare;
import com.renverel.whererulib.WhereRU;


import lbsstub.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Friends and sharing between two users, A (alice) and B (bobby): they take turns on the phone by switching account, and
 * the other user's earlier steps are made through the server's HTTP API as that user's own phone makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
	/**
	 * A tracker as the create call takes it; another test builds a second tracker from it by
	 * replacing the name and serial number.
	 */
	private static final String TRACKER = "{\"name\":\"Rex\",\"serialNumber\":\"8800001\",\"phoneNumber\":\"13800000001\",\"trackerType\":\"tracker\"}";

	/**
	 * alice has no friends yet, so the empty-list tip is shown and its link opens the add-friend
	 * screen.
	 */
	@Test
	public void addFriendSendsTheRequestThatTheOtherUserFindsInMessages() throws Exception {
		twoUsers();
		WhereRU home = Ui.login("alice", "secret");
		Ui.waitUntil(() -> home.findViewById(R.id.friends_none_tips).isShown());
		Ui.click(home, R.id.friends_none_click);
		Activity add = Ui.next();
		Ui.type(add, R.id.addfriend_edit_name, "bobby");
		Ui.type(add, R.id.addfriend_edit_auth_info, "It is Alice");
		Ui.click(add, R.id.addfriend_button_ok);
		Ui.waitUntil(add::isFinishing);
		Ui.returnResult(add, home);
		assertEquals(home.getString(R.string.add_friend_request), Ui.toastText().trim());

		// Logging in as bobby switches the phone to him; his message center lists alice's request.
		Activity messages = messagesOf(Ui.login("bobby", "secret"));
		assertTrue(rows(messages, R.id.msg_center_listview).contains("alice" + home.getString(R.string.add_you_as_friend)));
	}

	@Test
	public void acceptingAPushedRequestMakesBothFriends() throws Exception {
		twoUsers();
		WhereRU bHome = Ui.login("bobby", "secret");
		// Push is started before alice's request is made, so bobby gets it as a notification whose
		// ticker names alice.
		Ui.startPush();
		api("alice", "PUT", "friends.json", "{\"friendUserName\":\"bobby\",\"verifyInfo\":\"It is Alice\"}");
		NotificationManager nm = (NotificationManager) bHome.getSystemService(Context.NOTIFICATION_SERVICE);
		Ui.waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().get(0).tickerText.toString().contains("alice"));

		Activity messages = messagesOf(bHome);
		row(messages, R.id.msg_center_listview, "alice");
		Activity accept = Ui.next();
		assertEquals(AcceptFriend.class, accept.getClass());
		// The accept screen shows the verification text alice sent.
		assertTrue(Ui.text(accept).contains("It is Alice"));
		Ui.click(accept, R.id.acceptfriend_button_ok);
		Ui.waitUntil(accept::isFinishing);
		Ui.returnResult(accept, messages);
		row(messagesOf(bHome), R.id.msg_center_listview, "alice");
		// Once answered, the same row opens a plain message dialog instead of the accept screen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog); // the answered request opens as a plain message now
		WhereRU bAgain = Ui.login("bobby", "secret");
		// Each user sees the other in the friend list after a fresh login, and alice also gets an
		// acceptance message.
		Ui.waitUntil(() -> rows(bAgain, R.id.main_listview_friends).contains("alice"));

		WhereRU aHome = Ui.login("alice", "secret");
		Ui.waitUntil(() -> rows(aHome, R.id.main_listview_friends).contains("bobby"));
		assertTrue(rows(messagesOf(aHome), R.id.msg_center_listview).contains("bobby" + aHome.getString(R.string.accept_you_as_friend)));
	}

	@Test
	public void rejectingARequestLeavesNeitherAFriend() throws Exception {
		twoUsers();
		api("alice", "PUT", "friends.json", "{\"friendUserName\":\"bobby\",\"verifyInfo\":\"\"}");
		Activity messages = messagesOf(Ui.login("bobby", "secret"));
		row(messages, R.id.msg_center_listview, "alice");
		Activity accept = Ui.next();
		// The cancel button rejects the request; afterwards neither user has a friend and alice
		// gets a rejection message.
		Ui.click(accept, R.id.acceptfriend_button_cancel);
		Ui.waitUntil(accept::isFinishing);
		WhereRU bHome = Ui.login("bobby", "secret");
		Ui.waitUntil(() -> bHome.findViewById(R.id.friends_none_tips).isShown());

		WhereRU aHome = Ui.login("alice", "secret");
		Ui.waitUntil(() -> aHome.findViewById(R.id.friends_none_tips).isShown());
		assertTrue(rows(messagesOf(aHome), R.id.msg_center_listview).contains("bobby" + aHome.getString(R.string.reject_you_as_friend)));
	}

	@Test
	public void friendPanelCancelsASharedTrackerAndRemovesTheFriend() throws Exception {
		friendsSharingRex();
		// bobby's phone number is set through the API, so the friend panel can show it.
		api("bobby", "PUT", "users/current.json", "{\"phoneNumber\":\"13900000002\"}");
		WhereRU aHome = Ui.login("alice", "secret");
		Ui.waitUntil(() -> rows(aHome, R.id.main_listview_devices).contains("Rex"));
		// A second tracker, Max, is created and shared with bobby through the API only, so alice's
		// phone never shows it.
		api("alice", "POST", "trackers.json?type=android", TRACKER.replace("Rex", "Max").replace("8800001", "8800002")); // on A's other phone
		api("alice", "PUT", "trackers/2/smartShare.json", "{\"userIds\":[2]}");
		Ui.click(aHome, R.id.main_button_switch_list);
		// The switch button shows the friend list, where tapping bobby opens his panel.
		row(aHome, R.id.main_listview_friends, "bobby");
		Activity panel = Ui.next();
		assertEquals(FriendPanel.class, panel.getClass());
		assertTrue(Ui.text(panel).contains("13900000002"));
		// Tapping the shared tracker in the panel and confirming cancels that share, and its row
		// disappears.
		row(panel, R.id.friendpanel_listview_operation, "Rex");
		confirm();
		Ui.waitUntil(() -> !rows(panel, R.id.friendpanel_listview_operation).contains("Rex"));
		// Deleting the friend finishes the panel; the main screen then shows the delete toast and
		// the empty friend list.
		row(panel, R.id.friendpanel_listview_operation, panel.getString(R.string.deletefriend));
		confirm();
		Ui.waitUntil(panel::isFinishing);
		Ui.returnResult(panel, aHome);
		assertTrue(Ui.toastText().contains(aHome.getString(R.string.deletefriendtips)));
		assertTrue(aHome.findViewById(R.id.friends_none_tips).isShown());

		WhereRU bHome = Ui.login("bobby", "secret");
		Ui.waitUntil(() -> bHome.findViewById(R.id.friends_none_tips).isShown());
		// bobby has neither friends nor devices, so Max, shared only through the API, is gone from
		// his list as well.
		assertTrue(bHome.findViewById(R.id.devices_none_tips).isShown());
	}

	@Test
	public void sharingATrackerShowsItToTheFriendWithItsOwnerAndLocation() throws Exception {
		twoUsers();
		api("alice", "PUT", "friends.json", "{\"friendUserName\":\"bobby\",\"verifyInfo\":\"\"}");
		api("bobby", "PUT", "friends/1/accept.json", "{\"accept\":true}");
		api("alice", "POST", "trackers.json?type=android", TRACKER);
		// Rex reports a place, so the shared page has a location to show bobby.
		report("8800001", 39.9087, 116.3975);
		WhereRU aHome = Ui.login("alice", "secret");
		SpotPage page = trackerPage(aHome);
		Activity share = openShare(page);
		CheckBox bobby = ((ListView) share.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.friendlistitem_select);
		assertFalse(bobby.isChecked());
		bobby.performClick();
		// rows() builds every row again from the adapter, as scrolling does, and the check
		// afterwards shows the tick survives that rebinding.
		assertTrue(rows(share, android.R.id.list).contains("bobby")); // binds every row again, as scrolling does
		Ui.click(share, R.id.trackershare_button_ok);
		Ui.waitUntil(share::isFinishing);
		Ui.returnResult(share, page);
		assertEquals(page.getString(R.string.tracker_share_succeed), Ui.toastText().trim());
		// Reopening the share screen shows bobby still ticked, as loaded back after the share.
		CheckBox again = ((ListView) openShare(page).findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.friendlistitem_select);
		assertTrue(again.isChecked());

		WhereRU bHome = Ui.login("bobby", "secret");
		SpotPage shared = trackerPage(bHome);
		Ui.waitUntil(() -> Ui.text(shared).contains("39.9"));
		assertTrue(Ui.text(shared).contains("alice" + page.getString(R.string.share)));
		// On a tracker shared with him, bobby sees the owner's name with the share label and no
		// share button, and gets a share message.
		assertFalse(shared.findViewById(R.id.spotpage_share).isShown());
		assertTrue(rows(messagesOf(bHome), R.id.msg_center_listview).contains("alice" + page.getString(R.string.share_his_device)));
	}

	@Test
	public void cancellingAShareIReceivedTakesTheTrackerOffMyList() throws Exception {
		friendsSharingRex();
		report("8800001", 39.9087, 116.3975);
		WhereRU bHome = Ui.login("bobby", "secret");
		SpotPage page = trackerPage(bHome);
		// The cancel-share row is on the receiver's tracker page; confirming finishes the page and
		// empties his device list.
		row(page, R.id.spotpage_listview_operation, page.getString(R.string.cancel_share));
		confirm();
		Ui.waitUntil(page::isFinishing);
		Ui.returnResult(page, bHome);
		assertEquals(page.getString(R.string.cancel_share_succeed), Ui.toastText().trim());
		assertTrue(bHome.findViewById(R.id.devices_none_tips).isShown());

		WhereRU aHome = Ui.login("alice", "secret");
		CheckBox bobby = ((ListView) openShare(trackerPage(aHome)).findViewById(android.R.id.list)).getChildAt(0)
				.findViewById(R.id.friendlistitem_select);
		// alice's share screen shows bobby unticked, so the cancel reached the server.
		assertFalse(bobby.isChecked());
	}

	@Test
	public void addingOneselfOrAnUnknownUserSaysWhyAndABadNameIsNotSent() throws Exception {
		twoUsers();
		WhereRU home = Ui.login("alice", "secret");
		Activity add = Ui.open(AddFriend.class, new Intent());
		TextView name = add.findViewById(R.id.addfriend_edit_name);
		// "al" is refused when focus leaves the name field, and OK then sends nothing, so no
		// dialog opens.
		Ui.type(add, R.id.addfriend_edit_name, "al");
		name.requestFocus();
		add.findViewById(R.id.addfriend_edit_auth_info).requestFocus();
		assertEquals(add.getString(R.string.userInputTips), name.getError().toString());
		Ui.click(add, R.id.addfriend_button_ok);
		assertEquals("", Ui.dialogText());
		Ui.type(add, R.id.addfriend_edit_name, "alice");
		Ui.click(add, R.id.addfriend_button_ok);
		// The add screen stays open through every refusal: adding oneself and adding an unknown
		// name each bring their own error dialog.
		Ui.waitUntil(() -> Ui.dialogText().contains(add.getString(R.string.error_friend_add_self)));
		Ui.type(add, R.id.addfriend_edit_name, "nobody");
		Ui.click(add, R.id.addfriend_button_ok);
		Ui.waitUntil(() -> Ui.dialogText().contains(add.getString(R.string.userNameNotExist)));
		assertFalse(add.isFinishing());
	}

	// ---- the two users and their phones ----

	private static void twoUsers() throws Exception {
		Phone.boot();
		Ui.registerOnServer("alice", "secret");
		Ui.registerOnServer("bobby", "secret");
	}

	/** A and B are friends and A's tracker Rex is shared with B, all done on their phones earlier. */
	private static void friendsSharingRex() throws Exception {
		twoUsers();
		api("alice", "PUT", "friends.json", "{\"friendUserName\":\"bobby\",\"verifyInfo\":\"\"}");
		api("bobby", "PUT", "friends/1/accept.json", "{\"accept\":true}");
		api("alice", "POST", "trackers.json?type=android", TRACKER);
		api("alice", "PUT", "trackers/1/smartShare.json", "{\"userIds\":[2]}");
	}

	/** A call to the server as the user's own phone makes it. */
	private static String api(String user, String method, String path, String body) throws Exception {
		// Every user's password is "secret"; Ui.apiKey gets that user's key, which the REST call
		// then carries.
		return Ui.rest(method, path, Ui.apiKey(user, "secret"), body);
	}

	/** The tracker reports where it is over its socket. */
	private static void report(String serial, double lat, double lon) throws Exception {
		// A location command with a fixed UTC time, a valid flag of 1 and a status word, in the
		// form the tracker socket takes.
		Ui.report(new JSONObject().put("command", "location").put("serialNumber", serial).put("dateTime", "20261216T080000Z")
				.put("latitude", lat).put("longitude", lon).put("valid", 1).put("status", "3fffffff").toString());
	}

	@After
	public void shutdown() {
		Phone.shutdown();
	}

	private static Activity messagesOf(WhereRU home) throws Exception {
		Ui.click(home, R.id.main_button_msg_center);
		Activity messages = Ui.next();
		assertEquals(MessageCenter.class, messages.getClass());
		ListView list = messages.findViewById(R.id.msg_center_listview);
		// The message list fills in the background, so callers get the screen only once it has at
		// least one row.
		Ui.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return messages;
	}

	private static SpotPage trackerPage(WhereRU home) throws Exception {
		row(home, R.id.main_listview_devices, "Rex");
		return (SpotPage) Ui.next();
	}

	private static Activity openShare(SpotPage page) throws Exception {
		Ui.click(page, R.id.spotpage_share);
		Activity share = Ui.next();
		assertEquals(TrackerShare.class, share.getClass());
		// Waits for laid-out child views, because callers read the first row's checkbox through
		// getChildAt(0).
		Ui.waitUntil(() -> ((ListView) share.findViewById(android.R.id.list)).getChildCount() > 0);
		return share;
	}

	private static void confirm() {
		// Taps OK on the confirmation dialog that the last tap opened.
		Ui.click(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.alert_confirm_ok));
	}

	/** Taps the row of a list that shows the text, once it shows. */
	private static void row(Activity a, int listId, String text) throws Exception {
		// Lists fill in the background, so the row is tapped only once its text appears.
		Ui.waitUntil(() -> rows(a, listId).contains(text));
		Ui.tapRow(a.findViewById(listId), text);
	}

	/** The text of all rows of a list, shown or scrolled off. */
	private static String rows(Activity a, int listId) {
		ListView list = a.findViewById(listId);
		StringBuilder text = new StringBuilder();
		// getView with no recycled view builds each row afresh, so rows scrolled off screen are
		// read too; with no adapter the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			text.append(Ui.text(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}
}
