/*
 * Extracts the API key and the optional notification ID from a JSON login reply; call Parse first,
 * since the getters otherwise return empty strings.
 */
package com.renverel.whererulib.lbsservice;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginResult {
	private String mResult="";
	private String mApiKey="";
	private String mNotificationID="";
	
	private LoginResult(){
		
	}
	
	public LoginResult(String ret){
		mResult=ret;
	}
	
	public void Parse(){
		
		JSONTokener jsonParser = new JSONTokener(mResult);
		
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			mApiKey=obj.getString("api_key");
			// A missing or null notificationID leaves the empty default, while a missing api_key
			// ends parsing with both values still empty.
			if(!obj.isNull("notificationID")){
				mNotificationID= obj.getString("notificationID");
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getApiKey(){
			
		return mApiKey;
	}
	
	public String getNotificationID(){
		return mNotificationID;
	}

}
