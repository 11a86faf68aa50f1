/*
 * Shows a tracker's path on a Google map, either following it live or replaying a chosen time
 * range. onCreate reads the intent extras, picks the mode and submits one background task to a
 * single-thread executor. That task polls (follow) or pages (history) the location service through
 * httpGetData, which parses each response into the parallel point and time lists and reports to
 * the UI thread through mHandler. mHandler draws overlays in showPath or shows errors, and in
 * follow mode also ticks the elapsed-time text every second. The volatile mCancel flag, set on
 * back, exit, dialog cancel or destroy, stops the worker at its next check.
 */
package com.renverel.whereru;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renverel.whererulib.EvilTransform;
import com.renverel.whererulib.FollowModeDialog;
import com.renverel.whererulib.MyProgressDialog;
import com.renverel.whererulib.OnMyProgressBarCancel;
import com.renverel.whererulib.TrackerPool;
import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.LBSError;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class GMapPath extends GMapActivity {
	
	private static final String LOG_TAG = "GMapPath";
	/**
	 * Page types arrive in the pageType intent extra; anything missing defaults to follow mode.
	 */
	public static final int MAP_PAGETYPE_FOLLOW = 0;
	public static final int MAP_PAGETYPE_HISTROY = 1;
	
	/**
	 * Parallel to mPathDateTimeList: toPointList appends to both together, so index i in each
	 * describes the same point, and showPath relies on that pairing.
	 */
	private ArrayList<GLineOverlay.MyGeoPoint> mPathPointList = null;
	private ArrayList<String> mPathDateTimeList = null;
	private MapController mMapController = null;
	private GLineOverlay mLineOverlay = null;
	private GMapOverlay mItemizedoverlay = null;
	
	private TextView mTimeText = null;
	private MyProgressDialog mProgressDialog = null;
	/**
	 * Volatile because the UI thread writes it (back, exit, cancel, destroy) while the executor
	 * thread reads it between network steps.
	 */
	private volatile boolean mCancel = false;
	/**
	 * Set by the tick handler when the follow interval runs out and cleared by MSG_CONTINUE; while
	 * it is set, following() issues no requests.
	 */
	private volatile boolean mPause = false;
	/**
	 * Set in onResume only when GPS was off, so onPause switches GPS back off only in that case.
	 */
	private boolean mGPSOpened = false; // this screen turned GPS on
	private int mPageType = MAP_PAGETYPE_FOLLOW;
	private SpotContainer.Tracker curTracker = null;
	
	// 轨迹回放参数
	private String mStartTime = "";
	/**
	 * Start location id of the last follow batch drawn; a later response with the same start id
	 * counts as no new data and is not redrawn.
	 */
	private long mCurLocationId = -1;
	private String mEndTime = "";
	private boolean isIncludeBSInPath = false;
	
	private Button mBackButton = null;
	
	/**
	 * Stays true until the first non-empty result; while true, totalCount is captured from each
	 * response and an empty history page reports no locations.
	 */
	private boolean mFirst = true;
	/**
	 * mBase is the elapsedRealtime at which the current follow period began; mAccSeconds sums the
	 * seconds of earlier periods so the shown duration keeps growing across pauses.
	 */
	private long mBase = 0;
	private long mAccSeconds = 0;
	private int allMatchCount = 0;
	private int  count = 0;
	/**
	 * Last location id of the previous response; once it is not -1, HistoryPath asks for the next
	 * page from this id instead of by time window.
	 */
	private long  endLocationId = -1;
	
	/**
	 * One thread, so requests run one at a time off the UI thread; it is shut down in onDestroy.
	 */
	private ExecutorService executorService;
	
	
	// 跟踪模式下使用该字段
	private int mFollowInterval = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.gmappath);
		
		// The executor must exist before getPath submits to it at the end of onCreate.
		executorService = Executors.newSingleThreadExecutor();
		mMapView = (MapView) findViewById(R.id.mappath_google_mapView);
		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapView.displayZoomControls(true);
		mPathPointList = new ArrayList<GLineOverlay.MyGeoPoint>();
		mPathDateTimeList = new ArrayList<String>();
		
		mTimeText = (TextView) findViewById(R.id.mappath_text_time);
		mMapController.setZoom(15);
		
		mBackButton = (Button) findViewById(R.id.mappath_button_back);
		mBackButton.setOnClickListener(listener);

		curTracker = TrackerPool.get(getIntent().getExtras().getString(
				"com.renverel.whererulib.trackerserial"));
		
		mPageType = getIntent().getIntExtra("com.renverel.whererulib.pageType", MAP_PAGETYPE_FOLLOW);
		// History mode: the raw start and end strings go into the request URL, while the view
		// strings are only displayed.
		if(mPageType == MAP_PAGETYPE_HISTROY) {
			String startTime = getIntent().getStringExtra("com.renverel.whererulib.startTime");
			String endTime = getIntent().getStringExtra("com.renverel.whererulib.endTime");
			String startTimeView = getIntent().getStringExtra("com.renverel.whererulib.startTimeView");
			String endTimeView = getIntent().getStringExtra("com.renverel.whererulib.endTimeView");
			mStartTime = startTime;
			mEndTime = endTime;
			mTimeText.setText(getString(R.string.startTime) + ": " + startTimeView + "\n" +getString(R.string.endTime) + ": " + endTimeView);
			
			isIncludeBSInPath = getIntent().getBooleanExtra("com.renverel.whererulib.includeBasestation", false);
			MobclickAgent.onEvent(this, "queryHistorylocations"); 
		} else {
			// Follow mode: the interval in minutes bounds each tracking period checked by
			// updateText.
			mFollowInterval = getIntent().getIntExtra("com.renverel.whererulib.followinterval", 5);

			Time t = new Time();
			t.setToNow();
			mStartTime = Util.DateTimeToString(t.year-1900, t.month, t.monthDay, t.hour, t.minute, t.second);
			Log.d(LOG_TAG, "follow start time : " + mStartTime);			

			// 显示已跟踪时间
			mBase = SystemClock.elapsedRealtime();
			// With mAccSeconds still 0, this shows a duration of 0 minutes 0 seconds before the
			// first tick.
			updateText(mBase);
			// 控制更新时间
			mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DELAY_UPDATE), 1000);
		}

		// The popup view is attached to the map hidden and shown later by overlay taps.
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
		mMapView.addView(mPopView);
		mPopView.setVisibility(View.GONE);
		
		// Without a tracker there is nothing to fetch, so neither the path task nor the fence is
		// started.
		if(curTracker != null) {
			getPath();
			drawFence();
		}
		WhereRUApplication.getApplication().addActivity(this); 
	}
	
	@Override
	protected void onResume() {
		// True means GPS was off when this screen came forward, so it is toggled on here and back
		// off in onPause.
		mGPSOpened = !Util.isGPSEnable(GMapPath.this);
		if( mGPSOpened ) 
	    	Util.toggleGPS(GMapPath.this);

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		if (mGPSOpened && Util.isGPSEnable(GMapPath.this))
			Util.toggleGPS(GMapPath.this);

		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	@Override
	protected void onDestroy() {
		// Removes pending ticks so the handler does not keep rescheduling after the activity is
		// gone.
		if (mPageType == MAP_PAGETYPE_FOLLOW) {
			mHandler.removeMessages(MSG_DELAY_UPDATE);
		}
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// shutdown() does not interrupt a running task, so this flag is what ends the follow loop
		// or history paging.
		mCancel = true;
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this); 
		executorService.shutdown();
	}
	
	@Override
	public void onBackPressed(){
		// History mode leaves at once after clearing its overlays; follow mode asks for
		// confirmation through exit().
		if(mPageType == MAP_PAGETYPE_HISTROY) {
			if (mLineOverlay != null)
				mMapView.getOverlays().remove(mLineOverlay);
			if (mItemizedoverlay != null)
				mMapView.getOverlays().remove(mItemizedoverlay);
			mCancel = true;
			super.onBackPressed();
		} else
			exit();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * The back button behaves exactly like the hardware back key.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mPageType == MAP_PAGETYPE_HISTROY) {
				if (mLineOverlay != null)
					mMapView.getOverlays().remove(mLineOverlay);
				if (mItemizedoverlay != null)
					mMapView.getOverlays().remove(mItemizedoverlay);
				mCancel = true;
				finish();
			} else {
				exit();
			}
		}
	};
	
	/**
	 * Only history mode shows a progress dialog; cancelling it sets mCancel so the worker stops at
	 * its next check.
	 */
	private void getPath() {
		if (mPageType == MAP_PAGETYPE_HISTROY) {
			mProgressDialog = new MyProgressDialog(GMapPath.this, R.string.gettingHistroyLocationPleaseWaiting);
			mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){
    			@Override
    			public void onCancel() {
    				mCancel = true;
    			}
    		});
			mProgressDialog.show();
		}
		
		executorService.submit(new GetPathRunnable());
	}
	
	private class GetPathRunnable implements Runnable {
		@Override
		public void run() {
			// Clears any earlier cancel so a newly started run is live.
			mCancel = false;
			if (mPageType == MAP_PAGETYPE_HISTROY)
				HistoryPath();
			else
				following();
		}
	}
	
	/**
	 * Polls every 10 seconds until cancelled, the tracker is null, httpGetData returns 1, or the
	 * sleep is interrupted; a return of 2, including a non-200 reply, keeps polling.
	 */
	private void following() {
		int DELAYTIME = 10000;	// 延迟10秒
		while (true) {
			if (mCancel) {
				return;
			}

			if(mPause) {
				continue;
			}
			if(curTracker == null) {
				break;
			}
			// No time range is sent, so each poll asks for the tracker's current locations.
			String url = "http://api.tracker-lbs.example:80/lbs/rest/trackers/" + curTracker.trackerID + "/locations.json";
			
			if( 1 == httpGetData(url, true) ) {
				break;
			}

			try {
				Thread.sleep(DELAYTIME);
			} catch (Exception e) {
				break;
			}
		}
	}
	
	/**
	 * Fetches at most 100 locations per request; e.g. with totalCount 250 the pages hold 100, 100
	 * and 50, after which accCount reaches 250 and the path is drawn once.
	 */
	private void HistoryPath() {
		int Perpage = 100;
		int accCount = 0;

		while (true) 
		{
			if(curTracker == null) {
				break;
			}
			String url_path = "http://api.tracker-lbs.example:80/lbs/rest/trackers/" + curTracker.trackerID + "/locations.json?type=android";
			// The first request is bounded by the time window; later ones continue from the
			// previous response's endLocationId.
			if(endLocationId == -1)
			{
				url_path = url_path+"&startTime=" + mStartTime + "&endTime=" + mEndTime + "&num=" + Perpage;
			}else {
				url_path = url_path+"&endLocationID=" + endLocationId + "&num=" + Perpage;
			}
			
			if( 1 == httpGetData(url_path, false) ) {
				break;
			}
			
			accCount = accCount + count;
			Perpage =totalCount - accCount;
			if(Perpage >100)
				Perpage =100;
			
			if(accCount >= totalCount) {
				Util.sendMessage(mHandler, MSG_SHOWPATH, null);
				break;
			}
		}
	}

	/**
	 * Returns 1 to make the calling loop stop and 2 to let it continue; mCancel is checked after
	 * each blocking step so a cancelled screen gets no further messages.
	 */
	private int httpGetData(String strRequest, boolean actionFollowing) {
		Log.d(LOG_TAG, "url: " + strRequest);
		HttpGet httpGet = LBSHttpRequest.getHttpGet( strRequest );
		
		if (mCancel) {
			return 1;
		}
		
		HttpResponse httpResp = null;
		try {
			httpResp = LBSHttpClient.getHttpClient().execute(httpGet);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			Util.sendMessage(mHandler, MSG_CONNECT_TIMEOUT, null);
			
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			
			Util.sendMessage(mHandler, MSG_CONNECT_ERROR, null);
			
			return 1;
		}
		
		if (mCancel) {
			return 1;
		}
		
		int httpCode = httpResp.getStatusLine().getStatusCode();
		
		String response = null;
		try {
			response = EntityUtils.toString(httpResp.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			if (!mCancel) {
				Util.sendMessage(mHandler, MSG_CONNECT_ERROR, null);
			}
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			if (!mCancel) {
				Util.sendMessage(mHandler, MSG_CONNECT_ERROR, null);
			}
			return 1;
		}
		Log.d(LOG_TAG, "httpcode:" + httpCode + "; response:" + response);
		
		// On a non-200 status the server's error code is parsed from the body; follow mode returns
		// 2 to keep polling, history returns 1 to stop paging.
		if (httpCode != HttpStatus.SC_OK) {
			Bundle bundle = new Bundle();
			bundle.putInt("com.renverel.whererulib.errorCode",
					LBSError.getErrorCode(response));
			
			if (mCancel) {
				return 1;
			}
			
			Util.sendMessage(mHandler, MSG_CONNECT_ERROR, bundle);
			
			if(actionFollowing)
				return 2;
			else
				return 1;
		}

		if (mCancel) {
			return 1;
		}
		
		// Parsing updates allMatchCount, count and endLocationId, which HistoryPath reads after
		// this call to plan the next page.
		LocationsResult lRes = new LocationsResult(curTracker.trackerType, response);
		lRes.Parse();
		allMatchCount = lRes.getAllMatchCount();
		count = lRes.getCount();
		endLocationId = lRes.getEndLocationId();
		Log.d(LOG_TAG, "all: " + allMatchCount + " count: " + count + " endId:" +endLocationId);
		
		if(mFirst) {  //用于分页的处理
			totalCount = allMatchCount;
		}
		// In follow mode a batch whose start id matches the last drawn one is skipped before it
		// reaches the point lists.
		if (actionFollowing && !mFirst && mCurLocationId == lRes.getStartLocationId()) {
			return 2;
		}
		
		toPointList( lRes.getLocationsList() );

		if (mCancel) {
			return 1;
		}
		
		// Follow mode redraws after every new batch; history mode only accumulates, and
		// HistoryPath sends MSG_SHOWPATH after the last page.
		if(mPathPointList.size() > 0) {
			if(actionFollowing) {
				mCurLocationId = lRes.getStartLocationId();

				Util.sendMessage(mHandler, MSG_SHOWPATH, null);
			}
			mFirst = false;
			
			Log.d(LOG_TAG, "MSG_RECEIVED_LOCATIONINFO");
		} else {
			// Equivalent to actionFollowing || mFirst: every empty follow poll reports no
			// locations, but in history only an empty first page does.
			if( actionFollowing || (!actionFollowing && mFirst)) {
				Log.d(LOG_TAG, "No locations");
				Util.sendMessage(mHandler, MSG_NO_LOCATION, null);
				Log.d(LOG_TAG, "MSG_NO_LOCATION");
			}
		}
		
		return 2;
	}
	
	/**
	 * Runs on the UI thread from MSG_SHOWPATH and rebuilds the path line plus one marker per
	 * point.
	 */
	private void showPath() {
		if (mPathPointList == null || mPathPointList.size() < 1) {
			Util.showToast(getString(R.string.noLocationInfoPleaseCheck));
			return;
		}
		// 添加路径覆盖物
		if(mPageType == MAP_PAGETYPE_FOLLOW) {
			if (mLineOverlay != null)
				mMapView.getOverlays().remove(mLineOverlay);
			if (mItemizedoverlay != null)
				mMapView.getOverlays().remove(mItemizedoverlay);
		}
		Log.d(LOG_TAG, "new GLineOverlay");
		mLineOverlay = new GLineOverlay(mPathPointList, mPageType == MAP_PAGETYPE_FOLLOW, isIncludeBSInPath);
		mMapView.getOverlays().add(mLineOverlay);

		mItemizedoverlay = new GMapOverlay(getResources().getDrawable(R.drawable.middle_point), GMapPath.this);
		mMapView.getOverlays().add(mItemizedoverlay);
		// 加入路径中的点，并添加显示的详细信息
		for (int i = 0; i < mPathPointList.size() - 1; ++i) {
			GeoPoint pos = mPathPointList.get(i).geoPoint;
			String str_point = mPathDateTimeList.get(i);
			str_point += "\r\n";
			// Status and location source are appended only for custom-type statuses; other points
			// show just their time.
			if( Util.isCustomType(mPathPointList.get(i).status) ) {
				long locationStatus = mPathPointList.get(i).status;
    			if( Util.isMoving(locationStatus) )
    				str_point += getString(R.string.status_moving);
    			else if( Util.isQuiet(locationStatus) )
    				str_point += getString(R.string.status_quiet);
    			else if( Util.isClosing(locationStatus) )
    				str_point += getString(R.string.status_closed);

    			if( Util.isGPSLocation(locationStatus) ) 
    				str_point += "   " + getString(R.string.gps_location_desc);
    			else
    				str_point += "   " + getString(R.string.base_location_desc);
    		}
			
			OverlayItem overlayitem = new OverlayItem(pos, getString(R.string.locationTime), str_point);
			
			if( mPathPointList.get(i).bCellPoint )
				overlayitem.setMarker(getResources().getDrawable(
					R.drawable.cellpoint));
			
			mItemizedoverlay.addOverlay(overlayitem);
		}
		// 最新的点。
		GeoPoint point = mPathPointList.get(mPathPointList.size() - 1).geoPoint;
		String str_point = mPathDateTimeList.get(mPathPointList.size() - 1);
		str_point += "\r\n";
		if( Util.isCustomType(mPathPointList.get(mPathPointList.size() - 1).status) ) {
			long locationStatus = mPathPointList.get(mPathPointList.size() - 1).status;
			if( Util.isMoving(locationStatus) )
				str_point += getString(R.string.status_moving);
			else if( Util.isQuiet(locationStatus) )
				str_point += getString(R.string.status_quiet);
			else if( Util.isClosing(locationStatus) )
				str_point += getString(R.string.status_closed);

			if( Util.isGPSLocation(locationStatus) ) 
				str_point += "   " + getString(R.string.gps_location_desc);
			else
				str_point += "   " + getString(R.string.base_location_desc);
		}
		OverlayItem overlayitem = new OverlayItem(point, getString(R.string.locationTime), str_point);
		
		overlayitem.setMarker(getResources().getDrawable(R.drawable.point2));

		mItemizedoverlay.addOverlay(overlayitem);

		mMapController.setCenter(point);
		mMapView.invalidate();
	}
	
	private int totalCount;
	
	/**
	 * Created as a field of the activity, so it handles messages on the UI thread; the worker
	 * reaches it through Util.sendMessage.
	 */
	public Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOWPATH:
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				showPath();

				break;
			case MSG_NO_LOCATION:
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if(mPageType == MAP_PAGETYPE_HISTROY)
					Util.showErrorAlert(GMapPath.this, getString(R.string.promt), getString(R.string.noLocationInfo));
				else
					Util.showToast(getString(R.string.noLocationInfoPleaseCheck));
				break;
			case MSG_CONNECT_ERROR:
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if(mPageType == MAP_PAGETYPE_HISTROY)
					Util.showErrorAlert(GMapPath.this, getString(R.string.promt), getString(R.string.connectError));
				else
					Util.showToast(getString(R.string.connectError));
				break;
			case MSG_CONNECT_TIMEOUT://9
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mPageType == MAP_PAGETYPE_HISTROY)
					Util.showErrorAlert(GMapPath.this, getString(R.string.promt), getString(R.string.connectTimeOut));
				else 
					Util.showToast(getString(R.string.connectTimeOut));
				break;
			case MSG_DELAY_UPDATE: // 更新跟踪时间
				// When updateText reports the interval has passed, polling pauses and a
				// follow-mode dialog is shown; otherwise the next tick is scheduled one second
				// later.
				if (!updateText(SystemClock.elapsedRealtime())) {
					// 暂停跟踪
					mPause = true;
					// 弹出确认对话框
					if(curTracker != null) {
						FollowModeDialog fd = new FollowModeDialog(GMapPath.this, curTracker.serialNumber, true);
						fd.show();
					}
				} else {
					// 每隔1s通知更新
					mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DELAY_UPDATE), 1000);
				}
				break;
			// Resumes polling with the interval carried in the message; resetting mBase restarts
			// the elapsed count at 0 while mAccSeconds keeps earlier periods.
			case MSG_CONTINUE: 
				mPause = false;
				// 重新计算时间
				mFollowInterval = msg.getData().getInt("com.renverel.whererulib.followinterval");
				mBase = SystemClock.elapsedRealtime();
				mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DELAY_UPDATE), 1000);	
				break;
			case MSG_EXIT:
				exit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Removes overlays and stops the worker before finishing; follow mode returns result code 43
	 * to the caller.
	 */
	private void doExit() {
		if (mLineOverlay != null)
			mMapView.getOverlays().remove(mLineOverlay);
		if (mItemizedoverlay != null)
			mMapView.getOverlays().remove(mItemizedoverlay);
		mCancel = true;
		if (mPageType == MAP_PAGETYPE_FOLLOW)
			setResult(43);
		finish();
	}

	// 退出对话框
	private void exit() {
		// Builds a confirmation dialog from a custom layout; only the OK button leads to doExit,
		// any other button just closes it.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.alert_confirm,
				null);
		TextView textview = (TextView) view
				.findViewById(R.id.alert_confirm_message);
		textview.setText(getString(R.string.exit_tip) );
		View.OnClickListener alertClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.alert_confirm_ok) {
					doExit();
					alert.dismiss();
				} else {
					alert.dismiss();
				}
			}
		};

		Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok);
		buttonOk.setOnClickListener(alertClickListener);

		Button buttonCancel = (Button) view
				.findViewById(R.id.alert_confirm_cancel);
		buttonCancel.setOnClickListener(alertClickListener);

		alert.setOwnerActivity(this);

		alert.show();
		alert.setContentView(view);
	}
	
	/**
	 * Converts parsed location items into map points and their display times, appending to both
	 * parallel lists.
	 */
	private void toPointList(ArrayList<LocationInfo.LocationItem> locationList) {
		// In history mode the lists are cleared once they hold 1000 or more points, e.g. after ten
		// full pages of 100 the eleventh page starts a fresh list of 100.
		if( mPageType == MAP_PAGETYPE_HISTROY ) {
			if(mPathPointList.size() >= 1000)
			{
				mPathPointList.clear();
				mPathDateTimeList.clear();
			}
		}
		
		boolean first = true;
		
		if (locationList != null) {
			for (LocationInfo.LocationItem item : locationList) {
				GLineOverlay.MyGeoPoint myGeoPoint = new GLineOverlay.MyGeoPoint();
				// For custom types any non-GPS fix counts as a cell point; otherwise the item's
				// cellPoint value of 1 marks it.
				if( Util.isCustomType(item.status) ) { // 自定义类型
					if( !Util.isGPSLocation(item.status) )
						myGeoPoint.bCellPoint = true;
					else
						myGeoPoint.bCellPoint = false;
				} else {
					if( item.cellPoint == 1)
						myGeoPoint.bCellPoint = true;
				}
				
				Point p = new Point();
				Log.d("LocationsResult", " {" + item.latitude + ", "
						+ item.longitude + " } time:"
						+ Util.timeString(item.dateTime));

				// Coordinates go through EvilTransform before being scaled to the microdegrees
				// GeoPoint needs, e.g. 39.9 degrees becomes 39900000.
				EvilTransform.EPoint ep = EvilTransform.transform(
						item.latitude, item.longitude);
				p.point = new GeoPoint((int) (ep.lat * 1E6),
						(int) (ep.lon * 1E6));

				// 开始时间设置为记录响应的第一个时间戳开始
				Time t = new Time();
				t.parse(item.dateTime);
				// In follow mode mStartTime moves to one second after the first item of each
				// batch.
				if(first && mPageType == MAP_PAGETYPE_FOLLOW) {
					mStartTime = Util.DateTimeToString(t.year-1900, t.month, t.monthDay, t.hour, t.minute, t.second+1);
					first = false;
				}
				p.dateTime = Util.timeString(item.dateTime);
				
				myGeoPoint.geoPoint = p.point;
				myGeoPoint.status = item.status;
				mPathPointList.add(myGeoPoint);
				mPathDateTimeList.add(p.dateTime);
			}
		}
	}
	
	/**
	 * Short-lived holder pairing a converted point with its formatted time inside toPointList.
	 */
	private class Point{
		public GeoPoint point;
		public String dateTime;
		Point() {
			dateTime = "";
		}
	}
	
	/**
	 * 更新已跟踪时间
	 * 
	 * @param now
	 *            当前经过时间
	 * @return 是否继续更新
	 */
	private synchronized boolean updateText(long now) {
		// Example with mFollowInterval 5: the limit is 300 seconds; at 301 elapsed seconds
		// mAccSeconds grows by 300 and false is returned without updating the text.
		long elapsedSeconds = (now - mBase) / 1000;
		long seconds = elapsedSeconds + mAccSeconds;
		Log.d(LOG_TAG, "current seconds: " + seconds + " accseconds: " + mAccSeconds);
		if (elapsedSeconds > mFollowInterval * 60) {
			mAccSeconds+=( mFollowInterval * 60);
			return false;
		}
		// Otherwise the total is shown as minutes and seconds, e.g. 300 accumulated plus 75
		// elapsed gives 6 minutes 15 seconds.
		long minute = seconds / 60;
		long second = seconds % 60;
		mTimeText.setText(getString(R.string.duration)+minute + getString(R.string.minute) + second + getString(R.string.second));
		
		return true;
	}

	/**
	 * 绘制安全区域
	 */
	private void drawFence() {
		// A fence overlay is added only when the tracker has its fence enabled, centred on the
		// fence coordinates scaled to microdegrees.
		if (curTracker != null) {
			if (curTracker.fenceOn) {
				// 参数类型：(纬度*1e6,经度*1e6)
				GeoPoint centerPoint = new GeoPoint(
						(int) (curTracker.fenceLatitude * 1E6),
						(int) (curTracker.fenceLongitude * 1E6));

				mMapView.getOverlays().add(new GFenceOverlay(centerPoint, curTracker.fenceRadius, curTracker.enterFenceAlarm,
						GMapPath.this, true));
			}
		}
	}
	
	// 定义消息常量
	// 成功的消息
	private final static int MSG_SHOWPATH = 7;
	// 失败的消息
	private final static int MSG_NO_LOCATION = 29;
	/**
	 * Each message code is distinct so handleMessage can tell the cases apart.
	 */
	private final static int MSG_CONNECT_ERROR = 10;
	
	// 跟踪模式下的消息
	private final static int MSG_DELAY_UPDATE = 35;
	/**
	 * MSG_EXIT opens the same exit confirmation as the back button in follow mode.
	 */
	private final static int MSG_EXIT = 45;
	private final static int MSG_CONNECT_TIMEOUT = 9;
	private final static int MSG_CONTINUE = 44;
}
