/*
 * Keeps the emulated tracker's settings in one private SharedPreferences file, reached through the
 * application singleton, with a getter and setter for each key. getOTAConfig fills that file from
 * a remote server: it sends the device ID as one JSON line over a socket, reads one reply line,
 * and writes each non-null field through the setters. It then sets the sync flag, so later calls
 * return true without touching the network. Every setter commits synchronously, and setContact
 * also copies the value into another package's preferences. clean wipes the file, including the
 * sync flag, so the next getOTAConfig fetches again.
 */
package com.renverel.whererulib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackerEmulatorConfig {
	private static final String LOG_TAG = "TrackerEmulatorConfig";
	private static final String CONFIG_NAME = "trackeremulatorconfig";
	/**
	 * Each constant is the key string in the CONFIG_NAME file, and the matching getter and setter
	 * share it.
	 */
	private static final String PARAM_CONTROL_NUMBER = "controlnumber";
	private static final String PARAM_PHONE_NUMBER = "phonenumber";
	private static final String PARAM_SERIAL_NUMBER = "serialnumber";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_IP_ADDRESS = "ipaddress";
	private static final String PARAM_PORT = "port";
	private static final String PARAM_COUNT = "count";
	private static final String PARAM_INTERVAL = "interval";
	private static final String PARAM_DOMAIN = "domain";
	private static final String PARAM_LOCATION_ENABLE = "locationenable";
	private static final String PARAM_OTA_SYNCED = "otasynced";
	private static final String PARAM_EMULATOR_SERVICE_RUNNING = "emulatorserviceisrunning";
	private static final String PARAM_SYNCTIME_INTERVAL = "synctimeinterval";
	/**
	 * These contact keys are public because callers pass them to getContact/setContact, and the
	 * same keys are written into the mirrored preferences file.
	 */
	public static final String CONTACT2 = "button_sos_contact1";
	public static final String CONTACT3 = "button_sos_contact2";
	public static final String CONTACT4 = "button_sos_contact3";
	private static final String PARAM_BINDING_FLAG = "bindingFlag";

	/**
	 * Blocks on socket I/O, so it belongs off the main thread. Any exception, including a bad
	 * reply or a parse error, is caught below and yields false.
	 */
	public static boolean getOTAConfig(Context con) {
		// Stays true only on the cached path or after a reply with result 0 is fully applied.
		boolean result = true;
		if (isOTASynced()) {
			result = true;
		} else {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) con
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The telephony device ID is sent as the serial number. An empty ID returns false
				// without opening a connection.
				String serialNumber = telephonyManager.getDeviceId();
				if (serialNumber.length() == 0) {
					result = false;
				} else {
					// 配置Json
					JSONObject jsobj = new JSONObject();
					// Request line shape:
					// {"command":"getInfos","type":"android","serialNumber":<device ID>}.
					jsobj.put("command", "getInfos");
					jsobj.put("type", "android");
					jsobj.put("serialNumber", serialNumber);
					Socket socket = new Socket("api.sample-host.example",
							7081);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream());
					out.println(jsobj.toString());
					// PrintWriter buffers its output, so without this flush the request might not
					// be sent and readLine would wait.
					out.flush();
					String res = in.readLine();
					// The socket is closed after a single line, so the whole reply must arrive on
					// one line.
					socket.close();
					Log.d(LOG_TAG, "get OTA response: " + res);
					// The literal reply "-1" marks failure. It is tested before parsing because it
					// is not a JSON object.
					if (res.equals("-1")) {
						result = false;
					} else {
						JSONTokener jsonParser = new JSONTokener(res);
						// If the reply parses to something other than an object, this cast throws
						// and the catch returns false.
						JSONObject obj = (JSONObject) jsonParser.nextValue();
						int resultCode = obj.getInt("result");
						// Any nonzero result code counts as failure, and no settings are written.
						if (resultCode != 0) {
							result = false;
						} else {
							// isNull is true for both missing keys and JSON null, so fields the
							// server omits keep their stored values.
							if (!obj.isNull("controlNumber")) {
								setControlNumber(obj
										.getString("controlNumber"));
							}
							if (!obj.isNull("phoneNumber")) {
								setPhoneNumber(obj
										.getString("phoneNumber"));
							}
							if (!obj.isNull("serialNumber")) {
								setSerialNumber(obj
										.getString("serialNumber"));
							}
							// guardian2..4 map to CONTACT2..4, and each setContact call also
							// updates the mirrored file.
							if (!obj.isNull("guardian2")) {
								setContact(CONTACT2,
										obj.getString("guardian2"));
							}
							if (!obj.isNull("guardian3")) {
								setContact(CONTACT3,
										obj.getString("guardian3"));
							}
							if (!obj.isNull("guardian4")) {
								setContact(CONTACT4,
										obj.getString("guardian4"));
							}
							if (!obj.isNull("serverIp")) {
								setIPAddress(obj
										.getString("serverIp"));
							}
							if (!obj.isNull("serverDomainName")) {
								setDomain(obj.getString("serverDomainName"));
							}
							if (!obj.isNull("serverPort")) {
								// The port is stored as text. For example, a serverPort of 7081 is
								// saved as "7081" and read back by getPort.
								setPort(Integer.toString(obj.getInt("serverPort")));
							}

							if (!obj.isNull("bindingFlag")) {
								setBindingFlag(obj.getInt("bindingFlag"));
							}
							if (!obj.isNull("gpsEnabled")) {
								setLocaionEnabled(obj
										.getBoolean("gpsEnabled"));
							}

							if (!obj.isNull("name")) {
								setName(obj.getString("name"));
							}
							// Set only after every field is written. If an exception stops the
							// loop midway, the fields already committed stay, the flag stays
							// false, and the next call fetches again.
							setOTASynced(true);
							result = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	public static String getControlNumber() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Returns "" until a value is stored. The other string getters follow the same pattern.
		return settings.getString(PARAM_CONTROL_NUMBER, "");
	}

	public static void setControlNumber(String controlNumber) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_CONTROL_NUMBER, controlNumber);
		editor.commit();
	}

	public static String getIPAddress() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_IP_ADDRESS, "");
	}

	public static void setIPAddress(String ipaddress) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_IP_ADDRESS, ipaddress);
		editor.commit();
	}

	public static String getPort() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_PORT, "");
	}

	public static void setPort(String port) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_PORT, port);
		editor.commit();
	}

	public static String getPhoneNumber() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_PHONE_NUMBER, "");
	}

	public static void setPhoneNumber(String phoneNumber) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_PHONE_NUMBER, phoneNumber);
		editor.commit();
	}

	public static String getName() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_NAME, "");
	}

	public static void setName(String name) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_NAME, name);
		editor.commit();
	}

	// 判断本地手机是否绑定(已绑定2,)
	public static boolean isBoundLocalPhone() {
		// The stored serial is "" before a sync, so it cannot match a non-empty device ID. Both
		// conditions must hold: the serial equals this device's ID and the binding flag is exactly
		// 2.
		String deviceId = WhereRUApplication.getApplication().getTelephonyDeviceId();
		String serial = TrackerEmulatorConfig.getSerialNumber();
		Log.d(LOG_TAG, "d: " + deviceId + " serail: " + serial);
		return serial.equals(deviceId)
				&& 2 == TrackerEmulatorConfig.getBindingFlag();
	}

	public static String getSerialNumber() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_SERIAL_NUMBER, "");
	}

	public static void setSerialNumber(String serial) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_SERIAL_NUMBER, serial);
		editor.commit();
	}

	public static String getDomain() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return settings.getString(PARAM_DOMAIN, "");
	}

	public static void setDomain(String domain) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PARAM_DOMAIN, domain);
		editor.commit();
	}

	public static boolean isLocaionEnabled() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so location counts as enabled until the server or a caller sets it
		// false.
		return settings.getBoolean(PARAM_LOCATION_ENABLE, true);
	}

	public static void setLocaionEnabled(boolean isEnabled) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PARAM_LOCATION_ENABLE, isEnabled);
		editor.commit();
	}

	public static boolean isOTASynced() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install or a file wiped by clean makes getOTAConfig
		// contact the server.
		return settings.getBoolean(PARAM_OTA_SYNCED, false);
	}

	public static void setOTASynced(boolean synced) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PARAM_OTA_SYNCED, synced);
		editor.commit();
	}

	public static boolean isEMSRunning() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Defaults to false when the flag has never been written.
		return settings.getBoolean(PARAM_EMULATOR_SERVICE_RUNNING, false);
	}

	public static void setEMSRunning(boolean isRunning) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PARAM_EMULATOR_SERVICE_RUNNING, isRunning);
		editor.commit();
	}

	public static String getContact(String key) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Reads any key from the config file, not just the three contact keys, and returns "" when
		// the key is absent.
		return settings.getString(key, "");
	}

	public static void setContact(String key, String contact) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, contact);
		editor.commit();
		// The local value is already committed here. If the other package is not installed, only
		// the mirror step is skipped.
		try {
			// Mirror the contact into the SOS call app's shared preferences
			Context con = WhereRUApplication.getApplication()
					.createPackageContext("com.hymost.soscall", 0);
			// This writes through a context of the other package, into its "sos_dial_numbers" file
			// under the same key.
			SharedPreferences st = con.getSharedPreferences(
					"sos_dial_numbers", Context.MODE_PRIVATE);// 获得SharedPreferences对象
			editor = st.edit();
			editor.putString(key, contact);
			editor.commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static int getBindingFlag() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Defaults to 0, so isBoundLocalPhone stays false until a flag of 2 is stored.
		return settings.getInt(PARAM_BINDING_FLAG, 0);
	}

	public static void setBindingFlag(int flag) {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PARAM_BINDING_FLAG, flag);
		editor.commit();
	}

	public static void clean() {
		SharedPreferences settings = WhereRUApplication.getApplication()
				.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// clear removes every key in this file, including the sync flag. It does not touch the
		// mirrored contact file.
		editor.clear().commit();
		editor.commit();
	}
}
