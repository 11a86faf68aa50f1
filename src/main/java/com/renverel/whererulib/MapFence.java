/*
 * Shows a tracker's circular geofence on a Baidu map and lets its owner move, resize and submit
 * it. onCreate reads the tracker and any target position from the intent, starts the device
 * location client and starts a worker thread that fetches the tracker's latest position. Panning
 * the map moves the fence centre. The OK button starts a second worker thread that converts the
 * centre to GPS coordinates, PUTs the fence to the server and stores it locally. Both workers
 * report back only through mHandler, whose message codes drive redraws, error alerts and closing
 * the screen.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.SpotContainer;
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

public class MapFence extends Activity {

	private static final String LOG_TAG = "MapFence";

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Initial zoom applied in onCreate; getDefaultRadius depends on it because the default radius
	 * is measured in screen pixels.
	 */
	private float mZoomLevel = 15;				//地图默认缩放比例
	private BitmapDescriptor myLocationBitmapDesc;
	private BitmapDescriptor mTargetLocationBitmapDes;

	//其他
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Looked up by serial in onCreate, and replaced with the updated record after a successful
	 * save in addFence.
	 */
	private SpotContainer.Tracker curTracker = null;

	private Button mOKBttn = null;
	private Button mCancelBttn = null;
	private Button mSwitchBttn = null;
	private TextView mEditTextSearch = null;
	private Button mButtonBack = null;
	private Button mButtonUser = null;
	private Button mButtonTracker = null;
	/**
	 * True means the fence alarms on entering and is drawn red; false means it alarms on leaving
	 * and is drawn blue. It is sent as enterFenceAlarm.
	 */
	private boolean mFenceIn = false;
	/**
	 * Fence radius in metres. It comes from the stored fence when one is on, otherwise from
	 * getDefaultRadius.
	 */
	private double mRadius = 1000;

	private MyProgressDialog mProgressDialog = null;
	private Thread mThread = null;
	/**
	 * Set by the progress dialog's cancel callback. The worker threads poll it between steps and
	 * stop without posting results.
	 */
	private boolean mCancel = false;
	/**
	 * Set in onResume only when GPS was off and this screen switched it on, so onPause switches
	 * off only what it switched on.
	 */
	private boolean mGPSOpened = false; // this screen turned GPS on
	/**
	 * GPS-frame fence centre computed in addFence. It is what is sent to the server and stored,
	 * while mFenceLocation stays in map coordinates.
	 */
	private Util.GPSPoint mFenceGpsPoint = null;
	/**
	 * Fence centre in map (bd09ll) coordinates. It follows the map centre while the user pans, and
	 * drawing or saving is skipped while it is null.
	 */
	private LatLng mFenceLocation = null;
	private LatLng mMyLocation = null;
	private LatLng mTargetLocation = null;

	@Override
	protected void onCreate(Bundle icicle) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(icicle);
		setContentView(R.layout.mapfence);

		// An unknown serial closes the screen at once, so later code can assume curTracker is
		// non-null.
		curTracker = TrackerPool.get(getIntent().getExtras().getString("com.renverel.whererulib.trackerserial"));
		if (curTracker == null) {
			finish();
			return;
		}

		// A stored coordinate of exactly 0 is treated as unset, so a saved fence at latitude 0 or
		// longitude 0 is not restored.
		if (curTracker.fenceOn) {
			if (curTracker.bdFenceLat != 0 && curTracker.bdFenceLon != 0) {
				mFenceLocation = new LatLng(curTracker.bdFenceLat, curTracker.bdFenceLon);
			}
		}

		// Target position passed by the caller in map coordinates; both values must be non-zero to
		// be used.
		double lat = getIntent().getDoubleExtra("com.renverel.whererulib.BDlatitude", 0);
		double lon = getIntent().getDoubleExtra("com.renverel.whererulib.BDlongitude", 0);
		if (lat != 0 && lon != 0) {
			mTargetLocation = new LatLng(lat, lon);
		}

		mTargetLocationBitmapDes = BitmapDescriptorFactory.fromResource(R.drawable.point2);

		mMapView = (MapView)findViewById(R.id.fence_mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// The zoom is set before the map loads, so the default radius computed in onMapLoaded uses
		// this scale.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mZoomLevel));
		myLocationBitmapDesc = BitmapDescriptorFactory.fromResource(R.drawable.point1);
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setMyLocationConfigeration(
				new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, myLocationBitmapDesc));
		mBaiduMap.setOnMapLoadedCallback(mapLoadedCallback);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// GPS is requested only if it is enabled at this moment. onResume may switch it on later.
		option.setOpenGps(Util.isGPSEnable(getApplicationContext()));
		// Requests bd09ll coordinates so device fixes line up with the map without conversion. The
		// scan span asks for a fix every 10000 ms, that is 10 s.
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		// Shared trackers never get the pan listener, so their fence centre cannot be moved by
		// dragging.
		if (curTracker.ownerType != SpotContainer.TRACKER_SHARED) {
			mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);
		}

		mSwitchBttn = (Button) findViewById(R.id.fence_button_fenceinout);
		mSwitchBttn.setOnClickListener(listener);

		mOKBttn = (Button) findViewById(R.id.fence_button_ok);
		mOKBttn.setOnClickListener(listener);

		mCancelBttn = (Button) findViewById(R.id.fence_button_cancel);
		mCancelBttn.setOnClickListener(listener);

		mButtonBack = (Button) findViewById(R.id.mapfence_button_back);
		mButtonBack.setOnClickListener(listener);

		mButtonUser = (Button) findViewById(R.id.fence_button_locate_user);
		mButtonUser.setOnClickListener(listener);

		mButtonTracker = (Button) findViewById(R.id.fence_button_locate_tracker);
		mButtonTracker.setOnClickListener(listener);

		mEditTextSearch = (TextView) findViewById(R.id.fence_edittext_search);
		Drawable drawable = getResources().getDrawable(R.drawable.search_button_bg);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mEditTextSearch.setCompoundDrawables(null, null, drawable, null);
		mEditTextSearch.setBackgroundResource(R.drawable.edit_text_img);
		mEditTextSearch.setOnClickListener(listener);

		if (curTracker.ownerType == SpotContainer.TRACKER_SHARED) {
			mSwitchBttn.setVisibility(View.INVISIBLE);
			mButtonBack.setVisibility(View.VISIBLE);
		} else {
			mButtonBack.setVisibility(View.GONE);
		}

		// With no active fence, a new fence starts at the tracker's last known position.
		if (!curTracker.fenceOn && mTargetLocation != null) {
			mFenceLocation = mTargetLocation;
		}

		// Enter-alarm mode is restored only for an active fence; a new fence defaults to
		// leave-alarm.
		if (curTracker.fenceOn && curTracker.enterFenceAlarm) {
			mFenceIn = true;
		}
		if (mFenceIn) {
			mSwitchBttn.setBackgroundResource(R.drawable.fencein);
		} else {
			mSwitchBttn.setBackgroundResource(R.drawable.fenceout);
		}
		if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
			findViewById(R.id.fence_relativeLayout_2).setVisibility(View.VISIBLE);
		}

		WhereRUApplication.getApplication().addActivity(this);

		// Runs asynchronously. Its result arrives later as message 7, which redraws the fence
		// around the fetched target.
		getLocation();
	}

	/**
	 * Runs once the map can project coordinates, which getDefaultRadius needs. A new fence gets a
	 * radius that fits the screen; an existing one keeps its stored radius.
	 */
	private BaiduMap.OnMapLoadedCallback mapLoadedCallback = new BaiduMap.OnMapLoadedCallback() {
		@Override
		public void onMapLoaded() {
			if (!curTracker.fenceOn) {
				mRadius = getDefaultRadius();
			} else {
				mRadius = curTracker.fenceRadius;
			}
			drawFence(mRadius, false);
		}

	};

	/**
	 * Only the finish callback acts, so the fence moves once per completed pan or zoom rather than
	 * continuously.
	 */
	private BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(final MapStatus ms) {
        	// Posted through mHandler so the field updates and redraw run on the main thread in
        	// order with the worker messages.
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The fence centre snaps to the new map centre. For a new fence the radius is
					// recomputed so it keeps the same screen size after a zoom. An existing fence
					// keeps its metre radius.
					mFenceLocation = ms.target;
					if (!curTracker.fenceOn) {
						mRadius = getDefaultRadius();
					}
					// Passing true skips re-centring, since the fence centre already equals the
					// map centre.
					drawFence(mRadius, true);
				}
			});
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }
    };

	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Saving needs a centre. With none known yet, for example before the first location
			// reply, the tap does nothing.
			if (v.getId() == R.id.fence_button_ok) {	//set fence
				if (mFenceLocation != null) {
					addFence();
				}
			} else if (v.getId() == R.id.fence_button_cancel) {	//cancel
				// Overlays are cleared before finishing.
				mBaiduMap.clear();
				finish();
			} else if (v.getId() == R.id.fence_button_fenceinout) {
				// Flips alarm mode, swaps the switch image and redraws so the circle colour
				// matches. The redraw also re-centres the map on the fence.
				mFenceIn = !mFenceIn;
				if (mFenceIn) {
					mSwitchBttn.setBackgroundResource(R.drawable.fencein);
				} else {
					mSwitchBttn.setBackgroundResource(R.drawable.fenceout);
				}
				drawFence(mRadius, false);
			} else if (v.getId() == R.id.fence_button_locate_user) {
				// mMyLocation is filled by MyLocationListenner. Until the first usable fix
				// arrives, only a toast is shown.
				if (mMyLocation != null) {
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mMyLocation);
					mBaiduMap.animateMapStatus(u);
				} else {
					Util.showToast(getString(R.string.notLocateMyself));
				}
			} else if (v.getId() == R.id.fence_button_locate_tracker) {
				setCenterToTargetLocation();
			} else if (v.getId() == R.id.fence_edittext_search) {
				// Starts the activity's search flow; any results are handled outside this class.
				onSearchRequested();
			} else if (v.getId() == R.id.mapfence_button_back) {
				mBaiduMap.clear();
				finish();
			}
		}
	};

	/**
	 * Created on the main thread while the activity is built, so messages from the worker threads
	 * are handled on the UI thread.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			// Any message closes the progress dialog first. A code with no case, such as 29 for an
			// empty location list, only does this.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			switch (message.what) {
			// 7: a new target position arrived and the fence may have gained a centre, so redraw
			// and re-centre.
			case 7 :
				drawFence(mRadius, false);
				break;
			// 9: connection timeout; 10: any other failure, with a server error code in the data
			// or -1 when none was supplied.
			case 9 :
				Util.showErrorAlert(MapFence.this,
					getString(R.string.promt), getString(R.string.connectTimeOut));
				break;
			case 10 :
				Bundle d = message.getData();
				int errorCode = d.getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(MapFence.this, errorCode);
				break;
			// 36: fence saved. Result code 39 tells the caller, then the screen closes.
			case 36 :
				Util.showToast(getString(R.string.setFenceSucceeded));
				setResult(39, null);
				mBaiduMap.clear();
				finish();
				break;
			}
		}
	};

	/**
	 * Adds a marker at the target position and pans there. When no target is known it does
	 * nothing.
	 */
	private void setCenterToTargetLocation() {
		if (mTargetLocation != null) {
			OverlayOptions option = new MarkerOptions()
			.position(mTargetLocation)
			.icon(mTargetLocationBitmapDes);
			mBaiduMap.addOverlay(option);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mTargetLocation);
			mBaiduMap.animateMapStatus(u);
		}
	}

	/**
	 * Pans to the fence centre without changing zoom. drawFence calls it unless the user is
	 * dragging.
	 */
	private void setCenterToFenceLocation() {
		if (mFenceLocation != null) {
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mFenceLocation);
			mBaiduMap.animateMapStatus(u);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// If GPS is off, it is switched on for the time this screen is visible and the flag is
		// recorded.
		mGPSOpened = !Util.isGPSEnable(this);
		if (mGPSOpened) {
			Util.toggleGPS(this);
		}
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		// Switches GPS off only if this screen turned it on and it is still on. This way a change
		// the user made in the meantime is not reverted.
		if (mGPSOpened && Util.isGPSEnable(this)) {
			Util.toggleGPS(this);
		}
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// The location client is stopped first. mMapView is then nulled, so a late fix reaching
		// MyLocationListenner returns early.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		WhereRUApplication.getApplication().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Shows a cancellable progress dialog and saves the fence on a worker thread. Every outcome is
	 * posted to mHandler as 9, 10 or 36, and cancelling suppresses most of them. Callers must have
	 * a non-null mFenceLocation.
	 */
	private void addFence() {
		mProgressDialog = new MyProgressDialog(this, R.string.settingFencePleaseWaiting);
		// Cancelling sets mCancel and interrupts the thread. The thread still finishes its current
		// blocking step, then checks the flag.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			@Override
			public void onCancel() {
				mCancel = true;
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}
			}
		});
		mProgressDialog.show();
		// Reset before each attempt, so an earlier cancel does not abort this one.
		mCancel = false;
		mThread = new Thread() {
			public void run() {
				if (curTracker == null) {
					return;
				}

				// A null result is reported as a generic server error (message 10) with no error
				// code.
				mFenceGpsPoint = Util.GPSToBaiduPoint(mFenceLocation.latitude, mFenceLocation.longitude, 4, mHandler);
				if (mFenceGpsPoint == null) {
					Util.sendMessage(mHandler, 10, null);
					return;
				}
				// Reverse the Baidu offset to get the GPS coordinates of the fence center
				mFenceGpsPoint.lat = 2*mFenceLocation.latitude - mFenceGpsPoint.lat;
				mFenceGpsPoint.lon = 2*mFenceLocation.longitude - mFenceGpsPoint.lon;

				String url = "http://api.tracker-service.example:80/lbs/rest/trackers/" + curTracker.trackerID + "/electronicFence.json?type=android";
				HttpPut httpPut = LBSHttpRequest.getHttpPut(url);

				// Latitude and longitude are sent as strings with exactly six decimals, for
				// example 29.9940004 becomes "29.994000". The radius is sent as a double.
				JSONObject jsobj = new JSONObject();
				try {
					jsobj.put("turnOn", true);
					jsobj.put("enterFenceAlarm", mFenceIn);
					DecimalFormat df = new DecimalFormat("0.000000");
					jsobj.put("latitude", df.format(mFenceGpsPoint.lat));
					jsobj.put("longitude", df.format(mFenceGpsPoint.lon));
					jsobj.put("radius", mRadius);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				HttpEntity entity = null;
				try {
					entity = new StringEntity(jsobj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				httpPut.setEntity(entity);

				// Last cancel check before the network call; after it, the PUT cannot be
				// withdrawn.
				if (mCancel) return;

				Log.d(LOG_TAG, "set fence url: " + url + " put body: " + jsobj.toString());
				HttpResponse httpResponse = null;
				// A timeout maps to message 9 and any other failure to message 10, each closing
				// the dialog.
				try {
					httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 9, null);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 10, null);
					return;
				}

				// If cancelled while the request was in flight, the server may already hold the
				// new fence, but nothing is shown or stored locally.
				if (mCancel) return;

				// The body is read before the status check so an error response can be parsed for
				// its code by LBSError.
				int status = httpResponse.getStatusLine().getStatusCode();

				String ret = null;
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e1) {
					e1.printStackTrace();
					if (!mCancel) Util.sendMessage(mHandler, 10, null);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					if (!mCancel) Util.sendMessage(mHandler, 10, null);
					return;
				}
				Log.d(LOG_TAG, "httpcode:" + status + "; response:" + ret);
				if (status != 200) {
					Bundle data = new Bundle();
					data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
					Util.sendMessage(mHandler, 10, data);
				} else {
					// 判断宠物机，发送短信
					if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER &&
							Util.isPetMachine()) {
							// For this tracker type on pet-machine builds, the fence is also sent
							// by SMS, using the GPS-frame centre, the radius cut to whole metres,
							// and mode 2 for enter or 1 for leave.
							Util.sendFenceSMS(curTracker.serialNumber, curTracker.phoneNumber, mFenceGpsPoint.lat, mFenceGpsPoint.lon, (int)mRadius, mFenceIn ? 2 : 1);
					}

					// Stores both the GPS and map-frame centres so the map can redraw the fence
					// without converting again.
					try {
						curTracker = TrackerPool.updateFence(curTracker.serialNumber, mFenceGpsPoint.lat, mFenceGpsPoint.lon, mRadius,
								mFenceLocation.latitude, mFenceLocation.longitude, mFenceIn);
						Util.updateTracker(MapFence.this, curTracker);
					} catch (Exception e) {
						e.printStackTrace();
						MobclickAgent.onEvent(MapFence.this, "setFence");
						Util.sendMessage(mHandler, 36, null);
						return;
					}
					MobclickAgent.onEvent(MapFence.this, "setFence");
					Util.sendMessage(mHandler, 36, null);
				}
			}
		};
		mThread.start();
	}

	/**
	 * Asks for confirmation with the SMS prompt before saving. Confirm calls addFence and cancel
	 * dismisses the dialog.
	 */
	private void tryAddFence() {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.alert, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_message);
		textview.setText(R.string.sms_prompt);
		View.OnClickListener alertClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.alert_ok) {	//confirm
					addFence();
				} else {	//cancel
					alert.dismiss();
				}
			}
		};

		Button buttonOk = (Button) view.findViewById(R.id.alert_ok);
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button) view.findViewById(R.id.alert_cancel);
		buttonCancel.setOnClickListener(alertClickListener);

		alert.setOwnerActivity(this);
		alert.show();
		alert.setContentView(view);
	}

	/**
	 * Fetches the tracker's single newest position (num=1) on a worker thread. It converts it from
	 * GPS to map coordinates and posts message 7 to redraw. A body read failure returns without
	 * any message.
	 */
	private void getLocation() {
		mCancel = false;
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (curTracker == null) return;
				String url = "http://api.tracker-service.example:80/lbs/rest/trackers/" + curTracker.trackerID
						+ "/locations.json?type=android&num=1";
				HttpGet httpGet = LBSHttpRequest.getHttpGet(url);
				HttpResponse httpResponse = null;
				try {
					httpResponse = LBSHttpClient.getHttpClient().execute(httpGet);
				} catch (ConnectTimeoutException e1) {
					e1.printStackTrace();
					Util.sendMessage(mHandler, 9, null);
					return;
				} catch (Exception e1) {
					e1.printStackTrace();
					Util.sendMessage(mHandler, 10, null);
					return;
				}
				// Unlike addFence, no dialog sets mCancel here, so this check only sees a flag
				// left by an earlier cancel.
				if (mCancel) return;
				int status = httpResponse.getStatusLine().getStatusCode();
				String ret = null;
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				Log.d(LOG_TAG, "httpcode:" + status + "; response:" + ret);
				if (status != 200) {
					Util.sendMessage(mHandler, 10, null);
				} else {
					// The parser needs the tracker type. An empty list is reported as message 29,
					// which only dismisses a dialog.
					LocationsResult lRes = new LocationsResult(curTracker.trackerType, ret);
					lRes.Parse();
					if (lRes.getLocationsList().size() == 0) {
						Util.sendMessage(mHandler, 29, null);
					} else {
						double lat = lRes.getLocationsList().get(0).latitude;
						double lon = lRes.getLocationsList().get(0).longitude;
						// Conversion and redraw run when no target is known yet or when both
						// coordinates differ from the stored target.
						if (mTargetLocation == null ||
							mTargetLocation.latitude != lat && mTargetLocation.longitude != lon) {
							// Server positions are GPS coordinates; converting to the map frame
							// keeps the marker aligned with map tiles.
							CoordinateConverter converter = new CoordinateConverter();
							converter.from(CoordinateConverter.CoordType.GPS);
							converter.coord(new LatLng(lat, lon));
							mTargetLocation = converter.convert();

							Log.d(LOG_TAG, "lat: " + lat + " lon: " + lon);

							// A new fence is centred on the tracker only if the user has not
							// already chosen a centre by panning.
							if (!curTracker.fenceOn) {
								if (mFenceLocation == null) {
									mFenceLocation = mTargetLocation;
								}
							}

							Util.sendMessage(mHandler, 7, null);
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Clears all overlays and redraws the target marker and fence circle, so each call fully
	 * replaces the previous drawing. The circle size comes from mRadius cut to whole metres, for
	 * example 1234.7 m draws 1234 m.
	 */
	private void drawFence(double radius, boolean isEditing) {
		mBaiduMap.clear();

		if (mTargetLocation != null) {
			OverlayOptions option = new MarkerOptions()
			.position(mTargetLocation)
			.icon(mTargetLocationBitmapDes);
			mBaiduMap.addOverlay(option);
		}

		// While dragging (isEditing true), re-centring is skipped so the map does not animate
		// under the user.
		if (!isEditing) {
			setCenterToFenceLocation();
		}
		if (mFenceLocation != null) {
			// ARGB colours: fill alpha 0x0F is 15/255, about 6% opacity. Blue marks leave-alarm
			// and red marks enter-alarm, each with a 3 px stroke.
			int fenceFillColor = 0x0F0033CC;
			int fenceColor = 0xFF0000FF;
			if (mFenceIn) {
				fenceColor = 0xFFFF0000;
				fenceFillColor = 0x0FCC0033;
			}
			OverlayOptions ooCircle = new CircleOptions().fillColor(fenceFillColor)
					.center(mFenceLocation).stroke(new Stroke(3, fenceColor))
					.radius((int)mRadius);
			mBaiduMap.addOverlay(ooCircle);
		}
	}

	/**
	 * Returns the ground distance, in metres, covered by half the shorter screen side less 10 px,
	 * measured around the fence centre or the map centre. It needs a loaded map projection.
	 */
	private double getDefaultRadius() {
		Point pc = mBaiduMap.getProjection().toScreenLocation(mFenceLocation != null ? mFenceLocation : mBaiduMap.getMapStatus().target);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    // Example: a 1080x1920 screen gives min 1080, minus 20 = 1060, halved = 530 px to each
	    // side of the centre.
	    int minSize = (width < height) ? width : height;
	    minSize -= 20;
	    minSize /= 2;

	    Point pl = new Point(pc.x - minSize, pc.y);
	    Point pr = new Point(pc.x + minSize, pc.y);
	    LatLng dl = mBaiduMap.getProjection().fromScreenLocation(pl);
	    LatLng dr = mBaiduMap.getProjection().fromScreenLocation(pr);
	    // Halving the distance between the two points 2*530 px apart gives the metres spanned by
	    // 530 px, which becomes the radius.
	    return DistanceUtil.getDistance(dl, dr)/2;
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.d(LOG_TAG, "onReceiveBDLocation...");
			// Ignores null fixes and fixes arriving after onDestroy has nulled mMapView.
			if (location == null || mMapView == null) {
				return;
			}
			// Only GPS, network and cached fixes are used; other location types are discarded.
			if (location.getLocType() == BDLocation.TypeGpsLocation ||
				location.getLocType() == BDLocation.TypeNetWorkLocation ||
				location.getLocType() == BDLocation.TypeCacheLocation){
				MyLocationData locData = null;
				// Accuracy and direction are passed only for GPS fixes. Other types give position
				// alone.
				if(location.getLocType() == BDLocation.TypeGpsLocation){
					locData = new MyLocationData.Builder()
		            .accuracy(location.getRadius())
		            .direction(location.getDerect())
		            .latitude(location.getLatitude())
		            .longitude(location.getLongitude())
		            .build();
				}else{
					locData = new MyLocationData.Builder()
		            .latitude(location.getLatitude())
		            .longitude(location.getLongitude())
		            .build();
				}
	            mBaiduMap.setMyLocationData(locData);
	            // Saved for the locate-user button. The values are already bd09ll, as requested in
	            // onCreate.
	            mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
