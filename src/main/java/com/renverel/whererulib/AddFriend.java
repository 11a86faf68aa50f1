/*
 * Shows a form for sending a friend request made of a user name and an optional authentication
 * message. Pressing OK checks the name and, if it passes, shows a progress dialog and starts a
 * worker thread that calls FriendProtocol.addFriend with mHandler. The handler runs on the main
 * thread, closes the dialog and acts on the result code: 101 ends the activity as a success, 100
 * shows a server error, and 9 and 10 show connection errors. Cancelling the dialog interrupts the
 * worker thread.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renverel.whererulib.lbsservice.FriendProtocol;
import com.umeng.analytics.MobclickAgent;

public class AddFriend extends Activity {
    
    // UI elements
    private Button mButtonOk = null;
    private Button mButtonCancel = null;
    
    // data
    private final static String LOG_TAG = "addFriend";
    
    private MyProgressDialog mProgressDialog = null;
    private EditText mEditName = null;
    private EditText mEditAuthMessage = null;
    
    private Thread mThread = null;
    
    /**
     * Both buttons share this listener, and it branches on the clicked view's id.
     */
    private OnClickListener listener = new OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.addfriend_button_ok) {
                // Clearing focus fires focusListener on the name field, so an invalid name gets
                // its error icon before the check below runs.
                mEditName.clearFocus();
                mEditAuthMessage.clearFocus();
                String userName = mEditName.getText().toString();
                // The name must pass Util.isNumberOrLetter and be 4 to 20 characters long. For
                // example, "ab1" has length 3, so no request is sent, and the only feedback is the
                // error set by the focus listener.
                if (Util.isNumberOrLetter(userName) == false
                        || userName.length() < 4 || userName.length() > 20) {
                } else {
                    addFriend();
                }
            } else if (v.getId() == R.id.addfriend_button_cancel) {
                finish();
            }
        }
    };
    
    /**
     * Only the name field registers this listener. It validates the name when the field loses
     * focus, using the same rule as the OK button.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            Drawable mWarnIcon = getResources().getDrawable(
                    R.drawable.edit_warning);
            // setError with a drawable needs the drawable's bounds to be set, otherwise the icon
            // would not be sized.
            mWarnIcon.setBounds(0, 0, mWarnIcon.getIntrinsicWidth(), mWarnIcon
                    .getIntrinsicHeight());
            if (v.getId() == R.id.addfriend_edit_name) {
                if (!hasFocus) {
                    String userName = mEditName.getText().toString();
                    if (Util.isNumberOrLetter(userName) == false
                            || userName.length() < 4 || userName.length() > 20) {
                        mEditName.setError(
                                getString(R.string.userInputTips), mWarnIcon);
                    }
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfriend);
        mButtonOk = (Button) findViewById(R.id.addfriend_button_ok);
        mButtonOk.setOnClickListener(listener);
        mButtonCancel = (Button) findViewById(R.id.addfriend_button_cancel);
        mButtonCancel.setOnClickListener(listener);
        mEditName = (EditText) findViewById(R.id.addfriend_edit_name);
        mEditName.setOnFocusChangeListener(focusListener);
        mEditAuthMessage = (EditText) findViewById(R.id.addfriend_edit_auth_info);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * Shows a progress dialog and then runs the request off the main thread, so the network call
     * does not block the UI.
     */
    private void addFriend() {
        mProgressDialog = new MyProgressDialog(this,
                R.string.addspotpleasewaiting);
        mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
            public void onCancel() {
                if (mThread != null) {
                    // mThread is cleared before the interrupt, so the field stops pointing at the
                    // cancelled worker.
                    Thread tmp = mThread;
                    mThread = null;
                    tmp.interrupt();
                }
            }
        });
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.show();
        
        mThread = new Thread() {
            
            public void run() {
                // authMsg stays empty when the message field is blank.
                String authMsg = "";
                if (mEditAuthMessage.getText().toString().length() > 0)
                    authMsg = mEditAuthMessage.getText().toString();
                // The result comes back through mHandler rather than a return value. The handler
                // switches to the main thread for the dialog and UI work.
                FriendProtocol.addFriend(mEditName.getText().toString(),
                        authMsg, mHandler);
            }
        };
        mThread.start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking must be paired: onPause here matches the onResume below.
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * The handler is created when the activity is constructed, so it is bound to the main thread's
     * looper.
     */
    final public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String title = getString(R.string.promt);
            String message = "";
            // The dialog is dismissed first and set to null, whatever the result, so it never
            // outlives the request.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            switch (msg.what) {
            case 101: {
                // Result code 101 tells the calling activity that the request was sent.
                AddFriend.this.setResult(101);
                AddFriend.this.finish();
            } break;
            case 100: {
                // peekData returns null when the sender attached no bundle. In that case a generic
                // add-friend error is shown.
                Bundle data = msg.peekData();
                if (data != null) {
                    // The code defaults to -1 when the bundle lacks the key.
                    int errorCode = data.getInt("com.renverel.whererulib.errorCode",
                            -1);
                    Util.serverErrorAlert(AddFriend.this, errorCode);
                } else {
                    Util.showErrorAlert(AddFriend.this, "",
                            AddFriend.this.getString(R.string.error_add_friend));
                }
            } break;
            case 9: {
                message = AddFriend.this.getString(R.string.connectTimeOut);
                Util.showErrorAlert(AddFriend.this, title, message);
            } break;
            case 10: {
                message = AddFriend.this.getString(R.string.connectError);
                Util.showErrorAlert(AddFriend.this, "", message);
            } break;
            default:
                break;
            }
        }
    };
}
