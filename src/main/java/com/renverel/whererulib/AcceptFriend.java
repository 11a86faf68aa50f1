/*
 * Lets the user accept or reject a friend request passed in through Intent extras. onCreate reads
 * the requester id, name, auth text and an optional stored message id, and onResume fills the
 * views. Either button starts a worker thread that calls FriendProtocol.acceptFriend, which
 * reports back through mHandler. The handler closes the progress dialog, then shows an alert or
 * records the success, and finishes the screen.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.renverel.whererulib.tools.Messages;
import com.umeng.analytics.MobclickAgent;

public class AcceptFriend extends Activity {
	private static final String LOG_TAG = "AcceptFriend";

	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private MyProgressDialog mProgressDialog = null;
	private TextView mTextViewName = null;
	private TextView mTextViewAuthMessage = null;
	private Thread mThread = null;
	
	private String userName = "";
	/**
	 * Stays -1 when the caller passes no user id extra, and that value is then sent to
	 * FriendProtocol unchanged.
	 */
	private int userId = -1;
	private String authMessage = "";
	private int msgId;
	private Messages.MessageItem msgItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "on create");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.acceptfriend);
		userId = getIntent().getIntExtra("com.renverel.whererulib.userid", -1);
		msgId = getIntent().getIntExtra("com.renverel.whererulib.messageId", -1);
		// Only a real message id, not the -1 default, loads the stored message. Otherwise msgItem
		// stays null and the success path skips the message update.
		if (msgId != -1) {
		Log.d(LOG_TAG, "getMessageById: " + msgId);
		Messages msgs = new Messages();
		this.msgItem = msgs.getMessageById(msgId);
		}else {
			Log.d(LOG_TAG, "no msg id");
		}
		
		this.userName = getIntent().getStringExtra("com.renverel.whererulib.username");
		String tmpauth = getIntent().getStringExtra("com.renverel.whererulib.authmessage");
		// A missing auth text keeps the empty default.
		if (tmpauth != null)
		{
			this.authMessage = tmpauth;
		}
		mButtonOk               = (Button)   findViewById(R.id.acceptfriend_button_ok);
		mButtonOk.setOnClickListener(listener);
		mButtonCancel           = (Button)   findViewById(R.id.acceptfriend_button_cancel);		
		mButtonCancel.setOnClickListener(listener);
		mTextViewName 			= (TextView) findViewById(R.id.acceptfriend_textview_name);
		mTextViewAuthMessage 			= (TextView) findViewById(R.id.acceptfriend_textview_auth_info);
	}
	
	private void acceptFriend(boolean isAccepted) {
		mProgressDialog = new MyProgressDialog(this, R.string.pleaseWaiting);
		// Cancelling clears mThread before interrupting the thread, so a second cancel finds null
		// and does nothing.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){
                             public void onCancel() {
                            	if (mThread != null) {
	                            	Thread tmp = mThread;
	                            	mThread = null;
	                            	tmp.interrupt();
                            	}
                             }});
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.show();
		
		
		mThread = new Thread(){ 
			public void run() { 
				// isAccepted is true for the Accept button and false for Reject. The outcome
				// arrives later as a message on mHandler.
				FriendProtocol.acceptFriend(userId, isAccepted, mHandler);
			}
		};
		mThread.start();
		
	}
	

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.acceptfriend_button_ok) {
				acceptFriend(true);
			} else if (v.getId() == R.id.acceptfriend_button_cancel) {
				acceptFriend(false);
			}
		}
	};

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        mTextViewName.setText(userName);
    	mTextViewAuthMessage.setText(authMessage);
        // Button labels are set in code to Accept and Reject on every resume.
        mButtonOk.setText(getString(R.string.accept));
        mButtonCancel.setText(getString(R.string.reject));
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// The analytics pause is paired with onStop here, not with onPause.
    	MobclickAgent.onPause(this);
    }
    
    
    
    public final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            
        	// Every reply first closes the progress dialog and drops it.
        	if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        	
        	switch (msg.what) {
            case 9:
            	Util.showErrorAlert(AcceptFriend.this, getString(R.string.promt), getString(R.string.connectTimeOut));
                break;
            case 10:
            	Util.showErrorAlert(AcceptFriend.this, "", getString(R.string.connectError));
                break;
            case 104:
                // peekData returns null when the sender attached no bundle. In that case the
                // generic accept-friend error is shown instead of a server error code.
                Bundle data = msg.peekData();
                if (null != data) {
                    int ret = data.getInt("com.renverel.whererulib.errorCode", -1);
                    Util.serverErrorAlert(AcceptFriend.this, ret);
                }
                else {
                	Util.showErrorAlert(AcceptFriend.this, "", getString(R.string.error_accept_friend));
                }
                break;
            case 105:
            	Intent intent = new Intent();
                intent.putExtra("com.renverel.whererulib.messageId", msgId);
            	// Result 105 carries the message id, so the caller can tell which message was
            	// handled.
            	AcceptFriend.this.setResult(105, intent);
                
                if (msgItem != null) {
                	Log.d(LOG_TAG, "update message:" + msgItem.message);
                	// The stored copy is marked read and handled, so it reflects the outcome.
                	msgItem.unread = false;                		 
                	msgItem.status = Messages.STATUS_HANDLED;
                	Messages msgs = new Messages();
                	msgs.update(msgItem.id, msgItem);
                }

                break;
            default:
                break;
        }
    	

            	// The screen finishes after every message, including errors and unknown codes.
            	finish();
            
        }
    };
}
