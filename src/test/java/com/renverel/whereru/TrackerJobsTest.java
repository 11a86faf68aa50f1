/*
 * Exercises the tracker screens against the lbsstub server. Tests set up users, trackers, friends
 * and shares over REST and send device reports on the tracker socket. They then drive the main
 * screen, SpotPage and the add, settings, mode, SOS and photo screens, and check three things: the
 * text shown, the SMS sent to the tracker and the state stored on the server. The helpers share
 * the static field main, which openTracker sets and deleteATracker reads, so that test must open
 * its page through openTracker. The @Before hook clears the last sent SMS, so lastSms reports only
 * messages from the running test.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.renverel.whererulib.AddSpot;
import com.renverel.whererulib.ModeSetting;
import com.renverel.whererulib.MyProgressDialog;
import com.renverel.whererulib.R;
import com.renverel.whererulib.SlideLayout;
import com.renverel.whererulib.SpotPage;
import com.renverel.whererulib.WhereRU;
import com.renverel.whererulib.WhereRUApplication;

import java.io.ByteArrayOutputStream;

import lbsstub.LbsServer;
import lbsstub.Phone;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
	@After
	public void shutdown() {
		Phone.shutdown();
	}


	/** Registers a user on the server and returns the "api_key:..." its calls carry. */
	static String user(String name) throws Exception {
		// The password is "pw" followed by the name, so every later login for this user must pass
		// that same string.
		Ui.registerOnServer(name, "pw" + name);
		return Ui.apiKey(name, "pw" + name);
	}

	/**
	 * Builds the JSON body posted to trackers.json; the serial given here is the one that later
	 * reports and SMS texts carry.
	 */
	static String tracker(String name, String number, String serial) {
		return "{\"name\":\"" + name + "\",\"phoneNumber\":\"" + number + "\",\"serialNumber\":\"" + serial + "\",\"trackerType\":\"tracker\"}";
	}

	/**
	 * Encodes an 8x8 ARGB bitmap as PNG (PNG ignores the quality value) and returns it in Base64,
	 * the form the sticker fields take in the REST bodies.
	 */
	static String png() {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
	}

	static String row(ListView list, int i) {
		// Asks the adapter for a fresh view of position i instead of reading a laid-out child, so
		// any row can be read even if it is not on screen.
		return Ui.text(list.getAdapter().getView(i, null, list));
	}

	/** Width of the first row's picture: 8 for the downloaded stickers. */
	static int head(ListView list) {
		View row = list.getAdapter().getView(0, null, list);
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mylistitem_img_head)).getDrawable()).getBitmap().getWidth();
	}

	/** A finger's quick sideways stroke across a view, from and to the given fractions of its width. */
	static void swipe(View v, float from, float to) {
		// All three events share the down time t and are 30 ms apart, with the move at the
		// midpoint. For example, 0.8 to 0.2 on a 400-pixel view runs 320, 200, 80 pixels at half
		// height; idling the main looper afterwards runs whatever the view posted.
		long t = android.os.SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_MOVE, v.getWidth() * (from + to) / 2, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** A device's report on the tracker socket, as the tracker itself sends it. */
	static String report(String serial, String status) throws Exception {
		// Every report carries the same fixed position and time, and only the serial and the
		// status differ; the return value is the server's reply.
		return Ui.report("{\"command\":\"location\",\"serialNumber\":\"" + serial + "\",\"dateTime\":\"20261216T143000Z\","
				+ "\"latitude\":39.9,\"longitude\":116.4,\"speed\":5,\"direction\":90,\"accuracy\":10,\"valid\":1,"
				+ "\"mcc\":460,\"mnc\":0,\"lac\":1,\"cellID\":2,\"status\":\"" + status + "\"}");
	}

	/**
	 * Holds the main screen opened by the latest openTracker call, and deleteATracker hands its
	 * page's result back to it.
	 */
	static WhereRU main;

	/** Logs in as a user with one tracker and opens that tracker's page from the main screen's list. */
	static SpotPage openTracker(String serial, int mapType, String status) throws Exception {
		// Always registers the same user, whose device list then holds this one tracker.
		String key = user("carol");
		Ui.rest("POST", "trackers.json?type=android", key, tracker("Dog", "13900000002", serial));
		// A null status picks the same default report that the other tests send.
		assertEquals("{\"result\":0}", report(serial, status == null ? "3fffffff" : status)); // the device is online
		main = Ui.login("carol", "pwcarol");
		// The map type is set after login and before the page opens:
		// trackerPageShowsTheReportedLocation passes 2 and the Baidu test passes 1.
		WhereRUApplication.getApplication().setMapType(mapType);
		ListView devices = main.findViewById(R.id.main_listview_devices);
		// One tracker gives a count of 2, because the list holds one row beyond the trackers; the
		// sticker test sees 3 rows for two devices, the last with empty text.
		Ui.waitUntil(() -> devices.getCount() == 2);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		return (SpotPage) Ui.next();
	}

	/** The main screen's add button, then the dialog's "add tracker" row: the AddSpot screen that opens. */
	static AddSpot openAddSpot(WhereRU main) throws Exception {
		Ui.click(main, R.id.main_button_addspot);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list);
		// Row 0 of the add dialog must be the title_addSpot entry; otherwise the click below would
		// open another screen and the cast to AddSpot would fail.
		assertEquals(main.getString(R.string.title_addSpot), row(rows, 0).trim());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return (AddSpot) Ui.next();
	}

	/** Fills AddSpot, presses OK and confirms the SMS prompt. */
	static void addSpot(AddSpot add, String name, String number, String serial) {
		Ui.type(add, R.id.addspot_edit_name, name);
		Ui.type(add, R.id.addspot_edit_number, number);
		// A null serial leaves the field as it is, for example holding the code that a QR scan
		// filled in.
		if (serial != null) {
			Ui.type(add, R.id.addspot_edit_serial, serial);
		}
		Ui.click(add, R.id.addspot_button_ok);
		// OK first raises a prompt about sending an SMS, and alert_ok accepts it; the setup
		// message then goes to the number typed here.
		assertTrue(Ui.dialogText().contains(add.getString(R.string.sms_prompt)));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
	}

	/** Hands the finished screen's result back and resumes the screen below it, as the system does. */
	static void back(Activity from, Activity to) {
		Ui.returnResult(from, to);
		// onResume is called by reflection so the lower screen runs its resume code, and the
		// looper idle then runs whatever that code posted.
		ReflectionHelpers.callInstanceMethod(to, "onResume");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** Picks the dialog's first row, then confirms the SMS prompt that follows. */
	static void pickAndConfirm() {
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list);
		// The click opens a second dialog, so the looper is idled first; otherwise getLatestDialog
		// would still return the option list instead of the SMS prompt.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
	}

	/** Types into a one-field editor (ModifySpotName/Number), presses OK and returns to the screen below. */
	static void edit(Activity below, String text) throws Exception {
		// The caller must already have tapped the row that starts the editor.
		Activity editor = Ui.next();
		Ui.type(editor, R.id.one_editor_editor, text);
		Ui.click(editor, R.id.one_editor_button_ok);
		Ui.waitUntil(() -> editor.isFinishing());
		back(editor, below);
	}

	/** Whether a "please wait" dialog still shows. */
	static boolean waiting() {
		// Dialogs that were dismissed stay in getShownDialogs, so isShowing is what tells whether
		// a progress dialog is still up.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MyProgressDialog && d.isShowing());
	}

	static String lastSms() {
		SmsManager sms = SmsManager.getDefault();
		// Returns an empty string when nothing has been sent since the @Before reset, so the
		// startsWith checks fail instead of throwing.
		return shadowOf(sms).getLastSentTextMessageParams() == null ? "" : shadowOf(sms).getLastSentTextMessageParams().getText();
	}

	@Before
	public void noSmsYet() {
		// Clears the record, so lastSms and the null check in addAThirdPartyDeviceOfAChosenType
		// see only messages sent during this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@Test
	public void mainScreenListsTrackersAndFriendsWithStickers() throws Exception {
		Phone.boot();
		// The ids in the paths below assume the server numbers objects from 1 in order of
		// creation: tracker 1 is Car and tracker 2 is Kite, and user 1, the target of the Kite
		// share, is the first user.
		String ann = user("annie"), bob = user("bobby");
		Ui.rest("POST", "trackers.json?type=android", ann, tracker("Car", "13800000001", "SN0001"));
		Ui.rest("PUT", "trackers/1.json", ann, "{\"stickerMimeType\":\"image/png\",\"trackerSticker\":\"" + png() + "\"}");
		Ui.rest("PUT", "users/current.json", bob, "{\"stickerMimeType\":\"image/png\",\"clientSticker\":\"" + png() + "\"}");
		Ui.rest("PUT", "friends.json", bob, "{\"friendUserName\":\"annie\",\"verifyInfo\":\"hi\"}");
		Ui.rest("PUT", "friends/2/accept.json", ann, "{\"accept\":true}");
		Ui.rest("POST", "trackers.json?type=android", bob, tracker("Kite", "13800000009", "SN0009"));
		Ui.rest("PUT", "trackers/2/smartShare.json", bob, "{\"userIds\":[1]}");
		report("SN0001", "3fffffff");
		report("SN0009", "3fffffff");
		WhereRU main = Ui.login("annie", "pwannie");
		FrameLayout frame = main.findViewById(R.id.main_framelayout);
		// The frame's last child is a guide image; clicking it removes it from the frame.
		View guide = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(guide instanceof ImageView);
		Ui.click(guide);
		assertTrue(frame.indexOfChild(guide) < 0);
		ListView devices = main.findViewById(R.id.main_listview_devices), friends = main.findViewById(R.id.main_listview_friends);
		// Three device rows for two trackers (the user's own Car and the shared Kite) and two
		// friend rows for one friend; the last device row's text is empty.
		Ui.waitUntil(() -> devices.getCount() == 3 && friends.getCount() == 2);
		assertTrue(row(devices, 0).startsWith("Car\n" + main.getString(R.string.controllNumber)));
		assertTrue(row(devices, 1).startsWith("Kite\nbobby" + main.getString(R.string.share)));
		// The call button on Car's row starts an intent whose data is tel: followed by the
		// tracker's number.
		Ui.click(devices.getAdapter().getView(0, null, devices).findViewById(R.id.mylistitem_button_call));
		assertEquals("tel:13800000001", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("", row(devices, 2));
		assertTrue(row(friends, 0).startsWith("bobby"));
		// A width of 8 shows that the stickers uploaded from png() have reached both the tracker
		// row and the friend row.
		Ui.waitUntil(() -> head(devices) == 8 && head(friends) == 8);
		SlideLayout slide = main.findViewById(R.id.main_viewflipper);
		Ui.click(main, R.id.main_button_switch_list);
		// The switch button toggles the SlideLayout between screens 0 and 1.
		assertEquals(1, slide.getCurScreen());
		Ui.click(main, R.id.main_button_switch_list);
		assertEquals(0, slide.getCurScreen());
		// A leftward swipe from 0.8 to 0.2 of the width moves to screen 1 and sets the friend nav
		// image to nav1; the reverse swipe goes back to screen 0.
		swipe(slide, 0.8f, 0.2f);
		assertEquals(1, slide.getCurScreen());
		assertEquals(R.drawable.nav1, shadowOf(((ImageView) main.findViewById(R.id.imgnav_friend)).getDrawable()).getCreatedFromResId());
		swipe(slide, 0.2f, 0.8f);
		assertEquals(0, slide.getCurScreen());
		// The map type starts at 2 here, and the map selector changes it to 1.
		assertEquals(2, WhereRUApplication.getApplication().getMapType());
		Ui.click(main, R.id.map_selector);
		assertEquals(1, WhereRUApplication.getApplication().getMapType());
		devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
		SpotPage kite = (SpotPage) Ui.next();
		Ui.waitUntil(() -> ((android.widget.TextView) kite.findViewById(R.id.last_location_address)).getText().length() > 0);
		LbsServer.start().answersCut = true; // cancelling the share fails: the page says so and waits no more
		Ui.tapRow(kite.findViewById(R.id.spotpage_listview_operation), kite.getString(R.string.cancel_share));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		Ui.waitUntil(() -> Ui.dialogText().contains(kite.getString(R.string.error_cancel_share)));
		// After the failure no progress dialog is left open.
		assertFalse(waiting());
	}

	@Test
	public void trackerPageShowsTheReportedLocation() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0002", 2, "40000803");
		android.widget.TextView address = page.findViewById(R.id.last_location_address);
		Ui.waitUntil(() -> address.getText().length() > 0);
		String shown = Ui.text(page);
		// The report's UTC time must appear in the device's default zone, in the yyyy-MM-dd
		// HH:mm:ss form.
		assertTrue(shown, shown.contains(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
				.format(java.time.Instant.parse("2026-12-16T14:30:00Z").atZone(java.time.ZoneId.systemDefault()))));
		assertTrue(shown, shown.contains(page.getString(R.string.status_moving) + "      " + page.getString(R.string.gps_location_desc)));
		// The expected coordinates are not the raw 39.9 and 116.4 of the report; the page shows an
		// adjusted position with five decimals.
		assertTrue(shown, shown.contains("39.90140 N, 116.40624 E"));
		assertEquals(R.drawable.batterynormal, shadowOf(((ImageView) page.findViewById(R.id.spotpage_image_battery)).getDrawable()).getCreatedFromResId());
		Phone.shutdown(); // the page closes while it waits to ask for the tracker's newest location again
		// Passes once no thread is still running code from SpotPage's nested or anonymous classes,
		// whose names contain $.
		Ui.waitUntil(() -> !Ui.anyThreadIn(f -> f.getClassName().startsWith(SpotPage.class.getName() + "$")));
	}

	@Test
	public void baiduMapTypeAddressesAQuietCellFixWithLowBattery() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0003", 1, "40000004");
		android.widget.TextView address = page.findViewById(R.id.last_location_address);
		Ui.waitUntil(() -> address.getText().length() > 0);
		assertTrue(Ui.text(page).contains(page.getString(R.string.status_quiet) + "      " + page.getString(R.string.base_location_desc)));
		ImageView battery = page.findViewById(R.id.spotpage_image_battery);
		assertEquals(R.drawable.batterylow, shadowOf(battery.getDrawable()).getCreatedFromResId());
		// The second report is sent only after Ui.startPush, and the page then switches to the
		// normal battery drawable without being reopened.
		Ui.startPush();
		report("SN0003", "40000804"); // charged again: the server pushes "battery restored"
		Ui.waitUntil(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.batterynormal);
	}

	@Test
	public void addATrackerByHandSendsTheSetupSms() throws Exception {
		Phone.boot();
		user("carol");
		WhereRU main = Ui.login("carol", "pwcarol");
		AddSpot add = openAddSpot(main);
		addSpot(add, "Bike", "13700000003", "SN1001");
		Ui.waitUntil(() -> add.isFinishing());
		// The setup SMS starts with the typed serial, its tail is compared as a whole, and it goes
		// to the tracker's own number.
		assertTrue(lastSms(), lastSms().startsWith("*BG,SN1001,S28,"));
		assertTrue(lastSms(), lastSms().endsWith(",,203,0,113,38,7081,C,,,,api.tracker-service.example,10,2#"));
		assertEquals("13700000003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		back(add, main);
		// main shows the committedspot toast only once AddSpot's result has been handed back.
		assertEquals(main.getString(R.string.committedspot), Ui.toastText().trim());
		ListView devices = main.findViewById(R.id.main_listview_devices);
		Ui.waitUntil(() -> devices.getCount() == 2 && row(devices, 0).startsWith("Bike\n" + main.getString(R.string.addingtrackor)));
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		// While the row reads addingtrackor, clicking it starts no screen, so follow yields null.
		assertEquals(null, Phone.follow()); // still being added: the row does not open
		Ui.startPush();
		report("SN1001", "3fffffff"); // the tracker comes online: the server pushes "tracker added"
		Ui.waitUntil(() -> row(devices, 0).startsWith("Bike\n" + main.getString(R.string.controllNumber)));
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		assertEquals(SpotPage.class, Ui.next().getClass());
	}

	@Test
	public void addATrackerByQrCode() throws Exception {
		Phone.boot();
		user("carol");
		AddSpot add = openAddSpot(Ui.login("carol", "pwcarol"));
		Ui.type(add, R.id.addspot_edit_name, "Van");
		Ui.click(add, R.id.addspot_codescan);
		// onPause is called by hand, as the system would do when the scan screen covers AddSpot.
		ReflectionHelpers.callInstanceMethod(add, "onPause");
		Activity scan = Ui.next();
		// The scan screen is started with com.renverel.QR_CODE set to 1001; a missing extra would
		// read as the default 0.
		assertEquals(1001, scan.getIntent().getIntExtra("com.renverel.QR_CODE", 0));
		// The scan form is the first child of the content view: child 0 is the text field for the
		// code, and child 1 is the button that returns it.
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((android.widget.EditText) form.getChildAt(0)).setText("QR7788");
		Ui.click(form.getChildAt(1));
		back(scan, add);
		// The scanned code comes back in the serial field, which is why addSpot is then given a
		// null serial.
		assertEquals("QR7788", ((android.widget.EditText) add.findViewById(R.id.addspot_edit_serial)).getText().toString());
		addSpot(add, "Van", "13700000004", null);
		Ui.waitUntil(() -> add.isFinishing());
		assertTrue(lastSms().startsWith("*BG,QR7788,S28,"));
	}

	@Test
	public void emptySerialAndSerialOfAnotherUserAreRefused() throws Exception {
		Phone.boot();
		Ui.rest("POST", "trackers.json?type=android", user("davey"), tracker("Cat", "13600000005", "SN5005"));
		user("carol");
		AddSpot add = openAddSpot(Ui.login("carol", "pwcarol"));
		Ui.type(add, R.id.addspot_edit_name, "Cat");
		Ui.type(add, R.id.addspot_edit_number, "13600000005");
		// With focus on the empty serial field, OK marks that field with spotserialInputTips and
		// opens no dialog.
		add.findViewById(R.id.addspot_edit_serial).requestFocus();
		Ui.click(add, R.id.addspot_button_ok);
		assertEquals(add.getString(R.string.spotserialInputTips), String.valueOf(((android.widget.EditText) add.findViewById(R.id.addspot_edit_serial)).getError()));
		assertEquals("", Ui.dialogText());
		addSpot(add, "Cat", "13600000005", "SN5005");
		// A serial that another user already holds makes the dialog name that account, and AddSpot
		// stays open.
		Ui.waitUntil(() -> Ui.dialogText().contains(add.getString(R.string.locator_boundByAccount) + "davey"));
		assertTrue(!add.isFinishing());
	}

	@Test
	public void addAThirdPartyDeviceOfAChosenType() throws Exception {
		Phone.boot();
		user("carol");
		WhereRU main = Ui.login("carol", "pwcarol");
		LbsServer.start().answersCut = true; // the type list is cut off: the screen says so and adds no device without a type
		// Sending message 67 to the main screen's handler opens the next screen, an add-device
		// form whose type list comes from the server.
		main.mHandler.sendEmptyMessage(67);
		Activity cut = Ui.next();
		Ui.waitUntil(() -> Ui.dialogText().contains(cut.getString(R.string.connectError)));
		ShadowDialog.getLatestDialog().dismiss();
		LbsServer.start().answersCut = false;
		Ui.type(cut, R.id.adddevice_edit_name, "Truck");
		Ui.type(cut, R.id.adddevice_edit_number, "13500000006");
		Ui.type(cut, R.id.adddevice_edit_serial, "35693803564");
		// With no type loaded, OK opens no progress dialog and adds nothing; that screen is then
		// finished before the second try.
		Ui.click(cut, R.id.adddevice_button_ok);
		assertFalse(waiting());
		cut.finish();
		Activity dev;
		// The server's lock is held only until the new screen is obtained, so leaving the block is
		// what lets the server answer.
		synchronized (LbsServer.start()) { // the server answers the type list only once the screen shows
			main.mHandler.sendEmptyMessage(67);
			dev = Ui.next();
		}
		android.widget.Spinner types = dev.findViewById(R.id.adddevice_spinner);
		// Three entries once loaded; entry 1 is the type picked below.
		Ui.waitUntil(() -> types.getCount() == 3);
		assertEquals("TK102 GPS tracker", types.getItemAtPosition(1));
		types.setSelection(1);
		Ui.type(dev, R.id.adddevice_edit_name, "Truck");
		Ui.type(dev, R.id.adddevice_edit_number, "13500000006");
		Ui.type(dev, R.id.adddevice_edit_serial, "35693803564");
		Ui.click(dev, R.id.adddevice_button_ok);
		Ui.waitUntil(() -> dev.isFinishing());
		back(dev, main);
		assertEquals(main.getString(R.string.succeedadddevice), Ui.toastText().trim());
		ListView devices = main.findViewById(R.id.main_listview_devices);
		Ui.waitUntil(() -> devices.getCount() == 2);
		// The new row shows the name and then the chosen type, and no SMS is sent for this kind of
		// device.
		assertTrue(row(devices, 0).startsWith("Truck\nTK102 GPS tracker\n"));
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void trackerSettingsRenameRenumberAndAdvanced() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0010", 2, null);
		// Renaming goes through the one-field editor and ends with the setSpotNameSucceeded toast.
		Ui.click(page, R.id.spotpage_personal_setting);
		Activity setting = Ui.next();
		ListView rows = setting.findViewById(R.id.setting_listview);
		Ui.tapRow(rows, setting.getString(R.string.locator_name));
		edit(setting, "Rex");
		assertEquals(setting.getString(R.string.setSpotNameSucceeded), Ui.toastText().trim());
		Ui.tapRow(rows, setting.getString(R.string.locator_number));
		Activity number = Ui.next();
		Ui.type(number, R.id.one_editor_editor, "13911112222");
		LbsServer.start().answersCut = true; // the answer is cut off: an error shows and the editor stays
		Ui.click(number, R.id.one_editor_button_ok);
		Ui.waitUntil(() -> Ui.dialogText().contains(number.getString(R.string.connectError)));
		// Neither a progress dialog remains nor does the editor close, so the same OK can be
		// pressed again once the server answers.
		assertFalse(waiting() || number.isFinishing());
		LbsServer.start().answersCut = false;
		Ui.click(number, R.id.one_editor_button_ok);
		Ui.waitUntil(() -> number.isFinishing());
		back(number, setting);
		assertEquals(setting.getString(R.string.setSpotNumberSucceeded), Ui.toastText().trim());
		// The new name and the new number both show on the settings screen after returning to it.
		assertTrue(Ui.text(setting), Ui.text(setting).contains("Rex") && Ui.text(setting).contains("13911112222"));
		Ui.tapRow(rows, setting.getString(R.string.advancesetting));
		Activity advanced = Ui.next();
		Ui.type(advanced, R.id.advancesetting_edit_apn, "cmnet");
		Ui.click(advanced, R.id.advancesetting_button_ok);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Ui.waitUntil(() -> advanced.isFinishing());
		// The advanced-settings SMS goes to the new number, so the renumbering has reached the
		// tracker record this screen uses.
		assertTrue(lastSms(), lastSms().startsWith("*BG,SN0010,S29,") && lastSms().endsWith(",cmnet,,,,2#"));
		assertEquals("13911112222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		Ui.click(setting, R.id.setting_back);
		back(setting, page);
		assertTrue(Ui.text(page).startsWith("Rex\n"));
		// The server list is read with the api key the application holds after login, prefixed
		// with api_key: as user() returns it.
		assertTrue(Ui.rest("GET", "trackers.json", "api_key:" + WhereRUApplication.getApplication().getApiKey(), null).contains("\"name\":\"Rex\""));
	}

	@Test
	public void trackerModeAndSosContacts() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0011", 2, null);
		ListView ops = page.findViewById(R.id.spotpage_listview_operation);
		Ui.tapRow(ops, page.getString(R.string.trackormode));
		Activity mode = Ui.next();
		// Walk is checked at first; choosing drive and confirming sends the mode SMS and shows the
		// changeModeSucceeded toast.
		assertTrue(((android.widget.CheckBox) mode.findViewById(R.id.modesetting_walk)).isChecked());
		mode.findViewById(R.id.modesetting_drive).performClick();
		Ui.click(mode, R.id.modesetting_button_ok);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Ui.waitUntil(() -> mode.isFinishing());
		assertEquals(page.getString(R.string.changeModeSucceeded), Ui.toastText().trim());
		Ui.waitUntil(() -> lastSms().startsWith("*BG,SN0011,S35,") && lastSms().endsWith(",60,1,2#"));
		back(mode, page);
		Ui.tapRow(ops, page.getString(R.string.trackormode));
		Activity custom = Ui.next();
		assertTrue(((android.widget.CheckBox) custom.findViewById(R.id.modesetting_drive)).isChecked());
		custom.findViewById(R.id.modesetting_custom).performClick();
		// Custom mode with an empty hour field: OK leaves the screen open. A value of 1 is then
		// accepted and shown again when the screen reopens.
		Ui.type(custom, R.id.modesetting_hour, "");
		Ui.click(custom, R.id.modesetting_button_ok); // no minutes yet: nothing happens
		assertFalse(custom.isFinishing());
		Ui.type(custom, R.id.modesetting_hour, "1");
		Ui.click(custom, R.id.modesetting_button_ok);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Ui.waitUntil(() -> custom.isFinishing());
		back(custom, page);
		Ui.tapRow(ops, page.getString(R.string.trackormode));
		Activity again = Ui.next();
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.modesetting_custom)).isChecked());
		assertEquals("1", Ui.text(again.findViewById(R.id.modesetting_hour)).trim());
		Ui.tapRow(ops, page.getString(R.string.trackorsos));
		Activity sos = Ui.next();
		Ui.type(sos, R.id.contactsetting_edit_parent2, "111");
		Ui.type(sos, R.id.contactsetting_edit_parent3, "222");
		Ui.click(sos, R.id.contactsetting_button_ok);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Ui.waitUntil(() -> sos.isFinishing());
		assertTrue(lastSms(), lastSms().startsWith("*BG,SN0011,S25,") && lastSms().endsWith(",,111,222,,2#"));
		back(sos, page);
		Ui.tapRow(ops, page.getString(R.string.trackorsos));
		// The SOS screen reopens with the saved second contact.
		assertEquals("111\n", Ui.text(Ui.next().findViewById(R.id.contactsetting_edit_parent2)));
		// a tracker no longer in the list (deleted meanwhile from another phone): its mode screen closes
		assertTrue(Ui.open(ModeSetting.class, new android.content.Intent().putExtra("com.renverel.whererulib.trackerserial", "SN0404")).isFinishing());
	}

	@Test
	public void gpsAndMuteOfALongshangMiniTracker() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("LS0012", 2, null);
		ListView ops = page.findViewById(R.id.spotpage_listview_operation);
		Ui.tapRow(ops, page.getString(R.string.gps_status));
		// Picking the first row of each option dialog turns GPS off and mute on; the toasts, the
		// operation rows and the server record all have to agree.
		pickAndConfirm();
		Ui.waitUntil(() -> Ui.toastText().trim().equals(page.getString(R.string.gps_disable)));
		assertTrue(lastSms(), lastSms().startsWith("*BG,LS0012,S32,") && lastSms().endsWith(",0,2#"));
		Ui.tapRow(ops, page.getString(R.string.mutesetting));
		pickAndConfirm();
		Ui.waitUntil(() -> Ui.toastText().trim().equals(page.getString(R.string.mutesetting_off)));
		Ui.waitUntil(() -> lastSms().startsWith("*BG,LS0012,S31,") && lastSms().endsWith(",1,2#"));
		// Joins the text of every operation row, so both new states can be checked in one string.
		String shown = "";
		for (int i = 0; i < ops.getCount(); i++) {
			shown += row(ops, i);
		}
		assertTrue(shown, shown.contains(page.getString(R.string.gps_disable)) && shown.contains(page.getString(R.string.mutesetting_off)));
		String onServer = Ui.rest("GET", "trackers.json", "api_key:" + WhereRUApplication.getApplication().getApiKey(), null);
		assertTrue(onServer, onServer.contains("\"gpsEnabled\":false") && onServer.contains("\"muteEnabled\":true"));
	}

	@Test
	public void deleteATracker() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0013", 2, null);
		Ui.tapRow(page.findViewById(R.id.spotpage_listview_operation), page.getString(R.string.delete_label));
		// This deletion is confirmed with alert_ok, unlike the phone tracker's deletion, which
		// uses alert_confirm_ok.
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Ui.waitUntil(() -> page.isFinishing());
		// Deleting also sends an SMS to the tracker that carries its serial.
		assertTrue(lastSms(), lastSms().startsWith("*BG,SN0013,S28,") && lastSms().endsWith(",N,,,,,,N,N,N,N,10,2#"));
		// main was set by the openTracker call in this same test.
		back(page, main);
		assertEquals(main.getString(R.string.succeeddeletetrackor), Ui.toastText().trim());
		// With no trackers left, devices_none_tips becomes visible and the server returns an empty
		// array.
		Ui.waitUntil(() -> main.findViewById(R.id.devices_none_tips).getVisibility() == View.VISIBLE);
		assertEquals("[]", Ui.rest("GET", "trackers.json", "api_key:" + WhereRUApplication.getApplication().getApiKey(), null));
	}

	@Test
	public void trackerPhotoFromTheGallery() throws Exception {
		Phone.boot();
		SpotPage page = openTracker("SN0014", 2, null);
		Ui.click(page, R.id.spotpage_image_head);
		Activity header = Ui.next();
		Ui.click(header, R.id.headerpic_local_photo);
		// Pick and crop are handled outside the app, so their intents are taken from the shadow
		// and answered with receiveResult: first a content Uri, then a 20x20 bitmap in the data
		// extra.
		android.content.Intent pick = shadowOf(header).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
		shadowOf(header).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		android.content.Intent crop = shadowOf(header).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
		shadowOf(header).receiveResult(crop, Activity.RESULT_OK, new android.content.Intent().putExtra("data", photo));
		Ui.waitUntil(() -> header.isFinishing());
		back(header, page);
		// A width of 20 shows the cropped bitmap became the page's head picture, and
		// trackerStickerVer 1 shows it was uploaded once.
		assertEquals(20, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.spotpage_image_head)).getDrawable()).getBitmap().getWidth());
		String onServer = Ui.rest("GET", "trackers.json", "api_key:" + WhereRUApplication.getApplication().getApiKey(), null);
		assertTrue(onServer, onServer.contains("\"trackerStickerVer\":1"));
	}
}
