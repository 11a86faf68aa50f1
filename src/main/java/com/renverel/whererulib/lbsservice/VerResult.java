/*
 * Reads one JSON object from the reply into an UpdateManager.WVersion, storing downloadPath as
 * verUrl. All five keys are required, and any missing one makes Parse return null.
 */
package com.renverel.whererulib.lbsservice;

import com.renverel.whererulib.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VerResult {
	private String mResult = "";
	/**
	 * Parse fills and returns this single instance, so repeated calls hand back the same object.
	 */
	private UpdateManager.WVersion verinfo = new UpdateManager.WVersion();
	
	private VerResult() {
		
	}
	
	public VerResult(String result) {
		mResult = result;
	}
	
	public UpdateManager.WVersion Parse() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			verinfo.appType = obj.getInt("appType");
			verinfo.grade = obj.getInt("grade");
			verinfo.ver = obj.getString("ver");
			verinfo.verUrl = obj.getString("downloadPath");
			verinfo.memo = obj.getString("memo");
			return verinfo;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
