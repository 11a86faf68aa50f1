/*
 * Runs the main screen, which lists the user's trackers and friends on two pages the user can
 * slide between. It keeps both lists in step with local storage and a location web service, and it
 * reacts to push notifications. Network work runs on two single-thread executors: one handles
 * tracker, friend and version requests, and the other handles sticker image downloads. Each task
 * reports back by posting a numbered message to mHandler, which updates the views on the UI
 * thread. getListData and loadFriendsData rebuild the rows from TrackerPool and the Friends store,
 * and they also set the row counts that the scroll arrows and refreshListView depend on. Push
 * broadcasts arrive through LBSNotificationReceiver, pass through the handler, and
 * HandleNotification applies them to tracker records and the lists.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.renverel.whererulib.lbsservice.FenceResult;
import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.NotificationMessage;
import com.renverel.whererulib.lbsservice.TrackersResult;
import com.renverel.whererulib.tools.Friends;
import com.renverel.whererulib.tools.SpotContainer;
import com.renverel.whererulib.tools.UserInfoMan;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class WhereRU extends Activity {

	private static final String LOG_TAG = "WhereRU";
	
	private ImageView mMyselfHead = null;
	private View mMyselfItem = null;
	private View mAddSpotBtn = null;
	private View mButtonSwitchUser = null;
	private View mMsgCenterBtn = null;
	private View mSwitchListBtn = null;
	private View mMoreBtn = null;
	private FrameLayout mainlayout = null;
	private View mPersonalSetting = null;
	private TextView mUserNameText = null;
	private Button mButtonMap = null;
	/**
	 * Mirrors the stored map type: true for type 1 and false for type 2; onCreate sets it and the
	 * map button flips it.
	 */
	private boolean isMapBaidu = true;

	private ListView devicesListView = null;
	private SpotAdapter devicesAdapter = null;
	private ListView friendsListView = null;
	private SpotAdapter friendsAdapter = null;
	
	private View mDevicesUpArrow = null;
	private View mDevicesDownArrow = null;
	private View mFriendsUpArrow = null;
	private View mFriendsDownArrow = null;
	
	private View mDevicesViewTips = null;
	private View mFriendsViewTips = null;
	private View mDevicesNoneTips = null;
	private View mFriendsNoneTips = null;
	
	private Button mDevicesNoneClick = null;
	private Button mFriendsNoneClick = null;
	
	/**
	 * Row counts that include the trailing advertisement row, set by loadData and loadFriendsData;
	 * a down arrow shows while the last visible position is below the count minus one.
	 */
	private int mDevicesCount;
	private int mFriendsCount;

	/**
	 * First visible row, saved when scrolling goes idle and restored by refreshListView after the
	 * adapter data is replaced, so a reload keeps the user's place.
	 */
	private int mCurDevicesPos = 0;
	private int mCurFriendsPos = 0;
	/**
	 * Lets the first friend-list result start one round of friend sticker downloads; later results
	 * skip it.
	 */
	private boolean mIsFirstUpdateFriends = true;

	private TrackerPool trackerPool = new TrackerPool();
	
	/**
	 * Friends in row order, replaced on each loadFriendsData; item clicks index it by row
	 * position.
	 */
	private ArrayList<UserInfoMan.UserInfo> friendList = null;
	
	private String mUserName = "";	
	/**
	 * Written by the download task on the download executor and read by the handler on message 78.
	 */
	private Bitmap mBitmapUserSticker = null;
	private boolean isDownloadingUserSticker = false;
	
	private LBSNotificationReceiver mNotificationReceiver = null;

	/**
	 * executorService runs tracker list, friend list and version-check requests one at a time, and
	 * downloadService does the same for sticker downloads. Both are created in onCreate and shut
	 * down in onDestroy, and every submit in this class is guarded by isShutdown.
	 */
	private ExecutorService executorService;
	private ExecutorService downloadService;
	private UpdateManager updateman = new UpdateManager(this);
	
	/**
	 * True only between onCreate and the first onResume, so that first tracker refresh runs in
	 * start mode, where failures are reported too.
	 */
	private boolean bOnCreate = false;

	/**
	 * Set on worker threads while a request runs and read on the UI thread to avoid starting a
	 * second identical request.
	 */
	private boolean isDevicesUpdating = false;
	private boolean isFriendsUpdating = false;
	private boolean isUpdatingTrackerStickers = false;
	private boolean isUpdatingFriendStickers = false;
	
	private SlideLayout slideLayout = null;
	private ImageView imgNavDev = null;
	private ImageView imgNavFriend = null;
	
	private Drawable viewFocusDrawable = null;
	private Drawable viewUnfocusDrawable = null;
	
	/**
	 * Screen 0 is the devices page and any other screen is the friends page; the focus image moves
	 * to the matching nav indicator.
	 */
	private SlideLayout.OnScreenChanged viewChanged = new SlideLayout.OnScreenChanged() {
		
		@Override
		public void onScreenChanged(int curScreen) {
			if (curScreen == 0) {
				imgNavDev.setImageDrawable(viewFocusDrawable);
				imgNavFriend.setImageDrawable(viewUnfocusDrawable);
			}else {
				imgNavDev.setImageDrawable(viewUnfocusDrawable);
				imgNavFriend.setImageDrawable(viewFocusDrawable);
			}
			
		}
	};
	
	/**
	 * The up arrow shows when the first visible row is past the top, and the down arrow shows
	 * while rows remain below. For example, with mDevicesCount 6 (five trackers plus the
	 * advertisement row) and last visible position 3, 3 < 5, so the down arrow shows. A hidden
	 * list only gets its down arrow hidden.
	 */
	private AbsListView.OnScrollListener devicesListViewScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(devicesListView.getVisibility() != View.VISIBLE) {
				mDevicesDownArrow.setVisibility(View.INVISIBLE);
			} else {
				if (devicesListView.getFirstVisiblePosition() > 0) {
					mDevicesUpArrow.setVisibility(View.VISIBLE);
				} else {
					mDevicesUpArrow.setVisibility(View.INVISIBLE);				
				}
				if(devicesListView.getLastVisiblePosition() < (mDevicesCount - 1)) {
					// onScroll can run before any row is laid out, so the down arrow is made
					// visible only when at least one row is visible and is otherwise left as it
					// was.
					if(visibleItemCount > 0) {
						mDevicesDownArrow.setVisibility(View.VISIBLE);
				    }
				} else {
					mDevicesDownArrow.setVisibility(View.INVISIBLE);				
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (devicesListView.getVisibility() != View.VISIBLE) {
				mDevicesDownArrow.setVisibility(View.INVISIBLE);
			} else {
				// Only an idle list has a settled position worth restoring later.
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					mCurDevicesPos = devicesListView.getFirstVisiblePosition();
				}
				
				if (devicesListView.getFirstVisiblePosition () > 0) {
					mDevicesUpArrow.setVisibility(View.VISIBLE);
				} else {
					mDevicesUpArrow.setVisibility(View.INVISIBLE);				
				}
				if(devicesListView.getLastVisiblePosition() < (mDevicesCount - 1)) {
					mDevicesDownArrow.setVisibility(View.VISIBLE);
				} else {
					mDevicesDownArrow.setVisibility(View.INVISIBLE);				
				}
			}
		}  
	};

	/**
	 * Same arrow logic as the devices listener, but without the hidden-list check.
	 */
	private AbsListView.OnScrollListener friendsListViewScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (friendsListView.getFirstVisiblePosition() > 0) {
				mFriendsUpArrow.setVisibility(View.VISIBLE);
			} else {
				mFriendsUpArrow.setVisibility(View.INVISIBLE);				
			}
			if(friendsListView.getLastVisiblePosition() < (mFriendsCount - 1)) {
				if(visibleItemCount > 0) {
					mFriendsDownArrow.setVisibility(View.VISIBLE);
			    }
			} else {
				mFriendsDownArrow.setVisibility(View.INVISIBLE);				
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				mCurFriendsPos = friendsListView.getFirstVisiblePosition();
			}
			
			if (friendsListView.getFirstVisiblePosition () > 0) {
				mFriendsUpArrow.setVisibility(View.VISIBLE);
			} else {
				mFriendsUpArrow.setVisibility(View.INVISIBLE);				
			}
			if(friendsListView.getLastVisiblePosition() < (mFriendsCount - 1)) {
				mFriendsDownArrow.setVisibility(View.VISIBLE);
			} else {
				mFriendsDownArrow.setVisibility(View.INVISIBLE);				
			}			
		}  
	};
		
	/**
	 * Dispatches every clickable view on the main screen by id; screens opened with
	 * startActivityForResult report back through onActivityResult, which reloads both lists.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.main_img_myselfhead ) {
				Intent intent = new Intent(WhereRU.this,HeaderSetting.class);
				intent.putExtra("com.renverel.whererulib.clip", false);
				startActivityForResult(intent, 0);
			}
			else if (v.getId() == R.id.map_selector) {
				// Map type 1 selects the Baidu map and type 2 the Google map; the choice is stored
				// in the application so onCreate can restore the button image.
				isMapBaidu = !isMapBaidu;
				if (isMapBaidu) {
					mButtonMap.setBackgroundResource(R.drawable.map_baidu);
					WhereRUApplication.getApplication().setMapType(1);
				} else{
					mButtonMap.setBackgroundResource(R.drawable.map_google);
					WhereRUApplication.getApplication().setMapType(2);
				}
			}
			else if (v.getId() == R.id.main_button_switch_user) {
				switchAccount();
			}
			else if (v.getId() == R.id.devices_none_click || v.getId() == R.id.main_button_addspot) {
				AddSpotDialog aDialog = new AddSpotDialog(WhereRU.this, R.style.dialog);
				aDialog.show();
			}
			else if (v.getId() == R.id.friends_none_click) {
				Intent intent = new Intent(WhereRU.this, AddFriend.class);
				startActivityForResult(intent, 0);
			}
			else if (v.getId() == R.id.main_button_msg_center) {
				Intent intent = new Intent(WhereRU.this,MessageCenter.class);
				startActivity(intent);
			}
			else if (v.getId() == R.id.main_button_switch_list) {
				// Toggles between the two pages.
				if(slideLayout.getCurScreen() == 0)
					slideLayout.snapToScreen(1);
				else
					slideLayout.snapToScreen(0);
			}
			else if (v.getId() == R.id.main_button_more) {
				Intent intent = new Intent(WhereRU.this, MoreActivity.class);
				startActivity(intent);
			}
			else if (v.getId() == R.id.main_text_myselfname 
					|| v.getId() == R.id.user_personal_setting) {
				startActivityForResult(new Intent(WhereRU.this,PersonalDetails.class), 0);
			}
		}
};
		
	/**
	 * Runs the version check off the UI thread and posts message 75 only when checkVersion returns
	 * true, so tryToUpdate runs on the UI thread.
	 */
	private class CheckVersionRunnable implements Runnable {		
		@Override
		public void run() {
			if(updateman.checkVersion()) {
				Util.sendMessage(mHandler, 75, null);
			}
		}	
	}
	
	/**
	 * Row positions map directly onto TrackerPool or friendList indices because the rows were
	 * built from them in the same order; the last row, the appended advertisement entry, is
	 * handled separately.
	 */
	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SpotAdapter adapter = (SpotAdapter)parent.getAdapter();
			Log.d(LOG_TAG, "onListItemClick,position = " + position + " count = " + adapter.getCount());

			// loadData marks rows as disable when their tracker is being added or deleted, and
			// taps on those rows are ignored.
			if (adapter.getData().get(position).get("spot_disableStatus").toString().equals("disable"))
				return;
			
			try {
				// The last row is always the advertisement entry appended by loadData or
				// loadFriendsData, so tapping it opens the office home page in a browser instead.
				if (position == (adapter.getCount() -1)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://" + getString(R.string.office_home_addr)));
					startActivity(intent);
					return;
				}

				Bundle bundle = new Bundle();
				Intent intent;
				// The adapter carries the id of its list view, which tells a device row from a
				// friend row.
				if (adapter.getId() == R.id.main_listview_devices) {
					intent = new Intent(WhereRU.this,SpotPage.class);
					bundle.putString("com.renverel.whererulib.trackerserial",TrackerPool.get(position).serialNumber);
					bundle.putBoolean("com.renverel.whererulib.getLocation", true);
					intent.putExtra("com.renverel.whererulib.spotPage", bundle);
				} else {
					intent = new Intent(WhereRU.this,FriendPanel.class);
					bundle.putParcelable("com.renverel.whererulib.userInfo", friendList.get(position));
					intent.putExtra("com.renverel.whererulib.userInfo", bundle );
				}
				startActivityForResult(intent, 0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	};

	/**
	 * Single UI-thread dispatcher for results posted by worker tasks and by the notification
	 * receiver; each case rebuilds the affected list and switches between the list and its
	 * empty-state views.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(LOG_TAG, "GPSTrack handleMessage "+ msg.what);
			switch (msg.what) {
			// Posted after the account sticker is downloaded; the download task has already set
			// mBitmapUserSticker.
			case 78:
				if (mBitmapUserSticker != null) {
		            Bitmap bmpRound = Util.toRoundCorner(mBitmapUserSticker, 10);//圆角率
		            mMyselfHead.setImageBitmap(bmpRound);
				}
				break;
			case 50:			
				Bundle msgBundle = msg.getData();
				HandleNotification(msgBundle.getInt("com.renverel.whererulib.msgcategory"), msgBundle.getString("com.renverel.whererulib.notificationmsg"));
				break;
			// updateTrackerList posts this on a connection timeout in start mode. Both update
			// flags are cleared, and each list is shown, or replaced by its empty tip, based on
			// the data already held.
			case 9:
				isFriendsUpdating = false;
				isDevicesUpdating = false;

				if(TrackerPool.getSize() == 0) {
					mDevicesNoneTips.setVisibility(View.VISIBLE);
					mDevicesViewTips.setVisibility(View.GONE);
					devicesListView.setVisibility(View.GONE);
				} else {
					mDevicesNoneTips.setVisibility(View.GONE);
					mDevicesViewTips.setVisibility(View.GONE);

					devicesListView.setVisibility(View.VISIBLE);
				}			
				
				if(friendList.size() == 0) {
					mFriendsNoneTips.setVisibility(View.VISIBLE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.GONE);
				} else {
					mFriendsNoneTips.setVisibility(View.GONE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.VISIBLE);
				}
				
				Util.showErrorAlert(WhereRU.this, getString(R.string.promt), getString(R.string.connectTimeOut));
				break;
				
			// updateTrackerList posts this for other request failures in start mode. When a data
			// bundle is attached, its errorCode (default -1) selects a server error alert;
			// otherwise a generic connection error is shown.
			case 10:
				isFriendsUpdating = false;
				isDevicesUpdating = false;
				
				if(TrackerPool.getSize() == 0) {
					mDevicesNoneTips.setVisibility(View.VISIBLE);
					mDevicesViewTips.setVisibility(View.GONE);
					
					devicesListView.setVisibility(View.GONE);
				} else {
					mDevicesNoneTips.setVisibility(View.GONE);
					mDevicesViewTips.setVisibility(View.GONE);

					devicesListView.setVisibility(View.VISIBLE);
				}
				
				if(friendList.size() == 0) {
					mFriendsNoneTips.setVisibility(View.VISIBLE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.GONE);
				} else {
					mFriendsNoneTips.setVisibility(View.GONE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.VISIBLE);
				}

				Bundle error_data = msg.peekData();
				if (error_data != null) {
					int ret = error_data.getInt("com.renverel.whererulib.errorCode", -1);
					Util.serverErrorAlert(WhereRU.this, ret);
				} else {
					Util.showErrorAlert(WhereRU.this, "", getString(R.string.connectError));
				}
				
				break;
				
			// updateFriendStickers posts 80 when it finishes. Only 109 can start sticker
			// downloads, and only once, so the 80 that the downloads post cannot start another
			// round.
			case 80:
			case 109:
				isFriendsUpdating = false;
				
				Bundle bdl = msg.peekData();
				mFriendsViewTips.setVisibility(View.GONE);

				// A message with no data bundle clears the in-memory friend list before it is
				// reloaded from the Friends store.
				if(bdl == null && friendList != null) {
					friendList.clear();
				}
				
				List<Map<String, Object>> fdata = loadFriendsData();
				if(fdata.size() == 0) {
					mFriendsNoneTips.setVisibility(View.VISIBLE);
					friendsListView.setVisibility(View.GONE);
				} else {
					mFriendsNoneTips.setVisibility(View.GONE);
					friendsListView.setVisibility(View.VISIBLE);
					
					friendsAdapter.UpdateData(fdata);
					refreshListView();
					
					if (msg.what == 109) {
						if(mIsFirstUpdateFriends) {
							updateFriendStickers();
							mIsFirstUpdateFriends = false;
						}
					}
				}
				break;
				
			// Clears the friend update flag and picks the list or its empty tip from the friend
			// list already loaded.
			case 108:
				isFriendsUpdating = false;
				
				if(friendList.size() == 0) {
					mFriendsNoneTips.setVisibility(View.VISIBLE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.GONE);
				} else {
					mFriendsNoneTips.setVisibility(View.GONE);
					mFriendsViewTips.setVisibility(View.GONE);
					
					friendsListView.setVisibility(View.VISIBLE);
				}
				break;
				
			// updateTrackerList posts 16 after a successful start-mode refresh, which also starts
			// tracker sticker downloads, and 17 after a non-200 reply; both rebuild the rows from
			// the database.
			case 16:
			case 17:
				mDevicesViewTips.setVisibility(View.GONE);
				
				List<Map<String, Object>> ddata = getListData();
				if(ddata.size() == 0) {
					mDevicesNoneTips.setVisibility(View.VISIBLE);
					devicesListView.setVisibility(View.GONE);
				} else {
					mDevicesNoneTips.setVisibility(View.GONE);
					devicesListView.setVisibility(View.VISIBLE);
					
					devicesAdapter.UpdateData(ddata);
					refreshListView();
					
					if (msg.what == 16)
						updateTrackerStickers();
				}
				break;
				
			// Binds the local phone for the current user, on the UI thread. Error code 0 starts a
			// tracker refresh outside start mode; 20204 shows the locator_boundByAccount text
			// followed by the account from the bundle; any other code goes to the server error
			// alert.
			case 65:
				Bundle bndl = TrackerEmulator.bindLocalPhone(WhereRUApplication.getApplication().getUserName());
				int ret = bndl.getInt("com.renverel.whererulib.errorCode",-1);
				if(ret == 0) {
					updateTrackerList(false);
				} else if(ret == 20204) {
					Util.showErrorAlert(WhereRU.this, "", getString(R.string.locator_boundByAccount) + bndl.getString("com.renverel.whererulib.account"));
				} else {
					Util.serverErrorAlert(WhereRU.this, ret);
				}
				break;
				
			case 66:
				addTracker();
				break;
				
			case 67:
				addDevice();
				break;

			case 76:
				Intent intent = new Intent(WhereRU.this, AddFriend.class);
				startActivityForResult(intent, 0);					
				break;
				
			// 51 follows a successful refresh outside start mode, and 79 follows tracker sticker
			// downloads. Neither starts new downloads, which keeps 79 from looping back into
			// updateTrackerStickers.
			case 51:
			case 79:
				mDevicesViewTips.setVisibility(View.GONE);
				List<Map<String, Object>> devicesData = null;					
				try {
					devicesData = getListData();
					if (devicesData.size() == 0) {
						mDevicesNoneTips.setVisibility(View.VISIBLE);
						devicesListView.setVisibility(View.GONE);
					} else {
						mDevicesNoneTips.setVisibility(View.GONE);
						devicesListView.setVisibility(View.VISIBLE);
						devicesAdapter.UpdateData(devicesData);
						
						refreshListView();
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				break;
				
			// Posted from onResume; the check itself is submitted to the request executor.
			case 73:
				try{
					if(!executorService.isShutdown())
						executorService.submit(new CheckVersionRunnable());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 75:
				updateman.tryToUpdate();
				break;
			}
		}
	};
	
	/**
	 * Shows the sticker cached on the device, with rounded corners, so the header has an image
	 * before any download finishes; does nothing when no cached image is returned.
	 */
	private void setUserSticker() {
		byte[] image = null;
		
		try {
			image = Util.getUserStickerFromFile();
			if (image == null)
				return;
			
	 		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
	         Bitmap bmpRound = Util.toRoundCorner(bitmap, 10); //圆角率
	             mMyselfHead.setImageBitmap(bmpRound);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}	
	}
	
	/**
	 * Downloads the account sticker on the download executor, caches it with Util.saveUserSticker
	 * and posts 78 so the UI thread shows it. It is skipped when the executor is shut down or
	 * Util.checkNetwork reports no network, and the task returns early on an empty sticker URL or
	 * a null download.
	 */
	private void updateUserSticker() { 
		if(downloadService.isShutdown() || !Util.checkNetwork(WhereRU.this))
			return;

		downloadService.submit(new Runnable() {
		      public void run() {
		    	isDownloadingUserSticker = true;
		  		byte[] downloaded = null;
		  		String userstickerurl = WhereRUApplication.getApplication().getUserStickerUrl();
		  		if(userstickerurl.length() == 0) {
		  			return;
		  		}
		  		
		  		try {
		  			downloaded = Util.getImage(userstickerurl);
			  		if(downloaded == null)
						return;
						
		  			mBitmapUserSticker = BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length);
		  			Util.saveUserSticker(mBitmapUserSticker);
		  			isDownloadingUserSticker = false;
		  			Util.sendMessage(mHandler, 78, null);
				} catch (Exception e) {
					e.printStackTrace();
					isDownloadingUserSticker = false;
					return;
				}
		      }
		    }); 
	}
	
	/**
	 * Refreshes all tracker stickers on the download executor, then posts 79 so the device rows
	 * are rebuilt with them; a call made while a run is marked in progress returns at once.
	 */
	private void updateTrackerStickers() {
		if(isUpdatingTrackerStickers)
			return;
		
		if(downloadService.isShutdown() || !Util.checkNetwork(WhereRU.this))
			return;

		downloadService.submit(new Runnable() {
		      public void run() {
		    	isUpdatingTrackerStickers = true;
		    	TrackerPool.updateStickers();
		    	isUpdatingTrackerStickers = false;
	    		Util.sendMessage(mHandler, 79, null);
		      }
		    });
	}
	
	/**
	 * Same as updateTrackerStickers but for friends, posting 80 when done; it has no network check
	 * of its own because downloadFriendStickers checks for each friend.
	 */
	private void updateFriendStickers() {
		if(isUpdatingFriendStickers)
			return;
		
		if(downloadService.isShutdown())
			return;
		
		downloadService.submit(new Runnable() {
		      public void run() {
		    	isUpdatingFriendStickers = true;
		    	downloadFriendStickers();
		    	isUpdatingFriendStickers = false;
	    		Util.sendMessage(mHandler, 80, null);
		      }
		    });
	}
	
	/**
	 * Fetches each friend's sticker and writes the friend back through Friends.update when an
	 * image arrives. Friends with an empty sticker URL are skipped, as is every friend while no
	 * network is reported; a failing download is logged and the loop goes on.
	 */
	private void downloadFriendStickers() {
		if(friendList == null || friendList.isEmpty())
			return;
		
		for(UserInfoMan.UserInfo friend : friendList) {
			if (friend.stickerUrl.length() <= 0 || !Util.checkNetwork(WhereRUApplication.getApplication()))
				continue;
			try {
				friend.clientSticker = Util.getImage(friend.stickerUrl);
				if (friend.clientSticker != null)
					Friends.update(WhereRU.this, friend.id, friend);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the screen, fills both lists from local data before any network request, and shows a
	 * help overlay after an upgrade. The network refreshes start in onResume, which runs after
	 * this method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(LOG_TAG, "onCreate ----");
		Util.Log("onCreate");

		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(WhereRU.this);
		MobclickAgent.onError(WhereRU.this);
		MobclickAgent.onEvent(this, "login");
		setContentView(R.layout.main);

		// Both executors must exist before updateUserSticker below submits to downloadService.
		executorService = Executors.newSingleThreadExecutor();
		downloadService = Executors.newSingleThreadExecutor();
		mUserName = WhereRUApplication.getApplication().getUserName();
		Log.d(LOG_TAG,"username: "+ mUserName + "  apikey: "+ WhereRUApplication.getApplication().getApiKey() + "  notificationId: "+ WhereRUApplication.getApplication().getApiKey());

		// Registered here and unregistered either in switchAccount or in onDestroy; the field is
		// nulled on unregister so this happens once.
		mNotificationReceiver = new LBSNotificationReceiver();
		registerNotificationReceiver();
		
		// main menu
		mAddSpotBtn = findViewById(R.id.main_button_addspot);
		mButtonSwitchUser = findViewById(R.id.main_button_switch_user);
        mMsgCenterBtn = findViewById(R.id.main_button_msg_center);
		mSwitchListBtn = findViewById(R.id.main_button_switch_list);
		mMoreBtn = findViewById(R.id.main_button_more);
		mAddSpotBtn.setOnClickListener(listener);
		mButtonSwitchUser.setOnClickListener(listener);
		mMsgCenterBtn.setOnClickListener(listener);
		mSwitchListBtn.setOnClickListener(listener);
		mMoreBtn.setOnClickListener(listener);
		
		mButtonMap = (Button)findViewById(R.id.map_selector);
		// Map type 2 shows the Google image; any other stored value keeps the Baidu default.
		if (WhereRUApplication.getApplication().getMapType() == 2)  {
			mButtonMap.setBackgroundResource(R.drawable.map_google);
			isMapBaidu = false;			
		}else {
			isMapBaidu = true;
		}
		// App type 1 shows the map selector and type 2 hides it; other values leave the layout
		// default.
		if (WhereRUApplication.getApplication().getAppType() == 1) {
			mButtonMap.setVisibility(View.VISIBLE);
		} else if (WhereRUApplication.getApplication().getAppType() == 2) {
			mButtonMap.setVisibility(View.GONE);
		}
		mButtonMap.setOnClickListener(listener); 
		
		// user message
	    mPersonalSetting = findViewById(R.id.user_personal_setting);
	    mPersonalSetting.setOnClickListener(listener);
	    	    
	    mMyselfHead = (ImageView) findViewById(R.id.main_img_myselfhead);
	    mMyselfHead.setOnClickListener(listener); 
	    // The cached sticker is shown first, then a fresh one is downloaded unless a download is
	    // already marked as running.
	    setUserSticker();
	    if(!isDownloadingUserSticker)
	    	updateUserSticker();

	    mMyselfItem = findViewById(R.id.main_linear_myself);
	    mMyselfItem.setOnClickListener(listener);
	    mUserNameText = (TextView) findViewById(R.id.main_text_myselfname);
	    mUserNameText.setOnClickListener(listener);

		mDevicesUpArrow = findViewById(R.id.devices_view_uparrow);
		mDevicesDownArrow = findViewById(R.id.devices_view_downarrow);

		mFriendsUpArrow = findViewById(R.id.friends_view_uparrow);
		mFriendsDownArrow = findViewById(R.id.friends_view_downarrow);

		mDevicesViewTips = findViewById(R.id.devices_view_tips);
		mFriendsViewTips = findViewById(R.id.friends_view_tips);

		mDevicesNoneTips = findViewById(R.id.devices_none_tips);
		mFriendsNoneTips = findViewById(R.id.friends_none_tips);

		mDevicesNoneClick = (Button)findViewById(R.id.devices_none_click);
		mDevicesNoneClick.setOnClickListener(listener);

		mFriendsNoneClick = (Button)findViewById(R.id.friends_none_click);
		mFriendsNoneClick.setOnClickListener(listener);

		mDevicesNoneTips.setVisibility(View.GONE);
		mFriendsNoneTips.setVisibility(View.GONE);

		devicesListView = (ListView) findViewById(R.id.main_listview_devices);
		devicesListView.setOnItemClickListener(listViewItemClickListener);
		devicesListView.setOnScrollListener(devicesListViewScrollListener);

		// loadData already sets mDevicesCount to this size. With no rows, the tips view stands in
		// for the list until a refresh message chooses between the list and the empty tip.
		List<Map<String, Object>> dlist = getListData();
		mDevicesCount = dlist.size();

		if(dlist.size() == 0) {
			devicesListView.setVisibility(View.GONE);
			mDevicesViewTips.setVisibility(View.VISIBLE);
		}
        devicesAdapter = new SpotAdapter(this, dlist, R.id.main_listview_devices);
        devicesListView.setAdapter(devicesAdapter);

		friendsListView = (ListView) findViewById(R.id.main_listview_friends);
		friendsListView.setOnItemClickListener(listViewItemClickListener);
		friendsListView.setOnScrollListener(friendsListViewScrollListener);

		List<Map<String, Object>> flist = loadFriendsData();
		mFriendsCount = flist.size();
		
		if(flist.size() == 0) {
			friendsListView.setVisibility(View.GONE);
			mFriendsViewTips.setVisibility(View.VISIBLE);
		}
		friendsAdapter = new SpotAdapter(this, flist, R.id.main_listview_friends);
		friendsListView.setAdapter(friendsAdapter);

	    mUserNameText.setText(mUserName);
		TextView myselfnumberText = (TextView) findViewById(R.id.main_text_myselfnumber);
		myselfnumberText.setText(R.string.logged);

		// Makes the first onResume run its tracker refresh in start mode.
		bOnCreate = true;
		
		viewFocusDrawable = getResources().getDrawable(R.drawable.nav1);
		viewUnfocusDrawable = getResources().getDrawable(R.drawable.nav2);
		imgNavDev = (ImageView) findViewById(R.id.imgnav_dev);
		imgNavFriend = (ImageView) findViewById(R.id.imgnav_friend);
		
		imgNavDev.setImageDrawable(viewFocusDrawable);
		imgNavFriend.setImageDrawable(viewUnfocusDrawable);
		
		slideLayout = (SlideLayout)findViewById(R.id.main_viewflipper);
		slideLayout.setOnScreenChanged(viewChanged);
		
		// If the package lookup fails, curVerCode keeps the stored value and isSameVerCode stays
		// true, so the overlay then depends on isDisplayNav alone.
		int curVerCode = WhereRUApplication.getApplication().getLastVersionCode();
		boolean isSameVerCode = true;
		try {
			curVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if(WhereRUApplication.getApplication().getLastVersionCode() ==  curVerCode)
				isSameVerCode = true;
			else
				isSameVerCode = false;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The full-screen help image is chosen by app type (type 2 uses the baidu images, all
		// others the full ones) and by a zh locale, and tapping it removes it. Clearing the
		// display flag and storing the new version code keep it from showing on the next start.
		if(!isSameVerCode || WhereRUApplication.getApplication().isDisplayNav()) {
			int resId;
			if(WhereRUApplication.getApplication().getAppType() == 2) {
				resId = R.drawable.baidu_en_help;
			} else {
				resId = R.drawable.full_en_help;
			}
			try {
				if(Locale.getDefault().getLanguage().equals("zh")) {
					if(WhereRUApplication.getApplication().getAppType() == 2) {
						resId = R.drawable.baidu_cn_help;
					} else {
						resId = R.drawable.full_cn_help;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			mainlayout = (FrameLayout)findViewById(R.id.main_framelayout);				
			final ImageView img = new ImageView(WhereRU.this);  
			img.setBackgroundResource(resId);
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));			
			img.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					mainlayout.removeView(img);				
				}
			});			
			mainlayout.addView(img);	
			WhereRUApplication.getApplication().setDisplayNav(false);
			WhereRUApplication.getApplication().setShareNav(true);
			
			if(!isSameVerCode)
				WhereRUApplication.getApplication().setLastVersionCode(curVerCode);
		}
		
		// Registers with the application; removeActivity in onDestroy undoes this.
		WhereRUApplication.getApplication().addActivity(this);
	}

	/**
	 * Applies a parsed push message to local tracker or friend state according to its message type
	 * string, and ignores types not listed. Each tracker change is written back with
	 * Util.updateTracker, and some branches also broadcast an action for any registered receiver.
	 */
	private void HandleNotification(int msgcategory, String msg){
		NotificationMessage nomsg = new NotificationMessage(msg);
		nomsg.Parse(WhereRU.this);
		
		Log.d(LOG_TAG, "HandleNotification msgtype = " + nomsg.getMsgType() + " tracker_id = " + nomsg.getTrackerID());
		// Marks the tracker with the given id through setAddStatus, passing the control number
		// from the message, then saves it and rebuilds the device rows.
		if (nomsg.getMsgType().equals("10101")) {
			try {
				SpotContainer.Tracker item = TrackerPool.setAddStatus(nomsg.getTrackerID(), nomsg.getControlNumber());
				Util.updateTracker(WhereRU.this, item);
				devicesAdapter.UpdateData(getListData());
				refreshListView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (nomsg.getMsgType().equals("10102")) {
			Log.d(LOG_TAG, "delete spot id = " + nomsg.getTrackerID());
			try {
				Util.deleteTracker(nomsg.getTrackerID());
				devicesAdapter.UpdateData(getListData());
				refreshListView();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		else if (nomsg.getMsgType().equals("10201")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				item.guardian2 = nomsg.getGuardian2();
				item.guardian3 = nomsg.getGuardian3();
				item.guardian4 = nomsg.getGuardian4();
				Util.updateTracker(WhereRU.this, item);
			}
		}
		else if (nomsg.getMsgType().equals("30201")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				item.status &= ~0x800L;
				Util.updateTracker(WhereRU.this, item);
				Intent intent = new Intent("com.renverel.lowerbattery");
				sendBroadcast(intent);
			}
		}
		else if (nomsg.getMsgType().equals("30202")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				item.status |= 0x800L;
				Util.updateTracker(WhereRU.this, item);
				Intent intent = new Intent("com.renverel.normalbattery");
				sendBroadcast(intent);
			}
		}
		else if (nomsg.getMsgType().equals("10501")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				try {
					item = TrackerPool.updateGPSState(item.serialNumber, nomsg.isGPSEnable());
					Util.updateTracker(WhereRU.this, item);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				{
					Intent intent = new Intent("com.renverel.gps_state_changed");
					sendBroadcast(intent);
				}
			}
		}
		else if (nomsg.getMsgType().equals("10801")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				try {
					item = TrackerPool.updateMuteState(item.serialNumber, nomsg.isMuteEnable());
					Util.updateTracker(WhereRU.this, item);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				{
					Intent intent = new Intent("com.renverel.mute_state_changed");
					sendBroadcast(intent);
				}
			}
		}		
		else if (nomsg.getMsgType().equals("10701")) {
			SpotContainer.Tracker item = TrackerPool.getTrackerByTrackerId(nomsg.getTrackerID());
			if (item != null) {
				try {
					item = TrackerPool.updateSavingState(item.serialNumber, nomsg.isSavingEnable());
					Util.updateTracker(WhereRU.this, item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		else if(nomsg.getMsgType().equals("40102")) {
			if(nomsg.isAccept()) {
				updateFriendList();	
				
				if(slideLayout.getCurScreen() == 0)
					slideLayout.setToScreen(1);
			}
		}
	}
	
	/**
	 * Because a permission is passed, only senders holding com.renverel.whereru.permission.PUSH
	 * are delivered; of the three actions, the receiver acts only on SHOW_NOTIFICATION.
	 */
	private void registerNotificationReceiver() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.renverel.pushclient.SHOW_NOTIFICATION");
		intentfilter.addAction("com.renverel.pushclient.NOTIFICATION_CLICKED");
		intentfilter.addAction("com.renverel.pushclient.NOTIFICATION_CLEARED");
		registerReceiver(mNotificationReceiver, intentfilter, "com.renverel.whereru.permission.PUSH", null);
	}
	
	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "onStart");

		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop");

		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(WhereRU.this);
	}
	
	/**
	 * Each resume refreshes both lists unless a request is already in flight, then asks for a
	 * version check. Only the first resume after onCreate uses start mode, where failures and
	 * non-200 replies are reported; later refreshes post only on success.
	 */
	@Override
	protected void onResume() {
		mUserName = WhereRUApplication.getApplication().getUserName();    
		if(!isDevicesUpdating)
			updateTrackerList(bOnCreate);
		bOnCreate = false;
		
		if(!isFriendsUpdating) {
			updateFriendList();	
		}
		
		Util.sendMessage(mHandler, 73, null);

		super.onResume();
		MobclickAgent.onResume(WhereRU.this);       
	}
	
	/**
	 * Shutting the executors down makes later submits fail their isShutdown guards; tasks already
	 * queued may still run and post to the handler.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		executorService.shutdown();
		downloadService.shutdown();
		
		if (mNotificationReceiver != null) {
			unregisterReceiver(mNotificationReceiver);	
			mNotificationReceiver = null;
		}
		
		WhereRUApplication.getApplication().removeActivity(this);
	}

	/**
	 * Called after adapter data changes: restores the saved scroll position of the list on the
	 * current page and recomputes its arrows. A hidden list only gets its down arrow hidden.
	 */
	private void refreshListView() {
		if(slideLayout.getCurScreen() == 0) {
			if(devicesListView.getVisibility() == View.VISIBLE) {	
				devicesListView.setSelection(mCurDevicesPos);
				if (devicesListView.getFirstVisiblePosition () > 0) {
					mDevicesUpArrow.setVisibility(View.VISIBLE);
				} else {
					mDevicesUpArrow.setVisibility(View.INVISIBLE);				
				}
				if(devicesListView.getLastVisiblePosition() < (mDevicesCount - 1)) {
					Log.d(LOG_TAG, "v1");
					mDevicesDownArrow.setVisibility(View.VISIBLE);
				} else {
					mDevicesDownArrow.setVisibility(View.INVISIBLE);				
				}	
			} else {
				mDevicesDownArrow.setVisibility(View.INVISIBLE);				
			}
		} else {
			if (friendsListView.getVisibility() == View.VISIBLE) {
				friendsListView.setSelection(mCurFriendsPos);
				if (friendsListView.getFirstVisiblePosition () > 0) {
					mFriendsUpArrow.setVisibility(View.VISIBLE);
				} else {
					mFriendsUpArrow.setVisibility(View.INVISIBLE);				
				}
				if(friendsListView.getLastVisiblePosition() < (mFriendsCount - 1)) {
					mFriendsDownArrow.setVisibility(View.VISIBLE);
				} else {
					mFriendsDownArrow.setVisibility(View.INVISIBLE);				
				}
			} else {
				mFriendsDownArrow.setVisibility(View.INVISIBLE);				
			}
		}
	}
	
	/**
	 * Opens AddSpot with page type 0.
	 */
	private void addTracker() {
		Intent intent = new Intent(WhereRU.this,AddSpot.class);
		Bundle bundle = new Bundle();
		bundle.putInt("com.renverel.whererulib.addSpotPageType", 0);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	private void addDevice() {
		Intent intent = new Intent(WhereRU.this,AddDevice.class);
		startActivityForResult(intent,0);
	}
	
	/**
	 * Runs when any child screen opened from here returns. Both lists are reloaded from local data
	 * and the empty tips recomputed, then the result code picks a toast or a page change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult " + resultCode);
		if (Util.isGPSEnable(WhereRU.this)) {
			Util.toggleGPS(WhereRU.this);
		}
		// Starts from all tips hidden and both lists shown; only an empty reload brings an empty
		// tip back.
		mDevicesViewTips.setVisibility(View.GONE);
		mFriendsViewTips.setVisibility(View.GONE);
		mDevicesNoneTips.setVisibility(View.GONE);
		mFriendsNoneTips.setVisibility(View.GONE);
		devicesListView.setVisibility(View.VISIBLE);
		friendsListView.setVisibility(View.VISIBLE);

		if (devicesAdapter != null) {
			try {
				if(devicesAdapter != null) {
					List<Map<String, Object>> ddata = getListData();			
					devicesAdapter.UpdateData(getListData());
					
					if(ddata.size() == 0) {
						devicesListView.setVisibility(View.GONE);
						mDevicesNoneTips.setVisibility(View.VISIBLE);
					}
				}
				
				if(friendsAdapter != null) {
					List<Map<String, Object>> fdata = loadFriendsData();
					friendsAdapter.UpdateData(fdata);
					
					if(fdata.size() == 0) {
						friendsListView.setVisibility(View.GONE);
						mFriendsNoneTips.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				// If a reload throws, the method returns before the result code is handled, so no
				// toast appears.
				e.printStackTrace();
				return;
			}
			
			// 171 reloads the header sticker from the file cache. 101 and 103 switch to the
			// friends page, and 103 reads the removed friend's user name from the result extras,
			// so that result must come with extras.
			switch (resultCode) {
			case 34:
				Util.showToast(getString(R.string.modifyPersonalDetailsFailed));
				break;
				
			case 26:
				Util.showToast(getString(R.string.modifyPersonalDetailsSucceeded));
				break;
				
			case 1:
				Util.showToast(getString(R.string.committedspot));
				break;
			case 28:
				Util.showToast(getString(R.string.succeeddeletetrackor));
				break;
				
			case 68:
				Util.showToast(getString(R.string.succeedadddevice));
				break;
				
			case 171:
				setUserSticker();
				break;
				
			case 101:
				if(slideLayout.getCurScreen() == 0)
					slideLayout.setToScreen(1);
				Util.showToast(getString(R.string.add_friend_request));
				break;
				
			case 103:
				if(slideLayout.getCurScreen() == 0)
					slideLayout.setToScreen(1);
				String userName = data.getExtras().getString("com.renverel.whererulib.username");
				Util.showToast(userName + " " + getString(R.string.deletefriendtips));
				break;
			case 107:	
				Util.showToast(getString(R.string.cancel_share_succeed));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the current user's trackers from the local database, loads them into TrackerPool and
	 * builds the device rows. If the database cannot be opened, an empty list is returned and
	 * TrackerPool is untouched; if the read returns null, the rows are built from the pool as it
	 * stands.
	 */
	private List<Map<String, Object>> getListData() {		
		SpotContainer container;
		
		try {
			container = new SpotContainer(WhereRU.this);
		} catch(Exception e) {
			e.printStackTrace();
			return new ArrayList<Map<String, Object>>();
		}

		ArrayList<SpotContainer.Tracker> trackers = container.getSpotList(mUserName);
		Log.d(LOG_TAG, "loading data from database, size = " + (trackers == null ? 0 : trackers.size()));
		container.close();

		if (trackers == null) {
			Log.d(LOG_TAG, "No spots in db");
			return loadData();
		}

		TrackerPool.Update(trackers);
		return loadData();
	}
	
	/**
	 * Turns TrackerPool into adapter rows, skipping null entries. spot_control holds the adding or
	 * deleting text in those states. For an enabled tracker it holds the control number when owned
	 * and of tracker type, the type description when owned and of another type, or the owner name
	 * plus the share text when shared. Any other status leaves spot_control unset.
	 */
	private synchronized List<Map<String, Object>> loadData() {
		List<Map<String, Object>> data  = new ArrayList<Map<String, Object>>();
		SpotContainer.Tracker item;
		Map<String, Object> map;
		
		for (int i=0; i<TrackerPool.getSize(); i++) {
			item = TrackerPool.get(i);
			if (item != null) {
				map = new HashMap<String, Object>();
				map.put("spot_isAD",false);
				map.put("spot_head", item.trackerSticker);
				map.put("spot_name", item.name);
				
				switch (item.disableStatus) {
				case SpotContainer.DISABLE_STATUS_ADDING:
					map.put("spot_control", getString(R.string.addingtrackor));
					break;
					
				case SpotContainer.DISABLE_STATUS_DELETING:
					map.put("spot_control", getString(R.string.deletingtrackor));
					break;
					
				case SpotContainer.DISABLE_STATUS_NONE:
					if (item.ownerType == SpotContainer.TRACKER_OWNER) {
						if (item.trackerType == SpotContainer.SPOT_TYPE_TRACKER) {
							map.put("spot_control", getString(R.string.controllNumber) + item.controlNumber);
						} else {
							map.put("spot_control", item.trackerTypeDesc);
						}
					} else {
						map.put("spot_control", item.ownerName + getString(R.string.share));
					}
					break;
					
				default:
					break;
				}
				
				// Only tracker-type spots show a phone number.
				if (item.trackerType != SpotContainer.SPOT_TYPE_TRACKER)
					map.put("spot_number", "");
				else
					map.put("spot_number", item.phoneNumber);

				// Any status other than DISABLE_STATUS_NONE becomes disable, and the item click
				// listener ignores such rows.
				map.put("spot_disableStatus", (item.disableStatus == SpotContainer.DISABLE_STATUS_NONE) ? "enable" : "disable");
				data.add(map);
			}
		}

		// trailing advertisement entry
		if(data.size() > 0) {
			map = new HashMap<String, Object>();
			map.put("spot_isAD", true);
			map.put("spot_head", null);
			map.put("spot_name", "");
			map.put("spot_control", "");
			map.put("spot_number", "");
			map.put("spot_disableStatus", "enable");

			data.add(map);
		}		
		
		// Counts the advertisement row: three trackers give four rows and mDevicesCount 4. With no
		// trackers no advertisement row is added, so the count stays 0 and the empty tip appears.
		mDevicesCount = data.size();

		return data;
	}
	
	/**
	 * Replaces friendList with a fresh read from the Friends store and builds one row per friend,
	 * with the phone number in both text fields. A null or empty store gives no rows and a count
	 * of 0; otherwise an advertisement row is appended, so two friends give three rows.
	 */
	private synchronized List<Map<String, Object>> loadFriendsData() {
		List<Map<String, Object>> data  = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		
		if(friendList != null) {
			friendList.clear();
		}

		friendList  = Friends.getFriendList(WhereRU.this);
		if(friendList == null || friendList.size() == 0) {
			mFriendsCount = 0;
			return data;
		}
		
		for (int i=0; i<friendList.size(); i++) {
			UserInfoMan.UserInfo item = friendList.get(i);
			if (item != null) {
				map = new HashMap<String, Object>();
				map.put("spot_isAD",false);
				map.put("spot_head", item.clientSticker);
				map.put("spot_name", item.userName);
				map.put("spot_control", item.phoneNumber);
				map.put("spot_number", item.phoneNumber);
				map.put("spot_disableStatus", "enable");

				data.add(map);
			}
		}
		
		// trailing advertisement entry
		map = new HashMap<String, Object>();
		map.put("spot_isAD", true);
		map.put("spot_head", null);
		map.put("spot_name", "");
		map.put("spot_control", "");
		map.put("spot_number", "");
		map.put("spot_disableStatus", "enable");

		data.add(map);
		
		mFriendsCount = data.size();
		return data;
	}
	
	private void viewMap() 
	{
		Intent intent = null;
		if (WhereRUApplication.getApplication().getMapType() == 2)  
			intent = new Intent(WhereRU.this, Util.activities.get("GMapLocation"));
		else 
			intent = new Intent(WhereRU.this, MapLocation.class);
		intent.putExtra("com.renverel.whererulib.mapviewType", 0);
        startActivity(intent);      
	}
	
	/**
	 * Lets the confirmation dialog reach the default back handling, which the override below
	 * replaces.
	 */
	private void backPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Asks for confirmation before leaving; only the OK button runs the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		final LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert_confirm, null);
		
		TextView textview = (TextView)view.findViewById(R.id.alert_confirm_message);	
		textview.setText(getString(R.string.exit_tip));
		
		View.OnClickListener alertClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.alert_confirm_ok) {
					backPressed();
					alert.dismiss();
				}
				else
					alert.dismiss();
			}
		};
		
		Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok); 
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button) view.findViewById(R.id.alert_confirm_cancel); 
		buttonCancel.setOnClickListener(alertClickListener);
		
		alert.setOwnerActivity(WhereRU.this);
		// AlertDialog builds its own layout when first shown, so the custom view is set after
		// show() to take its place.
		alert.show();
		alert.setContentView(view);
	}

	private void exit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.main_exit_msg);
		alert.setPositiveButton(R.string.msg_bttn_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WhereRUApplication.getApplication().StopXMPPService();
				
				NotificationManager notifier = (NotificationManager)WhereRU.this.getSystemService(Context.NOTIFICATION_SERVICE);
				notifier.cancel(10000);

				System.exit(0);
			}
		});
		alert.setNegativeButton(R.string.msg_bttn_cancel,null);
		alert.show();
	}
	
	/**
	 * Asks for confirmation, then stops the push service, drops the receiver and opens Login with
	 * dealAutoLogin false before finishing this activity.
	 */
	private void switchAccount() {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		final LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert_confirm, null);
		TextView textview = (TextView)view.findViewById(R.id.alert_confirm_message);	
		textview.setText(R.string.exitToLoginContinue);
		
		View.OnClickListener alertClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.alert_confirm_ok) {
					alert.dismiss();
					// Nulling the field keeps onDestroy from unregistering the receiver a second
					// time.
					if (mNotificationReceiver != null) {
						unregisterReceiver(mNotificationReceiver);	
						mNotificationReceiver = null;
					}						
					WhereRUApplication.getApplication().StopXMPPService();
					
					Intent intent = new Intent(WhereRU.this,Login.class);
					intent.putExtra("com.renverel.whererulib.dealAutoLogin", false);
					startActivity(intent);
					WhereRU.this.finish();
				}
				else
					alert.dismiss();
			}
		};
		
		Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok); 
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button) view.findViewById(R.id.alert_confirm_cancel); 
		buttonCancel.setOnClickListener(alertClickListener);
		alert.show();
		alert.setContentView(view);
	}
	
	/**
	 * Submits the friend-list request to the request executor; FriendProtocol.getFriendList is
	 * given mHandler to report through.
	 */
	private void updateFriendList() {
		if(!executorService.isShutdown()) {
			executorService.submit(new Runnable() {
				public void run() {
					isFriendsUpdating = true;
					FriendProtocol.getFriendList(mHandler);
				}
			}); 
		}
	}

	/**
	 * Fetches the tracker list, adds fence details for each tracker, stores the result with
	 * SpotContainer.updateTrackerList and posts a message so the UI thread reloads from the
	 * database. bStart picks the messages: in start mode a timeout posts 9, other errors 10, a
	 * non-200 reply 17 and success 16; otherwise only success is reported, with 51.
	 */
	private void updateTrackerList(final boolean bStart) {
		if(executorService.isShutdown())
			return;

		executorService.submit(new Runnable() {
			public void run() {
				isDevicesUpdating = true;

				String url = "http://api.tracker-service.example:80/lbs/rest/trackers.json?includeSticker=false";
				HttpGet httpGet = LBSHttpRequest.getHttpGet(url);
				HttpResponse httpResponse = null;
				try {
					httpResponse = LBSHttpClient.getHttpClient().execute(httpGet);
				} catch(ConnectTimeoutException e) {
					e.printStackTrace();
					isDevicesUpdating = false;
					if(bStart) {
						Util.sendMessage(mHandler, 9, null);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					isDevicesUpdating = false;
					if(bStart) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}
				
				int httpCode = httpResponse.getStatusLine().getStatusCode();

				// A body that cannot be read ends the task without any message, even in start
				// mode.
				String ret = "";
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					isDevicesUpdating = false;
					return;
				} catch (IOException e) {
					e.printStackTrace();
					isDevicesUpdating = false;
					return;
				}
				Log.d(LOG_TAG,"httpcode:" + httpCode + "; response:" + ret);
				
				if (httpCode != 200) {
					isDevicesUpdating = false;
					if(bStart) {
						Util.sendMessage(mHandler, 17, null);
					}
				} else {
					// Fence lookups run before storing so the saved trackers already carry their
					// fence fields.
					TrackersResult trRes = new TrackersResult(ret);
					trRes.Parse();
					getFenceInfo(trRes.getTrackersList());
					SpotContainer.updateTrackerList(WhereRU.this, trRes.getTrackersList());

					if(bStart) {
						Util.sendMessage(mHandler, 16, null);
					} else {
						Util.sendMessage(mHandler, 51, null);
					}
					isDevicesUpdating = false;
				}				
			}
		});
	}

	/**
	 * Requests fences in list order and stops at the first tracker whose lookup fails. For
	 * example, with three trackers and a timeout on the second, the third is not queried and keeps
	 * its parsed values.
	 */
	private void getFenceInfo(ArrayList<SpotContainer.Tracker> list) {
		for(int i=0; i < list.size(); i++) {
			SpotContainer.Tracker item = list.get(i);
			if(!getItemFence(item)) {
				break;
			}
		}
	}
	
	/**
	 * Fills one tracker's fence fields from the service. Trackers being added or deleted are
	 * skipped but count as success, while network errors, read errors and non-200 replies return
	 * false. When the fence is on, its centre is also converted from GPS to Baidu coordinates; a
	 * null conversion leaves the bd fields as they were.
	 */
	private boolean getItemFence(SpotContainer.Tracker item) {
		if(item.disableStatus != SpotContainer.DISABLE_STATUS_NONE) {
			return true;
		}
		
		String url = "http://api.tracker-service.example:80/lbs/rest/trackers/" + item.trackerID + "/electronicFence.json";
		HttpGet httpGet = LBSHttpRequest.getHttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpGet);
		} catch(ConnectTimeoutException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		int httpCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try { 
			ret = EntityUtils.toString(httpResponse.getEntity());
			if (httpCode != 200) {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		FenceResult fenceRes = new FenceResult(ret);
		fenceRes.Parse();
		
		item.fenceOn = fenceRes.isFenceOn();
		if(item.fenceOn) {
			item.enterFenceAlarm = fenceRes.isEnterFenceAlarm();
			item.fenceLatitude = fenceRes.getLatitude();
			item.fenceLongitude = fenceRes.getLongitude();
			item.fenceRadius = fenceRes.getRadius();

			//百度坐标系转换
			CoordinateConverter converter  = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.GPS);
			// sourceLatLng待转换坐标
			LatLng sourceLatLng = new LatLng(item.fenceLatitude,item.fenceLongitude);
			converter.coord(sourceLatLng);
			LatLng desLatLng = converter.convert();
			if(desLatLng != null) {
				item.bdFenceLat = desLatLng.latitude;
				item.bdFenceLon = desLatLng.longitude;
			}
		}
		return true;
	}
	
	/**
	 * Forwards SHOW_NOTIFICATION broadcasts to the handler as message 50, with the message text
	 * and the category. The title must be a decimal integer string, because Integer.parseInt
	 * throws otherwise.
	 */
	public final class LBSNotificationReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "LBSNotificationReceiver.onReceive()...");
			String action = intent.getAction();
			if ("com.renverel.pushclient.SHOW_NOTIFICATION".equals(action)) {
				String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
				String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
				
				Bundle bd = new Bundle();
				bd.putString("com.renverel.whererulib.notificationmsg", notificationMessage);
				bd.putInt("com.renverel.whererulib.msgcategory", Integer.parseInt(notificationTitle));
				Util.sendMessage(mHandler, 50, bd);
			}
		}
	}
}
