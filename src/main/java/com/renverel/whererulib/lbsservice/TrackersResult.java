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

/**
 * Wraps one server response string. Parse() reads it as an array of trackers, and
 * ParseSingleTracker() reads it as one tracker object. The list getter returns null until Parse()
 * has run.
 */
public class TrackersResult {
	private String mResult = "";
	private boolean hasBoundTrackerEmulator = false;
	
	private TrackersResult() {
		
	}
	
	public TrackersResult(String result) {
		mResult = result;
	}
	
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
	 * The top-level value must be a JSON object, or the cast throws. A JSON syntax error, or a
	 * missing required key, returns null.
	 */
	public SpotContainer.Tracker ParseSingleTracker() {
		JSONTokener jsonParser = new JSONTokener(mResult);
		try {
			JSONObject person = (JSONObject) jsonParser.nextValue();
			return ParseObject(person);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
    private ArrayList<SpotContainer.Tracker> mTrackersList = null;
    private int count = 0;
	
	/**
	 * Required keys are trackerID, manufacturer, savingEnabled, muteEnabled, trackerType,
	 * trackerTypeDesc and chargeMode. If any is missing, the whole tracker is dropped as null.
	 * Other keys are skipped when absent or JSON null, so those fields keep their defaults.
	 */
	private SpotContainer.Tracker ParseObject(JSONObject person) {
    	SpotContainer.Tracker item = new SpotContainer.Tracker();
    	String strtrackerType;
    	try {
    		if(!person.isNull("name"))
    			item.name = person.getString("name");
    		item.trackerID = person.getInt("trackerID");
    		item.manufacturer = person.getInt("manufacturer");
    		
    		
    		item.savingEnabled = person.getBoolean("savingEnabled");
    		item.muteEnabled = person.getBoolean("muteEnabled");
    		strtrackerType = person.getString("trackerType");
    		Log.d("TrackersResult","name : "+item.name+" trackerType:"+strtrackerType);
    		// Type codes: "tracker" is 1, "android" 2, "ios" 3, and any other string 4.
    		if (strtrackerType.equals("tracker"))
    			item.trackerType = SpotContainer.SPOT_TYPE_TRACKER;
    		else if (strtrackerType.equals("android"))
    			item.trackerType = SpotContainer.SPOT_TYPE_ANDROID;
    		else if (strtrackerType.equals("ios"))
    			item.trackerType = SpotContainer.SPOT_TYPE_IOS;
    		else {
    			item.trackerType = SpotContainer.SPOT_TYPE_DEVICE;
    		}
    		
    		item.trackerTypeDesc = person.getString("trackerTypeDesc");
    		if(!person.isNull("phoneNumber"))
    			item.phoneNumber = person.getString("phoneNumber");
    		if(!person.isNull("serialNumber")) {
    			item.serialNumber = person.getString("serialNumber");
    			// Marks the result once any tracker's serial number equals getDeviceId_2(). The
    			// flag is never cleared, even if a later entry fails to parse.
    			if (WhereRUApplication.getApplication().getDeviceId_2().equals(item.serialNumber)) {
    				hasBoundTrackerEmulator = true;
    			}
    		}
    		if(!person.isNull("controlNumber"))
    			item.controlNumber = person.getString("controlNumber");
    		if(!person.isNull("guardian1"))
    			item.guardian1 = person.getString("guardian1");
    		if(!person.isNull("guardian2"))
    			item.guardian2 = person.getString("guardian2");
    		if(!person.isNull("guardian3"))
    			item.guardian3 = person.getString("guardian3");
    		if(!person.isNull("guardian4"))
        		item.guardian4 = person.getString("guardian4");

            // An interval of 60 gives mode 2, 180 gives mode 1, and any other value gives mode 3.
            // With no interval, both fields keep their defaults.
            if(!person.isNull("interval")) {
                item.interval = person.getInt("interval");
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

    		if(!person.isNull("countPerPackage"))
    			item.countPerPackage = person.getInt("countPerPackage");
    		
    		if(!person.isNull("trackerSticker")) {
    			// A sticker that cannot be decoded is left unset, and the tracker is still
    			// returned.
    			try {
    				item.trackerSticker = Base64.decode(person.getString("trackerSticker"));
    			} catch(IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		if(!person.isNull("trackerStickerVer"))
    			item.trackerStickerVer = person.getInt("trackerStickerVer");

            // The status arrives as a hex string, so "1A" is stored as 26.
            if(!person.isNull("status"))
                item.status = Long.parseLong(person.getString("status"), 16);

            // Only a bindingFlag of 1 sets disableStatus. Parse() uses this to move the tracker to
            // the front of the list.
            if(!person.isNull("bindingFlag")) {
                int allowed = person.getInt("bindingFlag");
                if(allowed == 1) {
                    item.disableStatus = SpotContainer.DISABLE_STATUS_ADDING;
                }
            } else {
                Log.d("TrackersResult","No bindingFlag");
            }

            item.chargeMode = person.getInt("chargeMode");
            if(!person.isNull("chargePeriodType")) {
                item.chargePeriodType = person.getInt("chargePeriodType");
            }

            if(!person.isNull("serviceStatus"))
                item.serviceStatus = person.getInt("serviceStatus");
            if(!person.isNull("serviceEndDate"))
                item.serviceEndDate = person.getString("serviceEndDate");
            if(!person.isNull("balance"))
                item.balance = person.getDouble("balance");
            if(!person.isNull("gpsEnabled"))
                item.gpsEnabled = person.getBoolean("gpsEnabled");
            if(!person.isNull("ownerType"))
                item.ownerType = person.getInt("ownerType");
            if(!person.isNull("ownerName"))
                item.ownerName = person.getString("ownerName");

            if(!person.isNull("stickerUrl")) {
                item.stickerUrl = person.getString("stickerUrl");
            }
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		return null;
    	}
    	return item;
	}
	
	/**
	 * Always replaces the list. count is the array length, so it also counts entries that failed
	 * to parse. If a JSON error occurs partway through, the trackers read before it remain in the
	 * list.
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
					JSONObject person = trackersArray.getJSONObject(i);
					SpotContainer.Tracker item = ParseObject(person);
					if (item != null) {
                        // Entries with disableStatus 1 are inserted at index 0, so they come
                        // first, in reverse order of arrival.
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
