/*
 * Parses a JSON location-query reply into LocationItem objects, along with the total match count,
 * the count in this page and the first and last location IDs. The constructor only stores the raw
 * text, so Parse must run before the getters return anything but their defaults; until then
 * getLocationsList returns null. Each entry of fieldData is a positional array read in a fixed
 * column order. Rows without GPS coordinates fall back to the cell position.
 */
package com.renverel.whererulib.lbsservice;

import com.renverel.whererulib.Util;
import com.renverel.whererulib.tools.LocationInfo.LocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationsResult {
	private String mResult="";
	private int allMatchCount=0;
	private int count=0;
	/**
	 * Both IDs stay -1 until Parse reads at least one row.
	 */
	private long startLocationId=-1;
	private long endLocationId=-1;
	private ArrayList<LocationItem> mLocationsList=null;
	private int devType=1;
	
	private LocationsResult(){
		
	}
	
	public LocationsResult(int devType,String ret){
		mResult=ret;
		this.devType=devType;
	}
	
	public ArrayList<LocationItem> getLocationsList()
	{
		return mLocationsList;
	}
	
	public void Parse(){
		// A new list replaces any earlier one, so calling Parse again rebuilds the results instead
		// of appending; on a zero count the list is empty rather than null.
		mLocationsList=new ArrayList<LocationItem>();
		JSONTokener jsonParser = new JSONTokener(mResult);
		
		try {
			JSONObject obj = (JSONObject) jsonParser.nextValue();
			
			allMatchCount=obj.getInt("allMatchCount");
			if(allMatchCount==0){
				
				return;
			}
			
			count = obj.getInt("count");
			if(count==0)
				return;
			
			JSONArray fieldData = obj.getJSONArray("fieldData");
			
			
			// Loops over the reported count, not fieldData.length().
			for(int i=0;i<count;i++){	
				
				LocationItem li=new LocationItem();
				int cellPoint=-1;
				JSONArray data = fieldData.getJSONArray(i);
				// Columns are positional: location ID; mcc, mnc, lac and cell ID; cell latitude,
				// longitude, accuracy and coordinate type; then valid, latitude, longitude, speed,
				// direction, date-time, received time, fence and status. A short row or a null
				// value leaves the remaining fields at their defaults.
				int index=0;
				if (!data.isNull(index))
					li.locationID = data.getLong(index);
				if (++index < data.length() && !data.isNull(index))
					li.mcc = data.getInt(index); 
				if (++index < data.length() && !data.isNull(index))
					li.mnc = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.lac = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.cellID = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.cellLatitude = data.getDouble(index);
				if (++index < data.length() && !data.isNull(index))
					li.cellLongitude = data.getDouble(index);
				if (++index < data.length() && !data.isNull(index))
					li.cellAccuracy = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.cellCoordinateType = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.valid = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.latitude = data.getDouble(index);
				if (++index < data.length() && !data.isNull(index))
					li.longitude = data.getDouble(index);
				if (++index < data.length() && !data.isNull(index))
					li.speed = data.getDouble(index);
				if (++index < data.length() && !data.isNull(index))
					li.direction = data.getInt(index);
				if (++index < data.length() && !data.isNull(index))
					li.dateTime = Util.UTC2Localtime(data.getString(index));
				if (++index < data.length() && !data.isNull(index))
					li.receivedTime = data.getString(index);
				if (++index < data.length() && !data.isNull(index))
					li.electronicFence = data.getInt(index);
				// Status arrives as a hexadecimal string, so "1A" becomes 26.
				if (++index < data.length() && !data.isNull(index))
					li.status = Long.valueOf(data.getString(index),16);
				
				// cellPoint: 1 = cell location, 0 = GPS location
				if(li.latitude==0&&li.longitude==0)
				{
					// When the GPS latitude and longitude are both exactly 0, the cell coordinates
					// and accuracy are used and the item is marked as a cell point.
					li.latitude = li.cellLatitude;
					li.longitude = li.cellLongitude;
					li.cellPoint=1;
					li.accuracy = li.cellAccuracy;
				}
				// For custom status values, Util decides from status whether the point is GPS (0)
				// or cell (1), and this overrides the flag set by the fallback above.
				if(Util.isCustomType(li.status)){
					if(Util.isGPSLocation(li.status)){
						cellPoint=0;
					}
					else{
						cellPoint=1;
					}
					li.cellPoint=cellPoint;
				}
				
				//only locations with a valid latlng are kept
				if (!(li.latitude == 0 && li.longitude == 0))
					mLocationsList.add(li);
				
				// The start and end IDs come from the first and last rows even when those rows
				// were dropped for lacking coordinates, so they follow the page bounds rather than
				// the list contents.
				if(i==(count-1)){
					endLocationId=li.locationID;
				}
				
				if(i==0){
					startLocationId=li.locationID;
				}
			}
		} catch (JSONException e) {
			// A parse error is only printed; counts and rows read before it keep their values.
			e.printStackTrace();
		}	
		
	}
	
	public int getAllMatchCount()
	{
		return allMatchCount;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public long getStartLocationId()
	{
		return startLocationId;
	}
	
	public long getEndLocationId()
	{
		return endLocationId;
	}
	
}
