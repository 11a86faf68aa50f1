/*
 * Lets the user change their password: the old password, the new password and its confirmation are
 * each checked when the field loses focus, and checked again in order when OK is pressed. On
 * success the new password goes back to the calling activity under result code 25 and the screen
 * closes. The three string fields hold snapshots of the edit boxes; onPause takes them and
 * onResume writes them back. A second path, modifyPassword, sends the new password in an HTTP PUT
 * on a worker thread; mHandler turns the outcome codes 9, 10 and 25 into dialogs or a saved
 * password and a finish.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassword extends Activity {

	private static final String TAG = "ModifyPassword";
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private EditText mPasswordEdit = null;
	private EditText mNewPasswordEdit = null;
	private EditText mNewPasswordConfirmEdit = null;

	/**
	 * Snapshot of the edit boxes, filled by readUserInput and written back in onResume; they start
	 * empty, so the first resume clears the fields and puts the cursor at position 0.
	 */
	private String mPassword = "";
	private String mNewPassword = "";
	private String mNewPasswordConfirm = "";
	
	/**
	 * Created and shown by modifyPassword and dismissed by mHandler; it stays null until
	 * modifyPassword runs.
	 */
	private MyProgressDialog mProgressDialog = null;
	/**
	 * Worker thread of the current PUT; cancelling the dialog sets it to null and interrupts it.
	 */
	private Thread mThread = null;

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(android.view.View v) {

			// Focus is cleared first so each field's focus listener runs its own check before
			// checkInputStatus reads the text again.
			if (v.getId() == R.id.modifyPassword_button_ok) {
				mPasswordEdit.clearFocus();
				mNewPasswordEdit.clearFocus();
				mNewPasswordConfirmEdit.clearFocus();
				readUserInput();
				if (checkInputStatus()) {
					// The new password is handed back to the caller, which submits it to the server.
					Intent intent = new Intent();
					intent.putExtra("userNewPassword", mNewPassword);
					// The caller has to test for result code 25 to find the userNewPassword extra;
					// cancelling finishes with no result set.
					setResult(25,intent);
					finish();
				}
			} else if (v.getId() == R.id.modifyPassword_button_cancel) {

				finish();
			}
		}
	};

	/**
	 * Shows a warning icon and message on a field when it loses focus with bad content; gaining
	 * focus does nothing, and the error stays until the user edits the field.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			Drawable drawable = ModifyPassword.this.getResources().getDrawable(
					R.drawable.edit_warning);
			// setError with a drawable needs its bounds set, or the icon has no size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			if (v.getId() == R.id.modifyPassword_edit_password) {
				if (!hasFocus) {
					String oldPassword = mPasswordEdit.getText().toString();
					// A password is accepted only if Util.isNumberOrLetter passes and it has 6 to
					// 16 characters; for example "abc12" (5 characters) is flagged, and "abc123"
					// is not flagged on length.
					if (!Util.isNumberOrLetter(oldPassword)
							|| oldPassword.length() < 6
							|| oldPassword.length() > 16) {
						mPasswordEdit.setError(
								getString(R.string.passwordInputTips),
								drawable);
					}
				}
			} else if (v.getId() == R.id.modifyPassword_edit_newPassword) {
				if (!hasFocus) {
					String newPassword = mNewPasswordEdit.getText().toString();
					if (!Util.isNumberOrLetter(newPassword)
							|| newPassword.length() < 6
							|| newPassword.length() > 16) {
						mNewPasswordEdit.setError(
								getString(R.string.passwordInputTips),
								drawable);
					}
				}
			} else if (v.getId() == R.id.modifyPassword_edit_newPasswordConfirm) {
				if (!hasFocus) {
					// The confirmation is compared with the current text of the new-password box,
					// not with the snapshot fields, so it follows edits made since the last pause.
					String pass1 = mNewPasswordEdit.getText().toString();
					String pass2 = mNewPasswordConfirmEdit.getText().toString();
					if (!pass1.equals(pass2)) {
						mNewPasswordConfirmEdit
								.setError(
										getString(R.string.comfirm_psw_error),
										drawable);
					}
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypassword);
		mButtonOk = (Button) findViewById(R.id.modifyPassword_button_ok);
		mButtonOk.setOnClickListener(listener);
		mButtonCancel = (Button) findViewById(R.id.modifyPassword_button_cancel);
		mButtonCancel.setOnClickListener(listener);
		mPasswordEdit = (EditText) findViewById(R.id.modifyPassword_edit_password);
		mPasswordEdit.setOnFocusChangeListener(focusListener);
		mNewPasswordEdit = (EditText) findViewById(R.id.modifyPassword_edit_newPassword);
		mNewPasswordEdit.setOnFocusChangeListener(focusListener);
		mNewPasswordConfirmEdit = (EditText) findViewById(R.id.modifyPassword_edit_newPasswordConfirm);
		mNewPasswordConfirmEdit.setOnFocusChangeListener(focusListener);
		mNewPasswordConfirmEdit.setOnClickListener(listener);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//屏蔽输入法

		// Registers with the application's activity list; onDestroy removes it again.
		WhereRUApplication.getApplication().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// setSelection uses the snapshot's own length, so the cursor always ends up after the last
		// character it writes back.
		mPasswordEdit.setText(mPassword);
		mPasswordEdit.setSelection(mPassword.length());
		mNewPasswordEdit.setText(mNewPassword);
		mNewPasswordEdit.setSelection(mNewPassword.length());
		mNewPasswordConfirmEdit.setText(mNewPasswordConfirm);
		mNewPasswordConfirmEdit.setSelection(mNewPasswordConfirm.length());

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves what was typed so onResume can put it back if the activity is resumed later.
		readUserInput();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		WhereRUApplication.getApplication().removeActivity(this);
	}

	/**
	 * Checks the fields in order (old, then new, then confirmation) and stops at the first
	 * failure, so only one field shows an error. It returns true only if all three pass; for
	 * example old "abc123", new "xyz789" and confirmation "xyz788" fail on the third check.
	 */
	private boolean checkInputStatus() {
		boolean ret = false;

		Drawable drawable = getResources().getDrawable(
				R.drawable.edit_warning);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		String oldPassword = mPasswordEdit.getText().toString();
		if (!Util.isNumberOrLetter(oldPassword) || oldPassword.length() < 6
				|| oldPassword.length() > 16) {
			mPasswordEdit.setError(getString(R.string.passwordInputTips),
					drawable);
		} else {
			String newPassword = mNewPasswordEdit.getText().toString();
			if (!Util.isNumberOrLetter(newPassword) || newPassword.length() < 6
					|| newPassword.length() > 16) {
				mNewPasswordEdit.setError(getString(R.string.passwordInputTips),
						drawable);
			} else {
				String pass1 = mNewPasswordEdit.getText().toString();
				String pass2 = mNewPasswordConfirmEdit.getText().toString();
				if (!pass1.equals(pass2)) {
					mNewPasswordConfirmEdit
							.setError(
									getString(R.string.comfirm_psw_error),
									drawable);
				} else {
					ret = true;
				}
			}
		}

		return ret;
	}

	private void readUserInput() {
		mPassword = mPasswordEdit.getText().toString();
		mNewPassword = mNewPasswordEdit.getText().toString();
		mNewPasswordConfirm = mNewPasswordConfirmEdit.getText().toString();
	}

	/**
	 * Shows a cancellable progress dialog and then sends the new snapshot password as {"password":
	 * ...} in a PUT on a new thread; the result reaches mHandler on the UI thread.
	 */
	private void modifyPassword() {
		
		mProgressDialog = new MyProgressDialog(this, R.string.modifyingPasswordPleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {

			@Override
			public void onCancel() {
				if (mThread != null) {
					// The reference is cleared before the interrupt, so a second cancel finds null
					// and does nothing.
					Thread t = mThread;
					mThread = null;
					t.interrupt();
				}
			}
		});
		mProgressDialog.show();

		mThread = new Thread() {

			@Override
			public void run() {
				String url = "http://api.lbs-service.example:80/lbs/rest/users/current.json?type=android";
				HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
				JSONObject jsobj = new JSONObject();
				try {
					jsobj.put("password", mNewPassword);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				StringEntity stringEntity = null;
				try {
					stringEntity = new StringEntity(jsobj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				httpPut.setEntity(stringEntity);
				Log.d(TAG, "url: " + url);
				
				HttpResponse httpResponse;
				try {
					httpResponse = LBSHttpClient.getHttpClient().execute(
							httpPut);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 9, null);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 10, null);
					return;
				}

				int httpcode = httpResponse.getStatusLine().getStatusCode();
				String ret = null;
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e1) {
					e1.printStackTrace();
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				Log.d(TAG, "httpcode:" + httpcode + "; response:" + ret);

				// Any status other than 200 counts as failure; the server's error code is taken
				// from the response body and passed to the handler in a Bundle.
				if (httpcode != 200) {
					// Operation failure.
					Bundle data = new Bundle();
					data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
					Util.sendMessage(mHandler, 10, data);
					return;
				}
				
				Util.sendMessage(mHandler, 25, null);
			}
		};
		mThread.start();
	}

	/**
	 * Runs on the thread that created the activity, so dismissing dialogs and finishing happen on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 25:
			{
				// The modify password has been finished.
				mProgressDialog.dismiss();
				// The password is saved locally only after the server has accepted it.
				saveNewPassword();
				
				ModifyPassword.this.setResult(25);
				finish();
			}
				break;

			case 10:
			{
				mProgressDialog.dismiss();
				Bundle data = msg.getData();
				// If the message carries no bundle (a failed connection), getData returns an empty
				// Bundle and the code falls back to -1.
				int errocode = data.getInt("com.renverel.whererulib.errorCode", -1);
				// Server code 10206 gets its own old-password message; every other code goes to
				// the generic server-error alert.
				if (errocode == 10206) {
					Util.showErrorAlert(ModifyPassword.this, getString(R.string.promt), getString(R.string.oldPasswordError));
				}else {
					Util.serverErrorAlert(ModifyPassword.this, errocode);
				}
				
			}
				break;
			case 9:
			{
				mProgressDialog.dismiss();
				Util.showErrorAlert(ModifyPassword.this, getString(R.string.promt), getString(R.string.modifyPasswordTimeOut));
			}
				break;
			
			default:
				break;
			}
		}
	};

	private void saveNewPassword() {
		WhereRUApplication.getApplication().savePassword(mNewPassword);
	}
}
