/*
 * Shows a tracker's locations on a Baidu map, either as a history path loaded page by page or as a
 * live follow that polls the server every ten seconds. getPath hands GetPathRunnable to a
 * single-thread executor, which runs HistoryPath or following; both call httpGetData, which parses
 * each response into mPathLocationList and posts numbered messages to mHandler. On the UI thread
 * the handler dismisses the progress dialog, reports errors, and draws the markers, trail and
 * fence. The volatile mCancel and mPause flags are how the UI side stops or holds the worker
 * loops. In follow mode a one-second tick updates the elapsed-time text and pauses polling once
 * the interval runs out, until message 44 starts it again.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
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
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.LocationInfo;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class MapPath extends Activity {
	private static final String LOG_TAG = "MapPath";

	public static final int MAP_PAGETYPE_FOLLOW = 0;
	public static final int MAP_PAGETYPE_HISTROY = 1;

	private MapView mMapView = null; // 地图View
	private BaiduMap mBaiduMap = null;
	private BitmapDescriptor quanDesc, cellPointDesc, centerDesc;
	private ArrayList<MyLocationPoint> mPathLocationList = null;
	private TextView mTimeText = null;
	private MyProgressDialog mProgressDialog = null;
	/**
	 * Written on the UI thread and read by the worker loop, hence volatile; once true, httpGetData
	 * returns 1 at its next check and the loops end.
	 */
	private volatile boolean mCancel = false;
	/**
	 * Set when a follow period ends; following skips its requests until message 44 clears it.
	 */
	private volatile boolean mPause = false;
	private boolean mGPSOpened = false; // this screen turned GPS on

	private int mPageType = MAP_PAGETYPE_FOLLOW;

	private SpotContainer.Tracker curTracker = null;

	private String mStartTime = "";
	/**
	 * Start location id of the last follow response that was drawn, so an unchanged response can
	 * be skipped.
	 */
	private long mCurLocationId = -1;

	private String mEndTime = "";
	/**
	 * Stays true until a response yields at least one point; it decides when totalCount is taken
	 * and whether an empty result is reported.
	 */
	private boolean mFirst = true;

	/**
	 * mBase is the elapsedRealtime at the start of the current follow period; mAccSeconds is the
	 * sum of earlier finished periods, so the shown time keeps counting across restarts.
	 */
	private long mBase = 0;
	private long mAccSeconds = 0;

	/**
	 * These three hold values from the latest parsed response, and HistoryPath reads count and
	 * endLocationId to page on.
	 */
	private int allMatchCount = 0;
	private int count = 0;

	private long endLocationId = -1;
	/**
	 * Length of one follow period in minutes, checked against elapsed seconds in updateText; it
	 * does not set the ten-second poll delay.
	 */
	private int mFollowInterval = 5;// 5 minute
	private int totalCount;
	private boolean isIncludeBSInPath = false;

	private Button mBackButton = null;
	
	private ExecutorService executorService;
	
	/**
	 * Opens a popup with the detail text that showPath stored in the marker's extras; clicking the
	 * popup or the map hides it.
	 */
	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		public boolean onMarkerClick(Marker marker) {
			TextView location = new TextView(getApplicationContext());
			location.setBackgroundResource(R.drawable.popviewbg);
			location.setPadding(8, 8, 8, 8);
			location.setText(marker.getExtraInfo().getString("com.renverel.whererulib.locationdetail"));
			// 将marker所在的经纬度的信息转化成屏幕上的坐标
			LatLng ll = marker.getPosition();
			// The position goes to screen pixels, moves 45 pixels up so the popup sits above the
			// icon, and is turned back into a map coordinate.
			Point p = mBaiduMap.getProjection().toScreenLocation(ll);
			p.y -= 45;
			LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
			// 为弹出的InfoWindow添加点击事件
			InfoWindow infoWindow = new InfoWindow(location, llInfo,
					new InfoWindow.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick() {
							mBaiduMap.hideInfoWindow();
						}
					});
			// 显示InfoWindow
			mBaiduMap.showInfoWindow(infoWindow);
			// Returning true marks the click as handled.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mappath);
		
		executorService = Executors.newSingleThreadExecutor();
		mMapView = (MapView)findViewById(R.id.mappath_mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0f));
		mBaiduMap.setOnMarkerClickListener(markerClickListener);
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}
		});
		quanDesc = BitmapDescriptorFactory.fromResource(R.drawable.middle_point);
		cellPointDesc = BitmapDescriptorFactory.fromResource(R.drawable.cellpoint);
		centerDesc = BitmapDescriptorFactory.fromResource(R.drawable.point2);
		mPathLocationList = new ArrayList<MyLocationPoint>();
		mTimeText = (TextView) findViewById(R.id.mappath_text_time);
		mBackButton = (Button) findViewById(R.id.mappath_button_back);
		mBackButton.setOnClickListener(listener);
		// The tracker is found by the serial passed in the intent; when none is found, nothing is
		// loaded or drawn.
		curTracker = TrackerPool.get(getIntent().getExtras().getString(
				"com.renverel.whererulib.trackerserial"));
		mPageType = getIntent().getIntExtra("com.renverel.whererulib.pageType", MAP_PAGETYPE_FOLLOW);
		if (mPageType == MAP_PAGETYPE_HISTROY) {
			// The plain time strings go into the history query, and the "View" strings are only
			// shown to the user.
			String start = getIntent().getStringExtra("com.renverel.whererulib.startTime");
			String end = getIntent().getStringExtra("com.renverel.whererulib.endTime");
			String startView = getIntent().getStringExtra("com.renverel.whererulib.startTimeView");
			String endView = getIntent().getStringExtra("com.renverel.whererulib.endTimeView");
			this.mStartTime = start;
			this.mEndTime = end;
			mTimeText.setText(getString(R.string.startTime) + ": " + startView
					+ "\n" + getString(R.string.endTime) + ": " + endView);

			isIncludeBSInPath = getIntent().getBooleanExtra("com.renverel.whererulib.includeBasestation", false);
			MobclickAgent.onEvent(this, "queryHistorylocations");
		} else {
			mFollowInterval = getIntent().getIntExtra(
					"com.renverel.whererulib.followinterval", 5);
			Log.d(LOG_TAG, "init interval: " + mFollowInterval);
			Time time = new Time();
			time.setToNow();
			this.mStartTime = Util.getCurrentUtcTime();
			Log.d(LOG_TAG, "follow start time : " + this.mStartTime);
			// Elapsed time is measured from here, and the first tick is posted one second later to
			// drive the timer.
			mBase = SystemClock.elapsedRealtime();
			updateText(mBase);
			// start updating the elapsed time
			mHandler.sendMessageDelayed(Message.obtain(mHandler, 35), 1000);

		}
		if (curTracker != null) {
			getPath();
			drawFence();
		}
		WhereRUApplication.getApplication().addActivity(this);
	}

	protected void onResume() {
		mMapView.onResume();
		// True only when GPS was off on entry, so onPause switches off just what this screen
		// switched on.
		mGPSOpened = !Util.isGPSEnable(MapPath.this);
		if (mGPSOpened) {
			Util.toggleGPS(MapPath.this);
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		if (mGPSOpened && Util.isGPSEnable(MapPath.this)) {
			Util.toggleGPS(MapPath.this);
		}
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		if (mPageType == MAP_PAGETYPE_FOLLOW) {
			// Removes pending ticks so the handler no longer reschedules itself or updates views
			// after destruction.
			mHandler.removeMessages(35);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Stops the worker loop at its next mCancel check; following may still be sleeping for up
		// to ten seconds first.
		mCancel = true;
		mBaiduMap.clear();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
		// shutdown() stops new tasks but does not interrupt the running one, which is left to end
		// through mCancel.
		executorService.shutdown();
	}
	
	@Override
	public void onBackPressed() {
		// History pages close at once, while follow mode asks for confirmation through exit().
		if (mPageType == MAP_PAGETYPE_HISTROY) {
			mBaiduMap.clear();
			mCancel = true;
			super.onBackPressed();
		}else {
			exit();
		}
	}

	private class GetPathRunnable implements Runnable {
		@Override
		public void run() {
			// Clears any earlier cancel so this run starts fresh.
			mCancel = false;
			if (mPageType == MAP_PAGETYPE_HISTROY) {
				HistoryPath();
			} else {
				following();
			}
		}
	}

	private void getPath() {
		if (mPageType == MAP_PAGETYPE_HISTROY) {
			mProgressDialog = new MyProgressDialog(this, R.string.gettingHistroyLocationPleaseWaiting);
			mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
						@Override
						public void onCancel() {
							// The progress dialog's cancel only sets the flag, which httpGetData
							// checks between network steps.
							mCancel = true;
						}
					});
			mProgressDialog.show();
		}
		executorService.submit(new GetPathRunnable());
	}

	private void following() {
		// Poll delay in milliseconds, fixed whatever the follow interval is.
		int interval = 10000;
		while (!mCancel) {
			if (mPause) {
				continue;
			}

			if (curTracker == null) {
				break;
			}

			String url = "http://api.lbs.example:80/lbs/rest"
					+ "/trackers/" + curTracker.trackerID + "/locations.json";
			// A result of 2, which includes a non-OK HTTP status in follow mode, keeps polling;
			// only 1 ends it.
			int ret = httpGetData(url, true);
			if (1 == ret) {
				// an error or a cancel: stop following, otherwise
				// continue following
				break;
			}
			try {
				// An interrupt during the wait also ends following.
				Thread.sleep(interval);
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * Pages through history. The first request uses the time range, and each later one starts from
	 * the endLocationId of the last response. With totalCount 250, the requests ask for 100, 100
	 * and then 50, and message 7 draws the path once accCount reaches 250.
	 */
	private void HistoryPath() {
		int perPage = 100;
		int accCount = 0;
		while (curTracker != null) {
			String url = "http://api.lbs.example:80/lbs/rest" + "/trackers/" + curTracker.trackerID + "/locations.json?type=android";
			if (endLocationId == -1) {
				url += "&startTime=" + mStartTime + "&endTime=" + mEndTime + "&num=" + perPage;
			} else {
				url += "&endLocationID=" + endLocationId + "&num=" + perPage;
			}
			int ret = httpGetData(url, false);
			if (1 == ret) {
				// an error or a cancel: stop loading
				break;
			}

			accCount += count;
			// The page size shrinks to what remains, capped at 100.
			perPage = totalCount - accCount;
			if (perPage > 100) {
				perPage = 100;
			}
			if (accCount >= totalCount) {
				// The path is drawn only after the last page, not page by page.
				Util.sendMessage(mHandler, 7, null);
				break;
			}
		}
	}

	// return value
	// 1: abort (error or cancel)
	// 2: request handled, may go on

	private int httpGetData(String url, boolean actionFollowing) {
		Log.d(LOG_TAG, "url: " + url);

		HttpGet get = LBSHttpRequest.getHttpGet(url);
		if (mCancel) {
			return 1;
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(get);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(mHandler, 9, null);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(mHandler, 10, null);
			return 1;
		}

		if (mCancel) {
			return 1;
		}
		int code = httpResponse.getStatusLine().getStatusCode();
		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			if (!mCancel) {
				Util.sendMessage(mHandler, 10, null);
			}
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			if (!mCancel) {
				Util.sendMessage(mHandler, 10, null);
			}
			return 1;
		}
		Log.d(LOG_TAG, "httpcode:" + code + "; response:" + ret);
		if (code != HttpStatus.SC_OK) {
			Bundle data = new Bundle();
			// The server's error code is parsed from the body and sent with message 10.
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			if (mCancel) {
				return 1;
			}
			Util.sendMessage(mHandler, 10, data);
			// In follow mode a bad status is reported but polling goes on; in history mode loading
			// stops.
			if (actionFollowing) {
				return 2;
			} else {
				return 1;
			}
		} else {
			if (mCancel) {
				return 1;
			}
			LocationsResult lRes = new LocationsResult(curTracker.trackerType, ret);
			lRes.Parse();
			allMatchCount = lRes.getAllMatchCount();
			count = lRes.getCount();
			endLocationId = lRes.getEndLocationId();

			Log.d(LOG_TAG, "all: " + allMatchCount + " count: " + count + " endId:" + endLocationId);
			if (mFirst) {
				// The history page loop runs until it reaches the match count from the first
				// response, and later responses do not change it.
				totalCount = allMatchCount;
			}

			// Once something is drawn, a follow response with the same start location id holds
			// nothing new and is skipped without redrawing.
			if (actionFollowing && !mFirst
					&& mCurLocationId == lRes.getStartLocationId()) {
				return 2;
			} else {
				toLatLngList(lRes.getLocationsList());
				if (mCancel) {
					return 1;
				}

				// The check is on the whole accumulated list, not just this response.
				if (mPathLocationList.size() > 0) {
					if (actionFollowing) {
						mCurLocationId = lRes.getStartLocationId();
						Util.sendMessage(mHandler, 7, null);
					}
					mFirst = false;
					Log.d(LOG_TAG, "MSG_RECEIVED_LOCATIONINFO");
				} else if (actionFollowing || (!actionFollowing && mFirst)) {
					Log.d(LOG_TAG, "No locations");
					Util.sendMessage(mHandler, 29, null);
					Log.d(LOG_TAG, "MSG_NO_LOCATION");
					return 2;
				}
				return 2;
			}
		}
	}

	/**
	 * Draws one marker per point and stores its display text, then pans to the last point and
	 * draws the trail.
	 */
	private void showPath() {
		if (mPathLocationList == null || mPathLocationList.size() < 1) {
			Util.showToast(getString(R.string.noLocationInfoPleaseCheck));
			return;
		}

		if (mPageType == MAP_PAGETYPE_FOLLOW) {
			// Follow mode redraws the whole list on each update, so the old overlays are cleared
			// and the fence redrawn first.
			mBaiduMap.clear();
			drawFence();
		}
		for (int i = 0; i < mPathLocationList.size(); i++) {
			BitmapDescriptor bmdesc = quanDesc;
			// The last point gets the current-position icon even when it is a base station point.
			if (i == mPathLocationList.size() - 1) {
				bmdesc = centerDesc;
			} else if (mPathLocationList.get(i).bCellPoint) {
				bmdesc = cellPointDesc;
			}

			Marker mark = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(mPathLocationList.get(i).loc).icon(bmdesc));

			String tp = mPathLocationList.get(i).strTime;
			tp = tp + "\r\n";
			// Status and GPS/base-station text are added only for statuses that Util.isCustomType
			// accepts; otherwise the popup shows the time alone.
			if (Util.isCustomType(mPathLocationList.get(i).status)) {
				if (Util.isMoving(mPathLocationList.get(i).status)) {
					tp += getString(R.string.status_moving);
				} else if (Util.isQuiet(mPathLocationList.get(i).status)) {
					tp += getString(R.string.status_quiet);
				} else if (Util.isClosing(mPathLocationList.get(i).status)) {
					tp += getString(R.string.status_closed);
				}
				if (Util.isGPSLocation(mPathLocationList.get(i).status)) {
					tp += "   " + getString(R.string.gps_location_desc);
				} else {
					tp += "   " + getString(R.string.base_location_desc);
				}
			}
			Bundle minfo = new Bundle();
			minfo.putString("com.renverel.whererulib.locationdetail", tp);
			mark.setExtraInfo(minfo);
		}

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mPathLocationList
				.get(mPathLocationList.size() - 1).loc);
		mBaiduMap.animateMapStatus(u);
		drawTrail();
	}

	/**
	 * Joins neighbouring points with 10-pixel lines. Follow mode always includes base station
	 * points. History mode honours the includeBasestation extra.
	 */
	private void drawTrail() {
		boolean isIncludeBaseStationInPath = true;
		if (mPageType == MAP_PAGETYPE_FOLLOW) {		
			isIncludeBaseStationInPath = true;
		}else {
			isIncludeBaseStationInPath = isIncludeBSInPath;
		}
		int i = 0;
		// Segments start before the last point, since each one needs a following point.
		while (i < mPathLocationList.size()
				&& i != mPathLocationList.size() - 1) {
			if (!isIncludeBaseStationInPath && mPathLocationList.get(i).bCellPoint) {	
				i++;
				continue;
			}
			List<LatLng> line = new ArrayList<LatLng>();
			line.add(mPathLocationList.get(i).loc);
			int lineColor;
			if (!isIncludeBaseStationInPath) {
				// connect to the next GPS point, skipping base station points
				int n = -1;
				for (int j = i + 1; j < mPathLocationList.size(); j++) {
					if (!mPathLocationList.get(j).bCellPoint) {
						n = j;
						break;
					}
				}
				if (n == -1) {
					// No later GPS point remains, so no more segments can be drawn.
					return;
				}
				line.add(mPathLocationList.get(n).loc);
				lineColor = 0x880000FF;
				i = n;
			} else {
				line.add(mPathLocationList.get(i + 1).loc);
				// With base stations included, any segment touching one uses the other colour.
				if (mPathLocationList.get(i).bCellPoint
						|| mPathLocationList.get(i + 1).bCellPoint) {
					lineColor = 0x88F80000;
				} else {
					lineColor = 0x880000FF;
				}
				i++;
			}
			mBaiduMap.addOverlay(new PolylineOptions().width(10).color(lineColor).points(line));
		}
	}

	private void doExit() {
		mBaiduMap.clear();
		mCancel = true;
		if (mPageType == MAP_PAGETYPE_FOLLOW) {
			// Only follow mode reports result code 43 to the caller.
			setResult(43);
		}
		finish();
	}
	
	/**
	 * The back button follows the same rules as onBackPressed.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPageType == MAP_PAGETYPE_HISTROY) {
				mBaiduMap.clear();
				mCancel = true;
				MapPath.this.finish();
			}else {
				exit();
			}
		}
	};
	
	private void exit() {
		AlertDialog alert = new AlertDialog.Builder(MapPath.this).create();
		LayoutInflater factory = LayoutInflater.from(MapPath.this);
		View view = factory.inflate(R.layout.alert_confirm, null);

		TextView textview = (TextView) view
				.findViewById(R.id.alert_confirm_message);
		textview.setText(getString(R.string.exit_tip));

		// OK and cancel share this listener and are told apart by view id; only OK calls doExit.
		View.OnClickListener alertClickListener = new View.OnClickListener() {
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

		alert.setOwnerActivity(MapPath.this);
		alert.show();
		alert.setContentView(view);
	}

	/**
	 * One drawable point: loc is already in Baidu map coordinates, status keeps the raw flags,
	 * strTime is display text, and bCellPoint marks a base station fix.
	 */
	private static class MyLocationPoint {
		public LatLng loc;
		public long status;
		public String strTime;
		public boolean bCellPoint = false;
	}

	/**
	 * Converts parsed items into map points and appends them. In history mode the list is emptied
	 * first once it holds 1000 or more points, so at most the points since the last clear are
	 * drawn.
	 */
	private void toLatLngList(ArrayList<LocationInfo.LocationItem> locList) {
		if (mPageType == MAP_PAGETYPE_HISTROY
				&& mPathLocationList.size() >= 1000) {
			mPathLocationList.clear();
		}

		boolean first = true;
		if (locList != null) {
			for (LocationInfo.LocationItem location : locList) {
				MyLocationPoint mlp = new MyLocationPoint();
				// For statuses that Util.isCustomType accepts, a base station fix is one without
				// the GPS flag; otherwise the item's cellPoint field must equal 1.
				if (Util.isCustomType(location.status)) {
					if (!Util.isGPSLocation(location.status)) {
						mlp.bCellPoint = true;
					} else {
						mlp.bCellPoint = false;
					}
				} else {
					if (location.cellPoint == 1) {
						mlp.bCellPoint = true;
					}
				}
				CoordinateConverter converter = new CoordinateConverter();
				// The raw coordinates are taken as GPS and converted to Baidu map coordinates
				// before being drawn.
				converter.from(CoordinateConverter.CoordType.GPS);
				converter.coord(new LatLng(location.latitude, location.longitude));
				mlp.loc = converter.convert();

				Time time = new Time();
				time.parse(location.dateTime);
				// In follow mode the first item's time, converted to UTC, replaces mStartTime.
				if (first && mPageType == MAP_PAGETYPE_FOLLOW) {
					mStartTime = Util.timeToUtcTime(time);
					first = false;
				}

				mlp.status = location.status;
				mlp.strTime = Util.timeString(location.dateTime);
				mPathLocationList.add(mlp);
			}
		}
	}
	
	/**
	 * Updates the duration text and returns false once the current period is over. With a 5-minute
	 * interval, a count of 125 seconds shows as 2 minutes 5 seconds. At 301 seconds, 300 is added
	 * to mAccSeconds and false is returned. After a restart the count then resumes from 5 minutes.
	 */
	private synchronized boolean updateText(long now) {
		long seconds = (now - mBase) / 1000;
		long seccmp = seconds;
		seconds += mAccSeconds;
		Log.d(LOG_TAG, "current seconds: " + seconds + " accseconds: " + mAccSeconds);
		boolean ret = true;
		// Only the time of the current period is compared, so earlier periods do not end it early.
		if (seccmp > (mFollowInterval) * 60) {
			this.mAccSeconds += mFollowInterval * 60;
			ret = false;
		} else {
			long minute = seconds / 60;
			long second = seconds % 60;
			mTimeText.setText(getString(R.string.duration) + minute + getString(R.string.minute) + second + getString(R.string.second));
		}
		return ret;
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// When the period ends, polling pauses and FollowModeDialog is shown; ticks stop until
			// message 44 sets a new interval and resets mBase.
			case 35: // elapsed time tick
				if (!updateText(SystemClock.elapsedRealtime())) {
					mPause = true;
					if (curTracker != null) {
						FollowModeDialog fdilg = new FollowModeDialog(MapPath.this, curTracker.serialNumber, true);
						fdilg.show();
					}
				} else {
					mHandler.sendMessageDelayed(Message.obtain(mHandler, 35), 1000);
				}
				break;
			case 44: // follow started again
				mPause = false;
				mFollowInterval = msg.getData().getInt("com.renverel.whererulib.followinterval");
				mBase = SystemClock.elapsedRealtime();
				mHandler.sendMessageDelayed(Message.obtain(mHandler, 35), 1000);
				break;
			case 45: // exit requested
				exit();
				break;
			case 7: // locations received
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				showPath();
				break;
			case 9: // connect timeout
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// History errors get a dialog because loading has stopped; follow mode uses a
				// toast as polling goes on.
				if (mPageType == MAP_PAGETYPE_HISTROY) {
					Util.showErrorAlert(MapPath.this,
							getString(R.string.promt),
							getString(R.string.connectTimeOut));
				} else {
					Util.showToast(getString(R.string.connectTimeOut));
				}
				break;
			case 10: // network or server error
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mPageType == MAP_PAGETYPE_HISTROY) {
					Util.showErrorAlert(MapPath.this,
							getString(R.string.promt),
							getString(R.string.connectError));
				} else {
					Util.showToast(getString(R.string.connectError));
				}
				break;
			case 29: // no location
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mPageType == MAP_PAGETYPE_HISTROY) {
					Util.showErrorAlert(MapPath.this,
							getString(R.string.promt),
							getString(R.string.noLocationInfo));
				} else {
					Util.showToast(getString(R.string.noLocationInfoPleaseCheck));
				}
				break;
			}
		}
	};

	/**
	 * Draws the tracker's circular fence only when it is switched on, in another colour when
	 * enterFenceAlarm is set. The stored centre is used as is, with no coordinate conversion.
	 */
	private void drawFence() {
		if (curTracker != null && curTracker.fenceOn) {
			int fenceColor = 0x0F0033CC;
			int fenceInColor = 0xFF0000FF;
			if (curTracker.enterFenceAlarm) {
				fenceInColor = 0xFFFF0000;
				fenceColor = 0x0FCC0033;
			}
			LatLng llCircle = new LatLng(curTracker.bdFenceLat,  curTracker.bdFenceLon);
			OverlayOptions ooCircle = new CircleOptions().fillColor(fenceColor).center(llCircle).stroke(new Stroke(3, fenceInColor)).
					radius((int)curTracker.fenceRadius);
			mBaiduMap.addOverlay(ooCircle);
		}
	}
}
