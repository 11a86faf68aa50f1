package com.renverel.whererulib.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the schema of message.db, the Message table of Messages. The table is recreated on any
 * version change.
 */
public class MessageDBHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "message.db";
    private static MessageDBHelper dbHelper = null;

    /**
     * The first context passed is kept for the lifetime of the process.
     */
    public static synchronized MessageDBHelper getHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new MessageDBHelper(context);
        }
        return dbHelper;
    }

    public MessageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("database", "create message database");
        // Column names as Messages reads and writes them (it writes "datetime"; SQLite column
        // names are case-insensitive).
        db.execSQL("create table Message(id integer primary key autoincrement," +
                "categoryId integer, " +
                "trackerID integer, " +
                "msgid integer, " +
                "dateTime varchar(16), " +
                "unread integer, " +
                "status integer, " +
                "message text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("database", "message onUpgrade: old version:" + oldVersion + " newVersion: " + newVersion);
        db.execSQL("drop table if exists Message");
        onCreate(db);
    }
}
