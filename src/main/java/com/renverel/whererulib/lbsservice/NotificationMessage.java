/*
 * Turns pushed or fetched JSON notification messages into display text and into stored message
 * items. The instance Parse reads msgType and the common fields, fills the fields that belong to
 * that type and builds a localized summary string. It returns an empty string for unknown types or
 * malformed JSON, and the getters expose what the last Parse stored. Static helpers work without
 * an instance: one checks whether the sender is a tracker through SpotContainer, one pulls out
 * only the message ID, and two convert a JSON object or array into Messages.MessageItem records.
 */
package com.renverel.whererulib.lbsservice;

import android.content.Context;
import android.util.Log;

import com.renverel.whererulib.R;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.tools.Messages;
import com.renverel.whererulib.tools.SpotContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationMessage {
    private final static String LOG_TAG = "NotificationMessage";
	private String mResult="";
	private String mMsgType="";
	private String mTime="";
	private String mName="";
	private String mPhoneNumber="";
	private String mControlNumber="";
	private int mTrackerID=-1;
	/**
	 * Stays -1 until a parsed message carries an id.
	 */
	private int msgId = -1;
	private String mContent="";
	
	//Guardian name
	private String mGuardian2="";
	private String mGuardian3="";
	private String mGuardian4="";
	private boolean enterFenceAlarm=false;//true:come into fence, false:leave fence
	private boolean gpsEnabled=true;//true:open, false:close
	private boolean savingEnabled=false;//true:open, false:close
	private boolean muteEnabled=false;//true:open, false:close
	private int userId = -1;
	private String userName = "";
	private String verifyInfo = "";
	private boolean accept = false;
	
	public NotificationMessage(){
		
	}
	
	public NotificationMessage(String ret){
		mResult=ret;
	}
	/**
	 * Replaces the stored raw text and parses it again; fields from an earlier parse that the new
	 * type does not set keep their old values.
	 */
	public String Parse(Context context,String msg){
		mResult=msg;
		return Parse(context);
	}
	
	/**
	 * Returns false when the JSON lacks an integer trackerID or SpotContainer cannot be opened;
	 * otherwise it looks the ID up in the local spot store and closes the store before comparing
	 * the type.
	 */
	public static boolean IsTrackerMessage(String msg){
    	int trackerID = -1;
    	JSONTokener jsonParser = new JSONTokener(msg);
        try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();		
			
			trackerID = obj.getInt("trackerID");		
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		SpotContainer spotContainer;

		try {
			spotContainer = new SpotContainer(WhereRUApplication.getApplication()
	                .getApplicationContext()); 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		int trackerType = spotContainer.getTrackerTypeByID(trackerID);
		spotContainer.close();
		return trackerType == SpotContainer.SPOT_TYPE_TRACKER;
	}
	
	/**
	 * Reads "id" as a long and narrows it to int; returns -1 when id is absent or not numeric.
	 */
	public static int fetchMsgID(String message) {
		int result = -1;
		
		JSONTokener jsonParser = new JSONTokener(message);
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			result = (int)obj.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String Parse(Context context){
		// ret collects the summary: it starts with the locator label and the name, and types that
		// produce their own wording assign over it instead of appending.
		String ret = new String("");
		
		JSONTokener jsonParser = new JSONTokener(mResult);
		
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			// msgType is required, and without it the JSONException makes the result empty; the
			// other common fields are optional and keep their previous values when absent.
			mMsgType=obj.getString("msgType");
			if(!obj.isNull("time"))
				mTime=Util.UTC2Localtime(obj.getString("time"));			
			if(!obj.isNull("trackerID"))
				mTrackerID=obj.getInt("trackerID");
			if(!obj.isNull("id"))
				setMsgId((int)obj.getLong("id"));	
			if(!obj.isNull("name"))
				mName=obj.getString("name");	
			
			// For example, name "Kid" gives the locator label followed by ": Kid  ", and the
			// type-specific text is appended after it.
			ret+=context.getString(R.string.locator)+": "+ mName+"  ";
			// Types 10101 and 10102 share the phone and control number parsing and differ only in
			// the string appended.
			if(mMsgType.equals("10101") || mMsgType.equals("10102")){
				if(!obj.isNull("phoneNumber"))
					mPhoneNumber=obj.getString("phoneNumber");	
					
				if(!obj.isNull("controlNumber"))
					mControlNumber=obj.getString("controlNumber");
				
				if(mMsgType.equals("10101"))
					ret+=context.getString(R.string.succeedaddtrackor,"");
				else
					ret+=context.getString(R.string.succeeddeletetrackor,"");	
				
			}
			else if(mMsgType.equals("10201")){
				if(!obj.isNull("guardian2"))
					mGuardian2=obj.getString("guardian2");	
					
				if(!obj.isNull("guardian3"))
					mGuardian3=obj.getString("guardian3");	
				
				if(!obj.isNull("guardian4"))
					mGuardian4=obj.getString("guardian4");
				
				ret+=context.getString(R.string.succeedsetcontacts,"");
				
			}
			else if(mMsgType.equals("10401")){
				// Type 10401 yields no text, and 10701 only records savingEnabled, leaving the
				// locator prefix as its whole text.
				ret = "";
			}
			else if(mMsgType.equals("30101")){
				// getBoolean is strict here and for the other flag types, so a missing flag sends
				// the whole parse to the catch and returns an empty string.
				enterFenceAlarm=obj.getBoolean("enterFenceAlarm");
	
				if(enterFenceAlarm)
					ret+=context.getString(R.string.fence_alarm_in);    
				else
					ret+=context.getString(R.string.fence_alarm_out);
			}
			else if(mMsgType.equals("30102")){
				enterFenceAlarm=obj.getBoolean("enterFenceAlarm");
				ret+=context.getString(R.string.fence_alarm_dismiss);     
				
			}
			else if(mMsgType.equals("30201")){
				ret+=context.getString(R.string.lowbattery_label);    
			}
			else if(mMsgType.equals("30202")){
				ret+=context.getString(R.string.battery_restore);    
			}
			else if(mMsgType.equals("10501")){
				gpsEnabled = obj.getBoolean("gpsEnabled");
				
				if(gpsEnabled)
					ret+=context.getString(R.string.gps_open,"");    
				else
					ret+=context.getString(R.string.gps_close,"");
				
			}
			else if(mMsgType.equals("10701")){
				savingEnabled = obj.getBoolean("savingEnabled");	
			
			}
			else if(mMsgType.equals("10801")){
				muteEnabled = obj.getBoolean("muteEnabled");	
	
				// muteEnabled true maps to the mutesetting_close string and false to
				// mutesetting_open.
				if(muteEnabled)
					ret+=context.getString(R.string.mutesetting_close,"");
				else
					ret+=context.getString(R.string.mutesetting_open,"");
				
			}else if(mMsgType.equals("40101")){
				if (!obj.isNull("userId")) {
    				userId = obj.getInt("userId");
					Log.d(LOG_TAG, "userId = " + userId);
				}
				
				if (!obj.isNull("userName"))
					userName = obj.getString("userName");
 
				if (!obj.isNull("verifyInfo"))
					verifyInfo = obj.getString("verifyInfo");
				// Friend and share types replace the prefix entirely and start the text with the
				// other user's name; an absent userName leaves the previous or empty value in that
				// name.
				ret = userName + context.getString(R.string.add_you_as_friend);
			}else if (mMsgType.equals("40102")){
				if (!obj.isNull("userId"))
					userId = obj.getInt("userId");
				if (!obj.isNull("userName"))
					userName = obj.getString("userName");

				if (!obj.isNull("accept"))
					accept = (obj.getBoolean("accept"));
				if (accept) 
					ret = userName + context.getString(R.string.accept_you_as_friend);
				else 
					ret = userName + context.getString(R.string.reject_you_as_friend);
			}else if (mMsgType.equals("40201")) {								
				if (!obj.isNull("userId"))
					userId = obj.getInt("userId");
				if (!obj.isNull("userName"))
					userName = obj.getString("userName");
				
				if (!obj.isNull("trackerName"))
					mName=obj.getString("trackerName");	
				// trackerName overwrites mName, so getName returns the shared device name after
				// this type.
				ret = userName + context.getString(R.string.share_his_device) + ": " + mName;
			}else if (mMsgType.equals("20101")){
				if (!obj.isNull("userName"))
					userName = obj.getString("userName");
				ret = userName + " " + context.getString(R.string.welcome);
			}else if (mMsgType.equals("10901")) {
				if (!obj.isNull("content"))
					mContent = obj.getString("content");
				ret = mContent;
			}else if (mMsgType.equals("20201")) {
				//If the server socket doesn't work, we will go here
				ret = "God, Socket server does not work!";
			}else if (mMsgType.equals("30301")) {
				if (!obj.isNull("trackerName"))
					mName = obj.getString("trackerName");
				ret = mName + " " + "SOS Alarm!";	
			}
			else{
				// Unknown types return an empty string, the same result as for 10401 or a JSON
				// error.
				ret = "";
				Log.d(getClass().getSimpleName(),
                        "not supported notification message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Converts one JSON message into a MessageItem for the current user. title must hold an
	 * integer category, and id and time must be present, or null is returned; message holds the
	 * whole object as JSON text.
	 */
	public static Messages.MessageItem Parse(JSONObject obj) {
		Messages.MessageItem msg = new Messages.MessageItem();
		
		msg.userId = WhereRUApplication.getApplication().getUserId();
		try {
			msg.categoryId = Integer.parseInt(obj.getString("title"));
		
	        // The id is narrowed from long to int.
	        msg.msgid = (int)obj.getLong("id");
			msg.datetime = Util.UTC2Localtime(obj.getString("time"));
			msg.message = obj.toString();
			
			return msg;
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
			msg = null;
		}
		catch (JSONException e) {
			e.printStackTrace();
			msg = null;
		}
		
		return msg;
	}

	/**
	 * Returns null both for an empty array and for malformed JSON, but an empty list when every
	 * entry was skipped or failed to convert. Types 10201, 10401 and 10701 are left out, and a
	 * single entry without msgType turns the whole batch into null.
	 */
	public static ArrayList<Messages.MessageItem> Parse(String messages) {
		ArrayList<Messages.MessageItem> list = new ArrayList<Messages.MessageItem>();
		
		try {
			JSONArray msgArray = new JSONArray(messages);

			int count = msgArray.length();
			
			if (count == 0)
				return null;
			for (int i=0; i<count; i++) {
				JSONObject obj = msgArray.getJSONObject(i);
				String mt = obj.getString("msgType");

				if (mt.equals("10201") || mt.equals("10401") ||
					mt.equals("10701"))
					continue;
		
				Messages.MessageItem item = Parse(obj);
				
				if (item != null) {
				    if (mt.equals("40101"))
                        item.status = Messages.STATUS_UNHANDLED;
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}

		return list;
	}
	
	public String getMsgType(){
		return mMsgType;
	}
	
	public String getTime(){
		return mTime;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getPhoneNumber(){
		return mPhoneNumber;
	}
	
	public String getControlNumber(){
		return mControlNumber;
	}
		
	public int getTrackerID(){
		return mTrackerID;
	}
	
	public String getGuardian2(){
		return mGuardian2;
	}
	
	public String getGuardian3(){
		return mGuardian3;
	}
	
	public String getGuardian4(){
		return mGuardian4;
	}
	
	public boolean isEnterFenceAlarm(){
		return enterFenceAlarm;
	}
	
	public boolean isGPSEnable(){
		return gpsEnabled;
	}
	
	public boolean isSavingEnable(){
		return savingEnabled;
	}
	
	public boolean isMuteEnable(){
		return muteEnabled;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isAccept() {
		return accept;
	}

	public String getVerifyInfo() {
		return verifyInfo;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getContent(){
		return mContent;
	}
}
