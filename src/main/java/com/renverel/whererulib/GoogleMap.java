/*
 * Single static call that starts a background thread for one HTTP request. The thread parses the
 * JSON reply and reports back through the caller's Handler with Util.sendMessage.
 */
package com.renverel.whererulib;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renverel.whererulib.lbsservice.LBSHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reverse geocoding through the Google geocode service, same messages as the Baidu listener in
 * SpotPage: 30 with the address, 38 on failure.
 */
public class GoogleMap {
	private static final String LOG_TAG = "GoogleMap";

	public static void getAddress(final double lat, final double lon, final Handler handler) {
		// Starts a new thread for each call, so concurrent calls do not wait on each other. The
		// handler receives the message on its own thread.
		new Thread() {
			public void run() {
				String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lon
						+ "&sensor=true&language=en";
				String address = null;
				try {
					HttpResponse httpResponse = LBSHttpClient.getHttpClient().execute(new HttpGet(url));
					String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					Log.d(LOG_TAG, "httpcode:" + httpResponse.getStatusLine().getStatusCode() + "; response:" + ret);
					// Any failure ends with address still null and yields the failure message: a
					// non-200 code, a status other than "OK" such as "ZERO_RESULTS", or a JSON or
					// network exception.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						JSONObject obj = new JSONObject(ret);
						if ("OK".equals(obj.getString("status"))) {
							// Only the first result's formatted_address is used.
							address = obj.getJSONArray("results").getJSONObject(0).getString("formatted_address");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (address == null) {
					Util.sendMessage(handler, 38, null);
				} else {
					Bundle data = new Bundle();
					data.putString("com.renverel.whererulib.address", address);
					Util.sendMessage(handler, 30, data);
				}
			}
		}.start();
	}
}
