/*
 * Parses a fence-state JSON object in which "turnOn" decides whether the alarm flag, centre
 * coordinates, radius and timestamp are read at all. Construct it with the text, call Parse, then
 * use the getters; before Parse, or when the fence is off, they hold their defaults.
 */
package com.renverel.whererulib.lbsservice;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FenceResult {
	private FenceResult() {
	}

	private String mResult = "";
	private boolean fenceOn = false;
	private boolean enterFenceAlarm = false;
	private double latitude;
	private double longitude;
	private double radius;
	private String timestamp = "";

	public FenceResult(String ret) {
		mResult = ret;
	}

	public void Parse() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		JSONObject obj;
		try {
			obj = new JSONObject(jsonParser);
			fenceOn = obj.getBoolean("turnOn");

			if (fenceOn) {
				enterFenceAlarm = obj.getBoolean("enterFenceAlarm");

				latitude = obj.getDouble("latitude");
				longitude = obj.getDouble("longitude");
				radius = obj.getDouble("radius");

				timestamp = obj.getString("timestamp");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			fenceOn = false;
		}
	}

	public boolean isFenceOn() {
		return fenceOn;
	}

	public boolean isEnterFenceAlarm() {
		return enterFenceAlarm;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getRadius() {
		return radius;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
