// Stand-in for the Baidu location SDK's LocationClient: reports this phone's location from
// android.location.LocationManager. start() first reports the last known location of the GPS
// provider (if GPS is opened), otherwise of the NETWORK provider, as TypeCacheLocation, then
// the providers' updates as TypeGpsLocation / TypeNetWorkLocation, all on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location, LocationManager.GPS_PROVIDER.equals(location.getProvider())
					? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<String>();
		List<String> all = mLocationManager.getAllProviders();
		if (mOption.mOpenGps && all.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		return providers;
	}

	public void start() {
		List<String> providers = providers();
		for (String provider : providers) {
			final Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						report(last, BDLocation.TypeCacheLocation);
					}
				});
				break;
			}
		}
		for (String provider : providers) {
			// The scan span goes straight to requestLocationUpdates as the minimum time, so a span
			// of 0 gives a continuing stream of fixes in this stub, unlike the Baidu SDK, where a
			// span of 0 asks for a single fix.
			mLocationManager.requestLocationUpdates(provider, mOption.mScanSpan, 0,
					mLocationListener, Looper.getMainLooper());
		}
	}

	public void stop() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	private void report(Location location, int locType) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// Only "bd09ll" is converted here, so the default "gcj02" leaves the Android fix's WGS-84
		// numbers in this stub, unlike the Baidu SDK, which returns GCJ-02 coordinates for
		// "gcj02".
		if ("bd09ll".equals(mOption.mCoorType)) {
			LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
					.coord(new LatLng(lat, lon)).convert();
			lat = bd.latitude;
			lon = bd.longitude;
		}
		BDLocation bdLocation = new BDLocation(locType, lat, lon, location.getAccuracy(), location.getBearing());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
