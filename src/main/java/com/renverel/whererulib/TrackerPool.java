/*
 * Holds the process-wide list of trackers behind one lock object, and every access goes through
 * static methods that synchronize on it. Trackers are found by tracker ID, serial number or index.
 * The update methods change the first tracker with a matching serial in place and return that same
 * object, or null when the pool is empty or nothing matches. Update swaps in a whole new list, and
 * updateStickers downloads images from a snapshot taken under the lock.
 */
package com.renverel.whererulib;

import android.util.Log;

import com.renverel.whererulib.tools.SpotContainer;
import com.renverel.whererulib.tools.SpotContainer.Tracker;

import java.util.ArrayList;

public class TrackerPool {
	/**
	 * Update can replace this reference with the caller's own list, and it may become null.
	 */
	private static ArrayList<Tracker> mTrackerPool = new ArrayList<Tracker>();
	/**
	 * The lock is separate and final, so its identity stays fixed while mTrackerPool is reassigned
	 * by Update.
	 */
	private static final byte[] mLock = new byte[0];

	public static int getSize() {
		synchronized (mLock) {
			return mTrackerPool != null ? mTrackerPool.size() : 0;
		}
	}

	/**
	 * The old list is cleared before the swap, so anyone still holding it sees it empty. The
	 * passed list becomes the pool itself, not a copy. Passing null makes getSize return 0 and the
	 * other methods return early.
	 */
	public static void Update(ArrayList<Tracker> pool) {
		synchronized (mLock) {
			if (mTrackerPool != null) {
				mTrackerPool.clear();
			}
			mTrackerPool = pool;
		}
	}

	public static void removeByTrackerId(int trackerId) {
		synchronized (mLock) {
			// IDs of zero or below are treated as invalid and ignored.
			if (mTrackerPool == null || mTrackerPool.isEmpty() || trackerId <= 0) {
				return;
			}
			for (int i = 0; i < mTrackerPool.size(); i++) {
				if (trackerId == mTrackerPool.get(i).trackerID) {
					mTrackerPool.remove(i);
				}
			}
		}
	}
	
	public static Tracker getTrackerByTrackerId(int trackerId) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty() || trackerId <= 0) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.trackerID == trackerId) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null or empty pool or a negative index. Otherwise it returns the element
	 * at that position.
	 */
	public static Tracker get(int index) {
		synchronized (mLock) {
			return mTrackerPool != null && !mTrackerPool.isEmpty() && index >= 0 ? mTrackerPool
					.get(index) : null;
		}
	}

	public static void remove(int index) {
		synchronized (mLock) {
			if (mTrackerPool != null && !mTrackerPool.isEmpty() && index >= 0) {
				mTrackerPool.remove(index);
			}
		}
	}

	/**
	 * A null or empty serial returns null before the lock is taken.
	 */
	public static Tracker get(String serialNumber) {
		if (serialNumber == null || serialNumber.equals("")) {
			return null;
		}
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the position of the first matching serial, or -1 if none.
	 */
	public static int getIndex(String serialNumber) {
		if (serialNumber == null || serialNumber.equals("")) {
			return -1;
		}
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return -1;
			}
			for (int i = 0; i < mTrackerPool.size(); i++) {
				Tracker t = mTrackerPool.get(i);
				if (t.serialNumber.equals(serialNumber)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void remove(String serialNumber) {
		if (serialNumber == null || serialNumber.equals("")) {
			return;
		}
		// When the serial is not found, getIndex returns -1, and remove(int) ignores negative
		// indexes, so nothing is removed.
		remove(getIndex(serialNumber));
	}

	/**
	 * Matched by serial. The fields of t are copied into the pooled object, so references held
	 * elsewhere see the new values, and t itself is never inserted.
	 */
	public static Tracker update(Tracker t) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker tra : mTrackerPool) {
				if (tra.serialNumber.equals(t.serialNumber)) {
					tra.copyFrom(t);
					return tra;
				}
			}
		}
		return null;
	}

	public static void updateStickers() {
		ArrayList<Tracker> pool;
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return;
			}
			// The copy lets the slow image downloads run without holding the lock.
			pool = new ArrayList<Tracker>(mTrackerPool);
		}
		for (Tracker t : pool) {
			// Trackers with an empty URL are skipped, and the network check is repeated for each
			// tracker.
			if (t.stickerUrl.length() > 0
					&& Util.checkNetwork(WhereRUApplication.getApplication())) {
				try {
					Log.d("updateStickers", "url: " + t.stickerUrl);
					byte[] sticker = Util.getImage(t.stickerUrl);
					synchronized (mLock) {
						t.trackerSticker = sticker;
					}
					// A null download leaves the spot untouched.
					if (t.trackerSticker != null) {
						Log.d("updateStickers", "update");
						SpotContainer.UpdateSpot(WhereRUApplication
								.getApplication(), t);
					}
				} catch (Exception e) {
					// The exception is caught per tracker, so one failed download does not stop
					// the rest.
					e.printStackTrace();
				}
			}
		}
	}

	public static Tracker updateSticker(String serialNumber, byte[] sticker) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()
					|| sticker == null) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.trackerSticker = sticker;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updatePhoneNumber(String serialNumber,
			String phoneNumber) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()
					|| phoneNumber == null || phoneNumber.equals("")) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.phoneNumber = phoneNumber;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateName(String serialNumber, String name) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty() || name == null
					|| name.equals("")) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.name = name;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateContacts(String serialNumber, String guardian2,
			String guardian3, String guardian4) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					// Unlike phone number and name, the contacts are assigned as given, including
					// null or empty values.
					t.guardian2 = guardian2;
					t.guardian3 = guardian3;
					t.guardian4 = guardian4;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateMode(String serialNumber, int interval,
			int count, int mode) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.interval = interval;
					t.countPerPackage = count;
					t.mode = mode;
					// savingEnabled follows the mode. A mode equal to SPOT_MODE_SAVING gives true,
					// and any other mode gives false. updateSavingState can change it separately
					// later.
					if(t.mode == SpotContainer.SPOT_MODE_SAVING){
						t.savingEnabled = true;
					}
					else{
						t.savingEnabled = false;
					}
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Both updateFence overloads set fenceOn to true, and no method here turns it off. This
	 * overload also stores bdFenceLat/bdFenceLon, while the shorter one leaves them unchanged.
	 */
	public static Tracker updateFence(String serialNumber, double lat,
			double lon, double r, double bdLat, double bdLon, boolean inOrOut) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.fenceOn = true;
					t.enterFenceAlarm = inOrOut;
					t.fenceLatitude = lat;
					t.fenceLongitude = lon;
					t.fenceRadius = r;
					t.bdFenceLat = bdLat;
					t.bdFenceLon = bdLon;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateFence(String serialNumber, double lat,
			double lon, double r, boolean inOrOut) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.fenceOn = true;
					t.enterFenceAlarm = inOrOut;
					t.fenceLatitude = lat;
					t.fenceLongitude = lon;
					t.fenceRadius = r;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateGPSState(String serialNumber, boolean gpsEnabled) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.gpsEnabled = gpsEnabled;
					return t;
				}
			}
		}
		return null;
	}
	
	public static Tracker updateMuteState(String serialNumber, boolean muteEnabled){
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.muteEnabled = muteEnabled;
					return t;
				}
			}
		}
		return null;
	}

	public static Tracker updateSavingState(String serialNumber, boolean savingEnabled){
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.serialNumber.equals(serialNumber)) {
					t.savingEnabled = savingEnabled;
					return t;
				}
			}
		}
		return null;
		
	}
	
	/**
	 * Matched by tracker ID rather than serial. It resets the disable status and stores the same
	 * control number as guardian1.
	 */
	public static Tracker setAddStatus(int trackerId, String controlNumber) {
		synchronized (mLock) {
			if (mTrackerPool == null || mTrackerPool.isEmpty()) {
				return null;
			}
			for (Tracker t : mTrackerPool) {
				if (t.trackerID == trackerId) {
					t.disableStatus = SpotContainer.DISABLE_STATUS_NONE;
					t.controlNumber = controlNumber;
					t.guardian1 = controlNumber;
					return t;
				}
			}
		}
		return null;
	}
}
