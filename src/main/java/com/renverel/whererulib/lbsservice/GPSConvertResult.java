/*
 * Reads a coordinate-conversion reply: an "error" int and, when it is 0, Base64-encoded "x" and
 * "y" strings that decode to decimal text. Construct it with the text, call Parse, then check
 * getErrorCode before using the coordinates.
 */
package com.renverel.whererulib.lbsservice;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GPSConvertResult {
	private GPSConvertResult() {
	}

	private String mResult = "";
	private double latitude;
	private double longitude;
	private int errorCode;

	public GPSConvertResult(String ret) {
		mResult = ret;
	}

	public void Parse() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		JSONObject obj;
		try {
			obj = new JSONObject(jsonParser);
			errorCode = obj.getInt("error");

			// x goes to longitude and y to latitude. An IOException from decoding is only logged,
			// which leaves errorCode at 0 and any unassigned coordinate unchanged.
			if (0 == errorCode) {
				try {
					String str = obj.getString("x");
					String destr = new String(Base64.decode(str));
					Log.d("gpspoint", "str: " + str + " destr: " + destr);
					longitude = Double.parseDouble(destr);

					str = obj.getString("y");
					destr = new String(Base64.decode(str));
					Log.d("gpspoint", "str: " + str + " destr: " + destr);
					latitude = Double.parseDouble(destr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable text or a missing "error" key is reported as -1.
			errorCode = -1;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
