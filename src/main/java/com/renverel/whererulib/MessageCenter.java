/*
 * Activity that shows stored notification messages, filtered by three category checkboxes, and
 * lets the user open, delete and clear them. Every reload takes the same path. A loadingRunnable
 * is submitted to a single-thread executor, loadMessages reads and parses rows off the UI thread
 * into messageData, and message 77 on mHandler hands that list to the MessageAdapter on the UI
 * thread. Reloads come from onResume, checkbox changes, result code 105, single deletes and
 * handler messages 120 and 121. Checkbox states are saved to the properties preferences in onPause
 * and restored in onCreate.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.NotificationMessage;
import com.renverel.whererulib.lbsservice.TrackersResult;
import com.renverel.whererulib.tools.Messages;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class MessageCenter extends Activity{
	private static final String LOG_TAG = "MessageCenter";
	private CheckBox mCheckboxSystem = null;
	private CheckBox mCheckboxService = null;
	private CheckBox mCheckboxWarning = null;
	private Button mDeleteAllMsg = null;
	private Button mButtonBack = null;
	private SharedPreferences mSettings = null;
	private MessageAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Counts the rows actually shown, after loadMessages drops messages whose parsed text is
	 * empty; the scroll listener compares against it to decide whether rows remain below the
	 * viewport.
	 */
	private int mMessageCount = 0;
	private ImageView mImageViewUpArrow = null;
	private ImageView mImageViewDownArrow = null;
	
	/**
	 * Single-thread executor, so loads run one at a time in submission order and their results
	 * reach the handler in that order.
	 */
	private ExecutorService loadService = null;

	List<Map<String, Object>> messageData = null;

	/**
	 * Both callbacks apply the same rule. The up arrow shows once the first visible row is past 0,
	 * and the down arrow shows while the last visible row is before mMessageCount - 1. For
	 * example, with 10 rows and rows 0 to 6 visible, only the down arrow shows.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(mListView.getFirstVisiblePosition() > 0) {
				mImageViewUpArrow.setVisibility(View.VISIBLE);
			} else {
				mImageViewUpArrow.setVisibility(View.INVISIBLE);
			}
			if(mListView.getLastVisiblePosition() < mMessageCount-1) {
				mImageViewDownArrow.setVisibility(View.VISIBLE);
			} else {
				mImageViewDownArrow.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(mListView.getFirstVisiblePosition() > 0) {
				mImageViewUpArrow.setVisibility(View.VISIBLE);
			} else {
				mImageViewUpArrow.setVisibility(View.INVISIBLE);
			}
			if(mListView.getLastVisiblePosition() < mMessageCount-1) {
				mImageViewDownArrow.setVisibility(View.VISIBLE);
			} else {
				mImageViewDownArrow.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgcenter);
		mImageViewUpArrow = (ImageView)findViewById(R.id.msgcenter_arrowup);
		mImageViewDownArrow = (ImageView)findViewById(R.id.msgcenter_arrowdown);
		mImageViewUpArrow.setVisibility(View.INVISIBLE);
		mImageViewDownArrow.setVisibility(View.INVISIBLE);
		
		mCheckboxSystem = (CheckBox)findViewById(R.id.msg_center_system);
		mCheckboxService = (CheckBox)findViewById(R.id.msg_center_service);
		mCheckboxWarning = (CheckBox)findViewById(R.id.msg_center_warning);
		// Listeners are attached before the saved states are restored, so the setChecked calls
		// below can fire them.
		mCheckboxSystem.setOnCheckedChangeListener(checkboxListener);
		mCheckboxService.setOnCheckedChangeListener(checkboxListener);
		mCheckboxWarning.setOnCheckedChangeListener(checkboxListener);
		
		mListView = (ListView)findViewById(R.id.msg_center_listview);
		mListView.setOnScrollListener(scrollListener);
		mListView.setOnItemClickListener(listener);
		
		mDeleteAllMsg = (Button)findViewById(R.id.msg_center_delete_all_message);
		mDeleteAllMsg.setOnClickListener(clickListener);
		
		mButtonBack = (Button)findViewById(R.id.msg_center_back);
		mButtonBack.setOnClickListener(clickListener);
		
		mSettings = getSharedPreferences("properties",MODE_PRIVATE);
		// Any listener call fired by these setChecked calls finds loadService still null, so no
		// load is queued here; the first load comes from onResume.
		mCheckboxSystem.setChecked(mSettings.getBoolean("msgSystem", true));
		mCheckboxService.setChecked(mSettings.getBoolean("msgService", true));
		mCheckboxWarning.setChecked(mSettings.getBoolean("msgWarning", true));
		
		loadService = Executors.newSingleThreadExecutor();
		
		//load all message

		MessageMan.downloadMessages(mHandler);
		
		WhereRUApplication.getApplication().addActivity(this);
		WhereRUApplication.getApplication().setNoficationCancel();
	}
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,long rowId) {
				// Reads the row from the adapter's list, whose indices match the ListView
				// positions; status, id and msgid are stored as objects and parsed back to ints.
				int status = Integer.valueOf(mAdapter.getData().get(position).get("status").toString());
				int id = Integer.valueOf(mAdapter.getData().get(position).get("id").toString());
				int msgId = Integer.valueOf(mAdapter.getData().get(position).get("msgid").toString());
				// Unhandled rows open AcceptFriend with the raw stored text; all others open a
				// detail dialog.
				if(status == Messages.STATUS_UNHANDLED) {
					String msg = (String)mAdapter.getData().get(position).get("message_raw_text");
					startAcceptFriendActivity(id, msg );
				} else {
					String name = (String)mAdapter.getData().get(position).get("name");
					String time = (String)mAdapter.getData().get(position).get("time");
					String content =  (String)mAdapter.getData().get(position).get("content");
					String msgtext = (String)mAdapter.getData().get(position).get("message_text");
					// Falls back to the displayed message_text when the parsed content is empty.
					new MessageDialog(MessageCenter.this, id, msgId, mHandler, name, Util.timeString(time), content.length() == 0 ? msgtext : content).show();
				}
				
			}
    	
    };
	/**
	 * Re-parses the raw text to get the sender's user id, name and verification info for
	 * AcceptFriend, and passes the local row id rather than msgid so the result can find this row
	 * again.
	 */
	private void startAcceptFriendActivity(int id, String msg) {
		NotificationMessage msgParser = new NotificationMessage();
		msgParser.Parse(this, msg);
		Intent intent = new Intent(this, AcceptFriend.class);
		intent.putExtra("com.renverel.whererulib.userid", msgParser.getUserId());
		intent.putExtra("com.renverel.whererulib.messageId", id);
		intent.putExtra("com.renverel.whererulib.username", msgParser.getUserName());
		intent.putExtra("com.renverel.whererulib.authmessage", msgParser.getVerifyInfo());
		startActivityForResult(intent, 0);

	}
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

			// Only result code 105 is handled, and only when a messageId came back. The row's
			// msgid is looked up by that local id and marked read, and then the list is reloaded.
			switch (resultCode) {
			case 105:
				int id = data.getIntExtra("com.renverel.whererulib.messageId", -1);
				if(id != -1) {
					Messages msgs = new Messages();
					Messages.MessageItem msgItem  = msgs.getMessageById(id);
					msgs.close();
					MessageMan.setMessageRead(null, msgItem.msgid);
					
					loadService.submit(new loadingRunnable());
				}
				break;
			}
		}



	/**
	 * Builds a bit mask from the checkboxes: system 1, warning 2, service 4. With system and
	 * warning checked, the mask is 1 | 2 = 3; with none checked, it is 0. The same mask filters
	 * both the load and delete-all.
	 */
	private int getCategory()
	{
		int category = 0;
		Log.d(LOG_TAG, "category: " + category);
		if(mCheckboxSystem.isChecked()) {
			category |= 1;
		}
		if(mCheckboxService.isChecked()) {
			category |= 4;
		}
		if(mCheckboxWarning.isChecked()) {
			category |= 2;
		}
		Log.d(LOG_TAG, "category: " + category);
		return category;
	}
	
	/**
	 * Returns the current user's trackers from the local store if it has any, otherwise from a GET
	 * to the trackers endpoint. Returns null when the preferences are unavailable, the user name
	 * is empty, the request or the body read throws, or the status is not 200.
	 */
	private ArrayList<SpotContainer.Tracker> getSpotList(){
		ArrayList<SpotContainer.Tracker> spotList = null;
		SharedPreferences sref = null;
		sref = getSharedPreferences("client_preferences",MODE_PRIVATE);

		if(sref == null) {
			return null;
		}

		String strUserName = WhereRUApplication.getApplication().getUserName();
		if(strUserName.length() == 0) {
			return null;
		}

		spotList = SpotContainer.getSpotList(this, strUserName);
		if(spotList != null && !spotList.isEmpty()) {
			// got it from db;
			Log.d(LOG_TAG, "spot count from db: " + spotList.size());
			return spotList;
		} else {
			//get from network
			String spotUrl = "http://api.tracker-service.example:80/lbs/rest/trackers.json?includeSticker=true";
			HttpGet httpRequest = LBSHttpRequest.getHttpGet(spotUrl);
			
			String strResult = null;
			int httpCode = -1;
			HttpResponse httpResponse = null;
			try {
				httpResponse = LBSHttpClient.getHttpClient().execute(httpRequest);				
			} catch(ConnectTimeoutException e) {
				return null;
			} catch(Exception e){
				e.printStackTrace();
				return null;
			}
			httpCode = httpResponse.getStatusLine().getStatusCode();
			try {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			Log.d(LOG_TAG, "httpcode:" + httpCode + "; response:" + strResult);
			if(httpCode != 200 ) {
				return null;
			}
			TrackersResult trRes = new TrackersResult(strResult);
			trRes.Parse();
			spotList = trRes.getTrackersList();
			
			Log.d(LOG_TAG, "spot count from network: " + (spotList == null ? 0 : spotList.size()));
			return spotList;
		}
	}
	
	/**
	 * Linear scan returning the first tracker whose trackerID equals trackerId; returns null for a
	 * null or empty list, a non-positive id, or no match.
	 */
	private SpotContainer.Tracker getSpotByTrackerId(ArrayList<SpotContainer.Tracker> spotList, long trackerId){
		if(spotList == null || spotList.isEmpty() || trackerId <= 0) {
			return null;
		}
		Iterator<SpotContainer.Tracker> it = spotList.iterator();
		while(it.hasNext()) {
			SpotContainer.Tracker item = it.next();
			if(item.trackerID == trackerId) {
				return item;
			}
		}
		return null;
	}
	/**
	 * Runs on the loader thread. It also sets mMessageCount, which counts the rows shown.
	 */
	private List<Map<String, Object>> loadMessages() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int category = getCategory();
		
		//get all local messages
		Messages msgs = null;
		ArrayList<Messages.MessageItem> messageList = null;
		try {
			msgs = new Messages();
			messageList = msgs.getMessagesByCategory(category);
			
			msgs.close();
			msgs = null;
			Log.d(LOG_TAG, "message size:" + messageList.size());
			// Starts at the stored row count and drops by one for each skipped row, so 5 stored
			// rows with 2 empty parses leave it at 3.
			mMessageCount = messageList.size();
			// Walks the stored list backwards, so the rows are shown in the reverse of the order
			// getMessagesByCategory returns.
			for(int i=messageList.size()-1; i>=0; i--) {
				//check if message is valid
				NotificationMessage msgParser = new NotificationMessage();
				String msgContent = msgParser.Parse(this, messageList.get(i).message);
				if(msgContent.length()==0)
				{
					mMessageCount--;
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", messageList.get(i).id);
				map.put("msgid", messageList.get(i).msgid);
				map.put("status", messageList.get(i).status);
				map.put("time", msgParser.getTime());
				map.put("name", msgParser.getName());
				map.put("content", msgParser.getContent());
				//set type
				switch(messageList.get(i).categoryId) {
					case 1:
					case 2:
						map.put("message_type", R.drawable.system_msg_img);
						break;
					case 3:
						map.put("message_type", R.drawable.alarm_text_img);
						break;
					case 4:
						map.put("message_type", R.drawable.service_msg_img);
						break;
				}
				
				Log.d(LOG_TAG, "unread:" + (messageList.get(i).unread? "true":"false"));
				map.put("messsage_unread", messageList.get(i).unread);
				map.put("message_raw_text", messageList.get(i).message);
				map.put("message_text", msgContent);
				list.add(map);
			}
			return list;
			
		} catch (Exception e){
			e.printStackTrace();
			if(msgs != null) {
				msgs.close();
			}
		}
		return list;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown refuses new submissions, but a load that is already queued still runs.
		loadService.shutdown();
		WhereRUApplication.getApplication().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity, and goBack then reopens the main screen if needed.
		super.onBackPressed();
		goBack();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.msg_center_delete_all_message) {
				deleteAllMessage();
			} else if(view.getId() == R.id.msg_center_back) {
				MessageCenter.this.finish();
				goBack();
			} 
		}
	};
	/**
	 * Starts WhereRU only when the application has no activity registered under that name, so an
	 * existing one is reused rather than duplicated.
	 */
	private void goBack()
	{
		if(WhereRUApplication.getApplication().getActivity("WhereRU")==null) {
			Log.d("MessageCenter", "start whereRU");
			Intent mainIntent = new Intent(this, WhereRU.class);
			startActivity(mainIntent);
		} else {
			Log.d("MessageCenter", "whereRU exists");
		}
	}

	/**
	 * First counts all stored messages. With none, it shows a toast and no dialog; if counting
	 * throws, it returns silently. Otherwise it asks for confirmation, and OK deletes only the
	 * currently checked categories, passing mHandler along.
	 */
	private void deleteAllMessage() {
		try {
			Messages msgs = new Messages();
			int count = msgs.getCount();
			msgs.close();
			if(count == 0 ){
				Util.showToast(getString(R.string.msgcenter_no_msg));
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		AlertDialog alert = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alert_confirm, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_confirm_message);
		textview.setText(R.string.msgcenter_delete_allmsg);
		View.OnClickListener alertClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(view.getId() == R.id.alert_confirm_ok) {
					alert.dismiss();
					try {
						MessageMan.deleteAllMessages(mHandler, getCategory());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(view.getId() == R.id.alert_confirm_cancel) {
					alert.dismiss();
				}
			}
		};
		
		Button buttonOk = (Button)view.findViewById(R.id.alert_confirm_ok);
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button)view.findViewById(R.id.alert_confirm_cancel);
		buttonCancel.setOnClickListener(alertClickListener);

		// The custom view is set after show() so that it replaces the content the AlertDialog
		// installs when it is first shown.
		alert.show();
		alert.setContentView(view);

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saving here lets onCreate restore the same filter the next time the activity starts.
		saveCheckboxState();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "onResume...");
		// Each resume queues a fresh load, so changes made while the activity was hidden show up.
		loadService.submit(new loadingRunnable());
		MobclickAgent.onResume(this);
	}
	private void saveCheckboxState ()
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("msgSystem", mCheckboxSystem.isChecked());
		editor.putBoolean("msgService", mCheckboxService.isChecked());
		editor.putBoolean("msgWarning", mCheckboxWarning.isChecked());
		editor.commit();
	}
    
	/**
	 * Any check change queues a reload that uses the new mask from getCategory.
	 */
	private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(loadService != null) 
			{
				loadService.submit(new loadingRunnable());
			}
			
		}
	};
	
	/**
	 * MESSAGE_DELETE (102) deletes one row and marks it read. 120 and 121 just reload. 77 means a background load
	 * finished.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// The store is closed and nulled before marking msgid read and reloading, so the catch
			// only closes it when creating the store or the delete itself threw.
			case Messages.MESSAGE_DELETE:
				int id = msg.getData().getInt("id");
				int msgid = msg.getData().getInt("msgid");
				Messages msgs = null;
				try {
					msgs = new Messages();
					msgs.delete(id);
					
					msgs.close();
					msgs = null;
					
					MessageMan.setMessageRead(null, msgid);
					
					loadService.submit(new loadingRunnable());
				} catch (Exception e){
					e.printStackTrace();
					if(msgs != null) {
						msgs.close();
					}
				}
				break;
			case 120:
			case 121:
				loadService.submit(new loadingRunnable());
				break;
			// messageData was written by the loader thread before message 77 was sent, so it is
			// read here on the UI thread. The first result creates the adapter on a copy (a later
			// load may already have replaced messageData); later ones are copied into that list.
			case 77:
				Log.d(LOG_TAG, "msg data: " + messageData.size());
				if(mAdapter == null) {
					mAdapter = new MessageAdapter(MessageCenter.this, new ArrayList<Map<String, Object>>(messageData));
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.UpdateData(messageData);
				}
				break;
				
			}
		}
	};
	
	/**
	 * Runs on the executor thread and hands its result to the UI only through message 77; run()
	 * itself never touches the adapter.
	 */
	private class loadingRunnable implements Runnable {

		@Override
		public void run() {
			Log.d(LOG_TAG, "loading messages...");
			messageData = loadMessages();
			Util.sendMessage(mHandler, 77, null);
		}
	}
}
