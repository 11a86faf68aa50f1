/*
 * Shows tracked devices on a Google map, together with the phone's own position, geofence circles
 * and an optional driving route to the focused device. Spots are built in onCreate either from the
 * tracker pool or from an intent list. When their coordinates are unknown, a Timer calls
 * getLocation every 30 seconds on a background thread; it queries the location service for each
 * tracker and reports back through mHandler messages. The handler then creates the marker overlay,
 * requests addresses and calls refreshMapView, which rebuilds the markers and records each spot's
 * marker position in markIndex. mCenterIndex holds the focused spot, or -1 for the phone's
 * position, and is moved by the prev/next buttons, marker taps and changeCenter; route drawing
 * runs on its own thread and hands the decoded points to the handler.
 */
package com.renverel.whereru;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renverel.whererulib.EvilTransform;
import com.renverel.whererulib.GoogleMap;
import com.renverel.whererulib.TrackerPool;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.LocationInfo;
import com.renverel.whererulib.tools.SpotContainer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GMapLocation extends GMapActivity {
	private static final String LOG_TAG = "GMapLocation";
	/**
	 * Index of the spot that receives the next address reply (message 30); reset to 0 before each
	 * batch of address requests and advanced once per reply, so replies are matched to spots in
	 * arrival order.
	 */
	private int mSearchAddressIndex = 0;
	LocationManager locationManager;
	private MapController mMapController;  
	private int mZoomLevel = 15;
	private GMapOverlay mItemizedoverlay = null;
	private GLocationOverlay mMyLocationOverlay = null;
	/**
	 * Phone position in microdegrees, set by receivedLocation; in not-tracker mode case 7 of
	 * mHandler overwrites it with the first spot. It stays null until a fix arrives, and while
	 * null both route drawing and setMyLocationCenter only show a toast.
	 */
	private GeoPoint mMyLocationPoint = null;
	/**
	 * Runs task, and so getLocation, off the UI thread; cancelled and nulled in onDestroy.
	 */
	private Timer mTimer = new Timer();

	/**
	 * One entry per shown device, in the order built by onCreate; getLocation's loop index,
	 * mCenterIndex and the address counter all index this same list.
	 */
	private ArrayList<Spot> mSpots = new ArrayList<Spot>(); 
	private Button mRouteBttn = null;
	private Button mMyLocatonBttn = null;
	private Button mReturnBttn = null;

	private Button mPrevBttn = null;
	private Button mNextBttn = null;

	private RelativeLayout mWaiting = null;

	private Button mButtonBack = null;

	/**
	 * Index into mSpots of the spot drawn with the focus marker, or -1 when the map is centered on
	 * the phone's position or nothing is focused yet.
	 */
	private int mCenterIndex = -1;
	private GLineOverlay mRouteOverlay = null;
	private boolean mFirstLoad = true; 
	private boolean mFirstRefreshSpots = true;
	/**
	 * Set by the back button and onBackPressed so a running getLocation stops between trackers and
	 * posts no further error messages; getLocation clears it at the start of each run.
	 */
	private boolean mCancel = false;
	private boolean mGPSOpened = false; // this screen turned GPS on
	/**
	 * False while the first fetch is pending; changeCenter does nothing until it is true, so
	 * prev/next are inert while the waiting view is shown.
	 */
	private boolean mGetLocationCompleted = false; 
	/**
	 * Set once any tracker returns at least one location; case 7 builds markers only when it is
	 * true.
	 */
	private boolean mGetLocationSucceeded = false;
	/**
	 * Route polyline built on the route thread and read by case 31 of mHandler.
	 */
	private List<GLineOverlay.MyGeoPoint> mPoints = null;
	/**
	 * True when the intent requests not-tracker mode: no phone-position overlay, no route button,
	 * and prev/next recenter on mMyLocationPoint.
	 */
	private boolean mNotTracker = false;
	private SpotContainer.Tracker notTracker = null;

	/**
	 * Per-device state. latitude and longtitude are microdegrees (degrees times 1E6), and 0 in
	 * both means no position yet, so no marker is drawn. markIndex is the spot's position among
	 * the overlay items added by refreshMapView.
	 */
	private class Spot
	{
		public  Spot()
		{
			serial = "";
			latitude = 0;
			longtitude = 0;
			address  ="";
			dateTime = "";
			markIndex = 0;
		}
		public String serial;
		public int latitude;
		public int longtitude;
		public String address;
		public  String  dateTime;
		public int markIndex;
		public long status;
	}

	/**
	 * Single click handler for all five buttons, dispatched by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.maplocation_button_mylocation)
			{
				// The my-location button centers on the first spot, and only once a marker overlay
				// exists.
				if(	mSpots.size() > 0 && mItemizedoverlay != null )
				{
					setSpotCenter(0);
				}
			}
			else if(view.getId() == R.id.maplocation_button_back)
			{
				mCancel = true;
				
				finish();
			}
			else			
				if(view.getId() == R.id.maplocation_button_prev)
				{
					if(mNotTracker)
						setMyLocationCenter();
					else
						changeCenter(false);
				}
				else
					if(view.getId() == R.id.maplocation_button_next)
					{
						if(mNotTracker)
							setMyLocationCenter();
						else
							changeCenter(true);
					}
					else
						if(view.getId() == R.id.maplocation_button_route)
						{
							// The route button toggles: a visible route is removed; otherwise the
							// button is disabled until the route thread reports back with message
							// 31 or 49.
							if(mRouteOverlay != null)
							{
								mMapView.getOverlays().remove(
										mRouteOverlay);
								mRouteOverlay = null;

								mMapView.invalidate();
							}
							else
							{
								mRouteBttn.setEnabled(false);
								drawRoute();
							}
						}
		} 
	};

	/**
	 * Best enabled provider chosen in initMyLocation; it can be null when none is enabled, hence
	 * the null checks in onResume and onPause.
	 */
	private String provider = "";

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null)
				receivedLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		 Log.d(LOG_TAG,"onCreate-----");
		 MobclickAgent.onEvent(this,"locateObjects");
		 super.onCreate(icicle);

		setContentView(R.layout.gmaplocation);

		mNotTracker = getIntent().getBooleanExtra("com.renverel.whererulib.notTrackers", false); 


		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		mMapView = (MapView) findViewById(R.id.maplocation_google_mapView);

		mMapController = mMapView.getController();
		mMapView.setSatellite(false);
		mMapView.setStreetView(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.displayZoomControls(true);
		mMapController.setZoom(mZoomLevel);

		mMyLocatonBttn = (Button)findViewById(R.id.maplocation_button_mylocation);
		mMyLocatonBttn.setOnClickListener(listener);  
		mReturnBttn = (Button)findViewById(R.id.maplocation_button_back);
		mReturnBttn.setOnClickListener(listener); 

		mPrevBttn = (Button)findViewById(R.id.maplocation_button_prev);
		mPrevBttn.setOnClickListener(listener);	
		mNextBttn = (Button)findViewById(R.id.maplocation_button_next);
		mNextBttn.setOnClickListener(listener);
		mRouteBttn = (Button)findViewById(R.id.maplocation_button_route);
		mRouteBttn.setOnClickListener(listener);
		mButtonBack =  (Button) this.findViewById(R.id.maplocation_button_back);
		// In not-tracker mode the route button is hidden, because prev/next act on the phone's
		// position instead of a destination spot.
		if(mNotTracker)
			mRouteBttn.setVisibility(View.INVISIBLE);
		else
			mRouteBttn.setOnClickListener(listener);
		mWaiting = (RelativeLayout)findViewById(R.id.maplocation_relative_waiting);

		// 0: all trackers from the pool, 2: given location list
		int mapviewType = getIntent().getIntExtra("com.renverel.whererulib.mapviewType",0);
		int length = 0;
		ArrayList<Bundle> list = null;
		// For types other than 0 and 2, only serials come from the list, so coordinates are
		// fetched by the timer just as for type 0.
		if(mapviewType == 0)
			length = TrackerPool.getSize(); 
		else
		{
			list = getIntent().getParcelableArrayListExtra("com.renverel.whererulib.latlnglist");
			length = list.size();
			Log.d(LOG_TAG,"list length "+length);
		}

		for (int i = 0; i < length; i++) {
			Spot spot = new Spot();

			if(mapviewType == 0)
				spot.serial = TrackerPool.get(i).serialNumber;
			else
			{
				spot.serial = list.get(i).getString("com.renverel.whererulib.trackerserial");
				if(mapviewType == 2)
				{
					spot.latitude = list.get(i).getInt("com.renverel.whererulib.latitude");
					spot.longtitude = list.get(i).getInt("com.renverel.whererulib.longitude");
					spot.dateTime = list.get(i).getString("com.renverel.whererulib.dateTime");
				}
				
			}
			mSpots.add(spot);
		}
		// No timer starts when there is nothing to fetch: either the list is empty, or type 2
		// already supplied coordinates. mGetLocationCompleted is set now so changeCenter works
		// immediately.
		if(mSpots.size() == 0 ||  mapviewType == 2)
		{ 
			mWaiting.setVisibility(View.INVISIBLE);
			mGetLocationCompleted = true;
			if(mSpots.size() == 0)
			{ 
				// With no spots only the my-location button remains, moved to the right edge.
				mPrevBttn.setVisibility(View.GONE);
				mNextBttn .setVisibility(View.GONE);
				mRouteBttn .setVisibility(View.GONE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT
						, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				mMyLocatonBttn.setLayoutParams(params);
			}
		}
		else{
			mGetLocationCompleted = false;
			// The first fetch runs after 1 s and then every 30 s on the Timer thread; results come
			// back through mHandler.
			mTimer.schedule(this.task,1000,30*1000);
		}   
		// Type 2 gets its marker overlay at once because no fetch will create it; onStart's
		// refreshMapView then draws the markers.
		if(mapviewType == 2)
		{
			Drawable drawable = this.getResources().getDrawable(R.drawable.point2); 
			mItemizedoverlay = new GMapOverlay(drawable, this);
			mMapView.getOverlays().add(mItemizedoverlay);  
			mSearchAddressIndex = 0; 
		}
		// initMyLocation must run here, before onResume, because it sets the provider that
		// onResume registers with.
		drawFences();
		initMyLocation();
		mPopView = super.getLayoutInflater().inflate(
				R.layout.popview, null);
		mMapView.addView(mPopView);
		mPopView.setVisibility(View.GONE);
		WhereRUApplication.getApplication().addActivity(this); 
	}


	@Override
	protected void onStart() {

		super.onStart();
		// For pool trackers the marker overlay does not exist yet, so this does nothing until the
		// first successful fetch.
		refreshMapView();
	}

	@Override
	protected void onResume() {

		// mGPSOpened records that GPS was off and this screen switched it on, so onPause switches
		// it back off only in that case.
		mGPSOpened = !Util.isGPSEnable(this);
		if(mGPSOpened)
			Util.toggleGPS(this);  
		if(provider != null)
			locationManager.requestLocationUpdates(provider, 3000, 0, mLocationListener);
		drawFences();
		super.onResume();
		MobclickAgent.onResume(this);		
	}
	@Override
	protected void onPause() {

		if(provider != null)
			locationManager.removeUpdates(mLocationListener);
		if(mGPSOpened && Util.isGPSEnable(this)) 
			Util.toggleGPS(this);
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops further scheduled fetches; a getLocation already running is not interrupted and
		// can still post to mHandler.
		if (mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}


	@Override
	public void onBackPressed() {

		mCancel = true;
		super.onBackPressed();
	}

	@Override
	protected boolean isRouteDisplayed() {

		return true;
	}

	@Override
	protected boolean isLocationDisplayed() {

		return false;
	}


	public void refreshMapView() {

		if(mItemizedoverlay != null)
		{

			// Markers are rebuilt from scratch, and markIndex counts only spots that have a
			// position. For spots [A at 0/0, B, C], B gets markIndex 0 and C gets 1, matching the
			// overlay order.
			mItemizedoverlay.clear();
			int markIndex = 0;
			for (int i = 0; i < mSpots.size(); i++) {
				if ( mSpots.get(i).latitude != 0 || mSpots.get(i).longtitude!= 0)
				{

					String dateTime = mSpots.get(i).dateTime;
					dateTime = Util.timeString(dateTime);

					try {
						GeoPoint p = new GeoPoint(
								mSpots.get(i).latitude, 
								mSpots.get(i).longtitude
								);
						String tp = TrackerPool.get(mSpots.get(i).serial).name;
						// The title is the tracker's name, plus movement and GPS or base-station
						// text when Util reports a custom status type, then the formatted time on
						// a new line.
						if(Util.isCustomType(mSpots.get(i).status))
						{
							if(Util.isMoving(mSpots.get(i).status))
								tp+="  "+getString(R.string.status_moving);  
							else
								if(Util.isQuiet(mSpots.get(i).status))
									tp+="  "+getString(R.string.status_quiet);  
								else
									if(Util.isClosing(mSpots.get(i).status))
										tp+="  "+getString(R.string.status_closed); 

							if(Util.isGPSLocation(mSpots.get(i).status))
								tp+="  "+getString(R.string.gps_location_desc);  
							else
								tp+="  "+getString(R.string.base_location_desc); 
						}
						tp +="\r\n"+dateTime;
						OverlayItem overlayItem = new OverlayItem(
								p, tp,
								mSpots.get(i).address);

						// The focused spot keeps the focus marker across rebuilds.
						if (mCenterIndex == i) { 
							Drawable drawable = getResources().getDrawable(R.drawable.locator_focus);
							overlayItem.setMarker(drawable);          
						}
						mItemizedoverlay.addOverlay(overlayItem);  
						mSpots.get(i).markIndex = markIndex;
						markIndex++;

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}

				}
			}
			// After every rebuild the focus is reset to -1 and stepped forward, so the first spot
			// with a position becomes centered.
			if(mSpots.size() > 0)
			{
				mCenterIndex = -1;
				changeCenter(true); 
				mFirstLoad = false;
				mFirstRefreshSpots = false;
			}
		}
	}
	private void drawFences() {

		// Existing fence overlays are removed first, iterating backwards so removals don't shift
		// unvisited indices. This lets onCreate, onResume and mHandler call drawFences repeatedly
		// without stacking circles.
		for(int i=mMapView.getOverlays().size()-1;i>=0;i--)
			if(mMapView.getOverlays().get(i) instanceof GFenceOverlay)
				mMapView.getOverlays().remove(i);
		for(int i=0;i<mSpots.size();i++)
		{
			SpotContainer.Tracker item  = TrackerPool.get(mSpots.get(i).serial);
			if(item   != null  && item.fenceOn )
			{
				// Fence coordinates are stored in degrees and converted to microdegrees: 31.5
				// becomes 31500000.
				GeoPoint point = new GeoPoint(
						(int) (item.fenceLatitude * 1E6), (int) (item.fenceLongitude * 1E6));
				GFenceOverlay circleOverlay = new GFenceOverlay(point, item.fenceRadius,
						item.enterFenceAlarm,this, true);
				mMapView.getOverlays().add(
						circleOverlay);	
			}
		}
	}

	private void initMyLocation() {
		if(!mNotTracker)
		{
			Drawable drawable = this.getResources().getDrawable(R.drawable.point1); 
			mMyLocationOverlay = new GLocationOverlay(drawable,this); 
			mMapView.getOverlays().add(mMyLocationOverlay);
		}

		// getBestProvider with enabledOnly true picks among enabled providers that meet fine
		// accuracy, low power and no cost. The last known fix, if any, is shown at once instead of
		// waiting for the first update.
		Criteria criteria=new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);//不要求海拔  
		criteria.setBearingRequired(false);//不要求方位  
		criteria.setCostAllowed(false);//不允许有话费  
		criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗 
		provider=locationManager.getBestProvider(criteria,true); 

		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null)
			receivedLocation(location);
	}

	//画线路图
	public void drawRoute() {
		Log.d(LOG_TAG,"center index: "+mCenterIndex);
		// The phone's position is the route origin; the button is re-enabled here because the
		// click handler disabled it.
		if(mMyLocationPoint == null)
		{
			Util.showToast(getString(R.string.notLocateMyself));
			mRouteBttn.setEnabled(true);
			return;
		}
		// Only a focused spot can serve as the destination.
		if(mCenterIndex >= 0 )
		{
			Thread thread = new Thread()
			{
				@Override
				public void run() {  

					// Origin and destination are written in degrees, for example 31230400
					// microdegrees becomes 31.2304.
					String origin = mMyLocationPoint.getLatitudeE6()/1E6+","+mMyLocationPoint.getLongitudeE6()/1E6;
					String destination = mSpots.get(mCenterIndex).latitude/1E6+","+mSpots.get(mCenterIndex).longtitude/1E6;

					// The request goes to the public Google Directions XML API with a 3 s
					// connection timeout.
					String url = "http://maps.google.com/maps/api/directions/xml?" +  
							"origin=" + origin +  
							"&destination=" + destination +  
							"&sensor=false";   

					Log.d(LOG_TAG,"URL: "+url);

					HttpGet get = new HttpGet(url);
					String strResult="";

					try {
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, 3000);
						HttpClient client = new DefaultHttpClient(httpParameters);
						HttpResponse httpResponse = client.execute(get);
						if (httpResponse.getStatusLine().getStatusCode() ==200)
						{
							strResult = EntityUtils.toString(httpResponse.getEntity());
						}
					} catch (Exception e) {
						// Any network failure re-enables the route button through message 49.
						e.printStackTrace();
						// route drawing finished without result
						Util.sendMessage(mHandler, 49, null);

						return;
					}

					Log.d(LOG_TAG,"result: "+strResult);

					// A response without an OK status is treated as no route.
					if(-1 == strResult.indexOf("<status>OK</status>"))
					{
						Util.showToast(getString(R.string.error_fetch_route));
						Util.sendMessage(mHandler, 49, null);
					}
					else   
					{
						// The first <points> after <overview_polyline> holds the whole route's
						// encoded polyline; 8 is the length of "<points>", so the substring keeps
						// only the encoded text.
						int index0 = strResult.indexOf("<points>", strResult.indexOf("<overview_polyline>")+1 );
						int index1 = strResult.indexOf("</points>",index0);
						strResult = strResult.substring(index0+8,index1);

						
						GLineOverlay.MyGeoPoint start = new GLineOverlay.MyGeoPoint();
						start.geoPoint = new GeoPoint(
								mMyLocationPoint.getLatitudeE6(),mMyLocationPoint.getLongitudeE6());

						GLineOverlay.MyGeoPoint end = new GLineOverlay.MyGeoPoint();
						end.geoPoint = new GeoPoint(
								mSpots.get(mCenterIndex).latitude
								,mSpots.get(mCenterIndex).longtitude);

						if(mPoints != null)
						{
							mPoints.clear();
							mPoints = null;
						}
						mPoints = decodePoly(strResult,start,end);

						Log.d(LOG_TAG,"poly size: "+mPoints.size());
						// route points ready to draw
						Util.sendMessage(mHandler, 31, null);
					} 

				}  
			};
			thread.start();
		}  
	}
	/**
	 * Decodes Google's encoded polyline format into points, framed by start and end. Each value is
	 * read in 5-bit chunks from characters offset by 63, where bit 0x20 means another chunk
	 * follows. The lowest bit of the assembled number marks a negative value, and each value is a
	 * delta in 1E-5 degrees added to the running lat and lng.
	 */
	private List<GLineOverlay.MyGeoPoint> decodePoly(String encoded,GLineOverlay.MyGeoPoint start,GLineOverlay.MyGeoPoint end) {
		List<GLineOverlay.MyGeoPoint> poly = new ArrayList<GLineOverlay.MyGeoPoint>();  

		poly.add(start);
		
		int len = encoded.length();
		
		int index = 0, b, shift, result, dlat, dlng,lat = 0 ,lng = 0 ;
		
		while (index < len) {  
			shift = 0;  
			result = 0;  

			do {  
				// Example: 'A' is 65, so b is 2 and result 2, which is even, giving dlat 1; 'B'
				// gives b 3 and result 3, which is odd, giving ~1 = -2.
				b = encoded.charAt(index++)  - 63;  
				result |= (b &  0x1f)  << shift;  
				shift  += 5;  
			} while (b >=  0x20);  

			dlat = ((result &  1)  != 0 ? ~(result >> 1) : (result >> 1));  
			lat += dlat;
			shift = 0; 
			result = 0;
			do {  
				b = encoded.charAt(index++)  - 63;  
				result |= (b &  0x1f)  << shift;  
				shift  += 5;  
			} while (b >=  0x20);  

			dlng = ((result &  1)  != 0 ? ~(result >> 1) : (result >> 1));  
			lng += dlng;  
			GLineOverlay.MyGeoPoint point = new GLineOverlay.MyGeoPoint();
			// Running totals are in 1E-5 degrees and are scaled to microdegrees: lat 3123040
			// becomes 31230400.
			point.geoPoint = new GeoPoint((int)(lat/ 1E5 * 1E6), (int)(lng / 1E5  * 1E6));
			poly.add(point);
		}  
		poly.add(end);
		return poly;  
	}
	/**
	 * Moves the focus to the next or previous spot with a position, passing through the phone's
	 * position at either end. From -1, forward starts at 0 and backward starts at the last index,
	 * and spots with either coordinate 0 are skipped. With three spots where spot 1 has no
	 * position, forward from 0 skips 1 and lands on 2; forward again reaches 3, out of range, so
	 * the map centers on the phone.
	 */
	private void changeCenter(boolean forward) {
		if(mSpots.size() == 0)
			return;
		if(!mGetLocationCompleted)
			return;
		if(mCenterIndex>=0 && mCenterIndex < mSpots.size())
		{
			// The old focus marker reverts to the normal icon before the focus moves.
			Drawable drawable = this.getResources().getDrawable(R.drawable.point2);
			mItemizedoverlay.changeMarker(mSpots.get(mCenterIndex).markIndex, drawable);
		} 
		
		do{
			if(forward)
			{
				if(mCenterIndex == -1)
					mCenterIndex = 0;
				else
					mCenterIndex ++;
			}
			else
			{
				if(mCenterIndex == -1)
					mCenterIndex = mSpots.size()-1;
				else
					mCenterIndex --;
			}
		}while(mCenterIndex >= 0 && mCenterIndex < mSpots.size() 
				&& ( mSpots.get(mCenterIndex).latitude == 0 || mSpots.get(mCenterIndex).longtitude == 0) 
				);
		if(mCenterIndex >= 0 && mCenterIndex < mSpots.size())
		{
			mRouteBttn.setEnabled(true);
			setSpotCenter(mCenterIndex); 
		}
		else  
			setMyLocationCenter();
	}

	/**
	 * Marks index as focused, swaps its marker to the focus icon and pans there; callers reset the
	 * previous focus marker themselves.
	 */
	private void setSpotCenter(int index) {

		mCenterIndex = index;

		GeoPoint locatorPoint = new GeoPoint(
				mSpots.get(index).latitude, mSpots.get(mCenterIndex).longtitude);

		Drawable drawable = this.getResources().getDrawable(
				R.drawable.locator_focus);
		mItemizedoverlay.changeMarker(mSpots.get(index).markIndex, drawable); 

		mMapController.animateTo(locatorPoint); 
	}

	/**
	 * Unfocuses the current spot and pans to the phone's position, disabling the route button
	 * since no destination remains. Without a known position it only shows a toast and leaves
	 * mCenterIndex unchanged.
	 */
	private void setMyLocationCenter() {

		if (mMyLocationPoint != null) {
			if(mSpots.size() != 0)
			{
				if(mCenterIndex >= 0 && mCenterIndex < mSpots.size())
				{
					Drawable drawable = this.getResources().getDrawable(R.drawable.point2);
					mItemizedoverlay.changeMarker(mSpots.get(mCenterIndex).markIndex, drawable);
				}
			}
			mCenterIndex =  -1;
			mMapController.animateTo(mMyLocationPoint);

			mRouteBttn.setEnabled(false);
		}
		else
		{
			Util.showToast(getString(R.string.notLocateMyself));
		}
	}

	/**
	 * Converts the fix to microdegrees and updates only when it differs from the stored point, so
	 * repeated identical fixes cause no redraw; 31.2304 becomes 31230400.
	 */
	private void receivedLocation(Location location) {
		 Log.d(LOG_TAG,location.getLatitude()+" "+location.getLongitude());
		if(mMyLocationPoint== null || ((int)(location.getLatitude() * 1E6) != mMyLocationPoint.getLatitudeE6()
				||(int)(location.getLongitude() * 1E6)!=mMyLocationPoint.getLongitudeE6()))
		{
			mMyLocationPoint = new GeoPoint(
					(int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));

			if(!mNotTracker)
				mMyLocationOverlay.setMyLocation(mMyLocationPoint);

			if(mFirstLoad && (mSpots.size() == 0 || !mGetLocationSucceeded))
			{
				mFirstLoad = false;
			}
			mMapView.invalidate();
		} 
	}

	/**
	 * Runs on the Timer thread. For each spot whose tracker is in the pool, it requests the latest
	 * location. On success it saves all returned items and stores the first item's time, status
	 * and coordinates. Failures post a per-tracker message (9 timeout, 10 other error, 29 empty)
	 * and move on. Message 7 follows the loop, though several cancel checks return before it.
	 */
	private void getLocation() { 

		mCancel = false;
		for(int i=0;i<mSpots.size() && !mCancel;i++) {
			Spot spot = mSpots.get(i);
			SpotContainer.Tracker tracker = TrackerPool
					.get(spot.serial);
			if (tracker != null) {

				String URL = "http://api.locator.example:80/lbs/rest/trackers/"
						+ tracker.trackerID
						+ "/locations.json?type=android" + "&num=" + 1;

				HttpGet get = LBSHttpRequest.getHttpGet(URL);
				HttpResponse response = null;

				try {
					
					response = LBSHttpClient.getHttpClient().execute(get);
				} catch (ConnectTimeoutException e) {
					
					e.printStackTrace();
					if(!mCancel)
						sendMessageWithTrackerName(9, tracker.name);
					continue;
				} catch (Exception e) {
					
					e.printStackTrace();
					if(!mCancel)
						sendMessageWithTrackerName(10, tracker.name);
					continue;
				}
				// Checked after each blocking step so nothing is posted or written once the screen
				// has been cancelled.
				if(mCancel)
					return;
				int httpcode = response.getStatusLine()
						.getStatusCode();
				String ret = "";
				try {
					ret = EntityUtils.toString(response
							.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					if(!mCancel)
						sendMessageWithTrackerName(10, tracker.name);
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					if(!mCancel)
						sendMessageWithTrackerName(10, tracker.name);
					continue;
				}
				Log.d(LOG_TAG,"httpcode:" + httpcode + "; response:"+ ret);

				if (httpcode != 200) {
					

					if(mCancel)
						return;
					sendMessageWithTrackerName(10, tracker.name);
				}
				else { 

					LocationsResult lRes = new LocationsResult(
							tracker.trackerType, ret);
					lRes.Parse();
					if(mCancel)
						return;
					if (lRes.getLocationsList().size() == 0) { 
						sendMessageWithTrackerName(29, tracker.name);
					}
					else  
					{   
						if(mCancel)
							return;
						saveLocationInfo(
								lRes.getLocationsList(), tracker.phoneNumber, tracker.serialNumber);	
						mGetLocationSucceeded = true;
						mSpots.get(i).latitude = (int)(lRes.getLocationsList()
								.get(0).latitude*1E6);
						mSpots.get(i).longtitude = (int)(lRes.getLocationsList()
								.get(0).longitude*1E6);
						mSpots.get(i).dateTime = lRes.getLocationsList()
								.get(0).dateTime;
						mSpots.get(i).status = lRes.getLocationsList()
								.get(0).status;
          
						// The displayed position is the EvilTransform result for the first entry,
						// in microdegrees, replacing the raw values set just above.
						EvilTransform.EPoint ep = EvilTransform.transform(lRes.getLocationsList().get(0).latitude,
								lRes.getLocationsList().get(0).longitude);

						GeoPoint point = new GeoPoint((int)(ep.lat*1E6),(int)(ep.lon*1E6));

						mSpots.get(i).latitude = point.getLatitudeE6();
						mSpots.get(i).longtitude = point.getLongitudeE6();
						Log.d(LOG_TAG,"lat: "+mSpots.get(i).latitude +" lon: "+mSpots.get(i).longtitude);
					}
				}
			}
		}
		Util.sendMessage(mHandler,7,null); 

	}

	/**
	 * Stamps every returned item with the tracker's phone number and serial before inserting it.
	 * If the LocationInfo database cannot be opened, nothing is stored and the fetch continues.
	 */
	private void saveLocationInfo(ArrayList<LocationInfo.LocationItem> list,
			String phoneNumber,String serial) {

		LocationInfo db = null;
		try {
			db = new LocationInfo(this);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Iterator<LocationInfo.LocationItem> iterator = list.iterator();

		while(iterator.hasNext())
		{
			LocationInfo.LocationItem item = iterator.next();
			item.number = phoneNumber;
			item.serial = serial;
			db.insertLocation(item, false);
		} 

		db.close();
	}

	/**
	 * Built with the activity and scheduled once in onCreate.
	 */
	TimerTask task = new TimerTask(){
		public void run() { 
			getLocation();
		}
	};

	/**
	 * Error messages carry the tracker's name under the key read by cases 9, 10 and 29.
	 */
	private void sendMessageWithTrackerName(int what,String name) {

		Message message = new Message();
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("com.renverel.whererulib.trackername", name);  
		message.setData(bundle);
		mHandler.sendMessage(message);  
	}


	/**
	 * Created on the main thread along with the activity, so messages from the Timer and route
	 * threads are handled on the UI thread, where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 7: // location fetch completed

				// In not-tracker mode the first spot is treated as the user's own position for
				// prev/next centering.
				if(mNotTracker)
					mMyLocationPoint = new GeoPoint(
							mSpots.get(0).latitude,mSpots.get(0).longtitude);

				mGetLocationCompleted = true;
				mWaiting.setVisibility(View.INVISIBLE);

				if (mGetLocationSucceeded) {

					// Pool trackers get their marker overlay on the first successful fetch; later
					// fetches reuse it.
					if (mItemizedoverlay == null) { 
						Drawable drawable = GMapLocation.this.getResources().getDrawable(R.drawable.point2); 
						mItemizedoverlay = new GMapOverlay(drawable, GMapLocation.this);
						mMapView.getOverlays().add(mItemizedoverlay);
					}
					// One address request goes out per spot, and each reply arrives as message 30.
					mSearchAddressIndex = 0;
					for (Spot spot : mSpots)
						GoogleMap.getAddress(spot.latitude / 1E6, spot.longtitude / 1E6, mHandler);

					refreshMapView();

					drawFences();
					mMapView.invalidate();
				}
				else
				{
					drawFences();
				}
				break;
			case 9:  // connect timeout
			case 10: // network error
			case 29: // no location returned
				Bundle data = msg.getData();
				String message = "\""+data.getString("com.renverel.whererulib.trackername")+"\""+getString(R.string.getLocationFailed);
				Util.showToast(message);
				break;
			case 30: // address found
				data = msg.getData();

				// Replies are assigned to spots in arrival order; once the count reaches
				// mSpots.size() the markers are rebuilt so the addresses appear as snippets.
				mSpots.get(mSearchAddressIndex).address = data.getString("com.renverel.whererulib.address"); 
				mSearchAddressIndex++; 

				if(mSearchAddressIndex >= mSpots.size())
					refreshMapView();
				break;

			case 31: // draw route

				// Any earlier route overlay is cleared and removed so only one route is shown.
				if (mRouteOverlay != null) {
					mRouteOverlay.clear();

					mMapView.getOverlays().remove(
							mRouteOverlay);
					mRouteOverlay = null;
				}

				mRouteOverlay = new GLineOverlay(mPoints,false);
				mMapView.getOverlays().add(mRouteOverlay);  

				// Pans to the route start, which is the phone's position, when the list holds at
				// least a start and an end.
				if(mPoints.size() >= 2)
					mMapController.animateTo(mPoints.get(0).geoPoint); 

				mMapView.invalidate();   

				mRouteBttn.setEnabled(true);
				break;

			case 49: // route drawing completed

				mRouteBttn.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * Maps a tapped marker position back to its spot by the first matching markIndex, then moves
	 * the focus there. When the focus was on the phone's position, the route button is re-enabled
	 * because a destination now exists.
	 */
	@Override
	public void itemClicked(int index) {

		if(mSpots != null)
		{
			int clickedIndex = -1;
			for(int i=0;i<mSpots.size();i++)
			{
				Spot item = mSpots.get(i);
				if(item.markIndex == index)
				{
					clickedIndex = i;
					break;
				}
			}
			if(clickedIndex == -1)  // no spot for this marker
			{
				return;
			}
			if(clickedIndex != mCenterIndex)
			{
				if(mCenterIndex>=0 && mCenterIndex < mSpots.size())
				{
					Drawable drawable = this.getResources().getDrawable(R.drawable.point2);
					mItemizedoverlay.changeMarker(mSpots.get(mCenterIndex).markIndex, drawable);
				}
				else{
					mRouteBttn.setEnabled(true);
				}
				setSpotCenter(clickedIndex); 
			}
		}
	}
}
