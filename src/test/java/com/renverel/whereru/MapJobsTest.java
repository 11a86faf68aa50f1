package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.renverel.whererulib.EvilTransform;
import com.renverel.whererulib.MapFence;
import com.renverel.whererulib.MapLocation;
import com.renverel.whererulib.MessageCenter;
import com.renverel.whererulib.R;
import com.renverel.whererulib.SpotPage;
import com.renverel.whererulib.TrackerPool;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.Base64;
import com.renverel.whererulib.lbsservice.FenceResult;
import com.renverel.whererulib.lbsservice.GPSConvertResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lbsstub.LbsServer;
import lbsstub.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	@After
	public void shutdown() {
		Phone.shutdown();
	}

	static final String SERIAL = "352000000000001";
	// fixes in Beijing, 40, 30 and 20 minutes ago (WGS-84), and two more for follow
	static final double[][] FIXES = { { 39.9000, 116.3900 }, { 39.9020, 116.3940 }, { 39.9040, 116.3920 }, { 39.9060, 116.3960 },
			{ 39.9080, 116.3940 } };
	String key;
	long[] times = new long[5];

	/**
	 * A user with one tracker that has reported three fixes; the app starts from its launcher, logs in and opens the
	 * tracker's page on the given map type.
	 */
	SpotPage spotPage(int mapType) throws Exception {
		Phone.boot();
		Phone.launch();
		Ui.next(); // the splash, which this test passes over to log in
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock
		Ui.registerOnServer("annie", "secret1");
		key = new JSONObject(Ui.rest("GET", "login.json?type=android", "annie:secret1", null)).getString("api_key");
		Ui.rest("POST", "trackers.json?type=android", "api_key:" + key,
				"{\"name\":\"Bike\",\"phoneNumber\":\"13800000001\",\"serialNumber\":\"" + SERIAL + "\",\"trackerType\":\"tracker\"}");
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			times[i] = now - (40 - 10 * i) * 60000L;
			report(FIXES[i][0], FIXES[i][1], times[i]);
		}
		WhereRUApplication.getApplication().setMapType(mapType);
		Ui.login("annie", "secret1");
		Ui.waitUntil(() -> TrackerPool.get(SERIAL) != null);
		Bundle b = new Bundle();
		b.putString("com.renverel.whererulib.trackerserial", SERIAL);
		b.putBoolean("com.renverel.whererulib.getLocation", true);
		SpotPage sp = Ui.open(SpotPage.class, new Intent().putExtra("com.renverel.whererulib.spotPage", b));
		Ui.waitUntil(() -> Ui.text(sp).contains("39.9"));
		return sp;
	}

	static String wire(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static String view(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	/** The tracker reports a fix on its socket. */
	static void report(double lat, double lon, long t) throws Exception {
		String answer = Ui.report(new JSONObject().put("command", "location").put("serialNumber", SERIAL).put("dateTime", wire(t))
				.put("latitude", lat).put("longitude", lon).put("valid", 1).put("status", "40000803").toString());
		assertEquals(0, new JSONObject(answer).getInt("result"));
	}

	static void row(SpotPage sp, int title) {
		Ui.tapRow((ListView) sp.findViewById(R.id.spotpage_listview_operation), sp.getString(title));
	}

	/** Where a fix (WGS-84) shows on the map: BD-09 on the Baidu map, GCJ-02 on the Google one. */
	static Point onScreen(View map, double[] fix) {
		return onScreen(map, fix, false);
	}

	/** raw: the point as given (the Google fence screen works in WGS-84 throughout). */
	static Point onScreen(View map, double[] fix, boolean raw) {
		if (map instanceof com.baidu.mapapi.map.MapView) {
			LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(fix[0], fix[1])).convert();
			return ((com.baidu.mapapi.map.MapView) map).getMap().getProjection().toScreenLocation(bd);
		}
		EvilTransform.EPoint e = raw ? null : EvilTransform.transform(fix[0], fix[1]);
		if (raw) {
			return ((MapView) map).getProjection().toPixels(new GeoPoint((int) (fix[0] * 1E6), (int) (fix[1] * 1E6)), null);
		}
		return ((MapView) map).getProjection().toPixels(new GeoPoint((int) (e.lat * 1E6), (int) (e.lon * 1E6)), null);
	}

	/** A finger's tap on the map where the fix is (just above the point: Baidu markers stand on it). */
	static String tapFix(View map, double[] fix) {
		Point p = onScreen(map, fix);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		ShadowLooper.idleMainLooper();
		return Ui.text(map);
	}

	/** A finger drags the map by (dx, dy) pixels. */
	static void drag(View map, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y + dy * i / 4f, 0));
		}
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		ShadowLooper.idleMainLooper();
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888))); // the screen shows the moved map
	}

	/** Whether the map draws a line from one fix to the next (read from what the map draws on its canvas). */
	static boolean lineBetween(View map, double[] a, double[] b) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		Point p = onScreen(map, a), q = onScreen(map, b);
		ShadowCanvas drawn = shadowOf(canvas);
		for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
			List<ShadowPath.Point> line = ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(i))).getPoints();
			for (int j = 1; j < line.size(); j++) {
				ShadowPath.Point from = line.get(j - 1), to = line.get(j);
				if (Math.hypot(from.getX() - p.x, from.getY() - p.y) < 2 && Math.hypot(to.getX() - q.x, to.getY() - q.y) < 2) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the fix until its pop-up shows (a first tap may land on another fix's pop-up and close it). */
	static boolean pops(View map, double[] fix, String text) {
		for (int i = 0; i < 3; i++) {
			if (tapFix(map, fix).contains(text)) {
				return true;
			}
		}
		return false;
	}

	static View mapView(Activity a) {
		for (int id : new int[] { R.id.maplocation_mapView, R.id.maplocation_google_mapView, R.id.mappath_mapView,
				R.id.mappath_google_mapView, R.id.fence_mapView, R.id.fence_google_mapView }) {
			if (a.findViewById(id) != null) {
				return a.findViewById(id);
			}
		}
		throw new AssertionError("no map");
	}

	@Test
	public void seeOnBaiduMap() throws Exception {
		SpotPage sp = spotPage(1);
		LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(FIXES[2][0], FIXES[2][1])).convert();
		String address = String.format(Locale.US, "%.5f, %.5f", bd.latitude, bd.longitude);
		assertTrue(Ui.text(sp).contains(address));
		row(sp, R.string.location_label);
		Activity map = Ui.next();
		assertTrue(map instanceof MapLocation);
		String pop = tapFix(mapView(map), FIXES[2]);
		assertTrue(pop, pop.contains("Bike") && pop.contains(sp.getString(R.string.status_moving)) && pop.contains(view(times[2]))
				&& pop.contains(address));
		// the tracker moves due north, so only its latitude changes; the map, which asks every 30 s, shows it
		reportAndSee(mapView(map), new double[] { FIXES[2][0] + 0.002, FIXES[2][1] }, System.currentTimeMillis() - 30000, 35000);
	}

	@Test
	public void seeOnGoogleMapWithRoute() throws Exception {
		SpotPage sp = spotPage(2);
		EvilTransform.EPoint e = EvilTransform.transform(FIXES[2][0], FIXES[2][1]);
		String address = String.format(Locale.US, "%.5f N, %.5f E", e.lat, e.lon);
		assertTrue(Ui.text(sp).contains(address));
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(39.95);
		me.setLongitude(116.30);
		shadowOf((LocationManager) sp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		row(sp, R.string.location_label);
		GMapLocation map = (GMapLocation) Ui.next();
		Ui.click(map, R.id.maplocation_button_mylocation); // the tracker's place is still on its way
		Ui.waitUntil(() -> tapFix(map.mMapView, FIXES[2]).contains(address));
		String pop = Ui.text(map.mMapView);
		assertTrue(pop, pop.contains("Bike") && pop.contains(sp.getString(R.string.status_moving)) && pop.contains(view(times[2])));
		me.setLatitude(39.96); // I move while the map is open
		shadowOf((LocationManager) sp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		ShadowLooper.idleMainLooper();
		Ui.click(map, R.id.maplocation_button_next); // past the only tracker: my own place
		assertEquals(39960000, map.mMapView.getMapCenter().getLatitudeE6());
		Ui.click(map, R.id.maplocation_button_prev);
		assertEquals((int) (e.lat * 1E6), map.mMapView.getMapCenter().getLatitudeE6());
		Ui.click(map, R.id.maplocation_button_route);
		Ui.waitUntil(() -> map.mMapView.getOverlays().stream().anyMatch(o -> o instanceof GLineOverlay));
		Ui.click(map, R.id.maplocation_button_route); // hides the route
		LbsServer.start().directionsDown = true; // no route now: the user is told and may ask again
		Ui.click(map, R.id.maplocation_button_route);
		Ui.waitUntil(() -> Ui.toastText().contains(map.getString(R.string.error_fetch_route))
				&& map.findViewById(R.id.maplocation_button_route).isEnabled());
		LbsServer.start().answersCut = true; // the tracker's place does not come: the map stops waiting and says so
		row(sp, R.string.location_label);
		GMapLocation cut = (GMapLocation) Ui.next();
		Ui.waitUntil(() -> cut.findViewById(R.id.maplocation_relative_waiting).getVisibility() != View.VISIBLE
				&& Ui.toastText().contains(sp.getString(R.string.getLocationFailed)));
		Ui.click(cut, R.id.maplocation_button_mylocation);
	}

	/** Picks the range's start, 50 minutes ago on this day or days before (the range then runs for about an hour). */
	static void startAt(Activity range, int daysBefore) {
		Calendar from = Calendar.getInstance();
		from.add(Calendar.MINUTE, -50);
		from.add(Calendar.DAY_OF_MONTH, -daysBefore);
		((DatePicker) range.findViewById(R.id.settimesection_date_start)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH),
				from.get(Calendar.DAY_OF_MONTH));
		TimePicker time = range.findViewById(R.id.settimesection_time_start);
		time.setHour(from.get(Calendar.HOUR_OF_DAY));
		time.setMinute(from.get(Calendar.MINUTE));
	}

	/** Asks for the history from 50 minutes ago, on this day or days before; returns the path screen. */
	static Activity historyFrom(SpotPage sp, int daysBefore) throws Exception {
		row(sp, R.string.history);
		Activity range = Ui.next();
		startAt(range, daysBefore);
		Ui.click(range, R.id.settimesection_button_ok);
		return Ui.next();
	}

	/** History over the last hour: the three fixes, in order, as a line with its points. */
	void history(int mapType) throws Exception {
		SpotPage sp = spotPage(mapType);
		LbsServer.start().answersCut = true; // the answer breaks off: the user is told, and asks again
		historyFrom(sp, 0);
		Ui.waitUntil(() -> Ui.dialogText().contains(sp.getString(R.string.connectError)));
		LbsServer.start().answersCut = false;
		View map = mapView(historyFrom(sp, 0));
		Ui.waitUntil(() -> tapFix(map, FIXES[0]).contains(view(times[0])));
		assertTrue(pops(map, FIXES[1], view(times[1])) && pops(map, FIXES[2], view(times[2])));
		assertTrue(lineBetween(map, FIXES[0], FIXES[1]) && lineBetween(map, FIXES[1], FIXES[2]));
		assertFalse(lineBetween(map, FIXES[0], FIXES[2]));
	}

	@Test
	public void historyOnBaiduMap() throws Exception {
		history(1);
	}

	@Test
	public void historyOnGoogleMap() throws Exception {
		history(2);
	}

	@Test
	public void historyOfARangeWithoutFixesSaysSo() throws Exception {
		SpotPage sp = spotPage(2);
		historyFrom(sp, 1);
		Ui.waitUntil(() -> Ui.dialogText().contains(sp.getString(R.string.noLocationInfo)));
	}

	/**
	 * Follow: the SMS, the newest fix and one reported while following, the continue-or-stop dialog, a fix reported after
	 * "continue", then stop: the screen exits and its polling thread ends; so it does when the system closes the screen.
	 */
	void follow(int mapType) throws Exception {
		SpotPage sp = spotPage(mapType);
		startFollowing(sp);
		Ui.waitUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().matches("\\*BG," + SERIAL + ",S33,\\d+,300,2#"));
		Activity path = Ui.next();
		View map = mapView(path);
		Ui.waitUntil(() -> tapFix(map, FIXES[2]).contains(view(times[2])));
		reportAndSee(map, 3);
		Ui.idleFor(5 * 60 * 1000 + 2000); // the chosen 5 minutes run out
		assertTrue(Ui.dialogText().contains(sp.getString(R.string.follow_continue)));
		Thread.sleep(12000); // the user reads the question for longer than the screen waits between its asks
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.followalert_button_ok));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
		Thread.sleep(1000); // the screen asks again at once: the newest fix is still the one it has
		reportAndSee(map, 4);
		assertTrue(lineBetween(map, FIXES[3], FIXES[4]));
		assertFalse("a fix drawn twice", lineBetween(map, FIXES[3], FIXES[3]));
		Ui.idleFor(5 * 60 * 1000 + 2000);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.followalert_button_cancel));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_ok));
		assertTrue(path.isFinishing());
		Thread.sleep(10000); // the screen waits 10 s between its asks
		Ui.waitUntil(() -> !followRuns());
		startFollowing(sp); // again, and the system closes the screen, without the user's "exit"
		View again = mapView(Ui.next());
		Ui.waitUntil(() -> tapFix(again, FIXES[4]).contains(view(times[4])));
		Phone.shutdown();
		Thread.sleep(10000); // the screen waits 10 s between its asks
		Ui.waitUntil(() -> !followRuns());
	}

	/** Asks for follow from the tracker's page for the interval offered first, and lets the app send its SMS. */
	static void startFollowing(SpotPage sp) {
		row(sp, R.string.following);
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.followalert_button_ok));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
	}

	/** Whether a follow screen's polling thread still runs. */
	static boolean followRuns() {
		return Ui.anyThreadIn(f -> f.getMethodName().equals("following") && f.getClassName().endsWith("MapPath"));
	}

	/** The tracker reports fix i now; the follow screen, which asks every 10 s, draws it. */
	void reportAndSee(View map, int i) throws Exception {
		times[i] = System.currentTimeMillis() - 30000;
		reportAndSee(map, FIXES[i], times[i], 25000);
	}

	/** The tracker reports the fix of time t; the map draws it within the given milliseconds. */
	static void reportAndSee(View map, double[] fix, long t, long within) throws Exception {
		report(fix[0], fix[1], t);
		long end = System.currentTimeMillis() + within;
		while (!pops(map, fix, view(t))) {
			assertTrue("fix of " + view(t) + " not drawn", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void followOnBaiduMap() throws Exception {
		follow(1);
	}

	@Test
	public void followOnGoogleMap() throws Exception {
		follow(2);
	}

	/**
	 * Fence: set by moving the map (once more after a cut answer), read back from the server, modified as it is (Baidu)
	 * or shown on the location map (Google), alarm on a fix outside, closed.
	 */
	void fence(int mapType) throws Exception {
		SpotPage sp = spotPage(mapType);
		row(sp, R.string.fence);
		Activity editor = Ui.next();
		View map = mapView(editor);
		Ui.waitUntil(() -> onScreen(map, FIXES[2], mapType == 2).x == map.getWidth() / 2); // the tracker's place is the first centre
		Ui.click(editor, R.id.fence_button_locate_user); // the phone has no fix of its own yet
		assertTrue(Ui.toastText().contains(sp.getString(R.string.notLocateMyself)));
		if (mapType == 1) {
			((com.baidu.mapapi.map.MapView) map).getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(16)); // the user zooms in
		}
		drag(map, -60, 40);
		LbsServer.start().answersCut = true; // the answer breaks off: the user is told and may try again
		Ui.click(editor, R.id.fence_button_ok);
		Ui.waitUntil(() -> Ui.dialogText().contains(sp.getString(R.string.connectError)));
		Ui.click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_error_button_ok));
		LbsServer.start().answersCut = false;
		Ui.click(editor, R.id.fence_button_ok);
		Ui.waitUntil(() -> editor.isFinishing());
		assertTrue(Ui.toastText().startsWith(sp.getString(R.string.setFenceSucceeded)));
		JSONObject fence = new JSONObject(Ui.rest("GET", "trackers/1/electronicFence.json", "api_key:" + key, null));
		assertTrue(fence.getBoolean("turnOn"));
		double[] centre = { fence.getDouble("latitude"), fence.getDouble("longitude") };
		Point c = onScreen(map, centre, mapType == 2);
		assertTrue(c + " " + fence, Math.abs(c.x - map.getWidth() / 2) <= 6 && Math.abs(c.y - map.getHeight() / 2) <= 6);
		// the radius: half the shorter screen side less a margin, in metres at this zoom
		double metresPerPixel = Util.distanceBetween(centre[0], centre[1], centre[0], centre[1] + 0.01) / (onScreen(map, new double[] { centre[0], centre[1] + 0.01 }, mapType == 2).x - c.x);
		int side = Math.min(sp.getResources().getDisplayMetrics().widthPixels, sp.getResources().getDisplayMetrics().heightPixels);
		assertEquals((mapType == 1 ? (side - 20) / 2 : side / 2 - 25) * metresPerPixel, fence.getDouble("radius"), fence.getDouble("radius") * 0.02);
		Ui.returnResult(editor, sp);
		if (mapType == 1) { // a fence modified as it is keeps its radius
			row(sp, R.string.fence);
			Ui.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list), sp.getString(R.string.modifyFence));
			Activity modify = Ui.next();
			Ui.waitUntil(() -> Math.abs(onScreen(mapView(modify), centre).x - map.getWidth() / 2) <= 6); // the map shows the fence
			Ui.click(modify, R.id.fence_button_ok);
			Ui.waitUntil(() -> modify.isFinishing());
			assertEquals(fence.getDouble("radius"),
					new JSONObject(Ui.rest("GET", "trackers/1/electronicFence.json", "api_key:" + key, null)).getDouble("radius"), 1);
		} else { // the location map draws the fence once, however often it loads
			row(sp, R.string.location_label);
			GMapLocation located = (GMapLocation) Ui.next();
			Ui.waitUntil(() -> located.findViewById(R.id.maplocation_relative_waiting).getVisibility() != View.VISIBLE);
			assertEquals(1, located.mMapView.getOverlays().stream().filter(o -> o instanceof GFenceOverlay).count());
			Ui.click(located, R.id.maplocation_button_route); // I have no fix of my own: no route, and I am told
			assertTrue(Ui.toastText().contains(sp.getString(R.string.notLocateMyself)));
			assertTrue(located.findViewById(R.id.maplocation_button_route).isEnabled());
		}
		report(centre[0] + 0.1, centre[1], System.currentTimeMillis());
		Activity messages = Ui.open(MessageCenter.class, new Intent());
		Ui.waitUntil(() -> Ui.text(messages).contains(sp.getString(R.string.fence_alarm_out)));
		row(sp, R.string.fence);
		Ui.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fence_operation_list), sp.getString(R.string.closeFence));
		Ui.waitUntil(() -> Ui.toastText().startsWith(sp.getString(R.string.closeFenceSucceeded)));
		assertFalse(new JSONObject(Ui.rest("GET", "trackers/1/electronicFence.json", "api_key:" + key, null)).getBoolean("turnOn"));
	}

	@Test
	public void fenceOnBaiduMap() throws Exception {
		fence(1);
	}

	@Test
	public void fenceOnGoogleMap() throws Exception {
		fence(2);
	}

	/** The fence screen opened with no place given, and the tracker's place does not come: no fence to set yet. */
	@Test
	public void fenceWithoutAPlaceOnBaiduMap() throws Exception {
		spotPage(1);
		LbsServer.start().answersCut = true;
		Activity editor = Ui.open(MapFence.class, new Intent().putExtra("com.renverel.whererulib.trackerserial", SERIAL));
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(); // the map loads
		Ui.click(editor, R.id.fence_button_ok);
		assertEquals("", Ui.dialogText());
	}

	/** A fence answer that is no object, and a converted point without its latitude, read as failures. */
	@Test
	public void serverAnswersNotShapedAsAskedReadAsFailures() throws Exception {
		new FenceResult("[]").Parse();
		GPSConvertResult half = new GPSConvertResult("{\"error\":0,\"x\":\"" + Base64.encodeBytes("116.4".getBytes()) + "\"}");
		half.Parse();
		assertTrue(half.getErrorCode() != 0);
	}
	@Test
	public void timesGoBetweenTheServersUtcAndLocalForms() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("20261216T223000", Util.UTC2Localtime("20261216T143000Z"));
			assertEquals("2026-12-16 22:30:00", Util.timeString("20261216T223000"));
			android.text.format.Time local = new android.text.format.Time();
			local.parse("20261216T223000");
			assertEquals("20261216T143000Z", Util.timeToUtcTime(local));
			assertEquals("20270101T000000Z", Util.DateTimeToString(127, 0, 1, 8, 0, 0));
			assertEquals("2027-01-01 00:00:00", Util.DateTimeToStringForView(126, 11, 31, 23, 59, 60));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void gpsPositionsShiftOnlyInsideChinaAndDistancesMatchSpans() {
		EvilTransform.EPoint paris = EvilTransform.transform(48.8566, 2.3522);
		assertTrue(paris.lat == 48.8566 && paris.lon == 2.3522);
		EvilTransform.EPoint beijing = EvilTransform.transform(39.9042, 116.4074);
		assertEquals(0.0014, beijing.lat - 39.9042, 0.0005);
		assertEquals(0.0061, beijing.lon - 116.4074, 0.0005);
		assertEquals(1113, Util.distanceBetween(39.90, 116.40, 39.91, 116.40), 1);
		double[] span = Util.getSpan(39.90, 116.40, 1000);
		assertEquals(1000, Util.distanceBetween(39.90, 116.40, span[2], 116.40), 0.5);
		assertEquals(1000, Util.distanceBetween(39.90, 116.40, 39.90, span[1]), 0.5);
	}
}
