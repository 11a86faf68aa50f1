/*
 * Pulls single fields out of a server error body, returning a fixed fallback instead of throwing
 * when the body is not a JSON object.
 */
package com.renverel.whererulib.lbsservice;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LBSError {
	public static String getUserName(String errorStr) {
		JSONTokener jsonParser = new JSONTokener(errorStr);
		JSONObject obj;
		String userName = "";
		try {
			// nextValue returns whatever value the text starts with; a non-object makes the cast
			// throw ClassCastException, which the generic handler catches, so "" is returned.
			obj = (JSONObject) jsonParser.nextValue();
			if (!obj.isNull("userName")) {
				userName = obj.getString("userName");
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return userName;
	}
	
	public static int getErrorCode(String errorStr) {
		JSONTokener jsonParser = new JSONTokener(errorStr);
		JSONObject obj;
		// 6 is returned whenever error_code is absent or JSON null, or when the body cannot be
		// parsed.
		int errorCode = 6;
		try {
			obj = (JSONObject) jsonParser.nextValue();
			if (!obj.isNull("error_code")) {
				errorCode = obj.getInt("error_code");
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorCode;
	}
}
