/*
 * Turns a JSON array of objects, each with "value" and "desc" strings, into two parallel lists:
 * construct it with the response text, call Parse once, then read the lists.
 */
package com.renverel.whererulib.lbsservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesResult {
	private DevicesResult() {
	}

	private String mResult = "";
	private ArrayList<String> deviceTypes = new ArrayList<String>();
	private ArrayList<String> deviceDescs = new ArrayList<String>();

	public ArrayList<String> getDevicesTypesList() {
		return deviceTypes;
	}
	
	public ArrayList<String> getDevicesDescsList() {
		return deviceDescs;
	}

	public DevicesResult(String ret) {
		mResult = ret;
	}

	/**
	 * Reads "desc" before adding anything, so a missing key leaves both lists the same length.
	 * Entries parsed before a bad one are kept, and a second call appends duplicates.
	 */
	public void Parse() {
		try {
			JSONArray jsonArray = new JSONArray(mResult);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String desc = obj.getString("desc");
				deviceTypes.add(obj.getString("value"));
				deviceDescs.add(desc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
