/*
 * SpotContainer stores Tracker records in the SQLite table SpotList through a DBHelper taken from
 * the application context. getContentValues turns a Tracker into column values for insert and
 * update, and queryItem turns a cursor row back into a Tracker. Most static helpers build a
 * throwaway container, run one operation, call close, and catch exceptions, returning -1 or null
 * on failure. Each write runs in its own transaction and reports -1 when it fails.
 * updateTrackerList merges an incoming list into the table by serial number, stamping each entry
 * with the current user name and keeping a stored sticker when the incoming one is null.
 */
package com.renverel.whererulib.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverel.whererulib.WhereRUApplication;

import java.util.ArrayList;

public class SpotContainer {
	/**
	 * Values stored in Tracker.ownerType; the constructor defaults to TRACKER_OWNER.
	 */
	public static final int TRACKER_OWNER = 1;
	public static final int TRACKER_SHARED = 2;
	/**
	 * Values for Tracker.chargeMode; new trackers start as USERTYPE_FREE.
	 */
	public static final int USERTYPE_FEE = 1;
	public static final int USERTYPE_FREE = 2;
	/**
	 * Values for Tracker.mode; new trackers start in SPOT_MODE_WALK.
	 */
	public static final int SPOT_MODE_WALK = 1;
	public static final int SPOT_MODE_DRIVE = 2;
	public static final int SPOT_MODE_CUSTOM = 3;
	public static final int SPOT_MODE_FAST = 4;
	public static final int SPOT_MODE_SAVING = 20;
	/**
	 * Values for Tracker.trackerType; getTrackerTypeByID returns one of these, or -1 when no row
	 * matches.
	 */
	public static final int SPOT_TYPE_TRACKER = 1;
	public static final int SPOT_TYPE_ANDROID = 2;
	public static final int SPOT_TYPE_IOS = 3;
	public static final int SPOT_TYPE_DEVICE = 4;
	/**
	 * Values for Tracker.chargePeriodType.
	 */
	public static final int PERIOD_YEAR = 1;
	public static final int PERIOD_MONTH = 2;
	/**
	 * Values for Tracker.serviceStatus.
	 */
	public static final int ACCOUNT_NORMAL = 1;
	public static final int ACCOUNT_OWING_FEE = 2;
	/**
	 * Values for Tracker.disableStatus; queryItem places rows marked DISABLE_STATUS_ADDING at the
	 * front of every result list.
	 */
	public static final int DISABLE_STATUS_ADDING = 1;
	public static final int DISABLE_STATUS_DELETING = 2;
	public static final int DISABLE_STATUS_NONE = 3;

	/**
	 * Mutable in-memory copy of one SpotList row; id mirrors the row's id column used by update
	 * and delete, while trackerID is the column matched by deleteByTrackerId and
	 * getTrackerTypeByID.
	 */
	public static class Tracker {
		public int id;
		public int trackerID;
		public int manufacturer;
		public String user;
		public String name;
		public String phoneNumber;
		public String serialNumber;
		public String controlNumber;
		public String guardian1;
		public String guardian2;
		public String guardian3;
		public String guardian4;
		public String filePath;
		public String trackerTypeDesc;
		public int chargeMode;
		public int serviceStatus;
		public int chargePeriodType;
		public String serviceEndDate;
		public double balance;
		public int trackerType;
		/**
		 * Stored in the column named warning, not warnings.
		 */
		public int warnings;
		/**
		 * A long, read back with getLong so large values are not truncated to int.
		 */
		public long status;
		public int moveDistance;
		public double fenceLatitude;
		public double fenceLongitude;
		/**
		 * Stored in the columns bdFenceLatitude and bdFenceLongitude.
		 */
		public double bdFenceLat;
		public double bdFenceLon;
		public boolean fenceOn;
		public double fenceRadius;
		public boolean enterFenceAlarm;
		public int mode;
		public boolean savingEnabled;
		public boolean muteEnabled;
		public int interval;
		public int countPerPackage;
		/**
		 * Image bytes, or null for none; getContentValues leaves this column out when the array is
		 * null or empty, so an update keeps whatever blob is already stored.
		 */
		public byte[] trackerSticker;
		public int trackerStickerVer;
		public boolean isElectronicFenceOn;
		public int disableStatus;
		public boolean gpsEnabled;
		public int ownerType;
		public String ownerName;
		public String stickerUrl;

		/**
		 * Defaults apply only to trackers built in memory; queryItem overwrites every mapped
		 * field, and getString can put null into the text fields when a column holds NULL. id,
		 * trackerID, status and moveDistance are left at 0.
		 */
		public Tracker() {
			user = "";
			name = "";
			phoneNumber = "";
			serialNumber = "";
			controlNumber = "";
			guardian1 = "";
			guardian2 = "";
			guardian3 = "";
			guardian4 = "";
			filePath = "";
			trackerTypeDesc = "";
			chargeMode = USERTYPE_FREE;
			serviceStatus = ACCOUNT_NORMAL;
			chargePeriodType = PERIOD_YEAR;
			serviceEndDate = "";
			balance = 0;
			trackerType = SPOT_TYPE_TRACKER;
			warnings = 0;
			fenceLatitude = 0.0;
			fenceLongitude = 0.0;
			bdFenceLat = 0.0;
			bdFenceLon = 0.0;
			fenceOn = false;
			// Default fence radius of 1000.0, used until a row or caller sets another value.
			fenceRadius = 1000.0;
			enterFenceAlarm = false;
			mode = SPOT_MODE_WALK;
			savingEnabled = false;
			muteEnabled = false;
			interval = 0;
			countPerPackage = 1;
			trackerSticker = null;
			trackerStickerVer = 0;
			isElectronicFenceOn = false;
			disableStatus = DISABLE_STATUS_NONE;
			gpsEnabled = true;
			ownerType = TRACKER_OWNER;
			ownerName = "";
			stickerUrl = "";
		}

		/**
		 * Field-by-field copy into ti; the trackerSticker array reference is shared rather than
		 * cloned, so changing its bytes affects both objects.
		 */
		public void copyTo(Tracker ti) {
			ti.id = id;
			ti.trackerID = trackerID;
			ti.manufacturer = manufacturer;
			ti.user = user;
			ti.name = name;
			ti.phoneNumber = phoneNumber;
			ti.serialNumber = serialNumber;
			ti.controlNumber = controlNumber;
			ti.guardian1 = guardian1;
			ti.guardian2 = guardian2;
			ti.guardian3 = guardian3;
			ti.guardian4 = guardian4;
			ti.filePath = filePath;
			ti.trackerTypeDesc = trackerTypeDesc;
			ti.chargeMode = chargeMode;
			ti.serviceStatus = serviceStatus;
			ti.chargePeriodType = chargePeriodType;
			ti.serviceEndDate = serviceEndDate;
			ti.balance = balance;
			ti.trackerType = trackerType;
			ti.warnings = warnings;
			ti.status = status;
			ti.moveDistance = moveDistance;
			ti.fenceLatitude = fenceLatitude;
			ti.fenceLongitude = fenceLongitude;
			ti.bdFenceLat = bdFenceLat;
			ti.bdFenceLon = bdFenceLon;
			ti.fenceOn = fenceOn;
			ti.fenceRadius = fenceRadius;
			ti.enterFenceAlarm = enterFenceAlarm;
			ti.mode = mode;
			ti.savingEnabled = savingEnabled;
			ti.muteEnabled = muteEnabled;
			ti.interval = interval;
			ti.countPerPackage = countPerPackage;
			ti.trackerSticker = trackerSticker;
			ti.trackerStickerVer = trackerStickerVer;
			ti.isElectronicFenceOn = isElectronicFenceOn;
			ti.disableStatus = disableStatus;
			ti.gpsEnabled = gpsEnabled;
			ti.ownerType = ownerType;
			ti.ownerName = ownerName;
			ti.stickerUrl = stickerUrl;
		}

		/**
		 * Mirror of copyTo in the other direction, with the same shared trackerSticker array.
		 */
		public void copyFrom(Tracker ti) {
			id = ti.id;
			trackerID = ti.trackerID;
			manufacturer = ti.manufacturer;
			user = ti.user;
			name = ti.name;
			phoneNumber = ti.phoneNumber;
			serialNumber = ti.serialNumber;
			controlNumber = ti.controlNumber;
			guardian1 = ti.guardian1;
			guardian2 = ti.guardian2;
			guardian3 = ti.guardian3;
			guardian4 = ti.guardian4;
			filePath = ti.filePath;
			trackerTypeDesc = ti.trackerTypeDesc;
			chargeMode = ti.chargeMode;
			serviceStatus = ti.serviceStatus;
			chargePeriodType = ti.chargePeriodType;
			serviceEndDate = ti.serviceEndDate;
			balance = ti.balance;
			trackerType = ti.trackerType;
			warnings = ti.warnings;
			status = ti.status;
			moveDistance = ti.moveDistance;
			fenceLatitude = ti.fenceLatitude;
			fenceLongitude = ti.fenceLongitude;
			bdFenceLat = ti.bdFenceLat;
			bdFenceLon = ti.bdFenceLon;
			fenceOn = ti.fenceOn;
			fenceRadius = ti.fenceRadius;
			enterFenceAlarm = ti.enterFenceAlarm;
			mode = ti.mode;
			savingEnabled = ti.savingEnabled;
			muteEnabled = ti.muteEnabled;
			interval = ti.interval;
			countPerPackage = ti.countPerPackage;
			trackerSticker = ti.trackerSticker;
			trackerStickerVer = ti.trackerStickerVer;
			isElectronicFenceOn = ti.isElectronicFenceOn;
			disableStatus = ti.disableStatus;
			gpsEnabled = ti.gpsEnabled;
			ownerType = ti.ownerType;
			ownerName = ti.ownerName;
			stickerUrl = ti.stickerUrl;
		}
	}

	private static final String LOG_TAG = SpotContainer.class.getSimpleName();
	/**
	 * Used by the write methods and getCount; the query strings in getSpotList, getSpotBySerial
	 * and getTrackerTypeByID spell SpotList out themselves, so renaming the table means changing
	 * both places.
	 */
	private final String TABLE_NAME = "SpotList";
	private DBHelper mDBHelper = null;

	/**
	 * The con argument is not used; the helper is always obtained from the application's context.
	 */
	public SpotContainer(Context con) {
		mDBHelper = DBHelper.getHelper(WhereRUApplication.getApplication()
				.getApplicationContext());
	}

	/**
	 * Has no body; the static helpers still call it after each operation.
	 */
	public void close() {

	}
	/**
	 * Only a failure to build the container is caught. The row is matched by trackInfo.id, so when
	 * no row has that id, update changes 0 rows and nothing is inserted.
	 */
	public static void UpdateSpot(Context con, Tracker trackInfo){
		SpotContainer spotContainer;
		try {
			spotContainer = new SpotContainer(con);
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		spotContainer.update(trackInfo.id,trackInfo);
		spotContainer.close();
	}
	/**
	 * The caller's Tracker objects are changed: each one gets the current user name, and may also
	 * receive a stored sticker. An exception stops the loop, but trackers already written stay
	 * committed because each write has its own transaction.
	 */
	public static void updateTrackerList(Context con,
			ArrayList<Tracker> trackerList) {
		try {
			SpotContainer spotContainer = new SpotContainer(con);
			if (trackerList != null && trackerList.size() > 0) {
				Tracker oldTM = null;
				for (Tracker tm : trackerList) {
					tm.user = WhereRUApplication.getApplication().getUserName();
					// The lookup is by serial number across all users, since getSpotBySerial
					// applies no user filter.
					oldTM = spotContainer.getSpotBySerial(tm.serialNumber);
					if (oldTM != null) {
						// Because update leaves out a null sticker anyway, the stored blob would
						// survive without this step; copying it means the caller's object also
						// carries the sticker.
						if (oldTM.trackerSticker != null && tm.trackerSticker == null) {
							tm.trackerSticker = oldTM.trackerSticker;
						}
						// Updates by the existing row's id, so the row keeps its identity even if
						// tm.id differs.
						spotContainer.update(oldTM.id, tm);
					} else {
						spotContainer.insert(tm);
					}
				}
			}
			spotContainer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Booleans are written as 1 or 0, and queryItem reads them back as true only when the value
	 * equals 1. The id column is never written, so update cannot change a row's id.
	 */
	private ContentValues getContentValues(Tracker item) {
		ContentValues cvs = new ContentValues();
		cvs.put("trackerID", item.trackerID);
		cvs.put("manufacturer", item.manufacturer);
		cvs.put("trackerType", item.trackerType);
		cvs.put("name", item.name);
		cvs.put("user", item.user);
		cvs.put("phoneNumber", item.phoneNumber);
		cvs.put("serialNumber", item.serialNumber);
		cvs.put("controlNumber", item.controlNumber);
		cvs.put("guardian1", item.guardian1);
		cvs.put("guardian2", item.guardian2);
		cvs.put("guardian3", item.guardian3);
		cvs.put("guardian4", item.guardian4);
		cvs.put("interval", item.interval);
		cvs.put("chargeMode", item.chargeMode);
		cvs.put("chargePeriodType", item.chargePeriodType);
		cvs.put("balance", item.balance);
		cvs.put("serviceStatus", item.serviceStatus);
		cvs.put("serviceEndDate", item.serviceEndDate);
		cvs.put("countPerPackage", item.countPerPackage);
		cvs.put("isElectronicFenceOn", item.isElectronicFenceOn ? 1 : 0);
		// When the sticker is absent, an insert leaves the column unset and an update leaves the
		// stored value untouched.
		if (item.trackerSticker != null && item.trackerSticker.length > 0) {
			cvs.put("trackerSticker", item.trackerSticker);
		}
		cvs.put("trackerStickerVer", item.trackerStickerVer);
		cvs.put("filePath", item.filePath);
		cvs.put("trackerTypeDesc", item.trackerTypeDesc);
		cvs.put("warning", item.warnings);
		cvs.put("status", item.status);
		cvs.put("moveDistance", item.moveDistance);
		cvs.put("fenceLatitude", item.fenceLatitude);
		cvs.put("fenceLongitude", item.fenceLongitude);
		cvs.put("bdFenceLatitude", item.bdFenceLat);
		cvs.put("bdFenceLongitude", item.bdFenceLon);
		cvs.put("fenceOn", item.fenceOn ? 1 : 0);
		cvs.put("fenceRadius", item.fenceRadius);
		cvs.put("enterFenceAlarm", item.enterFenceAlarm ? 1 : 0);
		cvs.put("mode", item.mode);
		cvs.put("savingEnabled", item.savingEnabled ? 1 : 0);
		cvs.put("muteEnabled", item.muteEnabled ? 1 : 0);
		cvs.put("disableStatus", item.disableStatus);
		cvs.put("gpsEnabled", item.gpsEnabled ? 1 : 0);
		cvs.put("ownerType", item.ownerType);
		cvs.put("ownerName", item.ownerName);
		cvs.put("stickerUrl", item.stickerUrl);

		return cvs;
	}

	/**
	 * Returns the row id from db.insert, or -1 when the database is unavailable or the insert
	 * fails; when insert throws, endTransaction runs without setTransactionSuccessful and rolls
	 * the write back.
	 */
	public long insert(Tracker item) {
		long id = -1L;

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db == null) {
			return id;
		}

		ContentValues cvs = getContentValues(item);
		db.beginTransaction();
		try {
			id = db.insert(TABLE_NAME, null, cvs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			id = -1L;
		} finally {
			db.endTransaction();
		}

		return id;

	}

	/**
	 * Returns the number of rows removed by id, or -1 if building the container or deleting fails.
	 */
	public static long delete(Context con, long id) {
		long ret = -1;
		try {
			SpotContainer spotContainer = new SpotContainer(con);
			ret = spotContainer.delete(id);
			spotContainer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the number of rows removed, or -1 on failure.
	 */
	public static int deleteByTrackerId(Context con, int trackerId) {
		int ret = -1;
		try {
			SpotContainer spotContainer = new SpotContainer(con);
			ret = spotContainer.deleteByTrackerId(trackerId);
			spotContainer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Matches on the trackerID column, so it can remove several rows; it returns that count, 0
	 * when none match, or -1 on failure.
	 */
	public int deleteByTrackerId(int trackerId) {
		int count = -1;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				count = db.delete(TABLE_NAME, "trackerID=?",
						new String[] { Integer.toString(trackerId) });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				count = -1;
			} finally {
				db.endTransaction();
			}
		}

		return count;
	}

	/**
	 * Matches on the id column, the same key update uses.
	 */
	public int delete(long id) {
		int count = -1;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				count = db.delete(TABLE_NAME, "id=?",
						new String[] { Long.toString(id) });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				count = -1;
			} finally {
				db.endTransaction();
			}
		}

		return count;
	}

	/**
	 * Unlike deleteCurTrackers, no user filter is applied; it returns the number of rows removed,
	 * or -1 on failure.
	 */
	public int deleteAll() {
		int count = -1;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				count = db.delete(TABLE_NAME, "", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				count = -1;
			} finally {
				db.endTransaction();
			}
		}

		return count;
	}

	/**
	 * Removes only rows whose user column equals the current application user name, the same value
	 * updateTrackerList stamps on each tracker it writes.
	 */
	public int deleteCurTrackers() {
		int count = -1;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				count = db.delete(TABLE_NAME, "user=?",
						new String[] { WhereRUApplication.getApplication()
								.getUserName() });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				count = -1;
			} finally {
				db.endTransaction();
			}
		}

		return count;
	}

	/**
	 * Rewrites every mapped column of the row with this id except a missing sticker; it returns
	 * the number of rows changed, so 0 means no row had that id and -1 means a failure.
	 */
	public int update(long id, Tracker item) {
		int count = -1;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		if (db == null) {
			return count;
		}

		ContentValues cvs = getContentValues(item);
		db.beginTransaction();
		try {
			count = db.update(TABLE_NAME, cvs, "id=?",
					new String[] { Long.toString(id) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			count = -1;
		} finally {
			db.endTransaction();
		}

		return count;
	}

	/**
	 * A null or empty user returns every row; any other value adds a bound user=? filter. For
	 * example, getSpotList("") runs select * from SpotList with no arguments.
	 */
	public ArrayList<Tracker> getSpotList(String user) {
		String sql = "select * from SpotList";
		String[] args = null;
		if (user != null && user.length() != 0) {
			sql += " where user=?";
			args = new String[] { user };
		}

		return query(sql, args);
	}

	/**
	 * Returns null when building the container fails; query also returns null when the read
	 * throws.
	 */
	public static ArrayList<Tracker> getSpotList(Context con, String user) {
		ArrayList<Tracker> ret = null;
		try {
			SpotContainer spotContainer = new SpotContainer(con);
			ret = spotContainer.getSpotList(user);
			spotContainer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Takes the first element of the list, and queryItem moves DISABLE_STATUS_ADDING rows to the
	 * front, so among rows sharing a serial an adding row wins. Returns null when nothing matches
	 * or the query fails.
	 */
	public Tracker getSpotBySerial(String serial) {
		Tracker item = null;
		ArrayList<Tracker> items = query("select * from SpotList where serialNumber=?", new String[] { serial });
		if (items != null && items.size() != 0) {
			item = items.get(0);
		}

		return item;
	}

	/**
	 * Loads whole rows just to read trackerType from the first match; -1 means no row or a failed
	 * query.
	 */
	public int getTrackerTypeByID(int id) {
		int ret = -1;
		ArrayList<Tracker> items = query("select * from SpotList where trackerID=?", new String[] { Integer.toString(id) });
		if (items != null && items.size() != 0) {
			ret = items.get(0).trackerType;
		}

		return ret;
	}

	/**
	 * Counts all rows, regardless of user; -1 means the database or cursor was unavailable, or the
	 * read threw.
	 */
	public long getCount() {
		long count = -1;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			if (db == null) {
				return count;
			}

			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME, null);
			if (cursor == null) {
				return count;
			}
			// count(*) always yields exactly one row, so moving to the first row is enough.
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Three outcomes: the full list, a list cut short when queryItem rejects a row, or null when
	 * an exception is thrown. Column presence depends on the result set rather than on the row, so
	 * a missing column rejects the first row and the list comes back empty.
	 */
	private ArrayList<Tracker> query(String sql, String[] args) {
		ArrayList<Tracker> items = new ArrayList<Tracker>();

		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			if (db != null) {
				Cursor cursor = null;
				cursor = db.rawQuery(sql, args);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						if (queryItem(items, cursor)) {
							// ok
						} else {
							// stop at the first unreadable row, keep what was read
							cursor.close();
							cursor = null;
							return items;
						}
					}

					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			items = null;
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * The do-while(false) lets each missing-column check break out before the add, so a
	 * half-filled Tracker is thrown away and false is returned. Rows with DISABLE_STATUS_ADDING
	 * are inserted at index 0, so with rows A (none), B (adding) and C (adding) read in that
	 * order, the list becomes [C, B, A].
	 */
	public boolean queryItem(ArrayList<Tracker> resultSet, Cursor cursor) {
		boolean ret = true;
		int i = -1;
		Tracker item = new Tracker();

		do {
			// id
			i = cursor.getColumnIndex("id");
			if (i == -1) {
				ret = false;
				break;
			}
			item.id = cursor.getInt(i);

			// trackerID
			i = cursor.getColumnIndex("trackerID");
			if (i == -1) {
				ret = false;
				break;
			}
			item.trackerID = cursor.getInt(i);

			// manufacturer
			i = cursor.getColumnIndex("manufacturer");
			if (i == -1) {
				ret = false;
				break;
			}
			item.manufacturer = cursor.getInt(i);

			// trackerType
			i = cursor.getColumnIndex("trackerType");
			if (i == -1) {
				ret = false;
				break;
			}
			item.trackerType = cursor.getInt(i);

			// user
			i = cursor.getColumnIndex("user");
			if (i == -1) {
				ret = false;
				break;
			}
			item.user = cursor.getString(i);

			// name
			i = cursor.getColumnIndex("name");
			if (i == -1) {
				ret = false;
				break;
			}
			item.name = cursor.getString(i);

			// phoneNumber
			i = cursor.getColumnIndex("phoneNumber");
			if (i == -1) {
				ret = false;
				break;
			}
			item.phoneNumber = cursor.getString(i);

			// serialNumber
			i = cursor.getColumnIndex("serialNumber");
			if (i == -1) {
				ret = false;
				break;
			}
			item.serialNumber = cursor.getString(i);

			// controlNumber
			i = cursor.getColumnIndex("controlNumber");
			if (i == -1) {
				ret = false;
				break;
			}
			item.controlNumber = cursor.getString(i);

			// guardian1
			i = cursor.getColumnIndex("guardian1");
			if (i == -1) {
				ret = false;
				break;
			}
			item.guardian1 = cursor.getString(i);

			// guardian2
			i = cursor.getColumnIndex("guardian2");
			if (i == -1) {
				ret = false;
				break;
			}
			item.guardian2 = cursor.getString(i);

			// guardian3
			i = cursor.getColumnIndex("guardian3");
			if (i == -1) {
				ret = false;
				break;
			}
			item.guardian3 = cursor.getString(i);

			// guardian4
			i = cursor.getColumnIndex("guardian4");
			if (i == -1) {
				ret = false;
				break;
			}
			item.guardian4 = cursor.getString(i);

			// filePath
			i = cursor.getColumnIndex("filePath");
			if (i == -1) {
				ret = false;
				break;
			}
			item.filePath = cursor.getString(i);

			// trackerTypeDesc
			i = cursor.getColumnIndex("trackerTypeDesc");
			if (i == -1) {
				ret = false;
				break;
			}
			item.trackerTypeDesc = cursor.getString(i);

			// interval
			i = cursor.getColumnIndex("interval");
			if (i == -1) {
				ret = false;
				break;
			}
			item.interval = cursor.getInt(i);

			// chargeMode
			i = cursor.getColumnIndex("chargeMode");
			if (i == -1) {
				ret = false;
				break;
			}
			item.chargeMode = cursor.getInt(i);

			// chargePeriodType
			i = cursor.getColumnIndex("chargePeriodType");
			if (i == -1) {
				ret = false;
				break;
			}
			item.chargePeriodType = cursor.getInt(i);

			// serviceStatus
			i = cursor.getColumnIndex("serviceStatus");
			if (i == -1) {
				ret = false;
				break;
			}
			item.serviceStatus = cursor.getInt(i);

			// serviceEndDate
			i = cursor.getColumnIndex("serviceEndDate");
			if (i == -1) {
				ret = false;
				break;
			}
			item.serviceEndDate = cursor.getString(i);

			// balance
			i = cursor.getColumnIndex("balance");
			if (i == -1) {
				ret = false;
				break;
			}
			item.balance = cursor.getDouble(i);

			// countPerPackage
			i = cursor.getColumnIndex("countPerPackage");
			if (i == -1) {
				ret = false;
				break;
			}
			item.countPerPackage = cursor.getInt(i);

			i = cursor.getColumnIndex("isElectronicFenceOn");
			if (i == -1) {
				ret = false;
				break;
			}
			// Any stored value other than 1, including NULL read as 0, becomes false; the other
			// boolean columns below follow the same rule.
			item.isElectronicFenceOn = cursor.getInt(i) == 1;

			i = cursor.getColumnIndex("trackerSticker");
			if (i == -1) {
				ret = false;
				break;
			}
			// A NULL blob leaves trackerSticker at the constructor's null, and updateTrackerList
			// relies on null to mean that no sticker is stored.
			if (!cursor.isNull(i)) {
				item.trackerSticker = cursor.getBlob(i);
			}

			i = cursor.getColumnIndex("trackerStickerVer");
			if (i == -1) {
				ret = false;
				break;
			}
			item.trackerStickerVer = cursor.getInt(i);

			// warning
			i = cursor.getColumnIndex("warning");
			if (i == -1) {
				ret = false;
				break;
			}
			item.warnings = cursor.getInt(i);

			// status
			i = cursor.getColumnIndex("status");
			if (i == -1) {
				ret = false;
				break;
			}
			item.status = cursor.getLong(i);

			// moveDistance
			i = cursor.getColumnIndex("moveDistance");
			if (i == -1) {
				ret = false;
				break;
			}
			item.moveDistance = cursor.getInt(i);

			// fenceLatitude
			i = cursor.getColumnIndex("fenceLatitude");
			if (i == -1) {
				ret = false;
				break;
			}
			item.fenceLatitude = cursor.getDouble(i);

			// fenceLongitude
			i = cursor.getColumnIndex("fenceLongitude");
			if (i == -1) {
				ret = false;
				break;
			}
			item.fenceLongitude = cursor.getDouble(i);

			i = cursor.getColumnIndex("bdFenceLatitude");
			if (i == -1) {
				ret = false;
				break;
			}
			item.bdFenceLat = cursor.getDouble(i);

			i = cursor.getColumnIndex("bdFenceLongitude");
			if (i == -1) {
				ret = false;
				break;
			}
			item.bdFenceLon = cursor.getDouble(i);

			// fenceOn
			i = cursor.getColumnIndex("fenceOn");
			if (i == -1) {
				ret = false;
				break;
			}
			item.fenceOn = cursor.getInt(i) == 1;

			// fenceRadius
			i = cursor.getColumnIndex("fenceRadius");
			if (i == -1) {
				ret = false;
				break;
			}
			item.fenceRadius = cursor.getDouble(i);

			// enterFenceAlarm
			i = cursor.getColumnIndex("enterFenceAlarm");
			if (i == -1) {
				ret = false;
				break;
			}
			item.enterFenceAlarm = (cursor.getInt(i) == 1);

			// mode
			i = cursor.getColumnIndex("mode");
			if (i == -1) {
				ret = false;
				break;
			}
			item.mode = cursor.getInt(i);

			// savingEnabled
			i = cursor.getColumnIndex("savingEnabled");
			if (i == -1) {
				ret = false;
				break;
			}
			item.savingEnabled = (cursor.getInt(i) == 1);

			// muteEnabled
			i = cursor.getColumnIndex("muteEnabled");
			if (i == -1) {
				ret = false;
				break;
			}
			item.muteEnabled = (cursor.getInt(i) == 1);

			i = cursor.getColumnIndex("disableStatus");
			if (i == -1) {
				ret = false;
				break;
			}
			item.disableStatus = cursor.getInt(i);

			i = cursor.getColumnIndex("gpsEnabled");
			if (i == -1) {
				ret = false;
				break;
			}
			item.gpsEnabled = cursor.getInt(i) == 1;

			i = cursor.getColumnIndex("ownerType");
			if (i == -1) {
				ret = false;
				break;
			}
			item.ownerType = cursor.getInt(i);

			i = cursor.getColumnIndex("ownerName");
			if (i == -1) {
				ret = false;
				break;
			}
			item.ownerName = cursor.getString(i);

			i = cursor.getColumnIndex("stickerUrl");
			if (i == -1) {
				ret = false;
				break;
			}
			item.stickerUrl = cursor.getString(i);

			// Adding at index 0 keeps rows in the adding state ahead of the rest, which
			// getSpotBySerial and getTrackerTypeByID see as the first match.
			if (item.disableStatus == DISABLE_STATUS_ADDING) {
				resultSet.add(0, item);
			} else {
				resultSet.add(item);
			}

			ret = true;
		} while (false);

		return ret;
	}
}
