/*
 * Stores per-tracker settings (apn, user, psw, timezone) in the "parameters" table, one row per
 * tracker, with the tracker id as the row's id column. Add, update and delete each run in a
 * transaction and return -1 when the database is null or an exception is thrown. getTrackerParams
 * reads through query and queryItem and never returns null. When no complete row exists or reading
 * fails, it returns a fresh TrackerParams whose trackerId is -1.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverel.whererulib.WhereRUApplication;

/**
 *
 * 追踪器参数存储
 *
 */
public class Parameters {
    private static final String LOG_TAG = Parameters.class.getSimpleName();
    private final String TABLE_NAME = "parameters";



    private DBHelper mDBHelper = null;

    public Parameters(Context context)
    {
        // The helper is always taken from the application's context.
        mDBHelper = DBHelper.getHelper(WhereRUApplication.getApplication().getApplicationContext());
    }


    private ContentValues getContentValues(TrackerParams params)
    {
        ContentValues values = new ContentValues();
        // trackerId becomes the row key; update writes it back unchanged because its where clause
        // matches the same value.
        values.put("id", params.trackerId);
        values.put("apn", params.apn);
        values.put("user", params.user);
        values.put("psw", params.psw);
        values.put("timezone", params.timezone);
        return values;
    }


    /**
     * 
     * @param params
     * 
     * @return insert pos
     */
    public long Add(TrackerParams params) {
        long ret = -1;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if(null == db)
            return ret;
        ContentValues values = getContentValues(params);
        db.beginTransaction();
        try {

            // insert returns the new row id, or -1 when the row cannot be written, for example
            // when a row with this id already exists.
            ret = db.insert(TABLE_NAME, null, values);

            // commit
            db.setTransactionSuccessful();
        } catch (Exception sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    public int delete(int trackerId) {
        int ret = -1;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if(null == db)
            return ret; 

        db.beginTransaction();
        try {
            // Returns the number of rows removed, 0 when the tracker has none.
            ret = db.delete(TABLE_NAME, "id=?", new String[] {
                Long.toString(trackerId)
            });
            // commit
            db.setTransactionSuccessful();

        } catch (Exception sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

   
    /**
     * 
     * update information based on trackerId
     * 
     * @param parms tracker parameters
     * @return number of affect item
     */
    public int update(TrackerParams parms) {
        int ret = -1;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if(null == db)
            return ret;
        ContentValues values = getContentValues(parms);

        db.beginTransaction();
        try {
            // Returns rows affected; 0 means no row exists for this tracker, so Add would be
            // needed instead.
            ret = db.update(TABLE_NAME, values, "id=?", new String[] {
                Long.toString( parms.trackerId)
            });
            // commit
            db.setTransactionSuccessful();

        } catch (Exception sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    public TrackerParams getTrackerParams(int trackerId) {

        String sql;
        sql = "select * from " + TABLE_NAME + " where id=?";
        String[] selectionArgs = new String[]{Integer.toString(trackerId)};
        // Callers detect a missing tracker by trackerId == -1 on the result, not by null.
        return query(sql, selectionArgs);
    }

    public void close() {

    }

    private TrackerParams query(String sql, String[] selectionArgs) 
    {
        TrackerParams param = new TrackerParams();
        try
        {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            if(null == db)
            {
                return param;
            }            
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            if(null == cursor){
                return param;
            }

            // Rows with a missing column make queryItem return null and are passed over. The first
            // complete row ends the loop and is returned. If the cursor runs out first, a default
            // TrackerParams is returned.
            while (true) 
            {
                if(cursor.moveToNext()){
                    param = queryItem( cursor);
                    if(param == null)
                        continue;
                }
                else//结束
                {
                    cursor.close();
                    return new TrackerParams();
                }
                break;//check item ok
            }
            cursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
            return new TrackerParams();
        }

        return param;
    }

    /**
     * Returns null as soon as any of the five columns is absent, which tells query to try the next
     * row.
     */
    private TrackerParams queryItem( Cursor cursor) {
        TrackerParams param = new TrackerParams();

        int iColloumIndex = cursor.getColumnIndex("id");              
        if(iColloumIndex == -1){
            return null;
        }
        param.trackerId = cursor.getInt(iColloumIndex);
        
        //apn
        iColloumIndex = cursor.getColumnIndex("apn");
        if(iColloumIndex == -1){
            return null;
        }
       param.apn = cursor.getString(iColloumIndex);
        
        //user
        iColloumIndex = cursor.getColumnIndex("user");
        if(iColloumIndex == -1){
            return null;
        }
        param.user = cursor.getString(iColloumIndex);

        //psw
        iColloumIndex = cursor.getColumnIndex("psw");
        if(iColloumIndex == -1){
            return null;
        }
        param.psw = cursor.getString(iColloumIndex);
        //timezone
        iColloumIndex = cursor.getColumnIndex("timezone");
        if(iColloumIndex == -1){
            return null;
        }
        param.timezone = cursor.getString(iColloumIndex);


        return param;
    }    
    /**
     * Defaults double as the not-found value: trackerId -1 and empty strings.
     */
    public static class TrackerParams {
        public int trackerId = -1;
        public String apn = "";
        public String user = "";
        public String psw = "";
        public String timezone = "";
    }

}
