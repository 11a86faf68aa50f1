/*
 * Keeps a table of location records (cell tower identifiers, coordinates, speed, direction, status
 * and provider) in SQLite, reached through DBHelper. Each instance method gets the database
 * itself, and inserts and deletes by id run in their own transaction. Static Context overloads
 * build a short-lived instance, run one operation and call close; any exception is printed and a
 * default value is returned. Reads go through query, which turns each cursor row into a
 * LocationInfo.LocationItem with queryItem, oldest dateTime first. deleteAll empties the table and
 * then resets its sequence counter.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverel.whererulib.WhereRUApplication;

import java.util.ArrayList;

public class LocationCache {
	private final String TABLE_NAME = "LocationCache";

	private DBHelper mDBHelper = null;

	private static final String LOG_TAG = "LocationCache";

	/**
	 * The context argument is ignored; the helper is always requested with the application's
	 * context.
	 */
	public LocationCache(final Context context) {
		mDBHelper = DBHelper.getHelper(WhereRUApplication.getApplication().getApplicationContext());
	}

	/**
	 * Maps an item to this table's columns for insert. id is not included, so the database assigns
	 * it, and number, serial, cellLatitude, electronicFence and receivedTime are not stored in
	 * this table.
	 */
	public ContentValues getContentValues(final LocationInfo.LocationItem item) {
		ContentValues values = new ContentValues();
		values.put("cellPoint", item.cellPoint);
		values.put("dateTime", item.dateTime);
		values.put("mcc", item.mcc);
		values.put("mnc", item.mnc);
		values.put("lac", item.lac);
		values.put("cellID", item.cellID);
		values.put("latitude", item.latitude);
		values.put("longitude", item.longitude);
		values.put("accuracy", item.accuracy);
		values.put("speed", item.speed);
		values.put("direction", item.direction);
		values.put("status", item.status);
		values.put("provider", item.provider);
		values.put("valid", item.valid);
		return values;
	}
	
	/**
	 * Returns the new row id, or -1 if the database was null, the insert failed, or any exception
	 * was thrown.
	 */
	public static long Add(final Context context,final LocationInfo.LocationItem item){
		long ret=-1;
		try{
			LocationCache loc=new LocationCache(context);
			ret=loc.Add(item);
			loc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 on failure. An exception from
	 * insert is caught before setTransactionSuccessful, so endTransaction rolls the transaction
	 * back.
	 */
	public long Add(final LocationInfo.LocationItem item) {
		long result = -1;

		SQLiteDatabase db = null;
		db = mDBHelper.getWritableDatabase();

		if (db == null)
			return result;

		ContentValues values = getContentValues(item);

		db.beginTransaction();

		try {
			result = db.insert(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		return result;
	}

	public int delete(final LocationInfo.LocationItem location){
		return delete(location.id);
	}
	
	/**
	 * Deletes one row per item by its id, each in its own transaction. The counts are discarded,
	 * so an item whose id matches no row is passed over silently.
	 */
	public void delete(final ArrayList<LocationInfo.LocationItem> locations){
		for(int i=0;i<locations.size();i++){
			delete(locations.get(i));
		}
	}
	
	
	public static void delete(final Context con,final LocationInfo.LocationItem location){
		try{
			LocationCache loc=new LocationCache(con);
			loc.delete(location);
			loc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void delete(final Context con,final ArrayList<LocationInfo.LocationItem> locations){
		try{
			LocationCache loc=new LocationCache(con);
			loc.delete(locations);
			loc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the number of rows removed: 0 when no row has this id, and -1 if the database was
	 * null or the delete threw.
	 */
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

	public static void deleteAll(final Context con){
		try{
			LocationCache loc=new LocationCache(con);
			loc.deleteAll();
			loc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs outside a transaction and without a null check, so any failure propagates to the
	 * caller; the static deleteAll catches it.
	 */
	public void deleteAll() {

		String sql = "DELETE FROM " + TABLE_NAME + ";";

		SQLiteDatabase db = null;
		db = mDBHelper.getWritableDatabase();

		db.execSQL(sql);

		// Reached only if the DELETE succeeded, because an exception from execSQL skips this call.
		revertSeq();
	}

	/**
	 * Sets this table's sqlite_sequence counter to 0, so an AUTOINCREMENT key restarts at 1 on the
	 * next insert. If the table has no row in sqlite_sequence, the update changes nothing.
	 */
	private void revertSeq() {

		String sql = "update sqlite_sequence set seq=0 where name='"
				+ TABLE_NAME + "'";

		SQLiteDatabase db = null;
		db = mDBHelper.getWritableDatabase();

		db.execSQL(sql);
	}

	/**
	 * Because rows are sorted ascending and query stops early, the result holds the earliest
	 * entries by dateTime, not the latest.
	 */
	public ArrayList<LocationInfo.LocationItem> getCachedLocations() {

		return query("select * from " + TABLE_NAME + " order by dateTime asc",
				null);

	}
	
	
	public static ArrayList<LocationInfo.LocationItem> getCachedLocations(final Context context) {
		// Stays null if construction or the read throws, whereas the instance method returns an
		// empty list when its own query fails.
		ArrayList<LocationInfo.LocationItem> ret=null;
		try{
			LocationCache locs=new LocationCache(context);
			ret=locs.getCachedLocations();
			locs.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Any exception, including one from rawQuery, is caught, and the rows collected so far are
	 * returned.
	 */
	private ArrayList<LocationInfo.LocationItem> query(String sql,
			String[] selectionArgs) {
		ArrayList<LocationInfo.LocationItem> results = new ArrayList<LocationInfo.LocationItem>();

		try {
			SQLiteDatabase db = null;

			db = mDBHelper.getReadableDatabase();

			if (db == null)
				return results;

			Cursor cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// at most 5 cached locations are returned per query
					if(results.size()>=5)
						break;
					
					// queryItem returns false when a required column is missing, which ends the
					// scan. Every row has the same columns, so in that case the list stays empty.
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
	 * Reads fifteen columns, each nested inside the check for the one before. The item is added
	 * only if every column exists; the first missing column returns false and nothing is added.
	 */
	private boolean queryItem(ArrayList<LocationInfo.LocationItem> vector,
			Cursor cursor) {

		boolean ret = false;

		// The LocationItem defaults for mcc, status, valid, provider and cellPoint are all
		// overwritten before the item is added.
		LocationInfo.LocationItem item = new LocationInfo.LocationItem();

		int idx = cursor.getColumnIndex("id");
		
		if (idx != -1) {
			item.id = cursor.getInt(idx);
			
			idx=cursor.getColumnIndex("cellPoint");
			if(idx!=-1){
				item.cellPoint = cursor.getInt(idx);
				
				idx=cursor.getColumnIndex("dateTime");
				if(idx!=-1){
					item.dateTime=cursor.getString(idx);
					
					idx=cursor.getColumnIndex("mcc");
					if(idx!=-1){
						item.mcc=cursor.getInt(idx);
						
						idx=cursor.getColumnIndex("mnc");
						if(idx!=-1){
							item.mnc=cursor.getInt(idx);
							
							idx=cursor.getColumnIndex("lac");
							if(idx!=-1){
								item.lac=cursor.getInt(idx);
								
								idx=cursor.getColumnIndex("cellID");
								if(idx!=-1){
									item.cellID=cursor.getInt(idx);
									
									idx=cursor.getColumnIndex("latitude");
									if(idx!=-1){
										item.latitude=cursor.getDouble(idx);
										
										idx=cursor.getColumnIndex("longitude");
										if(idx!=-1){
											item.longitude=cursor.getDouble(idx);
											
											idx=cursor.getColumnIndex("accuracy");
											if(idx!=-1){
												item.accuracy=cursor.getInt(idx);
												
												idx=cursor.getColumnIndex("speed");
												if(idx!=-1){
													item.speed=cursor.getDouble(idx);
													
													idx=cursor.getColumnIndex("direction");
													if(idx!=-1){
														item.direction=cursor.getInt(idx);
														
														idx=cursor.getColumnIndex("status");
														if(idx!=-1){
															item.status=cursor.getInt(idx);
															
															idx=cursor.getColumnIndex("valid");
															if(idx!=-1){
																item.valid=cursor.getInt(idx);
															
																idx=cursor.getColumnIndex("provider");
																if(idx!=-1){
																	item.provider=cursor.getString(idx);
																	// ArrayList.add returns true, so a complete row
																	// yields true and the scan in query continues.
																	ret=vector.add(item);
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
			}
		}
		return ret;
	}

	public void close() {

	}

}
