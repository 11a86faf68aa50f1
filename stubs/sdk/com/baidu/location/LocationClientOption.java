// Stand-in for the Baidu location SDK's LocationClientOption: the LocationClient settings the
// app sets.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps = false;
	String mCoorType = "gcj02";
	int mScanSpan = 0;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	/** "bd09ll" gives Baidu BD-09 coordinates; anything else leaves GPS WGS-84 coordinates. */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	/** Interval between fixes in milliseconds. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
