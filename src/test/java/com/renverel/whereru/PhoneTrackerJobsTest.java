/*
 * Runs the app under Robolectric as if this phone were itself a tracker. A user registers on the
 * device, the test feeds simulated GPS fixes to the location manager and fires the tracker's
 * scheduled alarms by hand, then checks what the main screen, the phone's page and the history map
 * show. The helpers share the clock value NOON: registerHere sets the system clock to it, and fix
 * dates each location relative to it, so the fixes fall inside the history screen's default span.
 * fireAlarms sends only the alarms that trackerAlarms finds, so reports go out only after
 * registration has bound the phone.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.renverel.whererulib.R;
import com.renverel.whererulib.Register;
import com.renverel.whererulib.TrackerEmulator;
import com.renverel.whererulib.WhereRU;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.tools.LocationCache;

import lbsstub.LbsServer;
import lbsstub.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** This phone as a tracker: bound at registration, reporting its fixes, deleted and bound again. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTrackerJobsTest {
	@After
	public void shutdown() {
		// Each test starts with Phone.boot(); this closes that phone after every test, whether it
		// passed or failed.
		Phone.shutdown();
	}

	/** The phone's clock: today at noon local time (the history screen starts its time span an hour before now, but at 0 o'clock it stays). */
	private static final long NOON = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();

	/** Opens the app from the launcher (splash -> Login) and registers through Register; the phone binds itself to the new user. */
	private static void registerHere(String user, String password) throws Exception {
		// Set before launch, so the whole startup and registration already runs at NOON;
		// Robolectric lets a test set this clock directly.
		android.os.SystemClock.setCurrentTimeMillis(NOON);
		// Marks the help pages as seen, so the splash leads straight to Login instead of the help
		// pages that StartTest pages through.
		WhereRUApplication.getApplication().setHelpFlag();
		Phone.launch();
		// The splash moves on only after its delay, so the second follow, not this first one,
		// yields Login; StartTest checks the same sequence with a two-second looper idle.
		Phone.follow();
		Ui.idleFor(2000);
		Activity login = Phone.follow();
		Ui.click(login, R.id.login_button_register);
		Activity register = Ui.next();
		assertEquals(Register.class, register.getClass());
		Ui.type(register, R.id.register_edit_user, user);
		Ui.type(register, R.id.register_edit_password, password);
		Ui.type(register, R.id.register_edit_passwordConfirm, password);
		Ui.click(register, R.id.register_button);
		// Registration ends when the register screen finishes, and callers check the binding right
		// after this returns.
		Ui.waitUntil(() -> register.isFinishing());
	}

	@Test
	public void registeringBindsThisPhoneWhichShowsInTheDeviceList() throws Exception {
		Phone.boot();
		registerHere("walker", "secret1");
		// Right after registration the phone counts as bound, and Phone.DEVICE_ID is recognised as
		// this phone's own serial.
		assertTrue(TrackerEmulator.isBoundLocalPhone());
		assertTrue(TrackerEmulator.isLocalPhone(Phone.DEVICE_ID));
		WhereRU main = Ui.login("walker", "secret1");
		// The phone's row is found by Build.MODEL, the name this phone's tracker is listed under.
		Ui.waitUntil(() -> Ui.text(main.findViewById(R.id.main_listview_devices)).contains(Build.MODEL));
	}

	/** The phone's location provider gets a fix taken the given seconds ago. */
	private static void fix(double lat, double lon, int secondsAgo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		// The time counts back from NOON: secondsAgo 120 gives NOON minus 120000 ms, and the 1000L
		// literal keeps the product in long arithmetic.
		l.setTime(NOON - secondsAgo * 1000L);
		Context c = RuntimeEnvironment.getApplication();
		// Robolectric's shadow LocationManager delivers this fix to the listeners registered for
		// the GPS provider and keeps it as that provider's last known location.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The alarms the phone's tracker has set (searchlocation/searchsatellite/statuscheck receivers). */
	private static java.util.List<android.app.PendingIntent> trackerAlarms() {
		Context c = RuntimeEnvironment.getApplication();
		java.util.List<android.app.PendingIntent> list = new java.util.ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Alarms set with a listener instead of a PendingIntent have a null operation and are
			// skipped first; of the rest, only intents whose action lies under
			// com.renverel.action. count as the tracker's.
			if (a.operation != null && shadowOf(a.operation).getSavedIntent().getAction().startsWith("com.renverel.action.")) {
				list.add(a.operation);
			}
		}
		return list;
	}

	/** Every alarm the phone's tracker has set goes off now; returns once the phone has handled them (its report worker is idle). */
	private static void fireAlarms() throws Exception {
		for (android.app.PendingIntent alarm : trackerAlarms()) {
			alarm.send();
		}
		Ui.idleFor(0);
		// Reads TrackerEmulator's private static mReportService by reflection. If that executor
		// runs one task at a time, waiting on an empty task's Future means every report queued
		// before it has finished, and a failure comes back as an ExecutionException.
		java.lang.reflect.Field f = TrackerEmulator.class.getDeclaredField("mReportService");
		f.setAccessible(true);
		((java.util.concurrent.ExecutorService) f.get(null)).submit(() -> {}).get();
	}

	/** Opens the phone's page from the device list of the main screen. */
	private static Activity phonePage(WhereRU main) throws Exception {
		ListView devices = (ListView) main.findViewById(R.id.main_listview_devices);
		Ui.waitUntil(() -> Ui.text(devices).contains(Build.MODEL));
		// Clicks the first child row at position 0, so the phone must be the first device in the
		// list.
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		return Ui.next();
	}

	/** Markers on the history map once the path has loaded. */
	private static int markers(Activity map) {
		// Returns the item count of the first ItemizedOverlay on the map, or 0 while none has been
		// added, so waiting for a count also covers a path that is still loading.
		for (Overlay o : ((MapView) map.findViewById(R.id.mappath_google_mapView)).getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				return ((ItemizedOverlay<?>) o).size();
			}
		}
		return 0;
	}

	@Test
	public void alarmsSendThePhonesFixesWhichShowAsItsLatestLocationAndInItsHistory() throws Exception {
		Phone.boot();
		registerHere("walker", "secret1");
		// The two fixes are taken two minutes and one minute before NOON, each with its own alarm
		// round, so the server gets two reports; the page must show the newer one with five
		// decimals and hemisphere letters.
		fix(52.50, 13.40, 120);
		fireAlarms();
		fix(52.52, 13.405, 60);
		fireAlarms();
		Activity page = phonePage(Ui.login("walker", "secret1"));
		Ui.waitUntil(() -> Ui.text(page).contains("52.52000 N, 13.40500 E"));
		ListView operations = (ListView) page.findViewById(R.id.spotpage_listview_operation);
		// The second operation row opens the time-span screen, and its OK accepts the default
		// span; both fixes fall inside it, so the history map shows two markers.
		operations.performItemClick(operations.getChildAt(1), 1, 1);
		Activity times = Ui.next();
		Ui.click(times, R.id.settimesection_button_ok);
		Activity history = Ui.next();
		Ui.waitUntil(() -> markers(history) == 2);
	}

	@Test
	public void aFixTakenWhileTheServerIsUnreachableIsCachedAndSentWhenItIsBack() throws Exception {
		Phone.boot();
		registerHere("walker", "secret1");
		// While trackerSocketDown is set the report cannot go out, so the fix must land in
		// LocationCache; clearing the flag lets the next alarm round send it and empty the cache.
		LbsServer.start().trackerSocketDown = true;
		fix(52.50, 13.40, 60);
		fireAlarms();
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(1, LocationCache.getCachedLocations(c).size());
		LbsServer.start().trackerSocketDown = false;
		// No new fix is simulated here, so the location the page then shows can only be the cached
		// one.
		fireAlarms();
		assertEquals(0, LocationCache.getCachedLocations(c).size());
		Activity page = phonePage(Ui.login("walker", "secret1"));
		Ui.waitUntil(() -> Ui.text(page).contains("52.50000 N, 13.40000 E"));
	}

	@Test
	public void deletingThePhonesTrackerStopsItsAlarmsAndItCanBeBoundAgainFromAddSpot() throws Exception {
		Phone.boot();
		registerHere("walker", "secret1");
		WhereRU main = Ui.login("walker", "secret1");
		Activity page = phonePage(main);
		// A bound phone has exactly three tracker alarms; deleting the tracker removes all of
		// them, and binding again restores all three.
		assertEquals(3, trackerAlarms().size());
		Ui.tapRow((ListView) page.findViewById(R.id.spotpage_listview_operation), page.getString(R.string.delete_label));
		assertTrue(Ui.dialogText().contains(page.getString(R.string.msg_deletelocalphone_title)));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		Ui.waitUntil(() -> page.isFinishing());
		// The page's result goes back to main, which then shows the succeeddeletetrackor toast.
		Ui.returnResult(page, main);
		assertEquals(main.getString(R.string.succeeddeletetrackor), Ui.toastText().trim());
		assertEquals(0, trackerAlarms().size());
		assertFalse(TrackerEmulator.isBoundLocalPhone());

		Ui.click(main, R.id.main_button_addspot);
		// The add dialog offers bindlocalphone only while this phone is unbound; after binding
		// again the same dialog no longer lists that row.
		Ui.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list), main.getString(R.string.bindlocalphone));
		Ui.waitUntil(() -> Ui.text(main.findViewById(R.id.main_listview_devices)).contains(Build.MODEL));
		assertTrue(TrackerEmulator.isBoundLocalPhone());
		assertEquals(3, trackerAlarms().size());
		Ui.click(main, R.id.main_button_addspot);
		assertFalse(Ui.dialogText().contains(main.getString(R.string.bindlocalphone)));
	}

	@Test
	public void bindingThisPhoneWhenAnotherAccountHoldsItNamesThatAccount() throws Exception {
		Phone.boot();
		// A second account is created and this phone's DEVICE_ID is bound to it directly on the
		// server before anyone registers on the phone.
		Ui.registerOnServer("oldowner", "secret1");
		// this phone was bound to oldowner before the app was installed anew
		Ui.rest("POST", "trackers.json?type=android", null,
				"{\"userName\":\"oldowner\",\"serialNumber\":\"" + Phone.DEVICE_ID + "\",\"trackerType\":\"android\"}");
		registerHere("walker", "secret1");
		// Registration still completes, but the phone stays unbound because another account holds
		// its serial.
		assertFalse(TrackerEmulator.isBoundLocalPhone());
		WhereRU main = Ui.login("walker", "secret1");
		Ui.click(main, R.id.main_button_addspot);
		Ui.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list), main.getString(R.string.bindlocalphone));
		// The refusal appends the holding account's user name to the locator_boundByAccount text,
		// and no tracker alarms are set.
		assertTrue(Ui.dialogText().contains(main.getString(R.string.locator_boundByAccount) + "oldowner"));
		assertEquals(0, trackerAlarms().size());
	}

	@Test
	public void aFixTakenOnALowBatteryShowsThePhonesBatteryAsLow() throws Exception {
		Phone.boot();
		registerHere("walker", "secret1");
		// Sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED gets this intent at once;
		// a level of 10 on a scale of 100 is 10%, which the page then shows as low.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 10).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
		fix(52.50, 13.40, 60);
		fireAlarms();
		Activity page = phonePage(Ui.login("walker", "secret1"));
		Ui.waitUntil(() -> Ui.text(page).contains("52.50000 N, 13.40000 E"));
		android.widget.ImageView battery = (android.widget.ImageView) page.findViewById(R.id.spotpage_image_battery);
		// getCreatedFromResId tells which drawable resource the ImageView was given.
		assertEquals(R.drawable.batterylow, shadowOf(battery.getDrawable()).getCreatedFromResId());
	}
}
