/*
 * Creates and upgrades the SQLite database whereru.db through SQLiteOpenHelper, defining five
 * tables. SpotList has columns that mirror the tracker fields, parameters holds apn, user, psw and
 * timezone, LocationInfo and LocationCache hold location fixes, and Friends holds profiles tagged
 * with an owner. getHelper returns one shared instance, created on first call, which the Friends
 * store uses. The schema version is 15, and moving to a higher version drops every table and
 * rebuilds it, so stored rows do not survive an upgrade.
 */
package com.renverel.whererulib.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "whereru.db";
    /**
     * Cached for the life of the process once getHelper creates it.
     */
    private static DBHelper dbHelper = null;

    /**
     * The first call builds the helper from the given context; later calls ignore their context
     * and return the cached one.
     */
    public static DBHelper getHelper(Context context) {
    	if(dbHelper==null) {
    		dbHelper = new DBHelper(context);
    		return dbHelper;
    	}
    	return dbHelper;
    }
    
    /**
     * Lets a caller choose another file name, factory or version; getHelper does not use this
     * constructor.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public DBHelper(Context context) {
    	// Raising 15 makes the next open call onUpgrade, which erases all stored data.
    	super(context, DATABASE_NAME, null, 15);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("database", "create database");
        // SQLite accepts these type names loosely: varchar lengths are not enforced, and "long"
        // gets NUMERIC affinity, which still stores the 64-bit status value as an integer.
        db.execSQL("create table SpotList(id integer primary key autoincrement," +
        		"trackerID integer, " +
        		"manufacturer integer, " +
        		"trackerType integer, " +
        		"trackerTypeDesc varchar(50), " +
                "user varchar(20)," +
                "name varchar(30)," +
                "phoneNumber varchar(20)," +
                "serialNumber varchar(11)," +
                "controlNumber varchar(20)," +
                "guardian1 varchar(20)," +
                "guardian2 varchar(20)," +
                "guardian3 varchar(20)," +
                "guardian4 varchar(20)," +
                "filePath varchar(260)," +
                "interval integer," +
                "chargeMode integer, " +
                "chargePeriodType integer, " +
                "serviceStatus integer," +
                "serviceEndDate varchar(16), " +
                "balance double," +
                "savingEnabled integer, " +
                "muteEnabled integer," +
                "countPerPackage integer," +
                "isElectronicFenceOn integer," +
                "trackerSticker blob," +
        		"trackerStickerVer integer," +
        		"warning integer," +
        		"status long," +
        		"moveDistance integer," +
        		"fenceLatitude double, " +
                "fenceLongitude double, " +
        		"bdFenceLatitude double, " +
        		"bdFenceLongitude double, " +
        		"fenceOn integer, " +
        		"fenceRadius double," +
        		"enterFenceAlarm integer," +
        		"mode integer, " +
                "disableStatus integer, " +
                "gpsEnabled integer," +
                "ownerType integer, " +
                "ownerName varchar(30), " +
                "stickerUrl varchar(250))");
        
        // With no autoincrement, this id integer primary key is simply an alias for the rowid.
        db.execSQL("create table parameters(id integer primary key,"+
                "apn varchar(30), " +
                "user varchar(50), " +
                "psw varchar(50), " +
                "timezone varchar(10))");
        
        db.execSQL("create table LocationInfo(" +
                        "id integer primary key autoincrement," +
                        "number varchar(20)," +
                        "serial varchar(11)," +
                        "status integer," +
                        "latitude double," +
                        "longitude double," +
                        "speed double," +
                        "direction integer," +
                        "accuracy integer," +
                        "dateTime varchar(16)," +
                        "valid integer," +
                        "cellPoint integer, " +
                        "provider varchar(20))");
        
        db.execSQL("create table LocationCache(" +
                "id integer primary key autoincrement," +
                "cellPoint integer," +
                "dateTime varchar(16)," +
                
                "mcc integer, " +
                "mnc integer, " +
                "lac integer, " +
                "cellID integer, " + 
                "valid integer," +
                "latitude double," +
                "longitude double, " +
                "accuracy integer, " +
                "speed double, " +
        		"direction integer, " +
        		"provider varchar(20), " +
        		"status integer)");

        // owner holds the user name of the account that saved the row, so several accounts can
        // share this table; Friends.java filters its queries on it.
        db.execSQL("create table Friends("+
                "id integer primary key autoincrement,"+
                "owner varchar(50), "+
        		" userId integer, "+
        		"userName varchar(50), " +
	            "name varchar(50)," +
	            "gender varchar(10), " +
	            "phoneNumber varchar(20), " +
	            "email varchar(50), " +
	            "birthday varchar(20)," +
	            "address varchar(100), " +
	            "stickerMimeType varchar(50), " +
	            "clientSticker blob, " +
	            "stickerVer integer, " +
                "stickerUrl varchar(250))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("database", "onUpgrade: old version:" + oldVersion + " newVersion: " + newVersion);
    	db.execSQL("drop table if exists SpotList");
    	db.execSQL("drop table if exists LocationInfo");
    	db.execSQL("drop table if exists parameters");
    	db.execSQL("drop table if exists LocationCache");
    	db.execSQL("drop table if exists Friends");
    	onCreate(db);
    }
}
