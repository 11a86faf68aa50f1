/*
 * Lets the user choose friends to share a tracker with, the tracker given by an integer id in the
 * launching intent. onCreate starts a thread that asks FriendProtocol for the full friend list and
 * then the list of friends already sharing this tracker, and both answers arrive on mHandler.
 * Message 109 stores the full list, and 110 stores the shared list and builds the adapter, marking
 * each friend by whether their id is in the shared list. The OK button sends the selected ids on
 * another thread, and a 107 reply ends the activity with result 107.
 */
package com.renverel.whererulib;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.renverel.whererulib.tools.UserInfoMan;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackerShare extends ListActivity 
{
	private Button				mButtonOk			= null;
	private Button				mButtonCancel		= null;
	private MyProgressDialog	mProgressDialog		= null;
	/**
	 * Thread currently sending a share request; the progress dialog's cancel handler interrupts
	 * it.
	 */
	private Thread				mThread				= null;

	private ArrayList<UserInfoMan.UserInfo>	friendList			= null;
	private ArrayList<UserInfoMan.UserInfo>	sharedFriendList	= null;

	private FriendAdapter		mAdapter			= null;
	/**
	 * Stays -1 when the intent has no tracker id, in which case onCreate wires no buttons and
	 * fetches nothing.
	 */
	private int					mTrackerId			= -1;

	public final Handler mHandler = new Handler()
	{
		public void handleMessage(final Message msg)
		{
			// Every message, success or failure, closes and drops any progress dialog first.
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			switch(msg.what)
			{
			case 9:
			{
				Util.showErrorAlert(TrackerShare.this, getString(R.string.promt),
						getString(R.string.connectTimeOut));
				break;
			}
			case 10:
			{
				Util.showErrorAlert(TrackerShare.this,"",getString(R.string.connectError));
				break;
			}
				// from FriendProtocol
			case 109:
			{
				Bundle bundle = msg.peekData();
				if(bundle != null)
				{
					friendList = bundle.getParcelableArrayList("com.renverel.whererulib.friendlist");
				}
				break;
			}
			case 110:
			{
				Bundle bundle = msg.peekData();
				if(bundle != null)
				{
					sharedFriendList = bundle.getParcelableArrayList("com.renverel.whererulib.friendlist");
				}
				// loadFriends only makes rows from friendList, so the adapter built here is
				// complete only if 109 was handled before this message.
				mAdapter = new FriendAdapter(TrackerShare.this, loadFriends());
				setListAdapter(mAdapter);
				refreshListView();
				break;
			}
			case 106:
			case 108:
			{
				Bundle bundle = msg.peekData();
				if(bundle != null)
				{
					int ret = bundle.getInt("com.renverel.whererulib.errorCode", -1);
					// With no error code in the bundle, serverErrorAlert receives -1.
					Util.serverErrorAlert(TrackerShare.this, ret);
				}
				else
				{
					Util.showErrorAlert(TrackerShare.this,"",getString(R.string.error_get_friend_list));
				}
				break;
			}
			case 107:
			{
				// Passes 107 back to the caller as the result code before closing.
				setResult(107);
				finish();
				break;
			}
			case 111:
			{
				// Rebuilds the adapter from the stored lists without fetching them again.
				mAdapter = new FriendAdapter(TrackerShare.this, loadFriends());
				setListAdapter(mAdapter);
				refreshListView();
				break;
			}
			} // switch(msg.what)
		} // handleMessage()
	};
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.trackershare_button_ok)
			{
				share();
			}
			else if(v.getId() == R.id.trackershare_button_cancel)
			{
				finish();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackershare);
		mTrackerId = getIntent().getIntExtra("com.renverel.whererulib.trackerid", -1);
		if(mTrackerId != -1)
		{
			mButtonOk = (Button)findViewById(R.id.trackershare_button_ok);
			mButtonOk.setOnClickListener(listener);
			mButtonCancel = (Button)findViewById(R.id.trackershare_button_cancel);
			mButtonCancel.setOnClickListener(listener);
			
			Thread thread = new Thread()
			{
				public void run()
				{
					// The full list is requested before the shared list, so the 109 reply is
					// requested before the 110 reply that builds the adapter.
					FriendProtocol.getFriendList(mHandler);
					FriendProtocol.getSharedFriendList(mTrackerId, mHandler);
				}
			};
			
			thread.start();
		}
	}

	private int isShared(int userid)
	{
		// Returns 1 or 0, not a boolean, as the IS_SHARED value; for example, with shared ids 5
		// and 9, userid 9 gives 1 and userid 7 gives 0.
		int result = 0;
		if(sharedFriendList != null && !sharedFriendList.isEmpty())
		{
			Iterator<UserInfoMan.UserInfo> iter = sharedFriendList.iterator();
			while(iter.hasNext())
			{
				UserInfoMan.UserInfo info = iter.next();
				if(info.userId == userid)
				{
					result = 1;
					break;
				}
			}
		}
		return result;
	}
	private void refreshListView()
	{
		if(mAdapter != null)
		{
			// Each row fades in over 100 ms while sliding down from one row height above over 200
			// ms.
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(100);
			set.addAnimation(animation);
			animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(200);
			set.addAnimation(animation);
			// The 0.5 delay starts each row half an animation length after the one before, so the
			// rows appear in turn.
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
			getListView().setLayoutAnimation(controller);
		}
	}
	private synchronized List<Map<String,Object>> loadFriends()
	{
		List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
		if(friendList != null)
		{
			for(int i=0;i<friendList.size();i++)
			{
				UserInfoMan.UserInfo info = friendList.get(i);
				// Null entries in the friend list are skipped, so list positions may not match
				// friendList indexes.
				if(info != null)
				{
					Map<String,Object> map = new HashMap<String,Object>();
					map.put(FriendAdapter.IS_SHARED, isShared(info.userId));
					map.put(FriendAdapter.USER_ID,info.userId);
					map.put(FriendAdapter.HEAD_IMG, info.clientSticker);
					map.put(FriendAdapter.TEXT_NAME, info.userName);
					map.put(FriendAdapter.TEXT_NUMBER, info.phoneNumber);
					list.add(map);
				}
			}
		}
		return list;
	}
	private void share()
	{
		if(mAdapter != null)
		{
			final int[] userids = mAdapter.getSelectedFriendList();
			if(userids != null || sharedFriendList != null)
			{
				mProgressDialog = new MyProgressDialog(TrackerShare.this,
						R.string.pleaseWaiting);
				mProgressDialog
						.setOnMyProgressBarCancel(new OnMyProgressBarCancel()
						{
							@Override
							public void onCancel()
							{
								if (mThread != null)
								{
									Thread tmp = mThread;
									mThread = null;
									tmp.interrupt();
								}
							}
						});
				// The dialog is shown before the request thread starts, so the handler that closes
				// it always finds it set.
				mProgressDialog.setOwnerActivity(TrackerShare.this);
				mProgressDialog.show();

				mThread = new Thread()
				{
					public void run()
					{
						FriendProtocol.share(mTrackerId, userids, mHandler);
					}
				};
				mThread.start();
			}
			else
			{
				// Asks the user to select friends when the condition above fails.
				Util.showToast(getString(R.string.select_friends_warning));
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
