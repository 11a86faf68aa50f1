package com.renverel.whereru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lbsstub.Phone;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does: opens screens, types, clicks, waits for the server's answers and reads what shows. */
public final class Ui {
	private Ui() {
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Phone.open(cls, intent);
	}

	/** The screen the app started last, opened; fails when it started none. */
	public static Activity next() throws Exception {
		ShadowLooper.idleMainLooper();
		Activity next = Phone.follow();
		if (next == null) {
			throw new AssertionError("no screen was started");
		}
		return next;
	}

	/** Hands a finished screen's result back to the screen that started it, as the system does. */
	public static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	public static void click(View v) {
		if (!v.performClick()) {
			throw new AssertionError("nothing handles a click on " + v);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main thread run while worker threads talk to the servers, until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main thread's delayed work up to the given time from now. */
	public static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Taps the first row of a list, shown or scrolled off, whose text contains the given text. */
	public static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + text(list));
	}

	/** Whether some thread now runs a frame that matches. */
	public static boolean anyThreadIn(java.util.function.Predicate<StackTraceElement> frame) {
		return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream).anyMatch(frame);
	}

	/** Visible text of the dialog shown last, or "" when none is showing. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return "";
		}
		return text(d.getWindow().getDecorView());
	}

	/** Text of the toast shown last (the app's toasts carry their own view), or "" when none. */
	public static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return "";
		}
		return t.getView() != null ? text(t.getView()) : ShadowToast.getTextOfLatestToast();
	}

	/** Registers a user straight with the server, as another phone would. */
	public static void registerOnServer(String user, String password) throws Exception {
		rest("POST", "users.json", null, "{\"userName\":\"" + user + "\",\"password\":\"" + password + "\"}");
	}

	/**
	 * A call to the server's REST API as another phone or user makes it; auth is "user:password", "api_key:KEY" or
	 * null. Fails unless the server answers 200 (201 for a new user); returns the answer's body.
	 */
	public static String rest(String method, String path, String auth, String body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.service.example/lbs/rest/" + path)
				.openConnection();
		c.setRequestMethod(method);
		if (auth != null) {
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes(UTF_8)));
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(UTF_8));
		}
		int expected = method.equals("POST") && path.equals("users.json") ? 201 : 200;
		if (c.getResponseCode() != expected) {
			throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
		}
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/** Logs a user in on the server and returns the "api_key:KEY" that its phone's calls carry. */
	public static String apiKey(String user, String password) throws Exception {
		return "api_key:" + new org.json.JSONObject(rest("GET", "login.json?type=android", user + ":" + password, null)).getString("api_key");
	}

	/** A device's line on the tracker socket, as the tracker itself sends it; returns the server's answer line. */
	public static String report(String line) throws Exception {
		try (java.net.Socket s = new java.net.Socket("api.sample-host.example", 7081)) {
			s.getOutputStream().write((line + "\n").getBytes(UTF_8));
			return new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), UTF_8)).readLine();
		}
	}

	/** Logs in through the Login screen and returns the main screen that opens. */
	public static com.renverel.whererulib.WhereRU login(String user, String password) throws Exception {
		Activity login = open(com.renverel.whererulib.Login.class,
				new Intent().putExtra("com.renverel.whererulib.dealAutoLogin", false));
		type(login, com.renverel.whererulib.R.id.login_edit_userName, user);
		type(login, com.renverel.whererulib.R.id.login_edit_password, password);
		click(login, com.renverel.whererulib.R.id.login_button_logIn);
		waitUntil(() -> login.isFinishing());
		return (com.renverel.whererulib.WhereRU) next();
	}

	/** Runs the push client that login asked for, as the system does, and waits until it is logged in. */
	public static com.renverel.pushclient.NotificationService startPush() throws Exception {
		com.renverel.pushclient.NotificationService push = Phone.startService(com.renverel.pushclient.NotificationService.class);
		waitUntil(() -> pushConnection(push) != null && pushConnection(push).isAuthenticated());
		return push;
	}

	/** The push client's connection to the XMPP server. */
	public static org.jivesoftware.smack.XMPPConnection pushConnection(com.renverel.pushclient.NotificationService push) {
		com.renverel.pushclient.XmppManager xmpp = org.robolectric.util.ReflectionHelpers.getField(push, "xmppManager");
		return xmpp.getConnection();
	}

	/** Visible text of a screen. */
	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	public static String text(View v) {
		return Phone.text(v);
	}
}
