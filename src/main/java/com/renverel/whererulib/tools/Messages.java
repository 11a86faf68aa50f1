/*
 * Stores and reads message rows in the "Message" SQLite table through a shared MessageDBHelper,
 * and uses msgid to avoid storing the same message twice. Add, update, delete, deleteByTrackerId
 * and deleteAll each run in their own transaction and return -1 on SQLException. Reads go through
 * query, which walks a cursor and hands each row to queryItem. queryItem drops rows whose
 * trackerID differs from the application's current user id. For getMessagesByCategory it also
 * drops rows outside the category mask held in the instance field category. The static helpers
 * build a throwaway instance and only log exceptions.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renverel.whererulib.WhereRUApplication;

import java.util.ArrayList;

/**
 *
 * 管理短信消息，通过类型存储
 *
 * 分为系统信息，服务信息，警告信息
 *
 */
public class Messages {
    private static final String LOG_TAG = Messages.class.getSimpleName();
    private final String TABLE_NAME = "Message";



    /**
     * Obtained once in the constructor from the application context, so an instance can only be
     * built once the application object exists.
     */
    private MessageDBHelper mDBHelper = null;
    //message category
    public static final int MESSAGE_CATEGORY_SYSTEM = 0x01;
    public static final int MESSAGE_CATEGORY_WARNING = 0x02;
    public static final int MESSAGE_CATEGORY_SERVICE = 0x04;
    public static final int MESSAGE_CATEGORY_DEFAULT = 0x07;//sys warning and service

    /**
     * Mask read by queryItem when isQueryall is true; only getMessagesByCategory sets it, and it
     * stays 0 on a fresh instance.
     */
    private int category = 0;//current display category
    /**
     * Maps a stored categoryId (a MESSAGE_* type) to a category bit; APP and SYSTEM both give
     * 0x01. Any other value gives 0x10000, a bit outside every defined mask, so with mask 0x07 the
     * test (0x07 & 0x10000) != 0x10000 holds and such rows are skipped by getMessagesByCategory.
     */
    private int integerToCategoryType(int val)
    {
        int type = 0x10000;
        if(val == MESSAGE_SYSTEM || val == MESSAGE_APP)
        {
            type = MESSAGE_CATEGORY_SYSTEM;
        }
        else if(val == MESSAGE_WARNING)
        {
            type = MESSAGE_CATEGORY_WARNING;
        }
        else if(val == MESSAGE_SERVICE)
        {
            type = MESSAGE_CATEGORY_SERVICE;
        }
        return type;
    }

    public Messages()
    {
        mDBHelper = MessageDBHelper.getHelper(WhereRUApplication.getApplication().getApplicationContext());
    }


    /**
     * id is not put, so an insert lets the table assign it and an update leaves the row's id as it
     * is; userId goes into trackerID, which queryItem compares with the current user.
     */
    private ContentValues getContentValues(MessageItem item)
    {
        ContentValues values = new ContentValues();
        values.put("categoryId", item.categoryId);

        values.put("trackerID", item.userId);
        values.put("msgid", item.msgid);
        values.put("datetime", item.datetime);
        // Stored as 1 or 0; queryItem reads it back as unread only when the value equals 1.
        values.put("unread", (item.unread) ? 1 : 0);
        values.put("status", item.status);
        values.put("message", item.message);

        return values;
    }

    /**
     * Uses one instance for all items; Add returns the existing id for a msgid already stored, so
     * duplicates are not inserted again. An exception stops the remaining items and is only
     * logged.
     */
    public static void addMsgList(ArrayList<MessageItem> list)
    {
        try
        {
            Messages msg = new Messages();
            for (int i = 0; i < list.size(); i++) {
                long ret = msg.Add(list.get(i));
                Log.d("MessageMan", "add msg :" + ret + " time = " + list.get(i).datetime);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns 0 when counting throws, so a result of 0 means either no unread messages or a
     * failure.
     */
    public static int getUnreadMessage()
    {
        int nUnread = 0;
        try
        {
            Messages msgIns = new Messages();
            nUnread = msgIns.getUnreadMessages();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return nUnread;
    }

    /**
     * 
     * @param item
     * 
     * @return id of the inserted or already stored row, -1 on error
     */
    public long Add(MessageItem item) {
        long ret = -1;

        // The duplicate check goes through query, so it only finds rows owned by the current user,
        // and only a positive id counts as already stored.
        ret = checkMsgExist(item.msgid);
        if(ret > 0)//already stored
        {
            return ret;
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues values = getContentValues(item);
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached; otherwise the insert is rolled back.
        db.beginTransaction();
        try {

            // insert returns the new row id, or -1 if the row could not be written.
            ret = db.insert(TABLE_NAME, null, values);

            // commit
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }
    /**
     * Counts every row in the table, with no user or category filter, unlike the other reads. A
     * null cursor gives -1 and an SQLException gives 0.
     */
    public int getCount()
    {
        int nCount = 0;
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        try
        {
            String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
            Cursor cursor = db.rawQuery(sql,null);
            if  (cursor == null) {
                nCount= -1;
            }
            else {
                // COUNT(*) always yields exactly one row, so moveToFirst lands on the result.
                cursor.moveToFirst();
                nCount = cursor.getInt(0);
                cursor.close();
            }
        } catch (SQLException sqle) {
            nCount = 0;
            sqle.printStackTrace();
        }

        return nCount;
    }

    /**
     * delete one message
     * @param id item ID
     * @return number of deletion
     */
    public int delete(long id) {
        int ret = 0;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // Matches the row's own id column; returns the number of rows removed (0 when none
            // match), or -1 on SQLException.
            ret = db.delete(TABLE_NAME, "id=?", new String[] {
                Long.toString(id)
            });
            // commit
            db.setTransactionSuccessful();

        } catch (SQLException sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Returns null when no row has this id, and also when that row belongs to another user,
     * because queryItem filters by trackerID.
     */
    public MessageItem getMessageById(int id)
    {
        MessageItem item = null;

        String sql = "select * from " + TABLE_NAME + " where id=?"; 
        String[] args = new String[]{Integer.toString(id)};
        ArrayList<MessageItem> ret = query(sql , args, false);
        if (ret == null || ret.size() == 0)//没有找到
        {
            Log.d(LOG_TAG, "nulll lllll");
        }
        else
        {
            item = ret.get(0);
        }

        return item;
    }
    /**
     * Counts unread messages by loading every row with unread=1 and taking the list size. Rows of
     * other users are excluded; category is ignored because isQueryall is false.
     */
    public int getUnreadMessages()
    {
        int nCount = 0;

        String sql = "select * from " + TABLE_NAME + " where unread=?"; 
        String[] args = new String[]{Integer.toString(1)};
        ArrayList<MessageItem> ret = query(sql , args, false);
        if (ret != null)//如果没找到，为空
        {
            nCount=ret.size();
        }

        return nCount;
    }
    /**
     * delete all message records of the given tracker
     * @param id tracker id
     * @return number of deletion
     */
    public int deleteByTrackerId(long id) {
        int ret = 0;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // Removes every message of the given tracker, whichever user is current.
            ret = db.delete(TABLE_NAME, "trackerID=?", new String[] {
                Long.toString(id)
            });
            // commit
            db.setTransactionSuccessful();

        } catch (SQLException sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Returns the id of the first current-user row with this msgid, or -1 when there is none.
     */
    public long checkMsgExist(int msgid)
    {
        String sql = "select * from " + TABLE_NAME + " where msgid=?"; 
        String[] args = new String[]{Integer.toString(msgid)};
        ArrayList<MessageItem> ret = query(sql , args, false);
        if (ret != null)//如果没找到，为空
        {
            if(!ret.isEmpty()){
                return ret.get(0).id;
            }
        }

        return -1;
    }

    public int deleteAll() {
        int ret = 0;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // The empty where clause with no arguments removes every row in one transaction;
            // returns the number removed.
            ret = db.delete(TABLE_NAME, "", null);
            // commit
            db.setTransactionSuccessful();

        } catch (SQLException sqle) {
            ret = -1;
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * 
     * update information based on item id
     * 
     * @param id item id
     * @param item
     * @return number of affect item
     */
    public int update(long id, MessageItem item) {
        int ret = 0;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues values = getContentValues(item);

        db.beginTransaction();
        try {
            Log.d(LOG_TAG, "updating");
            // Overwrites all content columns of the row with this id from item; returns rows
            // affected, 0 if the id is absent, -1 on SQLException.
            ret = db.update(TABLE_NAME, values, "id=?", new String[] {
                Long.toString(id)
            });
            // commit
            db.setTransactionSuccessful();

        } catch (SQLException sqle) {
            ret = -1;
            sqle.printStackTrace();
            Log.d(LOG_TAG, "updating SQLException");
        } finally {
            db.endTransaction();
        }
        Log.d(LOG_TAG, "updating ret:" + ret);
        return ret;
    }
    /**
     * 
     * messages of the given category mask, ordered by date
     * @param category
     * 
     * @return 
     */
    public ArrayList<MessageItem> getMessagesByCategory(int category) {
        ArrayList<MessageItem> items;
        // Stored in the field before querying because queryItem reads the mask from the instance
        // rather than from a parameter. Example: category 0x03 keeps APP, SYSTEM (0x01) and
        // WARNING (0x02), and drops SERVICE because 0x03 & 0x04 is 0.
        this.category = category;
        // A zero mask could match nothing, so an empty list is returned without touching the
        // database.
        if(category == 0)
            items = new ArrayList<MessageItem>();
        else
        {
            String sql;
            // Selects all rows, oldest dateTime first; category and user filtering happen row by
            // row in queryItem.
            sql = "select * from " + TABLE_NAME + " order by dateTime asc";
            String[] selectionArgs = null;
            items = query(sql,selectionArgs,true);
        }
        return items;
    }

    public void close() {

    }

    /**
     * Never returns null. A null database or cursor gives an empty list, and an exception returns
     * whatever rows were collected before it.
     */
    private ArrayList<MessageItem> query(String sql, String[] selectionArgs,boolean isQueryall) 
    {
        ArrayList<MessageItem> resultSet = new ArrayList<MessageItem>();
        try
        {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            if(null == db)
            {
                Log.d(LOG_TAG, "get db null");
                return resultSet;
            }            
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            if(null == cursor)
            {
                Log.d(LOG_TAG, "get cursor null");
                return resultSet;
            }
            else
            {
                // A true result from queryItem moves on to the next row. False means a required
                // column is missing, which ends the scan but keeps earlier rows. An exhausted
                // cursor also ends it, and both exits close the cursor.
                while (true)
                {
                    if(cursor.moveToNext())
                    {
                        if(queryItem(resultSet, cursor,isQueryall))
                        {
                            continue;
                        }
                        cursor.close();
                        break;
                    }
                    cursor.close();
                    break;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "get Exception null");
            return resultSet;
        }

        return resultSet;
    }

    /**
     * Returns true to keep scanning, whether the row was added or skipped by a filter, and false
     * only when a required column is missing. The category test runs before trackerID is read, so
     * a row must pass the category filter first and the user filter second.
     */
    public boolean queryItem(ArrayList<MessageItem> resultSet, Cursor cursor,boolean isQueryall) {
        MessageItem item = new MessageItem();

        int iColloumIndex = cursor.getColumnIndex("id");              
        if(iColloumIndex != -1) {
            item.id = cursor.getInt(iColloumIndex);

            iColloumIndex = cursor.getColumnIndex("categoryId");
            if(iColloumIndex != -1){
                item.categoryId = cursor.getInt(iColloumIndex);
                int nCategoryType = integerToCategoryType(item.categoryId);
                // The category filter applies only to getMessagesByCategory; lookups by id, msgid
                // or unread ignore the mask.
                if (isQueryall)
                {
                    //没有指定该类型消息
                    if((category & nCategoryType) != nCategoryType)
                    {
                        return true;
                    }
                }
            }else{
                return false;
            }

            iColloumIndex = cursor.getColumnIndex("trackerID");
            if(iColloumIndex != -1){
                item.userId = cursor.getInt(iColloumIndex);
                // Rows of any other user are skipped, not added.
                if(item.userId != WhereRUApplication.getApplication().getUserId()){
                    return true;
                }
            }else{
                return false;
            }

            //msgid
            iColloumIndex = cursor.getColumnIndex("msgid");
            if(iColloumIndex != -1){
                item.msgid = cursor.getInt(iColloumIndex);
            }else{
                return false;
            }

            //datetime
            iColloumIndex = cursor.getColumnIndex("dateTime");
            if(iColloumIndex != -1){
                item.datetime = cursor.getString(iColloumIndex);
            }else{
                return false;
            }
            //unread
            iColloumIndex = cursor.getColumnIndex("unread");
            if(iColloumIndex != -1){
                item.unread = (cursor.getInt(iColloumIndex) == 1);
            }else{
                return false;
            }
            //status
            iColloumIndex = cursor.getColumnIndex("status");
            if(iColloumIndex != -1){
                item.status = cursor.getInt(iColloumIndex);
            }else{
                return false;
            }
            //message
            iColloumIndex = cursor.getColumnIndex("message");
            if(iColloumIndex != -1){
                item.message = cursor.getString(iColloumIndex);
            }else{
                return false;
            }

        }else{
            return false;
        }

        // Adding to an ArrayList returns true, so a complete row always lets the scan continue.
        return resultSet.add(item);
    }

    /**
     * Row holder for one message; id is filled only when read from the database, and the defaults
     * are unread false, status 0 (STATUS_HANDLED) and an empty message.
     */
    public static class MessageItem {
        public int id;
        public int categoryId;
        public int userId;
        public int msgid;
        public String datetime;
        public boolean unread = false;
        public int status = 0;
        public String message = "";
    }

    //type
    public static final int MESSAGE_APP = 1;
    /**
     * Values stored in categoryId; integerToCategoryType turns them into the category bits used
     * for filtering.
     */
    public static final int MESSAGE_SYSTEM = 2;
    public static final int MESSAGE_WARNING = 3;
    public static final int MESSAGE_SERVICE = 4;

    /**
     * A separate range, 100 to 103, that cannot collide with the 1 to 4 message types.
     */
    public static final int MESSAGE_LOADING = 100;
    public static final int MESSAGE_SHOW = 101;
    public static final int MESSAGE_DELETE = 102;
    public static final int MESSAGE_UPDATE = 103;

    /**
     * Values for MessageItem.status; new items default to 0, HANDLED.
     */
    public static final int STATUS_HANDLED = 0;
    public static final int STATUS_UNHANDLED = 1;

}
