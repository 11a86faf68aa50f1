package com.renverel.whererulib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renverel.whererulib.lbsservice.GPSConvertResult;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.tools.LocationInfo;
import com.renverel.whererulib.tools.SpotContainer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Util {
	private static final String LOG_TAG = "Util";

	// Local stored form (what Time.parse() accepts) and the server's UTC form, which goes raw into
	// query strings.
	private static final String LOCAL_FORMAT = "yyyyMMdd'T'HHmmss";
	private static final String UTC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
	private static final String VIEW_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// Longshang mini tracker: the manufacturer code the server sends for it.
	private static final int MANUFACTURER_LONGSHANG = 2;

	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * Map activities of the Google build: GMapPath, GMapLocation, GMapFence. Put by WhereruActivity.
	 */
	public static Map<String, Class<?>> activities = new HashMap<String, Class<?>>();

	public static class GPSPoint {
		public double lat;
		public double lon;
	}

	/**
	 * A null data attaches no Bundle, so the receiver's peekData() stays null.
	 */
	public static void sendMessage(Handler handler, int what, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		if (data != null) {
			msg.setData(data);
		}
		handler.sendMessage(msg);
	}

	/**
	 * The layout alert_error has no title view; title is only set on the dialog window.
	 */
	public static void showErrorAlert(Context context, String title, String message) {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.alert_error, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_error_text_message);
		textview.setText(message);
		Button buttonOk = (Button) view.findViewById(R.id.alert_error_button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		alert.setTitle(title);
		alert.show();
		alert.setContentView(view);
	}

	public static void showToast(final String text) {
		final Context context = WhereRUApplication.getApplication();
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(context).inflate(R.layout.mytoast, null);
				TextView textview = (TextView) view.findViewById(R.id.mytoast_textview);
				textview.setText(text);
				Toast toast = new Toast(context);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(view);
				toast.show();
			}
		});
	}

	/**
	 * Shows the message for a server error code (-1: no connection, 6: unreadable error body,
	 * 16: login without notification id).
	 */
	public static void serverErrorAlert(Context context, int errorCode) {
		int resId;
		switch (errorCode) {
		case -1:
			resId = R.string.connectError;
			break;
		case 1:
			resId = R.string.paramError;
			break;
		case 2:
			resId = R.string.unknownCommand;
			break;
		case 3:
			resId = R.string.status_invalid;
			break;
		case 4:
		case 16:
			resId = R.string.error_server;
			break;
		case 5:
			resId = R.string.sessionExpired;
			break;
		case 10101:
			resId = R.string.userNameNotExist;
			break;
		case 10102:
			resId = R.string.userAlreadyExist;
			break;
		case 10103:
			resId = R.string.userNameOrPasswordError;
			break;
		case 10104:
			resId = R.string.email_format_error;
			break;
		case 10105:
			resId = R.string.error_no_email;
			break;
		case 10106:
			resId = R.string.error_max_mailcount;
			break;
		case 10206:
			resId = R.string.passwordError;
			break;
		case 20101:
			resId = R.string.locatorNotExist;
			break;
		case 20102:
			resId = R.string.notOwner;
			break;
		case 20201:
		case 20204:
			resId = R.string.locator_boundByOther;
			break;
		case 20202:
			resId = R.string.locator_boundByYou;
			break;
		case 20203:
			resId = R.string.locator_bingingByOther;
			break;
		case 20205:
			resId = R.string.locator_errorsn;
			break;
		case 20206:
			resId = R.string.locator_notConfirmed;
			break;
		case 20207:
			resId = R.string.locator_outOfbingingCount;
			break;
		case 20208:
			resId = R.string.canNotAddExsitLocator;
			break;
		case 40101:
			resId = R.string.error_friend_existed;
			break;
		case 40102:
			resId = R.string.error_friend_pending;
			break;
		case 40103:
			resId = R.string.error_friend_add_self;
			break;
		default: // 6 and anything unknown
			resId = R.string.unknownError;
			break;
		}
		Log.d(LOG_TAG, "serverErrorAlert " + errorCode);
		showErrorAlert(context, context.getString(R.string.promt), context.getString(resId));
	}

	/**
	 * ASCII letters and digits only; the callers check the length.
	 */
	public static boolean isNumberOrLetter(String str) {
		return str.matches("[A-Za-z0-9]*");
	}

	public static boolean isGPSEnable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Switches the GPS provider over. Newer platforms ignore the call, so GPS stays as the user
	 * set it.
	 */
	public static void toggleGPS(Context context) {
		Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
				LocationManager.GPS_PROVIDER, !isGPSEnable(context));
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * With showTips, a missing network is reported by a toast.
	 */
	public static boolean checkNetworkState(Context context, boolean showTips) {
		boolean connected = checkNetwork(context);
		if (!connected && showTips) {
			showToast(context.getString(R.string.pleaseCheckNetwork));
		}
		return connected;
	}

	/**
	 * Saves an already changed tracker to the database (row by id) and the pool. Null does nothing.
	 */
	public static void updateTracker(Context context, SpotContainer.Tracker tracker) {
		if (tracker == null) {
			return;
		}
		SpotContainer.UpdateSpot(context, tracker);
		TrackerPool.update(tracker);
	}

	/**
	 * Removes the tracker, its stored locations and its pool entry.
	 */
	public static void deleteTracker(SpotContainer.Tracker tracker) {
		Context context = WhereRUApplication.getApplication();
		SpotContainer.delete(context, tracker.id);
		new LocationInfo(context).deleteBySerial(tracker.serialNumber);
		TrackerPool.remove(tracker.serialNumber);
	}

	public static void deleteTracker(int trackerId) {
		Context context = WhereRUApplication.getApplication();
		SpotContainer.Tracker tracker = TrackerPool.getTrackerByTrackerId(trackerId);
		if (tracker != null) {
			new LocationInfo(context).deleteBySerial(tracker.serialNumber);
		}
		SpotContainer.deleteByTrackerId(context, trackerId);
		TrackerPool.removeByTrackerId(trackerId);
	}

	private static String format(Date date, String pattern, TimeZone zone) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(zone);
		return sdf.format(date);
	}

	private static Date parse(String str, String pattern, TimeZone zone) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(zone);
		return sdf.parse(str);
	}

	/**
	 * Local time fields (year - 1900, month from 0) to a Date; overflowing fields such as second
	 * 60 roll over.
	 */
	private static Date localDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year + 1900, month, day, hour, minute, second);
		return c.getTime();
	}

	/**
	 * Server UTC time (yyyyMMddTHHmmssZ) to the local stored form (yyyyMMddTHHmmss); a string in
	 * another form is returned as it is.
	 */
	public static String UTC2Localtime(String utcTime) {
		try {
			return format(parse(utcTime, UTC_FORMAT, TimeZone.getTimeZone("UTC")), LOCAL_FORMAT, TimeZone.getDefault());
		} catch (ParseException e) {
			Log.d(LOG_TAG, "UTC2Localtime: unknown time " + utcTime);
			return utcTime;
		}
	}

	/**
	 * Local stored form to "yyyy-MM-dd HH:mm:ss"; a string in another form is returned as it is.
	 */
	public static String timeString(String localTime) {
		try {
			return format(parse(localTime, LOCAL_FORMAT, TimeZone.getDefault()), VIEW_FORMAT, TimeZone.getDefault());
		} catch (ParseException e) {
			return localTime;
		}
	}

	/**
	 * Local time fields to the readable local form "yyyy-MM-dd HH:mm:ss".
	 */
	public static String DateTimeToStringForView(int year, int month, int day, int hour, int minute, int second) {
		return format(localDate(year, month, day, hour, minute, second), VIEW_FORMAT, TimeZone.getDefault());
	}

	/**
	 * Local time fields to the server UTC form (for startTime/endTime).
	 */
	public static String DateTimeToString(int year, int month, int day, int hour, int minute, int second) {
		return format(localDate(year, month, day, hour, minute, second), UTC_FORMAT, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Time to the server UTC form.
	 */
	public static String timeToUtcTime(Time time) {
		return format(new Date(time.toMillis(false)), UTC_FORMAT, TimeZone.getTimeZone("UTC"));
	}

	public static String getCurrentUtcTime() {
		return format(new Date(), UTC_FORMAT, TimeZone.getTimeZone("UTC"));
	}

	// status bits of a tracker or location (default 0x3fffffff)
	public static boolean isCustomType(long status) {
		return (status & 0x40000000) != 0;
	}

	public static boolean isGPSLocation(long status) {
		return (status & 0x1) != 0;
	}

	public static boolean isMoving(long status) {
		return (status & 0x2) != 0;
	}

	public static boolean isQuiet(long status) {
		return (status & 0x4) != 0;
	}

	public static boolean isClosing(long status) {
		return (status & 0x8) != 0;
	}

	/**
	 * Bit 0x800 set means the battery is fine.
	 */
	public static boolean isLowBattery(long status) {
		return (status & 0x800) == 0;
	}

	/**
	 * This build is not the pet tracker product.
	 */
	public static boolean isPetMachine() {
		return false;
	}

	/**
	 * The Longshang mini tracker has manufacturer code 2.
	 */
	public static boolean isLongshangMinitracker(int manufacturer) {
		return manufacturer == MANUFACTURER_LONGSHANG;
	}

	/**
	 * S30: power saving mode, serial,S30,time,1|0,2# (1 = on).
	 */
	public static void sendS1(int trackerType, String phoneNumber, String serial, boolean saving) {
		sendCommand(trackerType, phoneNumber, serial, "S30", saving ? "1" : "0");
	}

	/**
	 * S31: mute, serial,S31,time,1|0,2# (1 = mute on).
	 */
	public static void sendM1(int trackerType, String phoneNumber, String serial, boolean mute) {
		sendCommand(trackerType, phoneNumber, serial, "S31", mute ? "1" : "0");
	}

	/**
	 * S35: upload interval, serial,S35,time,intervalSeconds,countPerPackage,2#.
	 */
	public static void sendG1(int trackerType, String phoneNumber, String serial, int interval, int count) {
		sendCommand(trackerType, phoneNumber, serial, "S35", interval + "," + count);
	}

	/**
	 * S33: real-time follow, serial,S33,time,durationSeconds,2#.
	 */
	public static void sendD1(int trackerType, String phoneNumber, String serial, int seconds) {
		sendCommand(trackerType, phoneNumber, serial, "S33", String.valueOf(seconds));
	}

	/**
	 * S34: fence, serial,S34,time,type,lat,lon,radius,2#. type 0 = off, 1 = alarm on leaving,
	 * 2 = alarm on entering; lat/lon GPS degrees, radius in metres.
	 */
	public static void sendFenceSMS(String serial, String phoneNumber, double lat, double lon, int radius, int type) {
		sendCommand(SpotContainer.SPOT_TYPE_TRACKER, phoneNumber, serial, "S34", type + "," + String.format(Locale.US, "%.6f,%.6f", lat, lon) + "," + radius);
	}

	/** Sends serial,command,time,args,2# to the tracker on a worker thread. */
	private static void sendCommand(final int trackerType, final String phoneNumber, final String serial,
			final String command, final String args) {
		new Thread() {
			public void run() {
				WhereRUApplication.sendSMS(trackerType, phoneNumber,
						serial + "," + command + "," + WhereRUApplication.getSystemTime() + "," + args + ",2#");
			}
		}.start();
	}

	/**
	 * Asks the Baidu coordinate service to convert a GPS point (to = type, 4 = BD-09). Blocks, so
	 * call it on a worker thread. Returns null on any failure; the caller reports it, the handler
	 * is not used.
	 */
	public static GPSPoint GPSToBaiduPoint(double lat, double lon, int type, Handler handler) {
		String url = "http://api.map.baidu.com/ag/coord/convert?from=0&to=" + type + "&x=" + lon + "&y=" + lat;
		try {
			HttpResponse httpResponse = LBSHttpClient.getHttpClient().execute(new HttpGet(url));
			String ret = EntityUtils.toString(httpResponse.getEntity());
			Log.d(LOG_TAG, "GPSToBaiduPoint httpcode:" + httpResponse.getStatusLine().getStatusCode() + "; response:" + ret);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			GPSConvertResult result = new GPSConvertResult(ret);
			result.Parse();
			// Parse() swallows its errors and then leaves 0/0
			if (result.getErrorCode() != 0 || (result.getLatitude() == 0 && result.getLongitude() == 0)) {
				return null;
			}
			GPSPoint point = new GPSPoint();
			point.lat = result.getLatitude();
			point.lon = result.getLongitude();
			return point;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Great circle distance in metres.
	 */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	/**
	 * Bounds of a circle of radius metres: {minLat, minLon, maxLat, maxLon}.
	 */
	public static double[] getSpan(double lat, double lon, int radius) {
		double dLat = Math.toDegrees(radius / EARTH_RADIUS);
		double dLon = dLat / Math.cos(Math.toRadians(lat));
		return new double[] { lat - dLat, lon - dLon, lat + dLat, lon + dLon };
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Downloads an image; null on any failure.
	 */
	public static byte[] getImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The current user's sticker, a PNG in the app's files dir.
	 */
	private static File getUserStickerFile() {
		return new File(WhereRUApplication.getApplication().getFilesDir(),
				"usersticker_" + WhereRUApplication.getApplication().getUserName() + ".png");
	}

	public static void saveUserSticker(Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(getUserStickerFile());
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Null when there is no saved sticker or it cannot be read.
	 */
	public static byte[] getUserStickerFromFile() {
		File file = getUserStickerFile();
		if (!file.exists()) {
			return null;
		}
		try {
			return readAll(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	public static void Log(String msg) {
		Log.d(LOG_TAG, msg);
	}
}
