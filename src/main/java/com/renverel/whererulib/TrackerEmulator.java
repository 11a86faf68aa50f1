package com.renverel.whererulib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.LocationCache;
import com.renverel.whererulib.tools.LocationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This phone acting as a tracker: binds it to the user, then on the alarms that the three Alarm
 * receivers relay takes the phone's last known fix, keeps it in LocationCache and sends the cached
 * fixes over the tracker socket named by TrackerEmulatorConfig.
 */
public class TrackerEmulator {
	private static final String LOG_TAG = "TrackerEmulator";

	private static final String ACTION_SEARCH_LOCATION = "com.renverel.action.searchlocation";
	private static final String ACTION_SEARCH_SATELLITE = "com.renverel.action.searchsatellite";
	private static final String ACTION_STATUS = "com.renverel.action.status";

	private static final long LOCATION_INTERVAL = 60 * 1000;
	private static final long STATUS_INTERVAL = 5 * 60 * 1000;

	// status bits: custom type, GPS fix, battery not low
	private static final long STATUS_CUSTOM = 0x40000000;
	private static final long STATUS_GPS = 0x1;
	private static final long STATUS_BATTERY_OK = 0x800;

	// One worker: fixes are taken and sent in the order the alarms come.
	private static ExecutorService mReportService = Executors.newSingleThreadExecutor();
	private static BroadcastReceiver mReceiver = null;
	// The last fix put in the cache; the same last known fix is not cached twice.
	private static Location mLastLocation = null;

	/**
	 * Schedules the alarms and listens for the actions they are relayed as, if this phone is bound.
	 * With immediately the first alarms go off now, else after one interval.
	 */
	public static synchronized void start(boolean immediately) {
		if (!isBoundLocalPhone()) {
			return;
		}
		Context context = WhereRUApplication.getApplication();
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					Log.d(LOG_TAG, "onReceive: " + action);
					mReportService.execute(new Runnable() {
						public void run() {
							report(action);
						}
					});
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_SEARCH_LOCATION);
			filter.addAction(ACTION_SEARCH_SATELLITE);
			filter.addAction(ACTION_STATUS);
			context.registerReceiver(mReceiver, filter);
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		am.setRepeating(AlarmManager.RTC_WAKEUP, immediately ? now : now + LOCATION_INTERVAL, LOCATION_INTERVAL,
				getAlarmIntent(context, AlarmSearchLocationReceiver.class, "com.renverel.action.searchlocationreceiver"));
		am.setRepeating(AlarmManager.RTC_WAKEUP, immediately ? now : now + LOCATION_INTERVAL, LOCATION_INTERVAL,
				getAlarmIntent(context, AlarmSearchSatelliteReceiver.class, "com.renverel.action.searchsatellitereceiver"));
		am.setRepeating(AlarmManager.RTC_WAKEUP, now + STATUS_INTERVAL, STATUS_INTERVAL,
				getAlarmIntent(context, AlarmStatusCheckReceiver.class, "com.renverel.action.statuscheck"));
		Log.d(LOG_TAG, "started, immediately: " + immediately);
	}

	/**
	 * Adds this phone to the user's trackers, then fetches its config and starts the reports.
	 * Runs the network calls on the calling thread. The user is named in the body: Register binds
	 * before the new user has logged in, so there is no api key for it yet.
	 */
	public static Bundle bindLocalPhone(String userName) {
		Bundle bundle = new Bundle();
		int errorCode = -1;
		Context context = WhereRUApplication.getApplication();
		String url = "http://api.tracker-service.example:80/lbs/rest/trackers.json?type=android";
		HttpPost httpPost = LBSHttpRequest.getHttpPostWithoutAuth(url);
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = telephonyManager.getLine1Number();
			JSONObject jsobj = new JSONObject();
			jsobj.put("userName", userName);
			jsobj.put("name", Build.MODEL);
			jsobj.put("phoneNumber", phoneNumber == null ? "" : phoneNumber);
			jsobj.put("serialNumber", WhereRUApplication.getApplication().getTelephonyDeviceId());
			jsobj.put("trackerType", "android");
			httpPost.setEntity(new StringEntity(jsobj.toString(), "UTF-8"));
			Log.d(LOG_TAG, "url: " + url + " post body: " + jsobj.toString());

			HttpResponse httpResponse = LBSHttpClient.getHttpClient().execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			String responseBody = EntityUtils.toString(httpResponse.getEntity());
			Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + responseBody);
			if (statusCode == HttpStatus.SC_OK) {
				errorCode = 0;
				TrackerEmulatorConfig.setOTASynced(false);
				if (TrackerEmulatorConfig.getOTAConfig(context)) {
					start(true);
				}
			} else {
				errorCode = LBSError.getErrorCode(responseBody);
				if (errorCode == 20204) {
					bundle.putString("com.renverel.whererulib.account", LBSError.getUserName(responseBody));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bundle.putInt("com.renverel.whererulib.errorCode", errorCode);
		return bundle;
	}

	public static boolean isBoundLocalPhone() {
		return TrackerEmulatorConfig.isBoundLocalPhone();
	}

	public static boolean isLocalPhone(String serial) {
		return isBoundLocalPhone() && TrackerEmulatorConfig.getSerialNumber().equals(serial);
	}

	/**
	 * Called once the phone's tracker is deleted: stops the alarms and the reports, drops the
	 * unsent fixes and cleans the config, so the phone can be bound again.
	 */
	public static synchronized void delete() {
		Context context = WhereRUApplication.getApplication();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmIntent(context, AlarmSearchLocationReceiver.class, "com.renverel.action.searchlocationreceiver"));
		am.cancel(getAlarmIntent(context, AlarmSearchSatelliteReceiver.class, "com.renverel.action.searchsatellitereceiver"));
		am.cancel(getAlarmIntent(context, AlarmStatusCheckReceiver.class, "com.renverel.action.statuscheck"));
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		LocationCache.deleteAll(context);
		TrackerEmulatorConfig.clean();
		Log.d(LOG_TAG, "deleted");
	}

	private static PendingIntent getAlarmIntent(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	// Runs on the worker: searchlocation takes the latest fix of any provider, searchsatellite the
	// GPS fix (if the config enables GPS); every action then sends what is cached.
	private static void report(String action) {
		Context context = WhereRUApplication.getApplication();
		if (action.equals(ACTION_SEARCH_LOCATION)) {
			cacheLocation(context, LocationManager.PASSIVE_PROVIDER);
		} else if (action.equals(ACTION_SEARCH_SATELLITE) && TrackerEmulatorConfig.isLocaionEnabled()) {
			cacheLocation(context, LocationManager.GPS_PROVIDER);
		}
		sendCachedLocations(context);
	}

	private static void cacheLocation(Context context, String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(provider);
		if (location == null) {
			Log.d(LOG_TAG, "no fix from " + provider);
			return;
		}
		if (mLastLocation != null && mLastLocation.getTime() == location.getTime()
				&& mLastLocation.getLatitude() == location.getLatitude()
				&& mLastLocation.getLongitude() == location.getLongitude()) {
			return;
		}
		mLastLocation = location;

		LocationInfo.LocationItem item = new LocationInfo.LocationItem();
		Time t = new Time();
		t.set(location.getTime());
		item.dateTime = Util.timeToUtcTime(t);
		item.latitude = location.getLatitude();
		item.longitude = location.getLongitude();
		item.speed = location.getSpeed() * 3.6; // km/h
		item.direction = (int) location.getBearing();
		item.accuracy = (int) location.getAccuracy();
		item.provider = location.getProvider();
		item.status = STATUS_CUSTOM;
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			item.status |= STATUS_GPS;
		}
		if (!isLowBattery(context)) {
			item.status |= STATUS_BATTERY_OK;
		}
		long id = LocationCache.Add(context, item);
		Log.d(LOG_TAG, "cached fix " + id + " " + item.dateTime + " " + item.latitude + "," + item.longitude);
	}

	// Below 15 percent, as Android counts a low battery. No battery broadcast yet: not low.
	private static boolean isLowBattery(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return level * 100 < scale * 15;
	}

	// Sends the cached fixes, oldest first, one line each, and deletes each one the server took.
	// Stops at the first failure; the rest stay cached for the next alarm.
	private static void sendCachedLocations(Context context) {
		ArrayList<LocationInfo.LocationItem> items = LocationCache.getCachedLocations(context);
		if (items == null || items.size() == 0) {
			return;
		}
		Socket socket = null;
		try {
			socket = new Socket(TrackerEmulatorConfig.getDomain(),
					Integer.parseInt(TrackerEmulatorConfig.getPort()));
			socket.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			String serial = TrackerEmulatorConfig.getSerialNumber();
			while (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					LocationInfo.LocationItem item = items.get(i);
					JSONObject jsobj = new JSONObject();
					jsobj.put("command", "location");
					jsobj.put("serialNumber", serial);
					jsobj.put("dateTime", item.dateTime);
					jsobj.put("latitude", item.latitude);
					jsobj.put("longitude", item.longitude);
					jsobj.put("speed", item.speed);
					jsobj.put("direction", item.direction);
					jsobj.put("accuracy", item.accuracy);
					jsobj.put("valid", item.valid);
					jsobj.put("mcc", item.mcc);
					jsobj.put("mnc", item.mnc);
					jsobj.put("lac", item.lac);
					jsobj.put("cellID", item.cellID);
					jsobj.put("status", Long.toHexString(item.status));
					out.println(jsobj.toString());
					out.flush();
					String res = in.readLine();
					Log.d(LOG_TAG, "location sent: " + jsobj.toString() + " response: " + res);
					JSONObject obj = (JSONObject) new JSONTokener(res).nextValue();
					if (obj.getInt("result") != 0) {
						return;
					}
					LocationCache.delete(context, item);
				}
				items = LocationCache.getCachedLocations(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
