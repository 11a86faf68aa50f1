/*
 * Shows one friend's name, phone number and avatar, taken from the launching intent, above a list
 * of actions: one "cancel share" row per tracker shared with that friend, then a final "delete
 * friend" row. Each action asks for confirmation, then calls FriendProtocol on a background
 * thread. The results come back as messages to mHandler on the UI thread. mHandler closes any
 * progress dialog and then updates tidList and rebuilds the list, shows an error, or, after a
 * delete, removes the friend locally and finishes with a result.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.renverel.whererulib.tools.Friends;
import com.renverel.whererulib.tools.SpotContainer;
import com.renverel.whererulib.tools.UserInfoMan;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendPanel extends Activity{
    private static final String LOG_TAG = "FriendPanel";
    
    private final String OPERATION_IMG = "operationImg";
    private final String OPERATION_TITLE = "operationTitle";
    private final String OPERATION_DESC = "operationDesc";
    private final String OPERATION_TIPS = "operationTips";
    private final String OPERATION_TRACKER_ID = "trackerId";
    
    /**
     * Read in onCreate from the "userInfo" bundle extra of the intent, and used without a null
     * check, so the launching intent must carry that bundle with the parcelable inside it.
     */
    private UserInfoMan.UserInfo friendInfo = null;
    //好友头像
    private ImageView mHeadImage = null;
    //用户名称
    private TextView mUserName = null;
    //用户电话
    private TextView mPhoneNumber = null;
    //操作列表
    private ListView mListView = null;
    // 列表中"删除好友"一项的位置
    private int LI_DELETE = -1;
    //保存被CancelShare的trackerID
    private ArrayList<Integer> tidList = new ArrayList<Integer>();
    
    /**
     * Shared by deleteFriend and cancel; mHandler dismisses it and sets it to null on any message.
     */
    private MyProgressDialog mProgressDialog = null;
    /**
     * Holds only the delete-friend thread, so the progress dialog's cancel hook can interrupt it.
     */
    private Thread mThread = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendpanel);
        Intent intent = getIntent();
        friendInfo = intent.getBundleExtra("com.renverel.whererulib.userInfo").
                getParcelable("com.renverel.whererulib.userInfo");
        mHeadImage = (ImageView)findViewById(R.id.friendpanel_image_head);
        mHeadImage.setOnClickListener(clickListener);
        mUserName = (TextView)findViewById(R.id.friendpanel_text_name);
        mUserName.setText(friendInfo.userName);
        mUserName.setOnClickListener(clickListener);
        mPhoneNumber = (TextView)findViewById(R.id.friendpanel_phone_number);
        mPhoneNumber.setText(friendInfo.phoneNumber);
        mListView = (ListView)findViewById(R.id.friendpanel_listview_operation);
        mListView.setOnItemClickListener(listener);
        
        // Runs off the main thread; the tracker ids arrive later as a message with what 112 on
        // mHandler.
        new Thread() {
            public void run() {
                FriendProtocol.getSharedTrackersList(friendInfo.userId, mHandler);
            }
        }.start();
    }
    
    /**
     * Builds a new adapter from scratch on each call, binding the four keys in order to the icon,
     * title, info and tip views of each row. It is called from onResume and after the tracker list
     * changes.
     */
    private void refreshOperationList() {
        SimpleAdapter adapter = new SimpleAdapter(this, getData(),  
                R.layout.operationlistitem,  
                new String[] {OPERATION_IMG, OPERATION_TITLE, OPERATION_DESC, OPERATION_TIPS},
                new int[] {R.id.operationlisteitem_img_icon, R.id.operationlisteitem_text_title, R.id.operationlisteitem_text_info, R.id.operationlisteitem_text_tip});
        mListView.setAdapter(adapter);
    }
    
    /**
     * Skips any id for which TrackerPool returns no tracker, so index counts only the rows shown.
     * Each tracker row also stores its id under a key that no view shows, for the click listener
     * to read back.
     */
    private List<Map<String, Object>> getData(){  
        int index = 0;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (tidList.size() > 0) {
            for (int i=0; i<tidList.size(); i++) {
                SpotContainer.Tracker tracker = TrackerPool.getTrackerByTrackerId(tidList.get(i));
                if (null != tracker) {
                    index ++;
                    Map<String, Object> map = new HashMap<String, Object>();  
                    map.put(OPERATION_IMG, R.drawable.listitem_deletetrackor);  
                    map.put(OPERATION_TITLE, tracker.name);
                    map.put(OPERATION_DESC, getString(R.string.cancel_share));
                    map.put(OPERATION_TIPS, "");
                    map.put(OPERATION_TRACKER_ID, tidList.get(i));
                    list.add(map);
                }
            }
        }
        // Example: tidList holds three ids but one has no tracker, so two rows are added,
        // LI_DELETE becomes 2, and the delete row lands at position 2.
        LI_DELETE = index;
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put(OPERATION_IMG, R.drawable.listitem_deletetrackor);  
        map.put(OPERATION_TITLE, getString(R.string.deletefriend));
        map.put(OPERATION_DESC, "");
        map.put(OPERATION_TIPS, "");
        list.add(map);
        return list;  
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Rebuilds the list on every resume. The avatar is decoded from the clientSticker bytes and
     * given corners of radius 10; a null or empty array leaves the layout's image and only logs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        refreshOperationList();
        if (friendInfo.clientSticker != null && friendInfo.clientSticker.length>0) {
            Bitmap bm = BitmapFactory.decodeByteArray(friendInfo.clientSticker, 0, friendInfo.clientSticker.length);
            Bitmap bmpRound = Util.toRoundCorner(bm, 10);
            mHeadImage.setImageBitmap(bmpRound);
        }
        else {
            Log.d(LOG_TAG, "empty clientSticker");
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
            // Positions below LI_DELETE are cancel-share rows, each carrying its tracker id. The
            // delete action fires only when the position equals LI_DELETE.
            if (position < LI_DELETE) {
                cancelShare((Integer) ((Map<?, ?>) parent.getItemAtPosition(position)).get(OPERATION_TRACKER_ID));
            }
            else if (position == LI_DELETE) {
                delete();
            }
       }
    }; 

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.friendpanel_image_head) {
                // 头像点击暂无操作
            }
        }
    };
    
    /**
     * Shows a progress dialog whose cancel hook interrupts the request thread. mThread is cleared
     * before the interrupt, so a second cancel does nothing. The outcome arrives on mHandler with
     * what 103 on success or 102 on failure.
     */
    private void deleteFriend() {
        mProgressDialog = new MyProgressDialog(FriendPanel.this, R.string.pleaseWaiting);
        mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
            public void onCancel() {
                if (mThread != null) {
                    Thread tmp = mThread;
                    mThread = null;
                    tmp.interrupt();
                }
            }
        });
        mProgressDialog.setOwnerActivity(FriendPanel.this);
        mProgressDialog.show();
        mThread = new Thread() {
            public void run() {
                FriendProtocol.deleteFriend(friendInfo.userId, mHandler);
            }
        };
        mThread.start();
    }
    
    /**
     * Builds a confirmation dialog from the alert_confirm layout; OK starts deleteFriend, and
     * either button closes the dialog.
     */
    private void delete() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.alert_confirm, null);
        TextView textview = (TextView)view.findViewById(R.id.alert_confirm_message);
        textview.setText(getString(R.string.delete_friend_quest));
        
        View.OnClickListener alertClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.alert_confirm_ok) {
                    deleteFriend();
                    alert.dismiss();
                }
                else {
                    alert.dismiss();
                }
            }
        };
        Button buttonOk = (Button)view.findViewById(R.id.alert_confirm_ok);
        buttonOk.setOnClickListener(alertClickListener);
        Button buttonCancel = (Button)view.findViewById(R.id.alert_confirm_cancel);
        buttonCancel.setOnClickListener(alertClickListener);
        
        alert.setOwnerActivity(this);
        alert.show();
        alert.setContentView(view);
    }
    
    /**
     * Same confirmation layout as delete. The listener captures trackerId, so OK cancels exactly
     * the row that was tapped.
     */
    private void cancelShare(int trackerId) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.alert_confirm, null);
        TextView textview = (TextView)view.findViewById(R.id.alert_confirm_message);
        textview.setText(getString(R.string.cancel_share_tips));
        
        View.OnClickListener alertClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.alert_confirm_ok) {
                    cancel(trackerId);
                    alert.dismiss();
                }
                else {
                    alert.dismiss();
                }
            }
        };
        Button buttonOk = (Button)view.findViewById(R.id.alert_confirm_ok);
        buttonOk.setOnClickListener(alertClickListener);
        Button buttonCancel = (Button)view.findViewById(R.id.alert_confirm_cancel);
        buttonCancel.setOnClickListener(alertClickListener);
        
        alert.setOwnerActivity(this);
        alert.show();
        alert.setContentView(view);
    }
    
    /**
     * Unlike deleteFriend, no thread handle is kept, so the dialog's cancel hook has nothing to
     * interrupt. The result comes back to mHandler with what 107, carrying the tracker id, or with
     * 106.
     */
    private void cancel(int trackerId) {
        mProgressDialog = new MyProgressDialog(FriendPanel.this, R.string.pleaseWaiting);
        mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
            public void onCancel() {
            }
        });
        mProgressDialog.show();
        new Thread() {
            public void run() {
                FriendProtocol.cancelShare(trackerId, null, mHandler);
            }
        }.start();
    }
    
    /**
     * Created while the activity is constructed, so it is bound to the main looper, and messages
     * posted from the background threads run on the UI thread. Every message first closes any open
     * progress dialog.
     */
    public final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (FriendPanel.this.mProgressDialog!=null) {
                FriendPanel.this.mProgressDialog.dismiss();
                FriendPanel.this.mProgressDialog = null;
            }
            
            Bundle data = null;
            switch (msg.what) {
            //超时处理
            case 9:
                Util.showErrorAlert(FriendPanel.this, getString(R.string.promt),
                        getString(R.string.connectTimeOut));
                break;
            case 10:
                Util.showErrorAlert(FriendPanel.this, "", getString(R.string.connectError));
                break;
            case 112:
                // peekData returns null when the message has no bundle; the list is then rebuilt
                // with only the delete row.
                data = msg.peekData();
                if (data != null) {
                    int trackerIds[] = data.getIntArray("com.renverel.whererulib.trackerids");
                    for (int i=0; i<trackerIds.length; i++) {
                        Log.d(LOG_TAG, "trackerID:"+trackerIds[i]);
                        // Each id is inserted at index i, so the received ids keep their order and
                        // come before any ids already in the list.
                        tidList.add(i, trackerIds[i]);
                    }
                }
                refreshOperationList();
                break;
            case 103:
                Intent intent = new Intent();
                intent.putExtra("com.renverel.whererulib.username", friendInfo.userName);
                // Deletes the friend from local storage by friendInfo.id, while the server request
                // used userId. The caller then gets result code 103 with the friend's name.
                Friends.delete(FriendPanel.this, friendInfo.id);
                FriendPanel.this.setResult(103, intent);
                FriendPanel.this.finish();
                break;
            case 107:
                // Bundle.getInt gives 0 if the key is missing. Only the first matching id is
                // removed, and the list is rebuilt even when none matches.
                int tid = msg.getData().getInt("com.renverel.whererulib.trackerid");
                for (int i=0; i<tidList.size(); i++) {
                    if (tid == tidList.get(i)) {
                        tidList.remove(i);
                        break;
                    }
                }
                refreshOperationList();
                break;
            case 102:
                data = msg.peekData();
                if (data != null) {
                    // -1 stands in when the bundle lacks an error code.
                    int error = data.getInt("com.renverel.whererulib.errorCode", -1);
                    Util.serverErrorAlert(FriendPanel.this, error);
                }
                else {
                    Util.showErrorAlert(FriendPanel.this, "", 
                            FriendPanel.this.getString(R.string.deletefriendfailed));
                }
                break;
            case 106:
                data = msg.peekData();
                if (data != null) {
                    int error = data.getInt("com.renverel.whererulib.errorCode", -1);
                    Util.serverErrorAlert(FriendPanel.this, error);
                }
                else {
                    Util.showErrorAlert(FriendPanel.this, "", 
                            FriendPanel.this.getString(R.string.error_cancel_share));
                }
                break;
            default:
                break;
            }
        }
    };
}
