/*
 * Stores friend profiles in the Friends table of the shared DBHelper database and ties each row to
 * the logged-in account through the owner column, filled from WhereRUApplication's user name. Each
 * write method runs in its own transaction and returns -1 on failure. The static wrappers build a
 * temporary instance per call and also print and swallow exceptions. updateFriendsList merges a
 * server list into the table by matching on userId, while reads go through query and queryItem,
 * which turn cursor rows into UserInfo objects.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverel.whererulib.WhereRUApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class Friends {
	private final static String LOG_TAG = Friends.class.getSimpleName();

	/**
	 * Set to "Friends" to match the table that DBHelper.onCreate creates.
	 */
	private final String TABLE_NAME;
	private DBHelper mDBHelper;
	
	/**
	 * The helper comes from the application context, so every instance shares the same DBHelper no
	 * matter which context is passed in.
	 */
	public Friends(Context context) {
		super();
		TABLE_NAME = "Friends";
        mDBHelper = null;
        mDBHelper = DBHelper.getHelper(WhereRUApplication.getApplication().getApplicationContext());
	}
	
	/**
	 * Leaves the shared helper and its database open, since other instances still use the same
	 * DBHelper.
	 */
	public void close() {
	}
	
	/**
	 * owner is always the current user name, so an update also re-stamps the row's owner.
	 * clientSticker goes in only when the bytes are non-empty: an insert then leaves the column
	 * NULL, and an update keeps the stored blob rather than clearing it.
	 */
	private ContentValues getContentValues(UserInfoMan.UserInfo friend) {
		ContentValues values = new ContentValues();
		values.put("owner", WhereRUApplication.getApplication().getUserName());
		values.put("userId", friend.userId);
		values.put("userName", friend.userName);
		values.put("name", friend.name);
		values.put("gender", friend.gender);
		values.put("phoneNumber", friend.phoneNumber);
		values.put("email", friend.email);
		values.put("birthday", friend.birthday);
		values.put("address", friend.address);
		values.put("stickerMimeType", friend.stickerMimeType);
		if(friend.clientSticker!=null && friend.clientSticker.length != 0)
			values.put("clientSticker", friend.clientSticker);
		
		values.put("stickerVer", friend.stickerVer);
		values.put("stickerUrl", friend.stickerUrl);
		
		return values;
	}
	
	/**
	 * Returns the new row id, or -1 if the write fails or anything throws while the instance is
	 * being set up.
	 */
	public static long insert(Context con, UserInfoMan.UserInfo friend) {
        long ret = -1;
		try {
			Friends fds = new Friends(con);
			ret = fds.insert(friend);
			fds.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * db.insert itself returns -1 when the row cannot be inserted, and the catch maps thrown
	 * errors to -1 as well.
	 */
	public long insert(UserInfoMan.UserInfo friend) {
        long ret = -1;
    	SQLiteDatabase db = mDBHelper.getWritableDatabase();
    	if(db==null)
    		return ret;
    	
        ContentValues values = getContentValues(friend);
        db.beginTransaction();
        try {
        	ret = db.insert(TABLE_NAME, null, values);
    		db.setTransactionSuccessful();
        }catch(Exception e) {
        	e.printStackTrace();
        	ret = -1;
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }
	
	/**
	 * Returns the number of rows removed, widened to long, or -1 on any failure.
	 */
	public static long delete(Context con, long id) {
        long ret = -1;
		try {
			Friends fds = new Friends(con);
			ret = fds.delete(id);
			fds.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	 /**
	  * Matches the local row id (the id column), not userId. Returns the number of rows removed,
	  * which is 0 when nothing matches.
	  */
	 public int delete(long id) {
		int ret = -1;
     	SQLiteDatabase db = mDBHelper.getWritableDatabase();
     	if(db==null)
     		return ret;
     	
        db.beginTransaction();
        try {
        	ret = db.delete(TABLE_NAME,"id=?",new String[] {Long.toString(id)});
    		db.setTransactionSuccessful();
        }catch(Exception e) {
        	e.printStackTrace();
        	ret = -1;
        }
        finally {
            db.endTransaction();
        }
        
        return ret;
	}
	 
	/**
	 * An empty where clause deletes every row of every owner and returns how many rows were
	 * removed.
	 */
	public int deleteAll() {
		int ret = -1;
     	SQLiteDatabase db = mDBHelper.getWritableDatabase();
     	if(db==null)
     		return ret;
     	
        db.beginTransaction();
        try {
        	ret = db.delete(TABLE_NAME,"",null);
    		db.setTransactionSuccessful();
        }catch(Exception e) {
        	e.printStackTrace();
        	ret = -1;
        }
        finally {
            db.endTransaction();
        }
        
        return ret;
	}
	
    /**
     * Removes only the current account's rows, leaving other owners' friends in place.
     */
    public int deleteCurFriends() {
        int ret = -1;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if(db==null)
            return ret;

        db.beginTransaction();
        try {
            ret = db.delete(TABLE_NAME,"owner=?",new String[] {WhereRUApplication.getApplication().getUserName()});
            db.setTransactionSuccessful();
        }catch(Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }
	 
	/**
	 * A null or empty list changes nothing, and stored friends missing from the list are kept. For
	 * example, if incoming userIds are 7 and 9 and only 7 is stored, row 7 is updated in place and
	 * 9 is inserted, each in its own transaction.
	 */
	public static void updateFriendsList(Context con, ArrayList<UserInfoMan.UserInfo> friendsList) {
		try {
			Friends fri = new Friends(con);
			if(friendsList!=null && friendsList.size() > 0) {
				Iterator<UserInfoMan.UserInfo> iterator = friendsList.iterator();
				while(iterator.hasNext()) {
					UserInfoMan.UserInfo info = iterator.next();
					// The lookup matches userId among the current user's rows.
					UserInfoMan.UserInfo tmp = fri.getFriendByUserId(info.userId);
					if(tmp!=null) {
			    		// This writes into the caller's info object, so after the call that object
			    		// carries the stored sticker bytes.
			    		if(tmp.clientSticker!=null && info.clientSticker == null) {
	    					info.clientSticker = tmp.clientSticker;
			    		}
			    		
						// tmp.id is the local row id read back from the table, which update
						// matches against.
						fri.update(tmp.id, info);
					} else {
						fri.insert(info);
					}
				}
			}
			fri.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static long update(Context con, long id, UserInfoMan.UserInfo friend) {
        long ret = -1L;
		try {
			Friends fds = new Friends(con);
			ret = fds.update(id, friend);
			fds.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * Returns the number of rows changed, which is 0 when no row has that id, or -1 on failure.
	 */
	public int update(long id, UserInfoMan.UserInfo friend) {
        int ret = -1;

    	SQLiteDatabase db = mDBHelper.getWritableDatabase();
    	if(db==null)
    		return ret;
    	
        ContentValues values = getContentValues(friend);
        db.beginTransaction();
        try {
        	ret = db.update(TABLE_NAME, values, "id=?", new String[] {Long.toString(id)});
    		db.setTransactionSuccessful();
        }catch(Exception e) {
        	e.printStackTrace();
        	ret = -1;
        }
        finally {
            db.endTransaction();
        }
        
        return ret;
    }
	
	/**
	 * Never returns null: a failure yields an empty list.
	 */
	public static ArrayList<UserInfoMan.UserInfo> getFriendList(Context context) {
		ArrayList<UserInfoMan.UserInfo> friendsList = null;
		try  
		{
			Friends fds = new Friends(context);
			friendsList = fds.getFriendsList();
		    fds.close();
		}  
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
			friendsList = new ArrayList<UserInfoMan.UserInfo>();
		}
		
		return friendsList;
	}
	
	/**
	 * Returns the current user's first matching row, or null if none matches.
	 */
	public UserInfoMan.UserInfo getFriendByUserId(int userId) {
        String strsql = "select * from " + TABLE_NAME;
		strsql += " where userId=? and owner=?";
		String[] selectionArgs = new String[] {Integer.toString(userId), WhereRUApplication.getApplication().getUserName()};
        
		ArrayList<UserInfoMan.UserInfo> retsList = query(strsql,selectionArgs);
		if(!retsList.isEmpty()) {
			return retsList.get(0);
		}
		
		return null;
	}
	
	/**
	 * Returns all of the current account's rows; with no ORDER BY, they come in whatever order
	 * SQLite returns.
	 */
	public ArrayList<UserInfoMan.UserInfo> getFriendsList() {
        String strsql = "select * from " + TABLE_NAME;
		strsql += " where owner=?";
		String[] selectionArgs = new String[] {WhereRUApplication.getApplication().getUserName()};
        
		return query(strsql,selectionArgs);
	}
    
    /**
     * Errors while opening or reading are printed and give a partial or empty list. A false result
     * from queryItem stops reading any further rows.
     */
    private ArrayList<UserInfoMan.UserInfo> query(String strsql, String[] selectionArgs) {
    	ArrayList<UserInfoMan.UserInfo> resultSet = new ArrayList<UserInfoMan.UserInfo>();
		SQLiteDatabase db;
		try {
			db = mDBHelper.getReadableDatabase();
	    	if(db!=null) {
	    		Cursor cursor = db.rawQuery(strsql, selectionArgs);
	    		if(cursor!=null) {
	    			while (cursor.moveToNext()) {
	    				if(!queryItem(resultSet, cursor))
	    					break;
	    			}
	    			cursor.close();
	    		}
	    	}
		}
		catch(Exception e) { 
			e.printStackTrace(); 
		}
		return resultSet;
    }
    
    /**
     * Each listed column must exist in the cursor, and the first one that is missing returns false
     * before the item is added, which stops query's loop. For a complete row the method returns
     * ArrayList.add's result, which is true.
     */
    public boolean queryItem(ArrayList<UserInfoMan.UserInfo> resultSet, Cursor cursor) {
    	boolean ret = false;
        UserInfoMan.UserInfo item = new UserInfoMan.UserInfo();
        int column = -1;
        column = cursor.getColumnIndex("id");
        if(column == -1)
        	return ret;

        item.id = cursor.getInt(column);

        column = cursor.getColumnIndex("userId");
        if(column == -1)
            return ret;
        item.userId = cursor.getInt(column);

        column = cursor.getColumnIndex("userName");
        if(column == -1)
            return ret;
        item.userName = cursor.getString(column);

        column = cursor.getColumnIndex("name");
        if(column == -1)
            return ret;
        item.name = cursor.getString(column);

        column = cursor.getColumnIndex("gender");
        if(column == -1)
            return ret;
        item.gender = cursor.getString(column);

        column = cursor.getColumnIndex("phoneNumber");
        if(column == -1)
            return ret;
        item.phoneNumber = cursor.getString(column);

        column = cursor.getColumnIndex("email");
        if(column == -1)
            return ret;
        item.email = cursor.getString(column);

        column = cursor.getColumnIndex("birthday");
        if(column == -1)
            return ret;
        item.birthday = cursor.getString(column);

        column = cursor.getColumnIndex("address");
        if(column == -1)
            return ret;
        item.address = cursor.getString(column);

        column = cursor.getColumnIndex("stickerMimeType");
        if(column == -1)
            return ret;
        item.stickerMimeType = cursor.getString(column);

        column = cursor.getColumnIndex("clientSticker");
        if(column == -1)
            return ret;
        // A NULL blob is skipped so that clientSticker keeps its default value.
        if(!cursor.isNull(column))
        	item.clientSticker = cursor.getBlob(column);

        column = cursor.getColumnIndex("stickerVer");
        if(column == -1)
            return ret;
        item.stickerVer = cursor.getInt(column);

        column = cursor.getColumnIndex("stickerUrl");
        if(column == -1)
            return ret;
        item.stickerUrl = cursor.getString(column);

        ret = resultSet.add(item);
        return ret;
    }
}
