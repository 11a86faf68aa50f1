/*
 * Shows one tracker's latest position on a map, with its fence circle, and refreshes it every 30
 * seconds from an HTTP locations endpoint. A Timer thread runs getLocation, which fetches the
 * newest fix, stores and converts it into mSpot, and asks the GeoCoder for an address. Every UI
 * update travels as a Message code to mHandler on the main thread. A reverse-geocode result clears
 * the map and redraws the marker and fence from mSpot. The volatile mCancel flag lets back and
 * destroy keep a running fetch from posting results, and GPS is switched on while the screen is
 * visible if it was off.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.LocationInfo;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class MapLocation extends Activity{
    private static final String LOG_TAG = "MapLocation";

	private BaiduMap mBaiduMap;
	private Marker mLocationMarker;
    private BitmapDescriptor mMarkBitmapDes;
    /**
     * Zoom used for the first camera move; later redraws reuse the map's current zoom instead.
     */
    private float mZoomLevel = 15.0f;
    private MapView mMapView;
    private GeoCoder mBaiduGeoSearch = null; 
    private InfoWindow mInfoWindow = null;
    
	private Spot mSpot = new Spot();
	private Button mMyLocatonBttn = null;
	private RelativeLayout mWaiting = null;
	private Button mButtonBack = null;
	private int mCenterIndex = -1;
	/**
	 * Written on the UI thread and read on the Timer thread. When it is true, getLocation stops
	 * before posting; getLocation also resets it to false at the start of each run.
	 */
	private volatile boolean mCancel = false;
	private boolean mGPSOpened = false; // this screen turned GPS on

	private Timer mTimer = new Timer();
	/**
	 * Runs on the Timer's own thread, not the UI thread, so getLocation reaches the UI only
	 * through mHandler.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			getLocation();
		}
	};
	    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        Log.d(LOG_TAG, "onCreate-----");
        MobclickAgent.onEvent(this, "locateObjects");
        
        super.onCreate(icicle);
        setContentView(R.layout.maplocation);
        // The caller must put a Spot parcel under this key inside a bundle extra of the same name;
        // without that bundle this call chain fails.
        mSpot = getIntent().getBundleExtra("com.renverel.whererulib.locationspot")
               .getParcelable("com.renverel.whererulib.locationspot");
        
        mBaiduGeoSearch = GeoCoder.newInstance();
        mBaiduGeoSearch.setOnGetGeoCodeResultListener(baiduGeoCodeResultListener);
        
        //baidu map
        mMarkBitmapDes = BitmapDescriptorFactory.fromResource(R.drawable.point2);
        mMapView = (MapView) findViewById(R.id.maplocation_mapView);
        
        mBaiduMap = mMapView.getMap(); 
        mBaiduMap.setOnMarkerClickListener(markerClickListener);
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener(){
			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
        });
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        
        //set the initial position
        setLocation(mZoomLevel);
        
        //drawfences
        drawFences();

		//other button
		mMyLocatonBttn = (Button) findViewById(R.id.maplocation_button_mylocation);
		mMyLocatonBttn.setOnClickListener(listener);
		mButtonBack = (Button) findViewById(R.id.maplocation_button_back);
		mButtonBack.setOnClickListener(listener);
		mWaiting = (RelativeLayout) findViewById(R.id.maplocation_relative_waiting);
		// A spot with zero map coordinates has no position yet, so the waiting overlay stays up
		// until message 7 hides it.
		if(mSpot.isValid() == true)
			mWaiting.setVisibility(View.INVISIBLE);
		else mWaiting.setVisibility(View.VISIBLE);
		
		// The first fetch runs after 1 s, then every 30 s, until onDestroy cancels the Timer.
		mTimer.schedule(task, 1000, 30000); //delay for 1s, execute every 30s to get location

        WhereRUApplication.getApplication().addActivity(this);
    }
    
    /**
     * Adds a marker at mSpot's map coordinates, stores the popup text in the marker's extras for
     * markerClickListener, and animates the camera there at the given zoom. Each call adds a new
     * marker and leaves existing overlays in place.
     */
    private void setLocation(float zoom) {
		OverlayOptions option = new MarkerOptions()
        .position(new LatLng(mSpot.bdLat, mSpot.bdLon))
        .icon(mMarkBitmapDes);
		mLocationMarker = (Marker)mBaiduMap.addOverlay(option);
		Bundle einfo = new Bundle();
		einfo.putString("com.renverel.whererulib.locationdetail", getLocationDetail());
		einfo.putString("com.renverel.whererulib.address", mSpot.address);
		mLocationMarker.setExtraInfo(einfo);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(mSpot.bdLat, mSpot.bdLon), zoom);
        mBaiduMap.animateMapStatus(u);
	}

    /** Called when the activity is about to be displayed.*/
    @Override
    protected void onStart() 
    {
    	super.onStart();
    }

    /** Called when the activity will start interacting with the user. */
    @Override
    protected void onResume() 
    {
		// True when GPS was off on entry; this screen then switches it on, and onPause switches it
		// back off.
		mGPSOpened = !Util.isGPSEnable(this);
		if(mGPSOpened)
			Util.toggleGPS(this);
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
    }


    /** Called when the current activity is being paused*/
    @Override
    protected void onPause() 
    {
    	mMapView.onPause();
    	// Undoes only this screen's own toggle, and only if GPS is still on, so GPS is never
    	// switched back on if it was turned off meanwhile.
    	if(mGPSOpened && Util.isGPSEnable(this) == true)
    		Util.toggleGPS(this);
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

    /** Called just before the activity is destroyed. */
    @Override
    protected void onDestroy() 
    {
    	if(mTimer != null)
		{
			// Cancelling stops future runs; a run already in progress continues, and mCancel keeps
			// it from posting results.
			mTimer.cancel();
			mTimer = null;
		}
    	mCancel = true;
    	
    	mBaiduGeoSearch.destroy();
    	mMapView.onDestroy();
    	mMapView = null;
    	super.onDestroy();
    	WhereRUApplication.getApplication().removeActivity(this);
    }
    
    @Override 
    public void onBackPressed()
	{
		mCancel = true;    	
    	super.onBackPressed();
	}
    
    /**
     * Builds the popup title. It starts with the tracker name. For custom status types it adds one
     * of the moving, quiet or closed labels, then a GPS or base-station label. A CRLF and the fix
     * time follow, e.g. name + "  " + moving text + "  " + GPS text + "\r\n" + dateTime.
     */
    private String getLocationDetail()
	{
		String currTitle = TrackerPool.get(mSpot.serial).name;
		
		if(Util.isCustomType(mSpot.status) == true)
		{
			if(Util.isMoving(mSpot.status) == true)
				currTitle = currTitle + "  " + getString(R.string.status_moving);
			else if(Util.isQuiet(mSpot.status) == true)
				currTitle = currTitle + "  " + getString(R.string.status_quiet);
			else if(Util.isClosing(mSpot.status) == true)
				currTitle = currTitle + "  " + getString(R.string.status_closed);
			
			if(Util.isGPSLocation(mSpot.status) == true)
				currTitle = currTitle + "  " + getString(R.string.gps_location_desc);
			else currTitle = currTitle + "  " + getString(R.string.base_location_desc);
		}
		currTitle += "\r\n";
		currTitle += mSpot.dateTime;
		
		return currTitle;
	}
    
    /**
     * Draws the tracker's fence circle only when its fence is on. With enterFenceAlarm set, the
     * opaque outline switches from blue to red and the fill switches to a red tone. Both fills
     * keep a low alpha of 0x0F, so the map stays visible underneath.
     */
    private void drawFences()
	{ 
		SpotContainer.Tracker item = TrackerPool.get(mSpot.serial);
		if(item == null || item.fenceOn == false)
			return;
		
		int fenceColor = 0x0F0033CC;
		int fenceInColor = 0xFF0000ff;
		if(item.enterFenceAlarm == true)
		{
			fenceInColor = 0xFFFF0000;
			fenceColor = 0x0FCC0033;
		}
		
		LatLng llCircle = new LatLng(item.bdFenceLat, item.bdFenceLon); 
		OverlayOptions ooCircle = new CircleOptions()
                .fillColor(fenceColor)
                .center(llCircle)
                .stroke(new Stroke(3, fenceInColor))
                .radius((int)item.fenceRadius);
		mBaiduMap.addOverlay(ooCircle);
	}
    
	/**
	 * Runs on the Timer thread and fetches only the newest fix (num=1). It reports by message
	 * code: 9 on connect timeout, 10 on other request errors or a non-200 status, 29 when no
	 * location comes back, and 7 after a fix is handled. A failure reading the body returns
	 * without any message.
	 */
	private void getLocation()
	{
		mCancel = false; 	
		SpotContainer.Tracker tracker = TrackerPool.get(mSpot.serial);
		HttpResponse httpResponse = null;
		if(tracker != null)
		{
			String urlString;
		
		    urlString = "http://api.tracker-service.example:80/lbs/rest/trackers/" + tracker.trackerID 
					  + "/locations.json?type=android&num=1";
	    
			HttpGet get = LBSHttpRequest.getHttpGet(urlString);
		
			try
			{
				httpResponse = LBSHttpClient.getHttpClient().execute(get);
			}catch(ConnectTimeoutException e)
			{
				e.printStackTrace();
				if(mCancel == false)
					sendMessageWithTrackerName(9, tracker.name);
				return;
			}catch(Exception e)
			{
				e.printStackTrace();
				if(mCancel == false)
					sendMessageWithTrackerName(10, tracker.name);
				return;
			}
		
			// Checked again after the blocking request, since back or destroy may have happened
			// while it waited.
			if(mCancel == true)
				return;

			// the executing result.
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			String ret;
			try 
			{
				ret = EntityUtils.toString(httpResponse.getEntity());
			}catch (ParseException e1) 
			{
				e1.printStackTrace();
				return;
			}catch (IOException e1) 
			{
				e1.printStackTrace();
				return;
			}
			Log.d(LOG_TAG,"httpcode:" + httpCode + "; response:" + ret);
		
			if(httpCode != HttpStatus.SC_OK)
			{
				if(mCancel == false)
					sendMessageWithTrackerName(10, tracker.name);
			}else
			{
				LocationsResult lRes = new LocationsResult(tracker.trackerType, ret);
				lRes.Parse();
			
				if(mCancel == true)
					return;
				
				if(lRes.getLocationsList().size() == 0) 
					sendMessageWithTrackerName(29, tracker.name);
				else
				{
					if(mCancel == true)
						return;
					
					double lat = lRes.getLocationsList().get(0).latitude;
					double lon = lRes.getLocationsList().get(0).longitude;
					// Exact double comparison: only a changed fix is stored, converted and
					// geocoded, so an unchanged position costs no database write or address
					// lookup.
					if(mSpot.latitude != lat || mSpot.longtitude != lon)
					{
						saveLocationInfo(lRes.getLocationsList(), tracker.phoneNumber, tracker.serialNumber);

						// Server coordinates are treated as GPS and converted to the map's
						// coordinate system. mSpot keeps both sets: the raw values for the next
						// change check, and the converted ones for drawing.
						CoordinateConverter converter  = new CoordinateConverter();
						converter.from(CoordinateConverter.CoordType.GPS);
						converter.coord(new LatLng(lat, lon));
						LatLng bdllp = converter.convert();
						
						mSpot.latitude = lat;
						mSpot.longtitude = lon;
						mSpot.dateTime = Util.timeString(lRes.getLocationsList().get(0).dateTime);
						mSpot.status = lRes.getLocationsList().get(0).status;
						mSpot.bdLat = bdllp.latitude;
						mSpot.bdLon = bdllp.longitude;
						Log.d(LOG_TAG, "bdlat: " + mSpot.bdLat + " bdlon: " + mSpot.bdLon);
						// The address arrives asynchronously through baiduGeoCodeResultListener,
						// and that callback triggers the redraw.
						mBaiduGeoSearch.reverseGeoCode(new ReverseGeoCodeOption().location(bdllp));
					}
					
					// Sent whether or not the fix changed, so the waiting overlay is hidden after
					// the first successful fetch.
					Util.sendMessage(mHandler, 7, null);
				}
			}
		}
	}
	
	/**
	 * Tags every fetched item with the tracker's phone number and serial before inserting it. If
	 * the store cannot be opened, nothing is saved.
	 */
	private void saveLocationInfo(ArrayList<LocationInfo.LocationItem> history, String number, String serial)
	{
		LocationInfo locationInfo  = null;
		try 
		{
			locationInfo = new LocationInfo(this); 
		} catch(Exception e) 
		{
			e.printStackTrace();
			return;
		}

		for(LocationInfo.LocationItem item : history)
		{
			item.number = number;
			item.serial = serial;
			locationInfo.insertLocation(item, false);
		}
		
		locationInfo.close();
	}
	
    /**
     * The tracker name goes into the message bundle so that mHandler can name the tracker in the
     * failure toast.
     */
    private void sendMessageWithTrackerName(int msgWhat, String name)
	{
		Message msg = new Message();
		msg.what = msgWhat;
		Bundle bundle = new Bundle();
		bundle.putString("com.renverel.whererulib.trackername", name);
		msg.setData(bundle);
		mHandler.sendMessage(msg);		
	}
    
	/**
	 * Carries one position between screens: raw latitude/longtitude, converted bdLat/bdLon,
	 * address, time text and status.
	 */
	static public class Spot implements Parcelable{

		String serial = "";
		double latitude = 0.0;
		double longtitude = 0.0;
		double bdLat = 0.0;
		double bdLon = 0.0;
		String address = "";
		String dateTime = "";
		long status;
		
		public Spot(){}
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them. Changing one order without
		 * the other corrupts every field after the change.
		 */
		public Spot(Parcel p)
		{
			serial = p.readString();
			latitude = p.readDouble();
			longtitude = p.readDouble();
			bdLat = p.readDouble();
			bdLon = p.readDouble();
			address = p.readString();
			dateTime = p.readString();
			status = p.readLong();
		}
		
		public boolean isValid()
		{
			// A zero map coordinate means no position yet. A real fix lying exactly on 0.0 on
			// either axis would also count as invalid.
			return (bdLat != 0.0 && bdLon != 0.0);
		}
		
		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeString(serial);
			dest.writeDouble(latitude);
			dest.writeDouble(longtitude);
			dest.writeDouble(bdLat);
			dest.writeDouble(bdLon);
			dest.writeString(address);
			dest.writeString(dateTime);
			dest.writeLong(status);
		}
		
		public static final Parcelable.Creator<Spot> CREATOR = new Parcelable.Creator<Spot>()
		{

			@Override
			public Spot[] newArray(int size) {
				return new Spot[size];
			}

			@Override
			public Spot createFromParcel(Parcel source) {
				return new Spot(source);
			}
            
		};
	}	
		
    private OnGetGeoCoderResultListener baiduGeoCodeResultListener = new OnGetGeoCoderResultListener()
    {
    	@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {} 

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR)
			{
				Bundle data = new Bundle();
				data.putString("com.renverel.whererulib.address", result.getAddress());				
				Util.sendMessage(mHandler, 30, data);
			}else
				Util.sendMessage(mHandler, 38, null);
		}
    };
    
	private View.OnClickListener listener = new View.OnClickListener() 
	{  
         public void onClick(View v) 
         {
             // The my-location button recentres on mSpot at the user's current zoom rather than
             // the starting 15.
             if(v.getId() == R.id.maplocation_button_mylocation)
            	 setLocation(mBaiduMap.getMapStatus().zoom);
             else if(v.getId() == R.id.maplocation_button_back)
            	 finish();
         }
	};
	
	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener(){
		/**
		 * marker点击时响应
		 * @param marker 被点击的marker
		 */
		public boolean onMarkerClick(Marker marker){
			// Joins the two strings setLocation stored in the marker's extras with a CRLF.
			String info = marker.getExtraInfo().getString("com.renverel.whererulib.locationdetail")
					      + "\r\n"
					      + marker.getExtraInfo().getString("com.renverel.whererulib.address");
			
	        TextView location = new TextView(getApplicationContext());
	        location.setBackgroundResource(R.drawable.popviewbg);
	        location.setPadding(8, 8, 8, 8);
	        location.setText(info);
	        LatLng ll = marker.getPosition();
	        Point p = mBaiduMap.getProjection().toScreenLocation(ll);
	        // Moves the anchor 65 screen pixels above the marker so the popup sits over the icon.
	        // Projecting that point back gives the LatLng for the InfoWindow.
	        p.y -= 65;
	        LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
	        mInfoWindow = new InfoWindow(location, llInfo, new InfoWindow.OnInfoWindowClickListener() {
				public void onInfoWindowClick() {
					mBaiduMap.hideInfoWindow();
				}
			});
			mBaiduMap.showInfoWindow(mInfoWindow);
			// Returning true marks the click as handled.
			return true;
		}
	};
	
	/**
	 * Built on the main thread together with the activity, so handleMessage runs there and may
	 * touch views for messages posted from the Timer thread.
	 */
	private Handler mHandler = new Handler()
    {
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 7: // location received
				mWaiting.setVisibility(View.INVISIBLE);
				break;
			case 10: // request failed
			case 29: // no location returned
			case 9:{ // connect timeout
				Bundle data = msg.getData();
				// The toast text is the quoted tracker name followed by the failure string.
				String tips = "\"" + data.getString("com.renverel.whererulib.trackername") + "\"" + getString(R.string.getLocationFailed);
				Util.showToast(tips);
				break;
			}

			case 38: // address lookup failed
			case 30: // address lookup succeeded
				Bundle address = msg.getData();
				if(address != null)
				{
					try
					{
						mSpot.address = address.getString("com.renverel.whererulib.address");
					}catch(Exception e)
					{
						e.printStackTrace();
						break;
					}
				}
				else mSpot.address = "";
				// clear removes the marker and the fence circle together, so both are redrawn from
				// the updated mSpot at the current zoom.
				mBaiduMap.clear();
				setLocation(mBaiduMap.getMapStatus().zoom);
				drawFences();
				break;
		    default: break;
			}
		}
    };
}
