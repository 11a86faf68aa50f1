/*
 * Acts as the process-wide application object: it keeps settings in the private "properties"
 * preferences file, creates a random device token, runs the push-service lifecycle, shows the
 * message notification, tracks open activities and sends SMS. onCreate records the first instance
 * for the static getApplication, prepares the map SDK and the token, and starts TrackerEmulator.
 * autoLogin reads the stored user name and decrypted password and logs in on a new thread. On
 * success it stores the API key and notification ID, fetches and saves the user profile, marks the
 * session logged in and starts the push service. StartXMPPService does nothing until a non-empty
 * notification ID has been stored.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.renverel.pushclient.ServiceManager;
import com.renverel.whererulib.lbsservice.LBSCrypto;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LoginResult;
import com.renverel.whererulib.lbsservice.UserInfoResult;
import com.renverel.whererulib.tools.SpotContainer;
import com.renverel.whererulib.tools.UserInfoMan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class WhereRUApplication extends Application {
	private static final String LOG_TAG = "WhereRUApplication";

	/**
	 * Set only by the first onCreate, so getApplication returns null before that and later
	 * instances never replace it.
	 */
	static WhereRUApplication mApplication = null;
	/**
	 * One shared worker thread, so tasks handed out by getDownMsgService run one at a time in
	 * submission order; onTerminate shuts it down.
	 */
	private static ExecutorService downMsgService = Executors
			.newSingleThreadExecutor();
	/**
	 * Filled by addActivity; each activity stays referenced here until removeActivity is called
	 * with the same object.
	 */
	private List<Activity> mActivityList = new ArrayList<Activity>();

	/**
	 * Null means no push service is running; StartXMPPService creates it and StopXMPPService stops
	 * it and sets it back to null.
	 */
	private ServiceManager mServiceManager = null;
	/**
	 * An empty string here means "not loaded yet", so getDeviceToken rereads preferences on every
	 * call while it stays empty.
	 */
	private String mDeviceToken = "";
	private String mApiKey = "";
	private String mNotificationID = "";
	
	/**
	 * Becomes true only inside autoLogin after a login that returned a notification ID;
	 * StopXMPPService sets it back to false.
	 */
	private boolean isLogined = false;
	/**
	 * False until the first showNotification and again after setNoficationCancel; it decides
	 * whether the next notification uses sound and vibration.
	 */
	private boolean mNotifShowing = false;
	/**
	 * One Notification object is reused and overwritten by every showNotification call.
	 */
	private Notification mNotif = new Notification();

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "WhereRUApplication onCreate......");
		if (mApplication == null) {
			mApplication = this;
		}

		SDKInitializer.initialize(this);
		// Creates the device token before anything can read it, so getDeviceToken and the fallback
		// in getTelephonyDeviceId find a stored value.
		GenToken();
		// Writes true on every process start, so a setColdGPS(false) lasts only until the next
		// start.
		setColdGPS(true);
		TrackerEmulator.start(false);

		super.onCreate();	

	}

	public static ExecutorService getDownMsgService() {
		return downMsgService;
	}

	public boolean isDisplayNav() {
		// Every setting in this class lives in the same private "properties" file; the nav display
		// defaults to true when never stored.
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getBoolean("displayNav", true);
	}

	public void setDisplayNav(boolean isDisplayNav) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("displayNav", isDisplayNav);
		editor.commit();
	}
	
	public void setShareNav(boolean isShareNav) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("shareNav", isShareNav);
		editor.commit();
	}
	
	public boolean isShareNav() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getBoolean("shareNav", false);
	}
	
	public int  getLastVersionCode () {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		// Returns 0 when no version code has been stored yet.
		return settings.getInt("lastVersionCode", 0);
	}
	
	public void setLastVersionCode(int versionCode) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lastVersionCode", versionCode);
		editor.commit();
	}
	
	public int getAppType() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getInt("apptype", 1);
	}
	
	public void setAppType(int appType) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("apptype", appType);
		editor.commit();
	}
	
	public boolean isColdGPS() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getBoolean("coldgps", true);
	}
	
	public void setColdGPS(boolean coldGPS) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("coldgps", coldGPS);
		editor.commit();
	}

	public String getTelephonyDeviceId() {
		try {
			// If the telephony lookup throws, the catch returns the stored device token instead,
			// so the result also serves as a per-install key.
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return this.getDeviceToken();
		}
	}

	public void GenToken() {
		SharedPreferences settings = this.getSharedPreferences("properties",
				MODE_PRIVATE);
		mDeviceToken = settings.getString(
				"com.renverel.whererulib.devicetoken", "");
		// A token is created only when none is stored, so it stays fixed for the install; UUID
		// text is hex digits and hyphens, which URL encoding leaves unchanged.
		if (mDeviceToken.length() == 0) {
			SharedPreferences.Editor editor = settings.edit();
			String deviceToken;
			try {
				deviceToken = URLEncoder.encode(UUID.randomUUID().toString(),
						"UTF-8");
				Log.d("device token:", deviceToken);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			}

			editor.putString("com.renverel.whererulib.devicetoken",
					deviceToken);
			editor.commit();
		}

	}
	
	public boolean getHelpFlag() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		// Stays false until setHelpFlag is called; no method here writes false back.
		return settings.getBoolean("com.renverel.whererulib.launchloginview", false);
	}
	
	public void setHelpFlag() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.renverel.whererulib.launchloginview", true);
		editor.commit();
	}
	
	public String getDeviceToken() {
		// Reads preferences only while the cache is empty, so a stored token is loaded once and
		// then served from memory.
		if (mDeviceToken.length() == 0) {
			SharedPreferences settings = getSharedPreferences("properties",
					Context.MODE_PRIVATE);
			mDeviceToken = settings.getString(
					"com.renverel.whererulib.devicetoken", "");
		}
		return mDeviceToken;
	}

	public void StartXMPPService() {
		// Repeated calls do nothing while a manager exists, and nothing starts until autoLogin or
		// setNotificationID has stored a non-empty notification ID.
		if (mServiceManager == null) {
			String nid = getNotificationID();
			if (!nid.equals("")) {
				mServiceManager = new ServiceManager(this, nid);
				mServiceManager.setNotificationIcon(R.drawable.wruicon);
				mServiceManager.startService();
			}
		}
	}

	public void StopXMPPService() {

		if (mServiceManager != null) {
			mServiceManager.stopService();
			isLogined = false;
			mServiceManager = null;
		}

	}

	@Override
	public void onTerminate() {
		Log.d(LOG_TAG, "onTerminate");

		StopXMPPService();
		downMsgService.shutdown();
		super.onTerminate();
	}

	public static WhereRUApplication getApplication() {
		return mApplication;
	}

	/**
	 * Resets the flag so that the next showNotification uses sound and vibration again.
	 */
	public void setNoficationCancel( ) { mNotifShowing = false; }
	
	public void showNotification(String ticker,String msg)
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Tapping the notification opens MessageCenter; dismissing it broadcasts the delete action
		// to NotificationDelReceiver.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MessageCenter.class), 0);

		Intent deleteIntent = new Intent();
		
		deleteIntent.setClass(this, NotificationDelReceiver.class);
		deleteIntent.setAction("com.renverel.notification.delete");
		
		mNotif.icon = R.drawable.wruicon; 
		mNotif.tickerText = ticker;
		mNotif.when = System.currentTimeMillis();
		mNotif.deleteIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, 0);		
		
        CharSequence title=getString(R.string.messagetittle);
		mNotif.setLatestEventInfo(this,title, msg, contentIntent);
		
		Log.d(LOG_TAG, "mNotifShowing : " + (mNotifShowing ? "true" : "false"));
		// only the first notification of a run vibrates and plays sound
		if (mNotifShowing == false)
		{
			// Android reads this as waiting 100 ms, vibrating 3000 ms, pausing 300 ms, then
			// vibrating 5000 ms.
			long[] vibrate={100,3000,300,5000};
			mNotif.vibrate = vibrate;
			mNotif.defaults=Notification.DEFAULT_ALL;
		}
		else
		{
			mNotif.vibrate = null;
			mNotif.sound = null;
			mNotif.defaults = 0;
		}
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		mNotif.flags = Notification.FLAG_AUTO_CANCEL;
		   
	    // A fixed ID of 601 means each call replaces the visible notification instead of adding
	    // another one.
	    final int UPDATE_NOTIFICATION = 601; 
		nm.notify(UPDATE_NOTIFICATION, mNotif); 
		
		mNotifShowing = true;
	}
	
	public void addActivity(Activity a) {
		mActivityList.add(a);
	}

	public void removeActivity(Activity a) {
		mActivityList.remove(a);
	}

	public Activity getActivity(String cln) {
		// Returns the first registered activity whose simple class name equals cln and that is not
		// finishing, or null when none matches.
		for (Iterator<Activity> t = mActivityList.iterator(); t.hasNext();) {
			Activity a = t.next();
			String s = a.getClass().getSimpleName();
			if (s.equals(cln) && !a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	static public String getSystemTime() {
		Time t = new Time();
		t.setToNow();
		// format2445 gives "yyyyMMddTHHmmss"; dropping the first 9 characters removes the date and
		// the T, so 15:30:45 becomes "153045".
		return t.format2445().substring(9);
	}

	public static void sendSMS(int trackerType, String phonenumber, String text) {
		// Only tracker spots get a message, and the text is sent with a "*BG," prefix; other types
		// are ignored silently.
		if (trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
			Log.d(LOG_TAG, "sendSMS " + phonenumber + " *BG,"
					+ text);
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phonenumber, null, "*BG," + text, null, null);
		}
	}

	public static void sendShortMessage(Context cx, String sendAction,
			String deliveredAction, String phonenumber, String text) {
		Log.d(LOG_TAG, "sendShortMessage " + phonenumber + " " + text);
		SmsManager sms = SmsManager.getDefault();
		Intent sentIntent = new Intent(sendAction);
		// The sent and delivered PendingIntents broadcast the caller's action strings so the
		// caller can receive the send and delivery results.
		PendingIntent sentPI = PendingIntent.getBroadcast(cx, 0, sentIntent, 0);

		Intent deliverIntent = new Intent(deliveredAction);
		PendingIntent deliverPI = PendingIntent.getBroadcast(cx, 0,
				deliverIntent, 0);
		sms.sendTextMessage(phonenumber, null, text, sentPI, deliverPI);		
	}

	public String getApiKey() {
		// Reloads from preferences only while the cached key is empty, so a stored empty key is
		// reread on each call.
		if (mApiKey.length() == 0) {
			SharedPreferences settings = getSharedPreferences("properties",
					Context.MODE_PRIVATE);
			mApiKey = settings.getString("sessionApiKey", "");
		}
		return mApiKey;
	}
	
	public void setApiKey(String apiKey) {
		mApiKey = apiKey;

		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sessionApiKey", mApiKey);
		editor.commit();
	}
	
	/**
	 * Uses the same cache-while-non-empty pattern as getApiKey and logs the value on each call.
	 */
	public String getNotificationID() {
		if (mNotificationID.length() == 0) {
			SharedPreferences settings = getSharedPreferences("properties",
					Context.MODE_PRIVATE);
			mNotificationID = settings.getString("notificationid", "");
		}
		Log.d(LOG_TAG, "get NID: " + this.mNotificationID);
		return mNotificationID;
	}
	
	public String getUserName() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getString("userName", "");
	}
	
	public String getPassword() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		String enPassword = settings.getString("userPassword", "");
		String password;
		// No stored password gives an empty string, which autoLogin treats as "do not log in".
		if (enPassword.equals("")) {
			password = "";
		} else {
			try {
				// The key is the telephony device ID, or the device token when that lookup fails;
				// if decryption throws, the stored string itself is returned.
				password = LBSCrypto.decrypt(WhereRUApplication.getApplication().getTelephonyDeviceId(), enPassword);				
			} catch (Exception e) {
				password = enPassword;
				e.printStackTrace();
			}
		}		
		return password;
	}
	
	public void savePassword (String password) {
		// Null or empty input leaves any stored password as it is.
		if (password == null || password.equals("")) {
			return;
		}
		
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		try {
			// If encryption throws, the empty catch means nothing is written and the caller is not
			// told.
			String enPassword = LBSCrypto.encrypt(WhereRUApplication.getApplication().getTelephonyDeviceId(), password);
			editor.putString("userPassword", enPassword);
			editor.commit();
		} catch (Exception e) {

		}
	}
	
	public void setNotificationID(String nID) {		
		this.mNotificationID = nID;
		
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("notificationid", this.mNotificationID);
		editor.commit();
		Log.d(LOG_TAG, "set NID: " + this.mNotificationID);
	}
	
	public byte[] getClientSticker () {
		// call util
		return Util.getUserStickerFromFile();
	}
	
	public int getUserId () {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		// Returns -1 until saveUserInfo has stored a user ID.
		return settings.getInt("userId", -1);
	}
	
	public String getUserStickerUrl () {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getString("userStickerUrl", "");
	}
	
	public int getMapType() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		// The map type defaults to 2 when none has been stored.
		return settings.getInt("mapType", 2);
	}
	
	public void setMapType(int mapType) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("mapType", mapType);
		editor.commit();
	}
	
	public boolean isAutoLogin() {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		return settings.getBoolean("autoLogin", false);
	}
	
	public boolean isLogined() {
		return isLogined;
	}
	
	public void autoLogin() {
		// Returns at once unless both a user name and a decryptable, non-empty password are
		// stored.
		final String userName = this.getUserName();
		if (userName.equals("")) {
			return;
		}
		
		final String password = this.getPassword();
		if (password.equals("")) {
			return;
		}

		// The login and the getUserInfo call below make blocking HTTP requests, so they run on
		// this separate thread, not on the caller's.
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpGet httpGet;
				HttpResponse response;
				int httpCode = 0;
				// The telephony device ID, or the token fallback, is sent as the deviceToken query
				// parameter.
				String url = "http://api.lbs-service.example:80/lbs/rest/login.json?type=android&deviceToken=" + getApplication().getTelephonyDeviceId();
				String ret = null;
				httpGet = LBSHttpRequest.getHttpGet(userName, password, url);
				try {
					// A network failure ends the thread quietly, leaving the session logged out
					// with no callback.
					response = LBSHttpClient.getHttpClient().execute(httpGet);
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
					e.printStackTrace();
					return;
				}
				httpCode = response.getStatusLine().getStatusCode();
				
				try {
					ret = EntityUtils.toString(response.getEntity());
				} catch (ParseException e1) {
					e1.printStackTrace();
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				Log.d(LOG_TAG, "url: " + url);
				Log.d(LOG_TAG, "httpcode:" + httpCode);
				if (httpCode == HttpStatus.SC_OK) {
					LoginResult lgRes = new LoginResult(ret);
					lgRes.Parse();
					Log.d(LOG_TAG, "NID: "+ lgRes.getNotificationID());
					// The API key is saved on every 200 response, even when the notification ID
					// check below fails.
					setApiKey(lgRes.getApiKey());
					
					if (lgRes.getNotificationID().length() != 0) {
						setNotificationID(lgRes.getNotificationID());
						// The profile is fetched and saved before isLogined turns true and before
						// the push service starts, all on this thread.
						getUserInfo();
						isLogined = true;
						StartXMPPService();
					}
				}
			}
		};
		
		thread.start();
		
	}
	
	public boolean getUserInfo () {
		boolean ret = false;
		HttpGet httpGet;
		HttpResponse response;
		int httpCode = 0;
		String url = "http://api.lbs-service.example:80/lbs/rest/users/current.json?type=android";
		String res = null;
		
		// This request is built from the URL alone, without the user name and password that the
		// login request takes.
		httpGet = LBSHttpRequest.getHttpGet(url);
		
		try {
			// Returns false on a network or read failure, a non-200 status, or a response that
			// parses to no user info.
			response = LBSHttpClient.getHttpClient().execute(httpGet);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		httpCode = response.getStatusLine().getStatusCode();
		
		try {
			res = EntityUtils.toString(response.getEntity());
		} catch (ParseException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		Log.d(LOG_TAG, "url: " + url);
		Log.d(LOG_TAG, "httpcode:" + httpCode + "; response:" + res);
		
		if (httpCode == HttpStatus.SC_OK) {
			UserInfoResult uiRes = new UserInfoResult(res);
			UserInfoMan.UserInfo userInfo = uiRes.ParseSingleUserInfo();
			if (userInfo != null) {
				ret = saveUserInfo(userInfo);
			}
		}
		
		return ret;
	}

	private boolean saveUserInfo (UserInfoMan.UserInfo userInfo) {
		SharedPreferences settings = getSharedPreferences("properties",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("userId", userInfo.userId);
		editor.putString("userNumber", userInfo.phoneNumber);
		editor.putString("userEmail", userInfo.email);
		editor.putString("userBirthday", userInfo.birthday);
		editor.putString("userAddress", userInfo.address);
		editor.putString("userStickerUrl", userInfo.stickerUrl);
		// Gender is stored as 1 for exactly "male" and 0 for any other value.
		if (userInfo.gender.equals("male")) {
			editor.putInt("userGender", 1);
		} else {
			editor.putInt("userGender", 0);
		}		
		editor.commit();
		// Always returns true, since commit's result is not checked.
		return true;
	}

	
}
