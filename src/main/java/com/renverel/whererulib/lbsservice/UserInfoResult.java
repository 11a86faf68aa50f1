/*
 * Parses a JSON reply into UserInfoMan.UserInfo objects, either one through ParseSingleUserInfo or
 * an array through Parse, both going through ParseObject. Parse fills the list returned by
 * getUserInfoList and the count returned by getCount; before it runs, the list is null and the
 * count is 0. Parse errors are printed, and the affected entry becomes null instead of an
 * exception reaching the caller.
 */
package com.renverel.whererulib.lbsservice;

import android.util.Log;

import com.renverel.whererulib.tools.UserInfoMan;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserInfoResult {
	private String mResult = "";
	
	private UserInfoResult() {
		
	}
	
	public UserInfoResult(String result) {
		mResult = result;
	}
	
	public int getCount() {
		return count;
	}
	
	public ArrayList<UserInfoMan.UserInfo> getUserInfoList() {
		return infoList;
	}
	
	/**
	 * Returns null on a syntax error or when ParseObject rejects the object; a first value that is
	 * not an object throws ClassCastException.
	 */
	public UserInfoMan.UserInfo ParseSingleUserInfo() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		try {
			JSONObject person = (JSONObject) jsonParser.nextValue();
			return ParseObject(person);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
    private ArrayList<UserInfoMan.UserInfo> infoList = null;
    private int count = 0;
	
	/**
	 * Only userName is required: without it the result is null. A clientSticker that fails Base64
	 * decoding also discards the whole user by returning null. All other keys are optional and
	 * keep their defaults when they are absent.
	 */
	private UserInfoMan.UserInfo ParseObject(JSONObject person) {
    	UserInfoMan.UserInfo item = new UserInfoMan.UserInfo();
    	try {
    		if(!person.isNull("userId"))
    			item.userId = person.getInt("userId");
    		item.userName = person.getString("userName");
    		if(!person.isNull("name"))
    			item.name = person.getString("name");
            Log.d("UserInfoResult","name: "+item.name+" userid : "+item.userId);
    		if(!person.isNull("gender"))
    			item.gender = person.getString("gender");
    		if(!person.isNull("phoneNumber"))
    			item.phoneNumber = person.getString("phoneNumber");
    		if(!person.isNull("email"))
    			item.email = person.getString("email");
    		if(!person.isNull("birthday"))
    			item.birthday = person.getString("birthday");
    		if(!person.isNull("address"))
    			item.address = person.getString("address");
            // stickerVer is set to 0 explicitly when the key is missing or null.
            if (!person.isNull("stickerVer")) {
                item.stickerVer = person.getInt("stickerVer");
            } else {
                item.stickerVer = 0;
            }
    		if (!person.isNull("stickerUrl")) {
                item.stickerUrl = person.getString("stickerUrl");
            }
            if(!person.isNull("address"))
                item.address = person.getString("address");
    		if(!person.isNull("clientSticker")) {
    			try {
    				item.clientSticker = Base64.decode(person.getString("clientSticker"));
    			} catch(IOException e) {
    				e.printStackTrace();
    				item = null;
    			}
    		}
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		item = null;
    	}
    	return item;
	}
	
	/**
	 * count is the array length, so it still counts users dropped as null. Users that parse keep
	 * their array order in the list.
	 */
	public void Parse() {
		infoList = new ArrayList< UserInfoMan.UserInfo >();
		try {
			JSONArray infoArray = new JSONArray(mResult);
			count = infoArray.length();
			if(count == 0)
				return;
			else {
				for (int i = 0; i < count; ++i) {
					JSONObject person = infoArray.getJSONObject(i);
					UserInfoMan.UserInfo item = ParseObject(person);
					if (item != null) {
						infoList.add(item);
					}
				}
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
