/*
 * Shows one tracker's detail page: its name, number, last stored location with a status line and a
 * reverse-geocoded address, a battery icon, and a list of operations whose rows depend on the
 * tracker's type and on whether the user owns it or only receives it as a share. onCreate looks
 * the tracker up in TrackerPool by the serial in the launching intent and may start a server
 * polling thread; onResume reloads the newest stored record and redraws. Network and database work
 * runs on worker threads that post numbered messages to mHandler, which makes the view changes on
 * the main thread. The mCancel flag, mProgressDialog and curTracker are shared by those threads,
 * the handler and the dialogs, and battery, GPS and mute broadcasts are relayed into the same
 * handler.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LocationsResult;
import com.renverel.whererulib.tools.LocationInfo;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching intent to carry a bundle extra under "com.renverel.whererulib.spotPage"
 * holding the tracker serial, plus an optional boolean that asks for server polling on open.
 */
public class SpotPage extends Activity {
	private static final String LOG_TAG = "SpotPage";
	
	/**
	 * Keys of each row map built by getData; refreshOperationList pairs them, in this order, with
	 * the four view ids of the row layout.
	 */
	private final String OPERATION_IMG = "operationImg";
	private final String OPERATION_TITLE = "operationTitle";
	private final String OPERATION_DESC = "operationDesc";
	private final String OPERATION_TIPS = "operationTips";

	/**
	 * delete() sets mOperationType to DELETE, and operationTimeout shows the follow-failure text
	 * only when the type equals FOLLOW; any other value gets the delete-failure text.
	 */
	private final int OPERATIONTYPE_DELETE = 1;
	private final int OPERATIONTYPE_FOLLOW = 2;

	/**
	 * Row positions of the operations, reassigned by getData each time the list is rebuilt. A row
	 * not built for this tracker leaves its field at its previous or default value, and
	 * onItemClick tests the fields in a fixed order, so the first field that matches the tapped
	 * position wins.
	 */
	private int LI_TRACKOBJECT; // 定位
	private int LI_TRACKING; // 跟随
	private int LI_FENCE; // 围栏
	private int LI_HISTORY; // 历史追踪
	private int LI_MODE; // 模式设置
	private int LI_CONTACTS; // SOS设置
	private int LI_GPS; // GPS设置
	private int LI_MUTE; // 静音（震动）设置
	private int LI_DELETE; // 删除设备
	private int LI_CANCEL_SHARE; // 取消接收分享
		
	/**
	 * Arrow labels that show when the list has rows above the first visible one or below the last
	 * visible one.
	 */
	private TextView mSpotpageUparrow, mSpotpageDownarrow;
	private ListView mOperationList;

	private FrameLayout framelayout;

	public static final int FOLLOWTYPE_REALTIME = 0; // 实时
	public static final int FOLLOWTYPE_HISTROY = 1; // 历史

	/**
	 * Follow interval passed to the path page; message 27 overwrites it, and 5 is used only if
	 * viewFollow runs before any such message.
	 */
	private int mFollowInterval = 5;
	private boolean mFollowWaiting;

	private TextView mSpotName = null;
	private TextView mSpotNumber = null;
	private TextView mLastLocationTime = null;
	private TextView mLastLocationStatus = null;
	private TextView mLastLocationAddress = null;
	private TextView mSpotPhoneNumber = null;

	private LinearLayout mLocationInfo = null, mWaitingLinear = null;
	private ImageView mHeadImage = null, mSettingImage, mBatteryImage;
	private Button mButtonShare = null;
	private Button mButtonRefreshLocation = null;
	
	/**
	 * Index of the last row built by getData, compared with the last visible position to show the
	 * down arrow. For example, an owned tracker-type device whose manufacturer check fails gets
	 * eight rows (location, history, fence, follow, mode, SOS, GPS, delete), so mMaxPos is 7.
	 */
	private int mMaxPos = 0;
	/**
	 * Shared by every worker flow; each success or failure case in mHandler dismisses it and sets
	 * it to null, so a later flow always starts a fresh dialog.
	 */
	private MyProgressDialog mProgressDialog = null;
	/**
	 * Cancelled and cleared on progress cancel, on follow start (message 27) and in onDestroy.
	 */
	private Timer mTimer = null;
	private SpotContainer.Tracker curTracker = null;
	/**
	 * First visible row saved when scrolling stops and restored after each adapter rebuild, so
	 * refreshing the list does not jump back to the top.
	 */
	private int mCurListPos = 0;

	/**
	 * Raw coordinates of the last stored record. Starting at 0.0 means the first record read
	 * differs from them (unless it is exactly 0,0), so getTopLocation always geocodes once.
	 */
	private double mLatitude = 0.0, mLongitude = 0.0;
	/**
	 * Status of the last stored record; stays -1 until a record is read, and is passed to the
	 * fence page for map type 2.
	 */
	private long mLocStatus = -1;
	/**
	 * Coordinates converted for the map SDK; only filled when map type is 1, and used by
	 * MapLocation and MapFence.
	 */
	private double mBDLatitude = 0.0, mBDLongitude = 0.0;
	/**
	 * Fence radius passed to the fence pages; this class only ever passes this initial value.
	 */
	private double mRadius = 1000.0;

	/**
	 * Written by the getTopLocation worker thread and read by setText on the main thread once
	 * message 150 arrives.
	 */
	private String mStrAddress = "";
	private String mStrStatus = "";
	private String mStrUpdateTime = "";
	/**
	 * Status of the newest location, from the stored record or from the first entry of a poll;
	 * message 7 picks the battery icon from it.
	 */
	private long mStatus;

	/**
	 * Created only when map type is 1, and onDestroy destroys it under the same condition; other
	 * map types get addresses through the handler instead.
	 */
	GeoCoder mBaiduGeoSearch = null;
	Timer mLocationTimer = null;
	private Thread mThread = null;
	private Thread mLocationThread = null;

	/**
	 * Volatile because the main thread sets it (back, destroy, progress cancel) while worker loops
	 * read it between network steps.
	 */
	private volatile boolean mCancel = false;
	private int mOperationType = 0;

	/**
	 * Pause in milliseconds between server polls, set in onCreate. For example, drive mode gives
	 * 60 * 1000 = 60000, and a phone tracker gets 600000 (ten minutes).
	 */
	private int locationInteval = 10000;
	private int curLocationLat = 0;
	private int curLocationLon = 0;
	/**
	 * Makes onResume post message 170 (the share guide) only the first time the page is shown.
	 */
	private boolean isFirstShow = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it is registered even when the tracker
	 * lookup fails, so the unregister call always has a registration to match.
	 */
	private LBSFollowingPermissionReceiver mFollowingPermissionReceiver = null;

	/**
	 * Set by result code 43; the next broadcast is then swallowed by the receiver, which also
	 * clears the flag.
	 */
	private boolean mMapPathBack = false;

	/**
	 * Binds the views, resolves curTracker and the polling interval, and may start polling. If the
	 * pool has no tracker for the serial, the activity finishes without registering itself with
	 * the application.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotpage);
		// Map type 1 uses the SDK geocoder, whose reverse-geocode callbacks post messages 30 or
		// 38; other map types resolve addresses in getTopLocation through the handler.
		if (WhereRUApplication.getApplication().getMapType() == 1) {
			mBaiduGeoSearch = GeoCoder.newInstance(); // 搜索模块，也可去掉地图模块独立使用
			mBaiduGeoSearch
					.setOnGetGeoCodeResultListener(baiduGeoCodeResultListener);
		}

		mFollowingPermissionReceiver = new LBSFollowingPermissionReceiver();
		registerFollowingPermissionReceiver();

		mSpotName = (TextView) findViewById(R.id.spotpage_text_name);
		mSpotName.setOnClickListener(clickListener);
		mSpotNumber = (TextView) findViewById(R.id.spotpage_text_number);
		mLastLocationTime = (TextView) findViewById(R.id.last_location_time);
		mLastLocationStatus = (TextView) findViewById(R.id.last_location_status);
		mLastLocationAddress = (TextView) findViewById(R.id.last_location_address);
		mSpotPhoneNumber = (TextView) findViewById(R.id.spotpage_phone_number);
		
		mSpotpageDownarrow = (TextView) findViewById(R.id.spotpage_downarrow);
		mSpotpageUparrow = (TextView) findViewById(R.id.spotpage_uparrow);
		mOperationList = (ListView) findViewById(R.id.spotpage_listview_operation);
		
		mLocationInfo = (LinearLayout) findViewById(R.id.spotpage_linear_locationInfo);
		mWaitingLinear = (LinearLayout) findViewById(R.id.spotpage_linear_getLocation);
		mHeadImage = (ImageView) findViewById(R.id.spotpage_image_head);
		mSettingImage = (ImageView) findViewById(R.id.spotpage_personal_setting);
		mHeadImage.setOnClickListener(clickListener);
		mSettingImage.setOnClickListener(clickListener);
		mBatteryImage = (ImageView) findViewById(R.id.spotpage_image_battery);
		mButtonShare = (Button) findViewById(R.id.spotpage_share);
		mButtonShare.setOnClickListener(clickListener);
		mButtonRefreshLocation = (Button) findViewById(R.id.spotpage_newlocation);
		mButtonRefreshLocation.setOnClickListener(clickListener);

		Bundle bundle = getIntent().getBundleExtra("com.renverel.whererulib.spotPage");
		curTracker = TrackerPool.get(bundle.getString("com.renverel.whererulib.trackerserial"));
		if (curTracker == null) {
			finish();
		} else {
			// Shared trackers hide the settings icon; the click listener also checks ownership, so
			// a tap on the name does nothing for them either.
			if (curTracker.ownerType == SpotContainer.TRACKER_SHARED) {
				mSettingImage.setVisibility(View.INVISIBLE);
			}

			boolean update = bundle.getBoolean("com.renverel.whererulib.getLocation", false);
			// Phone trackers poll every ten minutes. Device modes give seconds that are scaled to
			// milliseconds afterwards, e.g. walk mode 3 * 60 = 180 becomes 180000, and a custom
			// interval of 30 becomes 30000.
			if (curTracker.trackerType == SpotContainer.SPOT_TYPE_ANDROID || curTracker.trackerType == SpotContainer.SPOT_TYPE_IOS) { // 基站设备，或者本手机
				locationInteval = 600000;
			} else {
				int mode = curTracker.mode;
				if (mode == SpotContainer.SPOT_MODE_WALK) {
					locationInteval = 3 * 60;
				} else if (mode == SpotContainer.SPOT_MODE_DRIVE) {
					locationInteval = 60;
				} else if (mode == SpotContainer.SPOT_MODE_FAST) {
					locationInteval = 60;
				} else {
					locationInteval = curTracker.interval;
				}
				locationInteval = locationInteval * 1000;
			}
			// When polling is asked for, the waiting panel replaces the info panel. A good poll
			// posts 7, which reloads the just-saved record; a failed poll posts 29, which shows
			// the info panel again.
			if (update == true) {
				mLocationInfo.setVisibility(View.GONE);
				mWaitingLinear.setVisibility(View.VISIBLE);
				getLocation();
			} else {
				mLocationInfo.setVisibility(View.VISIBLE);
				mWaitingLinear.setVisibility(View.GONE);
			}

			mOperationList.setOnItemClickListener(listener);
			mOperationList.setOnScrollListener(scrollListener);

			// Initial battery icon taken from the pool's status; messages 7, 47 and 48 change it
			// later.
			if (Util.isLowBattery(curTracker.status)) {
				mBatteryImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.batterylow));
			} else {
				mBatteryImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.batterynormal));
			}
			
			WhereRUApplication.getApplication().addActivity(this);
		}
	}

	/**
	 * One receiver handles all five actions; onReceive ignores the following-permission action and
	 * maps the others to handler messages.
	 */
	private void registerFollowingPermissionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renverel.following_permission");
		filter.addAction("com.renverel.lowerbattery");
		filter.addAction("com.renverel.normalbattery");
		filter.addAction("com.renverel.gps_state_changed");
		filter.addAction("com.renverel.mute_state_changed");
		registerReceiver(mFollowingPermissionReceiver, filter);
	}

	private int getListMaxPos() {
		return mMaxPos;
	}

	/**
	 * Stops polling through mCancel and calls Util.toggleGPS only while GPS is on, mirroring
	 * onResume, which calls it only while GPS is off.
	 */
	public void onBackPressed() {
		mFollowWaiting = false;
		mCancel = true;
		if (Util.isGPSEnable(this)) {
			Util.toggleGPS(this);
		}
		super.onBackPressed();
	}

	/**
	 * Redraws at once with the strings already held, while the getTopLocation thread posts 150 to
	 * redraw again once fresh data is in. Shared trackers lose the share button here as well.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计
		if (curTracker == null) {
			finish();
		} else {
			Log.d(LOG_TAG, "name: " + curTracker.name + " ownerType: " + curTracker.ownerType);
			if (curTracker.ownerType == SpotContainer.TRACKER_SHARED) {
				mButtonShare.setVisibility(View.INVISIBLE);
			}

			// The stored sticker bytes are decoded and given rounded corners of radius 10; an
			// empty or missing sticker leaves the layout's default image.
			if (curTracker.trackerSticker != null && curTracker.trackerSticker.length > 0) {
				Bitmap bmpRound = Util.toRoundCorner(BitmapFactory.decodeByteArray(
						curTracker.trackerSticker, 0, curTracker.trackerSticker.length), 10);
				mHeadImage.setImageBitmap(bmpRound);
			}

			if (!(Util.isGPSEnable(this))) {
				Util.toggleGPS(this);
			}
			refreshOperationList();
			getTopLocation();
			setText();
			if (isFirstShow) {
				isFirstShow = false;
				Util.sendMessage(mHandler, 170, null);
			}
		}
	}

	/**
	 * Calls Util.toggleGPS only while GPS is on, the reverse of the onResume check.
	 */
	protected void onPause() {
		if (Util.isGPSEnable(this)) {
			Util.toggleGPS(this);
		}
		super.onPause();
		MobclickAgent.onPause(this); // 统计
	}

	/**
	 * Dismisses the progress dialog so no window outlives the activity. It sets mCancel before
	 * interrupting the polling thread, so a thread woken from its sleep, or one returning from a
	 * request, sees the flag and exits.
	 */
	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) { //销毁进度框
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mCancel = true; //停止请求最新位置
		if (mLocationThread != null) {
			mLocationThread.interrupt();
		}

		if (WhereRUApplication.getApplication().getMapType() == 1) { //销毁百度地图
			mBaiduGeoSearch.destroy();
		}
		unregisterReceiver(mFollowingPermissionReceiver);
		WhereRUApplication.getApplication().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Child pages are all started with request code 0, so the result code alone picks the action.
	 * curTracker is first reloaded from the pool because those pages may have changed the tracker.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult " + resultCode);
		curTracker = TrackerPool.get(curTracker.serialNumber); // 更新tracker信息
		switch (resultCode) {
		case 39:
			refreshOperationList();
			break;

		case 58:
			Log.d(LOG_TAG, "whereRU receive camera");
			// The camera and local-photo results read a bitmap from the "data" extra and show it
			// without rounding, unlike case 46, which rounds the pooled sticker.
			Bitmap cameraBitmap = data.getExtras().getParcelable("data");
			mHeadImage.setImageBitmap(cameraBitmap);
			break;

		case 107:
			Util.showToast(getString(R.string.tracker_share_succeed));
			break;

		case 57:
			Log.d(LOG_TAG, "whereRU receive local photo");
			Bitmap photoBitmap = data.getExtras().getParcelable("data");
			mHeadImage.setImageBitmap(photoBitmap);
			break;

		case 46:
			if (curTracker.trackerSticker != null && curTracker.trackerSticker.length > 0) {
				Log.d(LOG_TAG, "set header image");
				Bitmap bmpRound = Util.toRoundCorner(BitmapFactory.decodeByteArray(
						curTracker.trackerSticker, 0, curTracker.trackerSticker.length), 10);
				mHeadImage.setImageBitmap(bmpRound);
			}
			break;

		case 43:
			// The flag makes the receiver drop the next broadcast after returning from the path
			// page.
			mMapPathBack = true;
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the adapter from getData each time, so the rows and the LI_ positions follow the
	 * tracker's current state. It then restores the saved scroll position and sets both arrows the
	 * same way the scroll listener does.
	 */
	private void refreshOperationList() { // 刷新操作菜单
		SimpleAdapter adapter = new SimpleAdapter(this, 
				getData(), 
				R.layout.operationlistitem, 
				new String[] { OPERATION_IMG, OPERATION_TITLE, OPERATION_DESC, OPERATION_TIPS }, 
				new int[] { 
					R.id.operationlisteitem_img_icon, 
					R.id.operationlisteitem_text_title,
					R.id.operationlisteitem_text_info, 
					R.id.operationlisteitem_text_tip });

		mOperationList.setAdapter(adapter);
		mOperationList.setSelection(mCurListPos);

		if (mOperationList.getFirstVisiblePosition() > 0) { // 滑动时显示向上向下箭头
			mSpotpageUparrow.setVisibility(View.VISIBLE);
		} else {
			mSpotpageUparrow.setVisibility(View.INVISIBLE);
		}
		if (mOperationList.getLastVisiblePosition() < getListMaxPos()) {
			mSpotpageDownarrow.setVisibility(View.VISIBLE);
		} else {
			mSpotpageDownarrow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Header and settings/name taps open their pages only for the owner. Share opens for every
	 * tracker, but onResume hides the button for shared ones. Refresh only rereads the local
	 * database; it does not poll the server.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.spotpage_image_head) {
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					Intent intent = new Intent(SpotPage.this, HeaderSetting.class);
					intent.putExtra("com.renverel.whererulib.clip", true);
					intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
					startActivityForResult(intent, 0);
				}
			} else if (v.getId() == R.id.spotpage_personal_setting || v.getId() == R.id.spotpage_text_name) {
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					Intent intent = new Intent(SpotPage.this, TrackerSetting.class);
					intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
					startActivityForResult(intent, 0);
				}
			} else if (v.getId() == R.id.spotpage_share) {
				Intent intent = new Intent(SpotPage.this, TrackerShare.class);
				intent.putExtra("com.renverel.whererulib.trackerid", curTracker.trackerID);
				startActivityForResult(intent, 0);
			} else if (v.getId() == R.id.spotpage_newlocation) {
				getTopLocation(); //获取最新位置
			}
		}
	};

	/**
	 * The arrows are recomputed on every scroll event. The position kept for later rebuilds is
	 * saved only when scrolling stops.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, 
				int visibleItemCount, int totalItemCount) {
			if (mOperationList.getFirstVisiblePosition() > 0) {
				mSpotpageUparrow.setVisibility(View.VISIBLE);
			} else {
				mSpotpageUparrow.setVisibility(View.INVISIBLE);
			}
			if (mOperationList.getLastVisiblePosition() < getListMaxPos()) {
				mSpotpageDownarrow.setVisibility(View.VISIBLE);
			} else {
				mSpotpageDownarrow.setVisibility(View.INVISIBLE);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mCurListPos = mOperationList.getFirstVisiblePosition();
			}
			if (mOperationList.getFirstVisiblePosition() > 0) {
				mSpotpageUparrow.setVisibility(View.VISIBLE);
			} else {
				mSpotpageUparrow.setVisibility(View.INVISIBLE);
			}
			if (mOperationList.getLastVisiblePosition() < getListMaxPos()) {
				mSpotpageDownarrow.setVisibility(View.VISIBLE);
			} else {
				mSpotpageDownarrow.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Number line: an owned tracker-type device shows the control-number label and number, other
	 * owned types show their type description, and shared trackers show the owner's name with the
	 * share suffix.
	 */
	private void setText() {
		if (curTracker == null) {
			finish();
		} else {
			mSpotName.setText(curTracker.name);
			mSpotPhoneNumber.setText(curTracker.phoneNumber);
			if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
					mSpotNumber.setText(getString(R.string.controllNumber) + curTracker.controlNumber);
				} else {
					mSpotNumber.setText(curTracker.trackerTypeDesc);
				}
			} else {
				mSpotNumber.setText(curTracker.ownerName + getString(R.string.share));
			}
			Log.d(LOG_TAG, "update time " + mStrUpdateTime);
			mLastLocationTime.setText("" + mStrUpdateTime);
			mLastLocationStatus.setText(this.mStrStatus);
			mLastLocationAddress.setText(mStrAddress);
		}
	}

	/**
	 * Appends rows in a fixed order, giving each one the next index. A shared tracker-type device
	 * whose manufacturer check fails gets location 0, history 1, fence 2, mode 3, GPS 4, cancel
	 * share 5, so mMaxPos is 5. An owned phone tracker gets location, history, fence and delete,
	 * so mMaxPos is 3. With no tracker the list is empty and mMaxPos keeps its old value.
	 */
	private List<Map<String, Object>> getData() {
		int index = 0;
		Map<String, Object> map;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (curTracker != null) {
			LI_TRACKOBJECT = index++;
			map = new HashMap<String, Object>();
			map.put(OPERATION_IMG, R.drawable.listitem_trackobject);
			map.put(OPERATION_TITLE, getString(R.string.location_label));
			map.put(OPERATION_DESC, getString(R.string.locationdesc_label));
			map.put(OPERATION_TIPS, "");
			list.add(map);

			LI_HISTORY = index++;
			map = new HashMap<String, Object>();
			map.put(OPERATION_IMG, R.drawable.listitem_history);
			map.put(OPERATION_TITLE, getString(R.string.history));
			map.put(OPERATION_DESC, getString(R.string.history_desc));
			map.put(OPERATION_TIPS, "");
			list.add(map);

			LI_FENCE = index++;
			map = new HashMap<String, Object>();
			map.put(OPERATION_IMG, R.drawable.listitem_fence);
			map.put(OPERATION_TITLE, getString(R.string.fence));
			map.put(OPERATION_DESC, getString(R.string.fence_desc));
			// Fence tip: when the fence is on, it shows whether the alarm fires on entering or
			// leaving; when it is off but a fence latitude was stored, "closed"; when none was
			// ever set, blank for the owner and "no fence" for a shared tracker.
			if (curTracker.fenceOn) {
				if (curTracker.enterFenceAlarm) {
					map.put(OPERATION_TIPS, getString(R.string.fencein));
				} else {
					map.put(OPERATION_TIPS, getString(R.string.fenceout));
				}
			} else if (curTracker.fenceLatitude != 0) {
				map.put(OPERATION_TIPS, getString(R.string.closed));
			} else if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				map.put(OPERATION_TIPS, "");
			} else {
				map.put(OPERATION_TIPS, getString(R.string.nofence));
			}
			list.add(map);

			// The real-time follow row exists only for owned tracker-type devices.
			if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER && curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				LI_TRACKING = index++;
				map = new HashMap<String, Object>(); // 实时跟随
				map.put(OPERATION_IMG, R.drawable.listitem_tracking);
				map.put(OPERATION_TITLE, getString(R.string.following));
				map.put(OPERATION_DESC, getString(R.string.follow_desc));
				map.put(OPERATION_TIPS, "");
				list.add(map);
			}

			// Mode settings appear for every tracker-type device, but the SOS contacts row only
			// for its owner.
			if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
				LI_MODE = index++;
				map = new HashMap<String, Object>();
				map.put(OPERATION_IMG, R.drawable.listitem_trackormode);
				map.put(OPERATION_TITLE, getString(R.string.trackormode));
				map.put(OPERATION_DESC, getString(R.string.trackormode_desc));
				map.put(OPERATION_TIPS, "");
				list.add(map);
				
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {//SOS设置（本人才有）
					LI_CONTACTS = index++;
					map = new HashMap<String, Object>();
					map.put(OPERATION_IMG, R.drawable.listitem_sos);
					map.put(OPERATION_TITLE, getString(R.string.trackorsos));
					map.put(OPERATION_DESC, getString(R.string.sossetting));
					map.put(OPERATION_TIPS, "");
					list.add(map);
				}
			}

			// The GPS row is added for tracker and device types; the mute row is added on top only
			// when the manufacturer check passes, with its icon and tip chosen from the current
			// mute state.
			if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER
					|| curTracker.trackerType == SpotContainer.SPOT_TYPE_DEVICE) {
				LI_GPS = index++;	
				map = new HashMap<String, Object>();//GPS开关
				map.put(OPERATION_IMG, R.drawable.listitem_gps);
				map.put(OPERATION_TITLE, getString(R.string.gps_status));
				map.put(OPERATION_DESC, getString(R.string.gps_status_desc));
				if (curTracker.gpsEnabled) {
					map.put(OPERATION_TIPS, getString(R.string.gps_enable));
				} else {
					map.put(OPERATION_TIPS, getString(R.string.gps_disable));
				}
				list.add(map);

				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					LI_MUTE = index++;
					map = new HashMap<String, Object>(); //静音
					map.put(OPERATION_TITLE, getString(R.string.mutesetting));
					map.put(OPERATION_DESC, getString(R.string.mutesetting_dsc));
					if (curTracker.muteEnabled) {
						map.put(OPERATION_IMG, R.drawable.jingyin);
						map.put(OPERATION_TIPS, getString(R.string.mutesetting_off));
					} else {
						map.put(OPERATION_IMG, R.drawable.zhendong);
						map.put(OPERATION_TIPS, getString(R.string.mutesetting_on));
					}
					list.add(map);
				}
			}
			
			// The last row is delete for owners and cancel-share for everyone else, so exactly one
			// of LI_DELETE or LI_CANCEL_SHARE is refreshed per rebuild.
			if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				LI_DELETE = index++;
				map = new HashMap<String, Object>();//删除
				map.put(OPERATION_IMG, R.drawable.listitem_deletetrackor);
				if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
					map.put(OPERATION_TITLE, getString(R.string.delete_label));
				} else if (curTracker.trackerType == SpotContainer.SPOT_TYPE_DEVICE) {
					map.put(OPERATION_TITLE, getString(R.string.deletedevice));
				} else {
					map.put(OPERATION_TITLE, getString(R.string.delete_label));
				}
				map.put(OPERATION_DESC, getString(R.string.deletedesc_label));
				map.put(OPERATION_TIPS, "");
				list.add(map);
			} else {
				LI_CANCEL_SHARE = index++;
				map = new HashMap<String, Object>(); 
				map.put(OPERATION_IMG, R.drawable.listitem_deletetrackor);
				map.put(OPERATION_TITLE, getString(R.string.cancel_share));
				map.put(OPERATION_DESC, getString(R.string.cancel_share_desc));
				map.put(OPERATION_TIPS, "");
				list.add(map);
			}

			mMaxPos = index - 1;
		}
		return list;
	}

	/**
	 * Tapped positions are compared with the LI_ fields in order. For the fence row, an owner with
	 * an active fence gets MapFenceDialog and otherwise goes to the fence editor; a shared tracker
	 * opens the fence view only when its fence is on.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent;
			if (position == LI_TRACKOBJECT) { //锁定
				viewMap(); 
			} else if (position == LI_TRACKING) { //实时跟随
				follow(); 
			} else if (position == LI_FENCE) { // 电子围栏
				boolean fenceOn = curTracker.fenceOn;
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					if (fenceOn) {
						 MapFenceDialog mapFenceDialog = new  MapFenceDialog(SpotPage.this, R.style.dialog);
						 mapFenceDialog.show();
					} else {
						viewFence();
					}
				} else if (fenceOn == true) {
					viewFence();
				}
			} else if (position == LI_HISTORY) { // 历史轨迹
				selectTime();
			} else if (position == LI_MODE) { // 模式设置
				settingMode();
			} else if (position == LI_CONTACTS) { // SOS设置
				intent = new Intent(SpotPage.this, ContactSetting.class);
				intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
				startActivityForResult(intent, 0);
			} else if (position == LI_GPS) { // GPS设置
				// The GPS and mute dialogs open only for the owner; taps by a shared recipient do
				// nothing.
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					GPSDialog gpsDialog = new GPSDialog(SpotPage.this, curTracker.gpsEnabled, R.style.dialog);
					gpsDialog.show();
				}
			} else if (position == LI_MUTE) { // 静音设置
				if (curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					MuteDialog muteDialog = new MuteDialog(SpotPage.this, curTracker.muteEnabled, R.style.dialog);
					muteDialog.show();
				}
			} else if (position == LI_DELETE) { // 删除设备
				deleteSpot();
			} else if (position == LI_CANCEL_SHARE) { // 取消分享
				cancelShare();
			}

		}
	};

	private void settingMode() {
		Intent intent = new Intent(SpotPage.this, ModeSetting.class);
		intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
		startActivityForResult(intent, 0);
	}

	/**
	 * Asks for confirmation before cancel() contacts the server. The custom view is set after
	 * show() because an AlertDialog installs its own content when first shown, which would replace
	 * a view set earlier.
	 */
	private void cancelShare() {
		if (curTracker == null) {
			finish();
		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.alert_confirm, null);
			TextView textview = (TextView) view.findViewById(R.id.alert_confirm_message);
			textview.setText(this.getString(R.string.cancel_share_tips));

			View.OnClickListener alertClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getId() == R.id.alert_confirm_ok) {
						cancel();
						alert.dismiss();
					} else {
						alert.dismiss();
					}
				}
			};

			Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok);
			buttonOk.setOnClickListener(alertClickListener);
			Button buttonCancel = (Button) view.findViewById(R.id.alert_confirm_cancel);
			buttonCancel.setOnClickListener(alertClickListener);
			alert.setOwnerActivity(this);
			alert.show();
			alert.setContentView(view);
		}
	}

	private void deleteSpot() {
		if (curTracker == null) {
			finish();
		} else {
			// Tracker-type devices get the SMS prompt dialog, because their deletion also sends an
			// SMS; other types get a confirm dialog whose text names phone, device or spot.
			if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
				final AlertDialog alert = new AlertDialog.Builder(this).create();
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.alert, null);
				TextView textview = (TextView) view.findViewById(R.id.alert_message);
				textview.setText(R.string.sms_prompt);

				View.OnClickListener alertClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (v.getId() == R.id.alert_ok) {
							delete();
							alert.dismiss();
						} else {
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

			} else {
				final AlertDialog alert = new AlertDialog.Builder(this).create();
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.alert_confirm, null);

				String msgDelete = "";
				TextView textview = (TextView) view.findViewById(R.id.alert_confirm_message);
				if (curTracker.trackerType == SpotContainer.SPOT_TYPE_ANDROID
						|| curTracker.trackerType == SpotContainer.SPOT_TYPE_IOS) {
					msgDelete = getString(R.string.msg_deletelocalphone_title);
				} else {
					if (curTracker.trackerType == SpotContainer.SPOT_TYPE_DEVICE) {
						msgDelete = getString(R.string.msg_deletedevice_title);
					} else {
						msgDelete = getString(R.string.msg_deletespot_title);
					}
				}
				msgDelete += getString(R.string.msg_delete_msg);
				textview.setText(msgDelete);

				View.OnClickListener alertClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (v.getId() == R.id.alert_confirm_ok) {
							delete();
							alert.dismiss();
						} else {
							alert.dismiss();
						}
					}
				};

				Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok);
				buttonOk.setOnClickListener(alertClickListener);
				Button buttonCancel = (Button) view.findViewById(R.id.alert_confirm_cancel);
				buttonCancel.setOnClickListener(alertClickListener);
				alert.setOwnerActivity(this);
				alert.show();
				alert.setContentView(view);
			}
		}
	}

	/**
	 * Shows a cancellable progress dialog and hands the request to FriendProtocol with mHandler.
	 * The handler's cases 106 (failure) and 107 (success) are the replies this page acts on.
	 */
	private void cancel() {
		mProgressDialog = new MyProgressDialog(this, R.string.pleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			public void onCancel() {
				mCancel = true;
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		});
		mProgressDialog.show();
		mCancel = false;

		new Thread() {
			public void run() {
				FriendProtocol.cancelShare(curTracker.trackerID, null, mHandler);
			}
		}.start();
	}

	/**
	 * Sends an HTTP DELETE on a worker thread. Connection problems post 9 or 10 unless the user
	 * cancelled. On status 200 it removes the tracker locally, sends the device an SMS command and
	 * posts 28, which ends the page.
	 */
	private void delete() {
		mProgressDialog = new MyProgressDialog(this,R.string.deleteSpotPleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			public void onCancel() {
				mCancel = true;
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		});
		mProgressDialog.show();
		mOperationType = OPERATIONTYPE_DELETE;
		mCancel = false;

		Thread thread = new Thread() {
			public void run() {
				if (curTracker != null) {
					String url = "http://api.tracker-service.example:80/lbs/rest/trackers/"
							+ curTracker.trackerID + ".json?type=android";
					
					HttpDelete httpdel = LBSHttpRequest.getHttpDelete(url);
					HttpResponse httpResponse = null;

					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(httpdel);
					} catch (ConnectTimeoutException ee) {
						ee.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 9, null);
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					}

					int statusCode = httpResponse.getStatusLine().getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e1) {
						e1.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					}
					Log.d(LOG_TAG, "delete httpcode:" + statusCode + "; response:"
							+ ret);
					// Any status other than 200 is reported as a connection error (10) with no
					// server error code attached.
					if (statusCode != 200) {
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
					} else {
						Util.deleteTracker(curTracker);
						// The SMS is the serial, a command tag, the system time and fixed fields;
						// a host field is added only when Util.isPetMachine() is true, and "10,2#"
						// always ends it.
						String sms = curTracker.serialNumber + ",S28,"
								+ WhereRUApplication.getSystemTime()
								+ ",N,,,,,,N,N,N,N,";
						if (Util.isPetMachine()) {
							sms += "api.tracker-service.example,";
						}
						sms += "10,2#";
						WhereRUApplication.sendSMS(curTracker.trackerType,
								curTracker.phoneNumber, sms); // 发送短信
						Util.sendMessage(mHandler, 28, null);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Confirmation wrapper around closeFence, using the SMS prompt text because a fence close may
	 * also send an SMS.
	 */
	private void tryCloseFence() {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_message);
		textview.setText(R.string.sms_prompt);

		View.OnClickListener alertClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.alert_ok) {
					closeFence();
					alert.dismiss();
				} else {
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
	 * Turns the fence off on the server with a PUT of {"turnOn":false}. Cancelling clears mThread
	 * before interrupting it, so the field never points at a cancelled worker. mCancel is checked
	 * before sending and again after the response, so a late reply after cancel posts nothing.
	 */
	private void closeFence() {
		if (curTracker == null) {
			finish();
		} else {
			mProgressDialog = new MyProgressDialog(this, R.string.closingFencePleaseWaiting);
			mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
				public void onCancel() {
					mCancel = true;
					if (mThread != null) {
						Thread tmp = mThread;
						mThread = null;
						tmp.interrupt();
					}
				}
			});
			mProgressDialog.show();
			mCancel = false;
			mThread = new Thread() {
				public void run() {
					// Takes curTracker into a local once, so a handler message that replaces
					// curTracker during the request does not change which tracker is updated.
					SpotContainer.Tracker item = curTracker;
					String url = "http://api.tracker-service.example:80/lbs/rest/trackers/"
							+ item.trackerID
							+ "/electronicFence.json?type=android";
					
					HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
					HttpResponse httpResponse = null;
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("turnOn", false);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					HttpEntity entity = null;
					try {
						entity = new StringEntity(jsobj.toString(),
								"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
						return;
					}
					httpPut.setEntity(entity);

					if (!mCancel) {
						Log.d(LOG_TAG, "close fence url: " + url + " put body: "
								+ jsobj.toString());
						try {
							httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
						} catch (ConnectTimeoutException ee) {
							ee.printStackTrace();
							Util.sendMessage(mHandler, 9, null);
							return;
						} catch (Exception e) {
							e.printStackTrace();
							Util.sendMessage(mHandler, 10, null);
							return;
						}

						if (!mCancel) {
							int statusCode = httpResponse.getStatusLine().getStatusCode();
							String ret = null;
							try {
								ret = EntityUtils.toString(httpResponse.getEntity());
							} catch (ParseException e1) {
								e1.printStackTrace();
								Util.sendMessage(mHandler, 10, null);
								return;
							} catch (IOException e1) {
								e1.printStackTrace();
								Util.sendMessage(mHandler, 10, null);
								return;
							}
							Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + ret);
							// On failure the server's error code is attached to message 10; on
							// success, pet-machine tracker devices also get a fence SMS with the
							// radius cut to an int, before message 40 updates the local state.
							if (statusCode != 200) {
								Bundle data = new Bundle();
								data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
								Util.sendMessage(mHandler, 10, data);
							} else {
								if (item.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
									if (Util.isPetMachine()) {
										Util.sendFenceSMS(item.serialNumber, item.phoneNumber,
												item.fenceLatitude, item.fenceLongitude,
												(int) (item.fenceRadius), 0);
									}
								}
								Util.sendMessage(mHandler, 40, null);
								MobclickAgent.onEvent(SpotPage.this, "closeFence");
							}
						}
					}
				}
			};
			mThread.start();
		}
	}

	/**
	 * Reached through handler message 0: it closes the progress dialog and shows the
	 * follow-failure or delete-failure text, chosen by mOperationType.
	 */
	private void operationTimeout() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mOperationType == OPERATIONTYPE_FOLLOW) {
			showAlertDialog(getString(R.string.startFollowFailed),
					getString(R.string.failedReason));
		} else {
			showAlertDialog(getString(R.string.deleteSpotFailed),
					getString(R.string.failedReason));
		}
	}

	private void showAlertDialog(String title, String message) {
		Util.showErrorAlert(this, title, message);
	}

	// 从本地数据库读取最新位置
	private void getTopLocation() {
		// Reads the newest stored record for this serial on a worker thread. If the database can't
		// be opened or has no record, it posts 150 so the views show the strings already held. An
		// exception while building the text is only printed, and no 150 is sent for that pass.
		if (curTracker != null) {
			new Thread() {
				public void run() {
					LocationInfo locationInfo = null;
					try {
						locationInfo = new LocationInfo(SpotPage.this);
					} catch (Exception e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 150, null);
						return;
					}
					Log.d(LOG_TAG, "num: " + curTracker.phoneNumber); // 设备的电话
					Log.d(LOG_TAG, "serial: " + curTracker.serialNumber); // 设备的编码
					LocationInfo.LocationItem item = locationInfo.getTopRecord(curTracker.serialNumber); // 根据编码获取
					locationInfo.close();

					if (item == null) {
						Log.d(LOG_TAG, "getTopRecord failed");
						Log.d(LOG_TAG, curTracker.phoneNumber);
						Log.d(LOG_TAG, curTracker.serialNumber);
						Util.sendMessage(mHandler, 150, null);
					} else {
						try {
							// Geocoding is skipped when the position has not changed, so repeated
							// refreshes at the same spot keep the previous mStrAddress. Status is
							// updated in the same step, so a changed status at an unchanged spot
							// keeps the old mStatus.
							if (mLatitude != item.latitude
									|| mLongitude != item.longitude) { // 只在经纬度变化时，才调用转换
								mLatitude = item.latitude;
								mLongitude = item.longitude;
								mStatus = item.status;
								mLocStatus = item.status;
								if (WhereRUApplication.getApplication().getMapType() == 1) {
									// Map type 1 converts the GPS coordinates to the SDK's system,
									// keeps them for the map pages and starts an asynchronous
									// reverse geocode. Otherwise the point goes through
									// EvilTransform and GoogleMap.getAddress gets mHandler to
									// reply to.
									CoordinateConverter converter = new CoordinateConverter();//将gps坐标 转换成百度坐标
									converter.from(CoordinateConverter.CoordType.GPS);
									converter.coord(new LatLng(mLatitude, mLongitude)); 
									LatLng bdllp = converter.convert();
									mBDLatitude = bdllp.latitude;
									mBDLongitude = bdllp.longitude;
									mBaiduGeoSearch.reverseGeoCode(
										new ReverseGeoCodeOption().location(bdllp)); //逆向地址查询
								} else {
									EvilTransform.EPoint ep = EvilTransform.transform(item.latitude, item.longitude); 
									GoogleMap.getAddress(ep.lat, ep.lon, mHandler);
								}
							}

							Log.d(LOG_TAG, "getTopLocation " + mLatitude + " " + mLongitude);

							// Time.parse fills a 0-based month; the formatter is given year minus
							// 1900 together with that month and the other fields as parsed.
							Time time = new Time();
							time.parse(item.dateTime);
							mStrUpdateTime = Util
									.DateTimeToStringForView(time.year - 1900,
											time.month, time.monthDay, time.hour,
											time.minute, time.second);
							mStrStatus = "";
							// Custom-type statuses read as a state word (closed, moving or still),
							// six spaces, then the fix source; other records give only the source,
							// with valid == 1 meaning GPS.
							if (Util.isCustomType(item.status)) {
								if (Util.isClosing(item.status)) { // 未开启/关闭
									mStrStatus += getString(R.string.status_closed);
								} else if (Util.isMoving(item.status)) { // 移动
									mStrStatus += getString(R.string.status_moving);
								} else if (Util.isQuiet(item.status)) { // 静止
									mStrStatus += getString(R.string.status_quiet);
								}
								if (Util.isGPSLocation(item.status) == true) {
									mStrStatus += "      " + getString(R.string.gps_location_desc);
								} else {
									mStrStatus += "      " + getString(R.string.base_location_desc);
								}
							} else {
								if (item.valid == 1) { //1是GPS定位
									mStrStatus += getString(R.string.gps_location_desc);
								} else { //否则是其它
									mStrStatus += getString(R.string.base_location_desc);
								}
							}
							Util.sendMessage(mHandler, 150, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Created on the main thread as the activity is built, so every reply from a worker runs here
	 * and may touch views. Most cases close the shared progress dialog before showing the outcome.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			Log.d(LOG_TAG, "SpotPage handleMessage " + message.what);
			switch (message.what) {
			case 0: // 跟随超时
				mFollowWaiting = false;
				operationTimeout();
				break;

			case 23: // 选择跟随模式
				// Mode 1, which is also the default when the key is absent, opens history time
				// selection; any other value opens the follow dialog.
				if (message.getData().getInt("com.renverel.whererulib.spotMode", 1) == 1) {
					selectTime();
				} else {
					follow();
				}
				break;

			case 27: // 开始跟随
				// Stores the chosen interval, clears the waiting state, dialog and timer, then
				// opens the path page.
				mFollowInterval = message.getData().getInt(
						"com.renverel.whererulib.followinterval");
				mFollowWaiting = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				viewFollow();
				break;

			case 28: { // 删除
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				Intent intent = new Intent();
				// If the deleted tracker was the local phone, the emulator is cleared too and the
				// caller is told so with state 1; otherwise the state is -1.
				if (TrackerEmulator.isLocalPhone(curTracker.serialNumber)) {
					TrackerEmulator.delete();
					intent.putExtra("com.renverel.whererulib.localPhoneState", 1);
				} else {
					intent.putExtra("com.renverel.whererulib.localPhoneState", -1);
				}
				setResult(28, intent); // tracker update
				finish();
			}
				break;

			case 9: // 连接超时
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Util.showErrorAlert(SpotPage.this, getString(R.string.promt),
						getString(R.string.connectTimeOut));
				break;

			case 10: // 连接错误
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Error dialogs are skipped while the activity is finishing, so a failure arriving
				// during close does not open a window over it.
				if (!isFinishing()) {
					Util.showErrorAlert(SpotPage.this, getString(R.string.promt),
							getString(R.string.connectError));
				}
				break;

			case 33:
				viewFence();
				break;

			case 32:
				closeFence();
				break;

			case 40: { // 消息提示关闭成功
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// item refers to the same object as curTracker, so clearing fenceOn affects both.
				// The change is saved and the list rebuilt, so the fence tip switches to closed.
				SpotContainer.Tracker item = curTracker;
				item.fenceOn = false;
				Util.updateTracker(SpotPage.this, item);
				curTracker.fenceOn = item.fenceOn;
				refreshOperationList();
				Util.showToast(getString(R.string.closeFenceSucceeded));
			}
				break;

			case 29: // 获取位置失败
				// Polling failed: the info panel comes back and the page falls back to the stored
				// record.
				mLocationInfo.setVisibility(View.VISIBLE);
				mWaitingLinear.setVisibility(View.GONE);
				Util.showToast(getString(R.string.getLocationFailed));
				getTopLocation();
				break;

			case 30: { // 获取到地址
				// An address can arrive while the waiting panel is still up during polling; the
				// info panel is then revealed.
				if (View.GONE == mLocationInfo.getVisibility()) {
					mLocationInfo.setVisibility(View.VISIBLE);
					mWaitingLinear.setVisibility(View.GONE);
				}
				Bundle address = message.getData();
				mStrAddress = address.getString("com.renverel.whererulib.address");
				Log.d(LOG_TAG, "got addr: " + mStrAddress);
				mLastLocationAddress.setText(mStrAddress);
			}
				break;

			case 38: // 获取地址失败
				mLocationInfo.setVisibility(View.VISIBLE);
				mWaitingLinear.setVisibility(View.GONE);
				mLastLocationAddress.setText(getString(R.string.getAddressFailed));
				break;

			case 150: // 刷新界面
				setText();
				break;

			case 7: { // 电量变化
				// Posted after each successful poll, which has just set mStatus and saved the
				// record, so both the icon and the stored-location text are refreshed.
				if (Util.isLowBattery(mStatus)) {
					mBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.batterylow));
				} else {
					mBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.batterynormal));
				}
				
	        	getTopLocation(); //电量变化位置变化
			}
				break;
				
			// Broadcast-driven battery changes set the icon directly, without reading a status.
			case 47 : {
				mBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.batterylow));
			}
				break;

			case 48: {
				mBatteryImage.setImageDrawable(getResources().getDrawable(R.drawable.batterynormal));
			}
				break;

			case 71: {
				// Carries the wanted GPS state; a confirmation dialog comes before anything is
				// sent.
				boolean gpsEnable = message.getData().getBoolean( "com.renverel.whererulib.gpsEnable");
				changeGPSState(gpsEnable);
			}
				break;

			case 72: {
				Util.showToast(getString(R.string.gps_change));
			}
				break;

			case 74: {
				// Rereads the tracker from the pool (keeping the old one if it is gone) and
				// rebuilds the list so the GPS tip matches. A toast appears only when the
				// manufacturer check passes.
				SpotContainer.Tracker t = TrackerPool.get(curTracker.serialNumber);
				if (t != null) {
					curTracker = t;
				}
				refreshOperationList();
				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					if (curTracker.gpsEnabled) {
						Util.showToast(getString(R.string.gps_enable));
					} else {
						Util.showToast(getString(R.string.gps_disable));
					}
				}
			}
				break;

			case 106: { // 取消分享失败
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// peekData returns null when no bundle was attached, so the generic cancel-share
				// error is shown; a bundle without the code gives -1 to serverErrorAlert.
				Bundle data = message.peekData();
				if (data != null) {
					int ret = data.getInt("com.renverel.whererulib.errorCode", -1);
					Util.serverErrorAlert(SpotPage.this, ret);
				} else {
					Util.showErrorAlert(SpotPage.this, "", getString(R.string.error_cancel_share));
				}
			}
				break;

			case 107: // 取消分享成功
				// Success removes the local copy of the shared tracker, reports 107 to the caller
				// and closes the page.
				Util.deleteTracker(curTracker);
				setResult(107);
				finish();
				break;
				
			case 116: {
				Bundle data = message.getData();
				boolean muteEnable = data.getBoolean("com.renverel.whererulib.muteEnable");
				changeMuteState(muteEnable);
			}
				break;
				
			case 117: {	
				Util.showToast(getString(R.string.mutesetting_change));
			}
			  	break;
			  	
			case 118: {
				SpotContainer.Tracker t = TrackerPool.get(curTracker.serialNumber);
				if (t != null) {
					curTracker = t;
				}
				refreshOperationList();
				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					if (curTracker.muteEnabled) {
						Util.showToast(getString(R.string.mutesetting_off));
					} else {
						Util.showToast(getString(R.string.mutesetting_open));
					}
				}
			}
				break;

			case 170: { // 首次显示分享引导
				// Shown only while the app's share-guide flag is set and the user owns the
				// tracker; clearing the flag makes it appear once across the app. The full-screen
				// overlay picks its image by the default locale's language and removes itself when
				// tapped.
				if (WhereRUApplication.getApplication().isShareNav()
						&& curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
					WhereRUApplication.getApplication().setShareNav(false);
					int resId = R.drawable.share_locator_en;
					try {
						if (Locale.getDefault().getLanguage()
								.equals("zh")) {
							resId = R.drawable.share_locator_cn;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					framelayout = (FrameLayout) findViewById(R.id.spotpage_framelayout);
					final ImageView img = new ImageView(SpotPage.this);
					img.setBackgroundResource(resId);
					img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							framelayout.removeView(img);
						}
					});
					framelayout.addView(img);
				}
			}
				break;

			default:
				break;
			}
		}
	};

	/***
	 * 锁定
	 */
	private void viewMap() {
		// Map type 2 starts the activity registered as "GMapLocation" with a one-item list that
		// holds only the serial. Other types start MapLocation with a Spot parcel built from this
		// page's current fields, including the converted coordinates.
		Bundle bundle = new Bundle();
		Intent intent = null;

		if (WhereRUApplication.getApplication().getMapType() == 2) {
			intent = new Intent(SpotPage.this, Util.activities.get("GMapLocation"));
			
			ArrayList<Bundle> list = new ArrayList<Bundle>();
			bundle.putString("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
			list.add(bundle);
			intent.putParcelableArrayListExtra("com.renverel.whererulib.latlnglist", list);
			intent.putExtra("com.renverel.whererulib.mapviewType", 1);
		} else {
			intent = new Intent(SpotPage.this, MapLocation.class);
			MapLocation.Spot spot = new MapLocation.Spot();
			spot.serial = curTracker.serialNumber;
			spot.address = mStrAddress;
			spot.dateTime = mStrUpdateTime;
			spot.status = mStatus;
			spot.latitude = mLatitude;
			spot.longtitude = mLongitude;
			spot.bdLat = mBDLatitude;
			spot.bdLon = mBDLongitude;
			bundle.putParcelable("com.renverel.whererulib.locationspot", spot);
			intent.putExtra("com.renverel.whererulib.locationspot", bundle);
			intent.putExtra("com.renverel.whererulib.mapviewType", 2);
		}
		startActivityForResult(intent, 0);
	}

	/***
	 * 显示围栏
	 */
	private void viewFence() {
		// Map type 2 gets the raw coordinates and status; other types get the converted
		// coordinates. Both get the serial and the fixed radius.
		Intent intent;
		if (WhereRUApplication.getApplication().getMapType() == 2) {
			intent = new Intent(SpotPage.this, Util.activities.get("GMapFence"));
			intent.putExtra("com.renverel.whererulib.latitude", mLatitude);
			intent.putExtra("com.renverel.whererulib.longitude", mLongitude);
			intent.putExtra("com.renverel.whererulib.locationstatus", mLocStatus);
		} else {
			intent = new Intent(SpotPage.this, MapFence.class);
			intent.putExtra("com.renverel.whererulib.BDlatitude", mBDLatitude);
			intent.putExtra("com.renverel.whererulib.BDlongitude", mBDLongitude);
		}
		intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
		intent.putExtra("com.renverel.whererulib.fenceRadius", mRadius);
		startActivityForResult(intent, 0);
	}

	/***
	 * 历史
	 */
	private void selectTime() {
		// Started without a result request, so onActivityResult is never called for this page.
		Intent intent = new Intent(SpotPage.this, SetTimeSection.class);
		intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
		startActivity(intent);
	}

	/**
	 * Same confirmation pattern as the other SMS prompts, but without setOwnerActivity.
	 */
	private void changeGPSState(final boolean gpsEnable) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_message);
		textview.setText(R.string.sms_prompt);

		View.OnClickListener alertClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.alert_ok) {
					doGPSChange(gpsEnable);
					alert.dismiss();
				} else {
					alert.dismiss();
				}
			}
		};

		Button buttonOk = (Button) view.findViewById(R.id.alert_ok);
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button) view.findViewById(R.id.alert_cancel);
		buttonCancel.setOnClickListener(alertClickListener);
		alert.show();
		alert.setContentView(view);
	}

	/**
	 * Trackers that pass the manufacturer check first PUT gpsEnabled to the server, and any
	 * failure there stops before the SMS. Every tracker then gets an SMS shaped like
	 * "<serial>,S32,<time>,1,2#" for enable or with 0 for disable.
	 */
	private void doGPSChange(final boolean gpsEnable) {
		new Thread() {
			public void run() {
				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					String url = "http://api.tracker-service.example:80/lbs/rest/trackers/"
							+ curTracker.trackerID
							+ ".json?type=android";
					
					HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
					HttpResponse httpResponse = null;

					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("gpsEnabled", gpsEnable);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					HttpEntity entity = null;
					try {
						entity = new StringEntity(jsobj.toString(),
								"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
						return;
					}

					httpPut.setEntity(entity);
					Log.d(LOG_TAG, " url: " + url + " put body: "
							+ jsobj.toString());
					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
					} catch (ConnectTimeoutException ee) {
						ee.printStackTrace();
						Util.sendMessage(mHandler, 9, null);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10,
								null);
						return;
					}

					int statusCode = httpResponse.getStatusLine().getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					}
					Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + ret);
					if (statusCode != 200) {
						Bundle data = new Bundle();
						data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
						Util.sendMessage(mHandler, 10,
								data);
						return;
					}
				}

				String sms = curTracker.serialNumber + ","
						+ "S32" + "," // S32开关gps
						+ WhereRUApplication.getSystemTime() + "," ;
				if (gpsEnable) {
					sms += "1,";
				} else {
					sms += "0,";
				}
				sms += "2#";
				WhereRUApplication.sendSMS(curTracker.trackerType,
						curTracker.phoneNumber, sms);
				// Server-backed trackers update their pooled and stored state at once and post 74;
				// others only post 72 and wait for the gps_state_changed broadcast, which the
				// receiver turns into 74.
				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					curTracker.gpsEnabled = gpsEnable;
					TrackerPool.updateGPSState(curTracker.serialNumber, gpsEnable);
					Util.updateTracker(SpotPage.this, curTracker); // 更新tracker
					Util.sendMessage(mHandler, 74, null);
				} else {
					Util.sendMessage(mHandler, 72, null);
				}
				if (!gpsEnable) {
					MobclickAgent.onEvent(SpotPage.this, "closeGPS");			
				}
			}
		}.start();
	}
	
	private void changeMuteState(final boolean muteEnable) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_message);
		textview.setText(R.string.sms_prompt);

		View.OnClickListener alertClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.alert_ok) {
					doMuteChange(muteEnable);
					alert.dismiss();
				} else {
					alert.dismiss();
				}
			}
		};

		Button buttonOk = (Button) view.findViewById(R.id.alert_ok);
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button) view.findViewById(R.id.alert_cancel);
		buttonCancel.setOnClickListener(alertClickListener);
		alert.show();
		alert.setContentView(view);
	}

	/**
	 * Mirrors doGPSChange: the server PUT of muteEnabled for trackers that pass the manufacturer
	 * check, then an SMS through Util.sendM1. Local state is then updated and 118 posted, or just
	 * 117 while waiting for the mute_state_changed broadcast.
	 */
	private void doMuteChange(final boolean muteEnable) {
		new Thread() {
			public void run() {
				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					String url = "http://api.tracker-service.example:80/lbs/rest/trackers/"
							+ curTracker.trackerID + ".json?type=android";
					
					HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
					HttpResponse httpResponse = null;
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("muteEnabled", muteEnable);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					HttpEntity entity = null;
					try {
						entity = new StringEntity(jsobj.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
						return;
					}
					
					httpPut.setEntity(entity);
					Log.d(LOG_TAG, " url: " + url + " put body: " + jsobj.toString());
					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
					} catch (ConnectTimeoutException ee) {
						ee.printStackTrace();
						Util.sendMessage(mHandler, 9, null);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					}

					int statusCode = httpResponse.getStatusLine().getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						Util.sendMessage(mHandler, 10, null);
						return;
					}
					Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + ret);
					if (statusCode != 200) {
						Bundle data = new Bundle();
						data.putInt("com.renverel.whererulib.errorCode",
								LBSError.getErrorCode(ret));
						Util.sendMessage(mHandler, 10, data);
						return;
					}
				}

				Util.sendM1(curTracker.trackerType, curTracker.phoneNumber,
						curTracker.serialNumber, muteEnable); // 发送短信

				if (Util.isLongshangMinitracker(curTracker.manufacturer)) {
					curTracker.muteEnabled = muteEnable;
					TrackerPool.updateMuteState(curTracker.serialNumber, muteEnable);
					Util.updateTracker(SpotPage.this, curTracker); // 更新tracker
					Util.sendMessage(mHandler, 118, null);
				} else {
					Util.sendMessage(mHandler, 117, null);
				}
			}
		}.start();
	}

	/**
	 * Opens the follow-mode dialog for this serial; the handler's messages 23 and 27 carry what is
	 * chosen there.
	 */
	private void follow() {
		new FollowModeDialog(this, curTracker.serialNumber, false).show(); // 实时跟随时弹出
	}

	/**
	 * For map type 2 the page type is read by reflection from the static MAP_PAGETYPE_FOLLOW of
	 * the class registered as "GMapPath" (hence getInt(null)). If that lookup throws, the
	 * exception is printed and the page still starts without a pageType extra.
	 */
	private void viewFollow() {		
		if (WhereRUApplication.getApplication().getMapType() == 2) {
			Intent intent = new Intent(SpotPage.this, Util.activities.get("GMapPath"));
			intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
			intent.putExtra("com.renverel.whererulib.followinterval",
				mFollowInterval);
			try {
				intent.putExtra("com.renverel.whererulib.pageType", Util.activities.get(
						"GMapPath").getField("MAP_PAGETYPE_FOLLOW").getInt(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			startActivityForResult(intent, 0);
		} else {
			Intent intent = new Intent(SpotPage.this, MapPath.class);
			intent.putExtra("com.renverel.whererulib.trackerserial", curTracker.serialNumber);
			intent.putExtra("com.renverel.whererulib.followinterval", mFollowInterval);
			intent.putExtra("com.renverel.whererulib.pageType", MapPath.MAP_PAGETYPE_FOLLOW);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Forward geocode results are ignored. A reverse result that is null or carries an error posts
	 * 38; otherwise its address goes out in message 30.
	 */
	OnGetGeoCoderResultListener baiduGeoCodeResultListener = new OnGetGeoCoderResultListener() { //百度地址解析接口
		public void onGetGeoCodeResult(GeoCodeResult ret) {
		}
		
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) { //逆向地址解析
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) { //没有搜索到信息
				Util.sendMessage(mHandler, 38, null);
			} else {
				Bundle data = new Bundle();
				data.putString("com.renverel.whererulib.address", result.getAddress());
				Util.sendMessage(mHandler, 30, data);
			}
		}
	};

	//向服务端请求最新位置
	private void getLocation() {
		// Resets mCancel and polls the server for one location per pass until cancelled. A non-200
		// status or an empty list posts 29 and ends the loop. Each success saves the entries,
		// takes mStatus from the first one, posts 7 and sleeps locationInteval; an interrupt
		// during that sleep ends the loop.
		mCancel = false;
		mLocationThread = new Thread() {
			public void run() {
				while (!mCancel) {
					String url = "http://api.tracker-service.example:80/lbs/rest/trackers/"
							+ curTracker.trackerID
							+ "/locations.json?type=android&num=1";
					
					HttpGet get = LBSHttpRequest.getHttpGet(url);
					HttpResponse httpResponse = null;
					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(get);
						// Checked right after the request returns, since a blocking execute is not
						// stopped by mCancel alone; a cancelled page gets no message.
						if (mCancel) {
							return;
						}
					} catch (ConnectTimeoutException ee) {
						ee.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 9, null);
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					}
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					} catch (IOException e) {
						e.printStackTrace();
						if (!mCancel) {
							Util.sendMessage(mHandler, 10, null);
						}
						return;
					}
					Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + ret);
					if (statusCode != 200) {
						if (!mCancel) {
							Util.sendMessage(mHandler, 29, null);
						}
						break;
					}
					LocationsResult lRes = new LocationsResult(curTracker.trackerType, ret);
					lRes.Parse();
					if (lRes.getLocationsList().size() == 0) {
						if (!mCancel) {
							Util.sendMessage(mHandler, 29, null);
						}
						break;
					} else {
						if (!mCancel) {
							saveLocationInfo(lRes.getLocationsList(), curTracker.phoneNumber, curTracker.serialNumber); //保存到数据库
							mStatus = lRes.getLocationsList().get(0).status;
							Util.sendMessage(mHandler, 7, null);
							Log.d(LOG_TAG, "interval: " + locationInteval);
							try {
								Thread.sleep(locationInteval);
							} catch (Exception e) {
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		};
		mLocationThread.start();
	}
	
	/**
	 * Each entry is given the tracker's number and serial before insertion, with false passed as
	 * the insert flag. If the database can't be opened, nothing is saved and polling carries on.
	 */
	private void saveLocationInfo(ArrayList<LocationInfo.LocationItem> list , String number, String serial) {
		LocationInfo locationInfo = null;
		try {
			locationInfo = new LocationInfo(SpotPage.this);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		for (LocationInfo.LocationItem item : list) {
			item.number = number;
			item.serial = serial;
			locationInfo.insertLocation(item, false);
		}
		locationInfo.close();
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread; it still posts to
	 * mHandler so all state changes go through the same switch.
	 */
	public final class LBSFollowingPermissionReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "LBSFollowingPermissionReceiver.onReceive()...");
			String action = intent.getAction();
			Log.d(LOG_TAG, "action=" + action);
			
			if (mMapPathBack) {
				mMapPathBack = false;
				return;
			}
			
			if ("com.renverel.following_permission".equals(action)) {
				// 跟随权限广播不作处理
			} else if ("com.renverel.lowerbattery".equals(action)) {
				Util.sendMessage(mHandler, 47, null);
			} else if ("com.renverel.normalbattery".equals(action)) {
				Util.sendMessage(mHandler, 48, null);
			} else if ("com.renverel.gps_state_changed".equals(action)) {
				// Only trackers that fail the manufacturer check react here, because those that
				// pass were already updated right after their server call in doGPSChange or
				// doMuteChange.
				if (!Util.isLongshangMinitracker(curTracker.manufacturer)) {
					Util.sendMessage(mHandler, 74, null);
				}
			} else if ("com.renverel.mute_state_changed".equals(action)) {
				if (!Util.isLongshangMinitracker(curTracker.manufacturer)) {
					Util.sendMessage(mHandler, 118, null);
				}
			}
		}
	}
}
