/*
 * Stores location records keyed by a serial string in an SQLite table reached through DBHelper.
 * Each write method (insert, update, delete by id or by serial) gets the writable database, runs
 * in its own transaction, and returns -1 when the database is null or the operation throws. Reads
 * go through query, which binds the selection arguments and turns each row into a LocationItem
 * through queryItem, with no row limit. insertLocation and isLocationExist share one match rule: a
 * record counts as present when serial, latitude, longitude, dateTime and cellPoint are all equal.
 * LocationItem is also the row type for LocationCache, whose columns differ.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverel.whererulib.WhereRUApplication;

import java.util.ArrayList;

public class LocationInfo {
	private final String TABLE_NAME = "LocationInfo";

	private DBHelper mDBHelper = null;

	private static final String LOG_TAG = "LocationInfo";

	/**
	 * Data holder used by both tables, each of which reads and writes only some of these fields.
	 * cellLatitude, cellLongitude, cellCoordinateType, cellAccuracy, electronicFence, locationID
	 * and receivedTime are neither written by either getContentValues nor read by either
	 * queryItem.
	 */
	public static class LocationItem {
		public int id;
		public String number;
		public String serial;
		public long status;
		public double latitude;
		public double longitude;
		public String provider;
		public double cellLatitude;
		public double cellLongitude;
		public int cellCoordinateType;
		public int cellAccuracy;
		public double speed;
		public int electronicFence;
		public long locationID;
		public int direction;
		public int accuracy;
		public String dateTime;
		public String receivedTime;
		public int valid;
		public int mcc;
		public int mnc;
		public int lac;
		public int cellID;
		public int cellPoint;

		/**
		 * These defaults apply to items built by callers. Either queryItem overwrites status,
		 * valid, provider and cellPoint from the row, while locationID and electronicFence keep
		 * these values.
		 */
		public LocationItem() {
			locationID = -1;
			mcc = 86;
			status = 0x3fffffff;
			electronicFence = 0;
			valid = 1;
			provider = "";
			cellPoint = 0;
		}
	}

	/**
	 * The context argument is ignored; the helper is always requested with the application's
	 * context.
	 */
	public LocationInfo(final Context context) {
		mDBHelper = DBHelper.getHelper(WhereRUApplication.getApplication().getApplicationContext());
	}

	public void close() {

	}

	/**
	 * With no match, or with directly true, inserts and returns the new row id, or -1 on failure.
	 * For example, inserting the same item twice with directly false gives the same id both times.
	 */
	public long insertLocation(final LocationInfo.LocationItem location,boolean directly){
		long ret=-1;
		
		// unless inserting directly, return the id of an identical existing record
		if(!directly){
			// The doubles and cellPoint are bound as strings made by String.valueOf. If the query
			// throws, query returns an empty list, which counts as no match and leads to an
			// insert.
			final ArrayList<LocationItem> exists=query("select * from " + TABLE_NAME + " where serial=? and latitude=? and longitude=? and dateTime=? and cellPoint=?", new 
				String[]{location.serial, String.valueOf(location.latitude), String.valueOf(location.longitude), location.dateTime, String.valueOf(location.cellPoint)});
		
			if(exists.size()>0){
				// The query has no ORDER BY, so when several duplicate rows exist, which id comes
				// back is not fixed.
				ret=exists.get(0).id;
				return ret;
			}
		}
		final SQLiteDatabase db=mDBHelper.getWritableDatabase();
		
		if(db==null)
			return ret;
		
		final ContentValues values=getContentValues(location);
		
		db.beginTransaction();
		
		try{
			ret=db.insert(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Uses the same five-column match as insertLocation but writes nothing. A failed query reports
	 * false.
	 */
	public boolean isLocationExist(final LocationInfo.LocationItem location){
		final ArrayList<LocationItem> exists=query("select * from " + TABLE_NAME + " where serial=? and latitude=? and longitude=? and dateTime=? and cellPoint=?", new 
				String[]{location.serial, String.valueOf(location.latitude), String.valueOf(location.longitude), location.dateTime, String.valueOf(location.cellPoint)});
		
		if(exists.size()>0){
				return true;
		}
		return false;
	}
	
	public int delete(final long id){
		int result=-1;
		
		SQLiteDatabase db=null;
		db=mDBHelper.getWritableDatabase();
		
		if(db==null)
			return result;
				
		db.beginTransaction();
		
		try{
			result=db.delete(TABLE_NAME, "id=?", new String[]{Long.toString(id)});
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Removes every row with this serial in one transaction and returns the count removed, 0 if
	 * there were none.
	 */
	public int deleteBySerial(final String serial){
		int result=-1;
		
		SQLiteDatabase db=null;
		db=mDBHelper.getWritableDatabase();
		
		if(db==null)
			return result;
				
		db.beginTransaction();
		
		try{
			result=db.delete(TABLE_NAME, "serial=?", new String[]{serial});
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Overwrites the row with this id using every column from getContentValues. id is not among
	 * the values, so it stays the same. Returns rows affected: 0 when no row has this id, -1 on a
	 * null database or an exception.
	 */
	public int update(final long id,final LocationInfo.LocationItem location){
		int result=-1;
		
		SQLiteDatabase db=null;
		db=mDBHelper.getWritableDatabase();
		
		if(db==null)
			return result;
		
		final ContentValues values=getContentValues(location);
		
		db.beginTransaction();
		
		try{
			result=db.update(TABLE_NAME, values, "id=?", new String[]{Long.toString(id)});
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}
		
		return result;
	}
	
	
	/**
	 * Newest dateTime first. Rows with equal dateTime strings are ordered by higher id first, so
	 * the one inserted most recently leads.
	 */
	public ArrayList<LocationInfo.LocationItem> getListBySerial(final String serial) {

		return query("select * from " + TABLE_NAME
				+ " where serial=? order by dateTime desc,id desc",
				new String[] { serial });
	}

	/**
	 * Returns the first row of getListBySerial, or null when the serial has no rows. It loads the
	 * whole list to take one item.
	 */
	public LocationInfo.LocationItem getTopRecord(final String serial) {
		ArrayList<LocationInfo.LocationItem> items = getListBySerial(serial);

		if(items==null || items.size()==0)
			return null;
		
		return items.get(0);
	}

	/**
	 * Unlike LocationCache.query, there is no row limit here. Any exception yields whatever rows
	 * were collected, possibly none.
	 */
	private ArrayList<LocationInfo.LocationItem> query(String sql,
			String[] selectionArgs) {
		ArrayList<LocationInfo.LocationItem> results = new ArrayList<LocationItem>();

		try {
			SQLiteDatabase db = null;

			db = mDBHelper.getReadableDatabase();

			if (db == null)
				return results;

			Cursor cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Stops at the first row missing a required column. Every row has the same
					// columns, so this yields an empty list.
					if (!queryItem(results, cursor))
						break;
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Writes this table's twelve columns. id is left for the database to assign, and mcc, mnc, lac
	 * and cellID are not stored here.
	 */
	public ContentValues getContentValues(final LocationInfo.LocationItem location){
		final ContentValues values=new ContentValues();
		values.put("number", location.number);
		values.put("serial", location.serial);
		values.put("status", location.status);
		values.put("latitude",location.latitude);
		values.put("longitude", location.longitude);
		values.put("speed",location.speed);
		values.put("direction",location.direction);
		values.put("accuracy",location.accuracy);
		values.put("dateTime",location.dateTime);
		values.put("valid",location.valid);
		values.put("provider",location.provider);
		values.put("cellPoint", location.cellPoint);
		
		return values;
	}
	
	/**
	 * Adds the item only if all thirteen columns exist, checking them in nesting order. The first
	 * absent column returns false and nothing is added.
	 */
	private boolean queryItem(ArrayList<LocationInfo.LocationItem> vector,
			Cursor cursor) {

		boolean ret = false;

		LocationInfo.LocationItem item = new LocationInfo.LocationItem();

		int idx = cursor.getColumnIndex("id");
		if (idx != -1) {
			item.id = cursor.getInt(idx);
			idx = cursor.getColumnIndex("number");
			if (idx != -1) {
				item.number = cursor.getString(idx);
				idx = cursor.getColumnIndex("serial");
				if (idx != -1) {
					item.serial = cursor.getString(idx);
					idx = cursor.getColumnIndex("status");
					if (idx != -1) {
						item.status = cursor.getInt(idx);
						idx = cursor.getColumnIndex("provider");
						if (idx != -1) {
							item.provider = cursor.getString(idx);
							idx = cursor.getColumnIndex("latitude");
							if (idx != -1) {
								item.latitude = cursor.getDouble(idx);

								idx = cursor.getColumnIndex("longitude");
								if (idx != -1) {
									item.longitude = cursor.getDouble(idx);

									idx = cursor.getColumnIndex("speed");
									if (idx != -1) {
										item.speed = cursor.getDouble(idx);
										idx = cursor.getColumnIndex("direction");
										if (idx != -1) {
											item.direction = cursor.getInt(idx);
											idx = cursor.getColumnIndex("accuracy");
											if (idx != -1) {
												item.accuracy = cursor.getInt(idx);
												idx = cursor.getColumnIndex("dateTime");
												if (idx != -1) {
													item.dateTime = cursor.getString(idx);
													idx = cursor.getColumnIndex("valid");
													if (idx != -1) {
														item.valid = cursor.getInt(idx);
														idx = cursor.getColumnIndex("cellPoint");
														if (idx != -1) {
															item.cellPoint = cursor.getInt(idx);
															// ArrayList.add returns true, so a complete row
															// keeps the loop in query going.
															ret = vector.add(item);
														}
													}
												}
											}
										}

									}
								}

							}
						}
					}
				}
			}
		}
		return ret;
	}
}
