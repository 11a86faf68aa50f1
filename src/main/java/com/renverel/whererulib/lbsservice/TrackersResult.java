/*
 * Turns a JSON reply string into SpotContainer.Tracker objects, either one object through
 * ParseSingleTracker or an array through Parse. Parse fills the list returned by getTrackersList
 * and sets the count returned by getCount. Both paths share ParseObject, which maps JSON keys onto
 * Tracker fields and also raises the bound-emulator flag when a serial number equals the device's
 * telephony ID. getTrackersList is null and getCount is 0 until Parse has run, and JSON errors are
 * printed instead of thrown.
 */
package com.renverel.whererulib.lbsservice;

import android.util.Log;

import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.tools.SpotContainer;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackersResult {
	/**
	 * Raw JSON text from the constructor; both parse methods read it and nothing changes it
	 * afterwards.
	 */
	private String mResult = "";
	private boolean hasBoundTrackerEmulator = false;
	
	/**
	 * Being private, this leaves the String constructor as the only way other classes can build a
	 * result.
	 */
	private TrackersResult() {
		
	}
	
	public TrackersResult(String result) {
		mResult = result;
	}
	
	/**
	 * Length of the array last given to Parse, including entries ParseObject rejected, so it can
	 * exceed getTrackersList().size().
	 */
	public int getCount() {
		return count;
	}
	
	public boolean hasBoundTrackerEmulator() {
		return hasBoundTrackerEmulator;
	}
	
	public ArrayList<SpotContainer.Tracker> getTrackersList() {
		return mTrackersList;
	}
	
	/**
	 * Reads the first JSON value of mResult as an object. A syntax error, or an object that
	 * ParseObject rejects, yields null. A first value that is not an object fails the cast with
	 * ClassCastException, which reaches the caller.
	 */
	public SpotContainer.Tracker ParseSingleTracker() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			return ParseObject(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
    private ArrayList<SpotContainer.Tracker> mTrackersList = null;
    private int count = 0;
	
	/**
	 * Keys read with plain getters (trackerID, manufacturer, savingEnabled, muteEnabled,
	 * trackerType, trackerTypeDesc, chargeMode) are required: if one is missing, a JSONException
	 * makes the whole tracker null. Every other key is guarded by isNull and keeps the Tracker
	 * default when it is absent or JSON null.
	 */
	private SpotContainer.Tracker ParseObject(JSONObject obj) {
    	SpotContainer.Tracker item = new SpotContainer.Tracker();
    	String strtrackerType;
    	try {
    		if(!obj.isNull("name"))
    			item.name = obj.getString("name");
    		item.trackerID = obj.getInt("trackerID");
    		item.manufacturer = obj.getInt("manufacturer");
    		
    		
    		item.savingEnabled = obj.getBoolean("savingEnabled");
    		item.muteEnabled = obj.getBoolean("muteEnabled");
    		strtrackerType = obj.getString("trackerType");
    		Log.d("TrackersResult","name : "+item.name+" trackerType:"+strtrackerType);
    		// Only "tracker", "android" and "ios" map to their own constants. Any other string,
    		// for example "watch", falls through to SPOT_TYPE_DEVICE.
    		if (strtrackerType.equals("tracker"))
    			item.trackerType = SpotContainer.SPOT_TYPE_TRACKER;
    		else if (strtrackerType.equals("android"))
    			item.trackerType = SpotContainer.SPOT_TYPE_ANDROID;
    		else if (strtrackerType.equals("ios"))
    			item.trackerType = SpotContainer.SPOT_TYPE_IOS;
    		else {
    			item.trackerType = SpotContainer.SPOT_TYPE_DEVICE;
    		}
    		
    		item.trackerTypeDesc = obj.getString("trackerTypeDesc");
    		if(!obj.isNull("phoneNumber"))
    			item.phoneNumber = obj.getString("phoneNumber");
    		if(!obj.isNull("serialNumber")) {
    			item.serialNumber = obj.getString("serialNumber");
    			// Marks the result once any tracker's serial number equals getTelephonyDeviceId(). The
    			// flag is never cleared, even if a later entry fails to parse.
    			if (WhereRUApplication.getApplication().getTelephonyDeviceId().equals(item.serialNumber)) {
    				hasBoundTrackerEmulator = true;
    			}
    		}
    		if(!obj.isNull("controlNumber"))
    			item.controlNumber = obj.getString("controlNumber");
    		if(!obj.isNull("guardian1"))
    			item.guardian1 = obj.getString("guardian1");
    		if(!obj.isNull("guardian2"))
    			item.guardian2 = obj.getString("guardian2");
    		if(!obj.isNull("guardian3"))
    			item.guardian3 = obj.getString("guardian3");
    		if(!obj.isNull("guardian4"))
        		item.guardian4 = obj.getString("guardian4");

            // The interval picks the mode: 60 gives drive, 180 gives walk, and any other value,
            // for example 120, gives custom. Without an interval, mode keeps its default.
            if(!obj.isNull("interval")) {
                item.interval = obj.getInt("interval");
                if(item.interval == 60) {
                    item.mode = SpotContainer.SPOT_MODE_DRIVE;
                } else if(item.interval == 180) {
                    item.mode = SpotContainer.SPOT_MODE_WALK;
                } else if(item.interval == 60) {
                    item.mode = SpotContainer.SPOT_MODE_FAST;
                } else {
                    item.mode = SpotContainer.SPOT_MODE_CUSTOM;
                }
            }

    		if(!obj.isNull("countPerPackage"))
    			item.countPerPackage = obj.getInt("countPerPackage");
    		
    		// The sticker arrives as Base64 text. A decode IOException is printed and leaves
    		// trackerSticker unset, while the rest of the tracker still parses.
    		if(!obj.isNull("trackerSticker")) {
    			try {
    				item.trackerSticker = Base64.decode(obj.getString("trackerSticker"));
    			} catch(IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		if(!obj.isNull("trackerStickerVer"))
    			item.trackerStickerVer = obj.getInt("trackerStickerVer");

            // Status is a hex string, for example "1A" becomes 26. A non-hex string throws
            // NumberFormatException, which the JSONException handler below does not catch.
            if(!obj.isNull("status"))
                item.status = Long.parseLong(obj.getString("status"), 16);

            // Only bindingFlag 1 marks the tracker as being added; any other value, or no flag,
            // leaves disableStatus at its default.
            if(!obj.isNull("bindingFlag")) {
                int bindingFlag = obj.getInt("bindingFlag");
                if(bindingFlag == 1) {
                    item.disableStatus = SpotContainer.DISABLE_STATUS_ADDING;
                }
            } else {
                Log.d("TrackersResult","No bindingFlag");
            }

            item.chargeMode = obj.getInt("chargeMode");
            if(!obj.isNull("chargePeriodType")) {
                item.chargePeriodType = obj.getInt("chargePeriodType");
            }

            if(!obj.isNull("serviceStatus"))
                item.serviceStatus = obj.getInt("serviceStatus");
            if(!obj.isNull("serviceEndDate"))
                item.serviceEndDate = obj.getString("serviceEndDate");
            if(!obj.isNull("balance"))
                item.balance = obj.getDouble("balance");
            if(!obj.isNull("gpsEnabled"))
                item.gpsEnabled = obj.getBoolean("gpsEnabled");
            if(!obj.isNull("ownerType"))
                item.ownerType = obj.getInt("ownerType");
            if(!obj.isNull("ownerName"))
                item.ownerName = obj.getString("ownerName");

            if(!obj.isNull("stickerUrl")) {
                item.stickerUrl = obj.getString("stickerUrl");
            }
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		return null;
    	}
    	return item;
	}
	
	/**
	 * Each call starts a fresh list, so unparseable text leaves an empty list rather than null. An
	 * exception partway through the array stops the loop but keeps the trackers already added.
	 */
	public void Parse() {
		mTrackersList = new ArrayList< SpotContainer.Tracker >();
		try {
			JSONArray trackersArray = new JSONArray(mResult);
			count = trackersArray.length();
			if(count == 0)
				return;
			else {
				for (int i = 0; i < count; ++i) {
					JSONObject obj = trackersArray.getJSONObject(i);
					SpotContainer.Tracker item = ParseObject(obj);
					if (item != null) {
                        // Trackers being added go to index 0 so they lead the list. With several
                        // of them the last one seen comes first: adding A and then B gives [B, A,
                        // ...].
                        if(item.disableStatus == SpotContainer.DISABLE_STATUS_ADDING) {
                            mTrackersList.add(0, item);
                        } else {
						    mTrackersList.add(item);
                        }
                    }
				}
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
