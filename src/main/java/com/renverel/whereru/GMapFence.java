/*
 * Shows a tracker's circular geofence on a Google map so its owner can move, resize and switch it
 * between entry and exit alarm, and then saves it to the location server. onCreate finds the
 * tracker in TrackerPool by the serial extra, starts a background fetch of its latest position and
 * places the user's own last known location on the map. onResume draws the tracker marker and the
 * fence overlay. Pressing OK turns the overlay's radius into a map distance and PUTs the fence
 * from a worker thread. Both worker threads report back only through mHandler, which runs on the
 * UI thread, dismisses the progress dialog and then shows a toast or alert, redraws, or finishes
 * with result 39.
 */
package com.renverel.whereru;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renverel.whererulib.MyProgressDialog;
import com.renverel.whererulib.OnMyProgressBarCancel;
import com.renverel.whererulib.TrackerPool;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.SpotContainer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GMapFence extends GMapActivity {
	private static final String LOG_TAG = "GMapFence";
    LocationManager locationManager;
	private MapController mMapController;
	
	public MapView mMapView;
	private int mZoomLevel = 15;
	private GFenceOverlay mFenceOverlay = null;
	/**
	 * Guards against adding a second fence overlay, because setFenceOnMapView runs on every
	 * onResume and again when message 7 arrives.
	 */
	private boolean mFenceExist = false;
	/**
	 * True when the tracker had no fence and one was placed at the tracker's own position; Cancel
	 * then removes that overlay before leaving.
	 */
	private boolean mDefaultFence = false;
	private SpotContainer.Tracker curTracker = null;
	private Button mOKBttn = null;
	private Button mCancelBttn = null;
	private Button mSwitchBttn = null;
	private Button mBackBttn = null;
	private TextView mEditTextSearch = null;
	private Button mButtonUser = null;
	private Button mButtonTracker = null;
	/**
	 * True selects an alarm on entering the fence, false one on leaving; it is sent to the server
	 * as enterFenceAlarm.
	 */
	private boolean mFenceIn = false;
	private double mFenceLatitude = 0.0f;
	private double mFenceLongitude = 0.0f;
	private double mSpotLat = 0.0f;  //追踪器当前位置
	private double mSpotLon = 0.0f; //追踪器当前位置
	/**
	 * Starts at 1000. Inside addFence it briefly holds the overlay's pixel radius before that is
	 * replaced by the converted distance.
	 */
	private double mRadius = 1000;
	private MyProgressDialog mProgressDialog = null;
	private Thread mThread = null;
	/**
	 * Shared by the progress dialog's cancel callback and both worker threads, which check it
	 * between steps. Both commitFenceToServer and getLocation reset it to false.
	 */
	private boolean mCancel = false;
	private boolean mGPSOpened = false; // this screen turned GPS on
	private GMapOverlay mItemizedoverlay = null;
	private Util.GPSPoint mFenceGpsPoint = null;
	private GLocationOverlay mMyLocationOverlay = null;
	private String provider = "";
	
	/**
	 * Registered in onResume to receive updates every 3000 ms with no minimum distance, and
	 * removed in onPause.
	 */
	private LocationListener mLocationListener = new LocationListener(){  //用户位置更新监听
		@Override
		public void onLocationChanged(Location location) { 
			if(location != null) {
				receivedLocation(location);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider,
				int status, Bundle extras) {}
	};

	private GeoPoint mMyLocationPoint = null; //用户当前位置

	/**
	 * If the serial does not match a tracker, the activity finishes straight from onCreate.
	 * Android then skips onResume, so the later code that reads curTracker is not reached with a
	 * null tracker.
	 */
	@Override
	   protected void onCreate(Bundle icicle) {
		Log.d(LOG_TAG, "onCreate-----");
	    
	    super.onCreate(icicle);
	    
	    setContentView(R.layout.gmapfence);

	    locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);

	    // Both default to 0 when the extras are missing, and getLocation's thread may overwrite
	    // them later with the server's latest fix.
	    mSpotLat = getIntent().getDoubleExtra("com.renverel.whererulib.latitude", 0);
	    mSpotLon = getIntent().getDoubleExtra("com.renverel.whererulib.longitude", 0);
	    
	    mMapView = (MapView) findViewById(R.id.fence_google_mapView);
		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapView.displayZoomControls(true);
		mItemizedoverlay = new GMapOverlay(getResources().getDrawable(R.drawable.point2), this);
		mMapView.getOverlays().add(mItemizedoverlay);

		mSwitchBttn = (Button)findViewById(R.id.fence_button_fenceinout);
		mSwitchBttn.setOnClickListener(listener);
		mOKBttn = (Button)findViewById(R.id.fence_button_ok);
		mOKBttn.setOnClickListener(listener);
		mCancelBttn = (Button)findViewById(R.id.fence_button_cancel);
		mCancelBttn.setOnClickListener(listener);
		mBackBttn = (Button)findViewById(R.id.mapfence_button_back);
		mBackBttn.setOnClickListener(listener);
		mButtonUser = (Button)findViewById(R.id.fence_button_locate_user);
		mButtonUser.setOnClickListener(listener);
		mButtonTracker = (Button)findViewById(R.id.fence_button_locate_tracker);
		mButtonTracker.setOnClickListener(listener);
		mEditTextSearch = (TextView)findViewById(R.id.fence_edittext_search);
		Drawable searchImg = getResources().getDrawable(R.drawable.search_button_bg);
		 searchImg.setBounds(0, 0, searchImg.getIntrinsicWidth(), searchImg.getIntrinsicHeight());
		mEditTextSearch.setCompoundDrawables(null, null, searchImg, null);
		mEditTextSearch.setBackgroundResource(R.drawable.edit_text_img);
		mEditTextSearch.setOnClickListener(listener);
		// getExtras() has to be non-null here; only the serial lookup decides whether the screen
		// stays open.
		String serial = getIntent().getExtras().getString("com.renverel.whererulib.trackerserial");
		curTracker = TrackerPool.get(serial);
		
		if(curTracker == null){
			this.finish();
		}else{
			// Viewers of a shared tracker cannot change the alarm mode, so the switch is hidden
			// and only a back button is shown. Owners get the edit layout later through
			// switchToEditMode.
			if(curTracker.ownerType == SpotContainer.TRACKER_SHARED){
				mSwitchBttn.setVisibility(View.INVISIBLE);
				mBackBttn.setVisibility(View.VISIBLE);
			}else{
				mBackBttn.setVisibility(View.GONE);
			}
			
			// Entry mode needs both the fence on and the entry alarm set. In every other case the
			// switch starts in exit mode.
			if(curTracker.fenceOn && curTracker.enterFenceAlarm){
				mFenceIn = true;
			}
	    	
			if(mFenceIn)
				mSwitchBttn.setBackgroundResource(R.drawable.fencein);
			else
				mSwitchBttn.setBackgroundResource(R.drawable.fenceout);
			
			WhereRUApplication.getApplication().addActivity(this);
			getLocation();
			initMyLocation();
		}
	}
	
	/**
	 * Picks the best enabled provider for fine accuracy, low power and no cost. That provider name
	 * is stored for onResume and onPause to register and remove updates. When no provider
	 * qualifies, no location is shown and no updates are requested.
	 */
	private void initMyLocation(){ //获取用户当前位置并显示
		Drawable drawable = getResources().getDrawable(R.drawable.point1);
		mMyLocationOverlay = new GLocationOverlay(drawable, this);
		mMapView.getOverlays().add(mMyLocationOverlay);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		provider = locationManager.getBestProvider(criteria, true);
		
		Location location = null;
		if(provider != null)
			location = locationManager.getLastKnownLocation(provider);

		if(location != null){
			receivedLocation(location);
		}
	}
	
	/**
	 * Compares in whole microdegrees, so jitter below 1E-6 degrees causes no redraw. For example,
	 * latitudes 31.2304161 and 31.2304169 both truncate to 31230416 and leave the point unchanged.
	 */
	private void receivedLocation(Location location){
		Log.d(LOG_TAG, location.getLatitude()+" "+location.getLongitude());
		if(mMyLocationPoint == null || 
				(int)(location.getLatitude()*1E6) != mMyLocationPoint.getLatitudeE6() || 
				(int)(location.getLongitude()*1E6) != mMyLocationPoint.getLongitudeE6()){
			mMyLocationPoint = new GeoPoint((int)(location.getLatitude()*1E6), 
					(int)(location.getLongitude()*1E6));
			mMyLocationOverlay.setMyLocation(mMyLocationPoint);
			
			mMapView.invalidate(); //地图重绘，调用draw函数绘制用户位置
		}
	}
	
	private void setMyLocationCenter(){
		if(mMyLocationPoint != null){
			mMapController.animateTo(mMyLocationPoint);
		}else{
			Util.showToast(getString(R.string.notLocateMyself));
		}
	}
	
	 @Override
	 protected boolean isRouteDisplayed() {
	        return false;
	  }

	  protected boolean isLocationDisplayed() { //用于确定是否应该标明我的位置，想显示我的当前位置就返回true
	        return false;
	  }
	    
	  @Override
	  protected void onStart(){
		  super.onStart();
	  }
	  
	  /**
	   * GPS is switched on only if it was off. mGPSOpened remembers this so that onPause switches
	   * off only what this screen turned on. Location updates are registered before the fence is
	   * drawn.
	   */
	  @Override
	  protected void onResume() {
		  mGPSOpened = !Util.isGPSEnable(this);
		  if(mGPSOpened) {
			  Util.toggleGPS(this);
		  }
			  
		  if(provider != null)
			  locationManager.requestLocationUpdates(provider, 3000, 0, mLocationListener);
		  setFenceOnMapView(false); //用于设置地图上虚拟围栏的位置，大小，以及追踪器在地图上的位置标记
		  switchToEditMode();
		  super.onResume();
		  MobclickAgent.onResume(this);
	  }
	  
	  @Override
	  protected void onPause() {
		  if(provider != null)
			  locationManager.removeUpdates(mLocationListener); 
		  // Both checks are needed: the flag limits the toggle to this screen's own change, and
		  // the live state stops it from toggling GPS back on if the user already turned it off.
		  if(mGPSOpened && Util.isGPSEnable(this)) {
			  Util.toggleGPS(this);
		  }
		  
		  super.onPause();
		  MobclickAgent.onPause(this); 
	  }

	  @Override
	  protected void onDestroy() {
			WhereRUApplication.getApplication().removeActivity(this);
			super.onDestroy();
	  }
	  
	  @Override
	  public void onBackPressed(){
		  super.onBackPressed();
	  }
	  
	  /**
	   * Shows a cancellable progress dialog and then PUTs the fence from a new thread. The
	   * do/while loop runs at most once, since every path breaks or returns, so break serves as an
	   * early exit. Success and failure return as messages 36, 9 or 10 to mHandler.
	   */
	  private void commitFenceToServer(final boolean switchOnly) {
			mProgressDialog = new MyProgressDialog(this, R.string.settingFencePleaseWaiting);
			mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){
				@Override
				public void onCancel() {
					// Interrupting the thread does not stop it by itself; the worker also polls
					// mCancel between steps.
					mCancel = true;
					if(mThread != null){
						mThread.interrupt();
						mThread = null;
					}
				}
			});
			mProgressDialog.show();

			// mCancel is cleared before start() so that a cancel left over from an earlier attempt
			// cannot stop this one.
			mCancel = false;
			mThread = new Thread(){
				@Override
				public void run() {
					if(null != curTracker){
						
						// The centre comes from mFenceLatitude and mFenceLongitude, which addFence
						// or setFenceOnMapView set earlier.
						mFenceGpsPoint = new Util.GPSPoint();
						mFenceGpsPoint.lat = mFenceLatitude;
						mFenceGpsPoint.lon = mFenceLongitude;
						
						String url = "http://api.tracker-service.example:80/lbs/rest/trackers/" +
								curTracker.trackerID + "/electronicFence.json?type=android"; 
						HttpPut put = LBSHttpRequest.getHttpPut(url);
						
						JSONObject jsobj = new JSONObject();
						try {
							jsobj.put("turnOn", true);
							jsobj.put("enterFenceAlarm", mFenceIn);
							// Coordinates are sent as strings with exactly six decimals; for
							// example 31.2304 becomes "31.230400". The radius is sent as a number.
							DecimalFormat df = new DecimalFormat("0.000000"); 
							jsobj.put("latitude", df.format(mFenceGpsPoint.lat));
							jsobj.put("longitude", df.format(mFenceGpsPoint.lon));
							jsobj.put("radius", mRadius);
						} catch (JSONException e1) {
							e1.printStackTrace();
							return;
						}
						
						HttpEntity entity = null; 
						try {
							entity = new StringEntity(jsobj.toString(), "UTF-8");
						} catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
							return;
						}
						put.setEntity(entity);
						
						do{
							if(mCancel)
								break;
							
					    	Log.d(LOG_TAG, "set fence url: "+ url +" put body: "+jsobj.toString());
					    	
							HttpResponse res = null;
							try {
								// A connect timeout posts 9, which shows the timeout alert. Any
								// other failure posts 10 with no bundle, so the handler reads
								// error code -1.
								res = LBSHttpClient.getHttpClient().execute(put);
							} catch (ConnectTimeoutException ce){
								ce.printStackTrace();
								Util.sendMessage(mHandler, 9, null);
								return;
							} catch (Exception e){
								e.printStackTrace();
								Util.sendMessage(mHandler, 10, null);
								return;
							}
								
			        		// A cancel during the request ends the thread without posting
			        		// anything.
			        		if(mCancel)
			        			break;
			        		
			        		int httpCode = res.getStatusLine().getStatusCode();
			        		String response = "";
							try {
								response = EntityUtils.toString(res.getEntity());
							} catch (ParseException e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 10, null);
								return;
							} catch (IOException e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 10, null);
								return;
							}
							
			            	Log.d(LOG_TAG, "httpcode:"+httpCode+"; response:"+response);
					    	
			            	// The server's error code is parsed from the response body and passed
			            	// to the handler in a bundle.
			            	if(httpCode != 200){
			            		Bundle bundle = new Bundle();
			            		bundle.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(response));
			        			Util.sendMessage(mHandler, 10, bundle);
			        			
			            		break;
			            	}
				    		else{
				    			// Trackers of the tracker type on a pet machine also get the fence
				    			// by SMS. The radius is truncated to int, and the mode is 2 for
				    			// entry and 1 for exit.
				    			if(curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
				    				if(Util.isPetMachine()) {
				    					Util.sendFenceSMS(curTracker.serialNumber, curTracker.phoneNumber, mFenceGpsPoint.lat,
				    							mFenceGpsPoint.lon, (int)mRadius, mFenceIn ?
				    									2 : 1);
				    				}
				    			}
				    			
				    			// Updates the pooled tracker and stores it through
				    			// Util.updateTracker. Whether or not this throws, the thread logs
				    			// the setFence event and posts 36.
				    			try{
				    				curTracker = TrackerPool.updateFence(curTracker.serialNumber, mFenceGpsPoint.lat, mFenceGpsPoint.lon,
				    						mRadius, mFenceIn);
				    				Util.updateTracker(GMapFence.this, curTracker);
				    			} catch (Exception e){
				    				e.printStackTrace();
				    				MobclickAgent.onEvent(GMapFence.this, "setFence");
				        			Util.sendMessage(mHandler, 36, null);
				        			return;
				    			}
				        		
				    			MobclickAgent.onEvent(GMapFence.this, "setFence");
				    			Util.sendMessage(mHandler, 36, null);
				    		}
								
							break;
							
						}while(true);
					}
				}
			};
			mThread.start();
		}
	  
	  /**
	   * Created as a field during construction on the main thread, so handleMessage runs on the UI
	   * thread. Each message first dismisses any open progress dialog.
	   */
	  final public Handler mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(null != mProgressDialog){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				switch(msg.what){
				case 36:
					Util.showToast(getString(R.string.setFenceSucceeded));
					setResult(39);
					finish();
					break;
				case 9:
					Util.showErrorAlert(GMapFence.this, 
							 getString(R.string.promt), 
							 getString(R.string.connectTimeOut));
					break;
				case 10:
					// Falls back to -1 when the message has no bundle, as with request exceptions
					// or getLocation's non-200 reply.
					int errorCode = msg.getData().getInt("com.renverel.whererulib.errorCode", -1);
					Util.serverErrorAlert(GMapFence.this, errorCode);
					break;
				// Posted by getLocation after it stores a new tracker position, so the marker and
				// camera move there.
				case 7:
					setFenceOnMapView(false);
					break;
				}
			}
		};
		
	  /**
	   * Only owners see the edit layout. For other owner types its visibility is left as the
	   * layout defines it.
	   */
	  private void switchToEditMode(){
			if(curTracker.ownerType == SpotContainer.TRACKER_OWNER){
				findViewById(R.id.fence_relativeLayout_2).setVisibility(View.VISIBLE);
			}
	  }
	  
	  /**
	   * Asks for confirmation in a custom alert with the SMS prompt text. OK calls addFence
	   * without dismissing the alert, and Cancel only dismisses it. The content view is set after
	   * show().
	   */
	  private void tryAddFence(){
		  final AlertDialog alert = new AlertDialog.Builder(this).create();
		  
		  View v = LayoutInflater.from(this).inflate(R.layout.alert, null);
		  TextView message = (TextView)v.findViewById(R.id.alert_message);
		  message.setText(R.string.sms_prompt);
		  
		  View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.alert_ok){
					addFence();
				}else{
					alert.dismiss();
				}
			}
		  }; 
		  
		  Button buttonOk = (Button)v.findViewById(R.id.alert_ok);
		  buttonOk.setOnClickListener(listener);
		  Button buttonCancel = (Button)v.findViewById(R.id.alert_cancel);
		  buttonCancel.setOnClickListener(listener);
		  
		  alert.setOwnerActivity(this);
		  alert.show();
		  alert.setContentView(v);
	  }
	  
	  /**
	   * Reads the centre and pixel radius from the overlay and converts the radius to a map
	   * distance along the horizontal through the centre. For example, a 100 px radius at centre
	   * pixel (240,400) gives an edge pixel of (340,400), and the distance from the centre to that
	   * edge's geo point becomes mRadius.
	   */
	  private void addFence(){
		  mDefaultFence = false;
		  GeoPoint cpoint = mFenceOverlay.getFenceGeoPoints();
		  int i_lat = cpoint.getLatitudeE6();
		  int i_lon = cpoint.getLongitudeE6();
		  // Converts microdegrees to degrees, for example 31230416 to 31.230416.
		  mFenceLatitude = (double)i_lat/1E6;
		  mFenceLongitude = (double)i_lon/1E6;
		  mRadius = mFenceOverlay.getFenceRadius(); 
		  
		  // convert the pixel radius into a distance on the map
		  Projection p = mMapView.getProjection();
		  Point centerPixel = new Point();
		  p.toPixels(cpoint, centerPixel);
		  Point edgePixel = new Point();
		  // The edge is taken to the right of the centre, so the result depends on the current
		  // zoom level and projection.
		  edgePixel.x = (int) (centerPixel.x + mRadius);
		  edgePixel.y = centerPixel.y;
		  GeoPoint edgePoint = p.fromPixels(edgePixel.x, edgePixel.y);
		  mRadius = Util.distanceBetween((double)cpoint.getLatitudeE6()/1000000,
				  (double)cpoint.getLongitudeE6()/1000000, (double)edgePoint.getLatitudeE6()/1000000,
				  (double)edgePoint.getLongitudeE6()/1000000);
		  
		  commitFenceToServer(false);
	  }
	  
	/**
	 * Fetches only the tracker's latest fix (num=1) on a throwaway thread, which the progress
	 * dialog's cancel cannot interrupt. On success it stores the first entry and posts 7. An empty
	 * list posts 29, and failures post 9 or 10.
	 */
	private void getLocation(){
		mCancel = false;
		Thread t = new Thread(){
			@Override
			public void run() {
				if(null == curTracker){
					return;
				}
				
				String url = "http://api.tracker-service.example:80/lbs/rest/trackers/" +
						curTracker.trackerID	+ "/locations.json?type=android&num=1";
				HttpGet get = LBSHttpRequest.getHttpGet(url);

				do{
					HttpResponse res = null;
					try {
						res = LBSHttpClient.getHttpClient().execute(get);
					} catch (ConnectTimeoutException ce){
						ce.printStackTrace();
						Util.sendMessage(mHandler, 9, null);
						return;
					} catch (Exception e){
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					}
					
					// Only checked after the request returns; a cancel during execute is not seen
					// earlier.
					if(mCancel)
						break;
					
					int httpCode = res.getStatusLine().getStatusCode();
					String response = "";
					// A body that cannot be read ends the thread silently and posts no message.
					try {
						response = EntityUtils.toString(res.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					
					Log.d(LOG_TAG, "httpcode:"+httpCode+"; response:"+response);
					
					if(httpCode != 200){
						Util.sendMessage(mHandler, 10, null);
						break;
					}else{
						LocationsResult lRes = new  LocationsResult(curTracker.trackerType, response);
						lRes.Parse();
						if(lRes.getLocationsList().size()==0)
							Util.sendMessage(mHandler, 29, null);
						else{
							// Written on the worker thread and read on the UI thread once message
							// 7 is handled.
							mSpotLat = lRes.getLocationsList().get(0).latitude;
							mSpotLon = lRes.getLocationsList().get(0).longitude;
							Log.d(LOG_TAG, "lat: " + mSpotLat + " lon: " + mSpotLon);
							Util.sendMessage(mHandler, 7, null);
						}
						
						break;
					}
				}while(true);
				
			}
		};
		t.start();
	}
	
	/**
	 * Always replaces the tracker marker at mSpotLat and mSpotLon. With no fence on, it zooms to
	 * level 15 on the tracker and makes that spot the default fence centre. Otherwise it centres
	 * on the stored fence, truncated to microdegrees, and zooms to the span Util.getSpan returns
	 * for the stored radius.
	 */
	private void setFenceOnMapView(boolean clear){
		boolean enable = curTracker.fenceOn;
    	
		GeoPoint curGeoPoint = new GeoPoint((int)(mSpotLat*1E6), (int)(mSpotLon*1E6));
		OverlayItem overitem = new OverlayItem(curGeoPoint, " ", " ");
	    overitem.setMarker(getResources().getDrawable(R.drawable.point2));
	    mItemizedoverlay.clear();
	    mItemizedoverlay.addOverlay(overitem);
	    
		int latE6 = 0;
		int lonE6 = 0;
		
		if(!enable){
			mMapController.setZoom(mZoomLevel);
			mMapController.animateTo(curGeoPoint);
			latE6 = curGeoPoint.getLatitudeE6();
			lonE6 = curGeoPoint.getLongitudeE6();
			mFenceLatitude = mSpotLat;
			mFenceLongitude =mSpotLon;
			Log.d(LOG_TAG, "default fence: lat: "+mFenceLatitude+" lon:"+mFenceLongitude);
			mDefaultFence = true;
		}else{
			double lat = curTracker.fenceLatitude;
			double lon = curTracker.fenceLongitude;
			latE6 = (int)(lat*1E6);
			lonE6 = (int)(lon*1E6);
			GeoPoint fenceCenter = new GeoPoint(latE6, lonE6);
			mMapController.animateTo(fenceCenter);
			mFenceLatitude = (double)latE6/1E6;
			mFenceLongitude = (double)lonE6/1E6;
			mRadius = curTracker.fenceRadius;
			double span[] = Util.getSpan(mFenceLatitude, mFenceLongitude, (int)mRadius);
			// zoomToSpan takes the latitude span first, here span[2]-span[0], and then the
			// longitude span, each in microdegrees.
			mMapController.zoomToSpan((int)((span[2]-span[0])*1E6), (int)((span[3]-span[1])*1E6));
		}
		
		// The overlay is built only once. Later calls move the marker and camera and update
		// mFenceLatitude and mFenceLongitude, but keep the overlay at its first centre. Shared
		// trackers get a read-only overlay through bReader.
		if(!mFenceExist){
			boolean bReader = false;
			if(curTracker.ownerType == SpotContainer.TRACKER_SHARED)
				bReader = true;
			mFenceOverlay = new GFenceOverlay(new GeoPoint(latE6, lonE6), mRadius, curTracker.enterFenceAlarm, GMapFence.this, bReader);
			mMapView.getOverlays().add(mFenceOverlay);
			mFenceExist = true;
		}
	}
	
	/**
	 * Dispatches every button of the screen and the search field by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.fence_button_ok){
				addFence();
			}else if(v.getId() == R.id.fence_button_cancel){
				// A default fence was never saved, so its overlay is removed before leaving.
				if(mDefaultFence){
					mMapView.getOverlays().remove(mFenceOverlay);
					mFenceOverlay= null;
					mFenceExist = false;
				}
				GMapFence.this.finish();
			}else if(v.getId() == R.id.fence_button_fenceinout){
				// Flips the mode, then updates the button image and the overlay and redraws. The
				// server sees the new mode only after OK.
				mFenceIn = !mFenceIn?true:false;
				
		    	if(mFenceIn)
		    		mSwitchBttn.setBackgroundResource(R.drawable.fencein);
		    	else
		    		mSwitchBttn.setBackgroundResource(R.drawable.fenceout);
		    	
		    	mFenceOverlay.setFenceMode(mFenceIn);
				mMapView.invalidate(); //地图重绘，调用draw函数绘制地图围栏图形
			}else if(v.getId() == R.id.fence_button_locate_user){
				setMyLocationCenter();
			}else if(v.getId() == R.id.fence_button_locate_tracker){
				// Goes to the tracker position last received, or the intent's value if no fetch
				// has finished yet.
				GeoPoint curGeoPoint = new GeoPoint((int)(mSpotLat*1E6), (int)(mSpotLon*1E6));
				mMapController.animateTo(curGeoPoint);
			}else if(v.getId()==R.id.fence_edittext_search){
				GMapFence.this.onSearchRequested();
			}else if(v.getId()==R.id.mapfence_button_back){
				GMapFence.this.finish();
			}
		}    	
    };
}
