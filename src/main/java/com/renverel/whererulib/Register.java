/*
 * Collects a user name, password and confirmation, checks them locally and posts them to the
 * registration service on a background thread, with the outcome reported back through a handler on
 * the UI thread. Each field is checked when it loses focus, and all three are checked again when
 * the register button is pressed. Only input that passes every check reaches register(), which
 * shows a cancellable progress dialog and starts the worker. Cancelling sets mCancel, and both the
 * worker and the handler read that flag before reporting. A 201 reply saves the credentials and
 * finishes with result 14; other outcomes show an alert.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.SharedPreferences;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {

	private Button mButtonRegister = null;
	private Button mButtonCancel = null;
	private EditText mUserEdit = null;
	private EditText mPasswordEdit = null;
	private EditText mPasswordConfirmEdit = null;
	/**
	 * Cached copies of the three edit fields. readUserInfo() refreshes them on pause and before
	 * validation, and onResume() writes them back, so the entries survive the activity going to
	 * the background.
	 */
	private String mUser = "";
	private String mPassword = "";
	private String mPasswordConfirm = "";

	private MyProgressDialog mProgressDialog = null;
	private Thread mThread = null;
	/**
	 * Cancellation flag shared between the UI thread, which sets it from the dialog, and the
	 * worker thread, which reads it.
	 */
	private boolean mCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		// Prefilled from the launching intent; onResume() later copies these into the edit fields.
		mUser = this.getIntent().getStringExtra("com.renverel.whererulib.username");
		mPassword = this.getIntent().getStringExtra("com.renverel.whererulib.password");

		mButtonRegister = (Button) this.findViewById(R.id.register_button);
		mButtonRegister.setOnClickListener(listener);
		mButtonCancel = (Button) this.findViewById(R.id.register_cancel);
		mButtonCancel.setOnClickListener(listener);

		mUserEdit = (EditText) this.findViewById(R.id.register_edit_user);
		// All three edits share one focus listener, which marks invalid input when the field is
		// left.
		mUserEdit.setOnFocusChangeListener(focusListener);
		mPasswordEdit = (EditText) this.findViewById(R.id.register_edit_password);
		mPasswordEdit.setOnFocusChangeListener(focusListener);
		mPasswordConfirmEdit = (EditText)this.findViewById(R.id.register_edit_passwordConfirm);
		mPasswordConfirmEdit.setOnFocusChangeListener(focusListener);
		mPasswordConfirmEdit.setOnClickListener(listener);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The activity is registered with the application here and removed in onDestroy(), so the
		// two calls must stay paired.
		WhereRUApplication.getApplication().addActivity(this);
	}

	private EditText currentFocusView()
	{
		if ( mUserEdit.isFocused() )
		{
			return mUserEdit;
		}
		else if ( mPasswordEdit.isFocused() )
		{
			return mPasswordEdit;
		}
		else if ( mPasswordConfirmEdit.isFocused() )
		{
			return mPasswordConfirmEdit;
		}

		return null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// setSelection puts the cursor after the restored text; its index is the length of the
		// string that was just set, so it stays in range.
		mUserEdit.setText(mUser);
		mUserEdit.setSelection(mUser.length());
		mPasswordEdit.setText(mPassword);
		mPasswordEdit.setSelection(mPassword.length());
		mPasswordConfirmEdit.setText(mPasswordConfirm);
		mPasswordConfirmEdit.setSelection(mPasswordConfirm.length());

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Captures the current field contents so that onResume() can restore them.
		readUserInfo();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The dialog exists only after register() has run, hence the null check; dismissing it
		// keeps it from outliving the activity's window.
		if ( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
		}

		WhereRUApplication.getApplication().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ( v.getId() == R.id.register_button)
			{
				// Clearing focus fires focusListener for the field being left, so its error marker
				// shows before the checks below.
				mUserEdit.clearFocus();
				mPasswordEdit.clearFocus();
				mPasswordConfirmEdit.clearFocus();
				
				readUserInfo();

				// Uses the same bounds as the focus checks: a user name of 4 to 20 letters or
				// digits, matching passwords, and a password of 6 to 16 letters or digits.
				// register() runs only when all three hold; for example, the user name "abc" (3
				// characters) stops at the first test.
				if(mUser.length() < 4 || mUser.length() > 20 || !Util.isNumberOrLetter(mUser) )
				{
					// user
				}
				else if(!mPasswordConfirm.equals(mPassword))
				{
					// password not match

				}
				else if(!Util.isNumberOrLetter(mPassword) || mPassword.length() < 6 || mPassword.length() > 16 )
				{
					// password

				}
				else
				{
					// no error

					register();
				}
			}
			else if ( v.getId() == R.id.register_cancel )
			{
				Register.this.finish();
			}

			return;
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// setError with a drawable needs the drawable's bounds set, so the icon is sized to
			// its intrinsic dimensions on every focus change.
			Drawable errorIcon = Register.this.getResources().getDrawable(R.drawable.edit_warning);
			errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

			if ( v.getId() == R.id.register_edit_user)
			{
				// The check runs only on focus loss, so the marker appears when the user moves on
				// rather than while typing.
				if(!hasFocus)
				{
					String user = mUserEdit.getText().toString();
					
					if(user.length()<4||user.length()>20||!Util.isNumberOrLetter(user))
					{
						mUserEdit.setError(getString(R.string.userInputTips), errorIcon);
					}
				}

				Log.d("edit: ", "user");
			}
			else if ( v.getId() == R.id.register_edit_password )
			{
				if(!hasFocus)
				{
					String psw = mPasswordEdit.getText().toString();
					
					if(!Util.isNumberOrLetter( psw ) || psw.length()<6 || psw.length()>16)
					{
						mPasswordEdit.setError(getString(R.string.passwordInputTips), errorIcon);
					}
				}
			}
			else if ( v.getId() == R.id.register_edit_passwordConfirm )
			{
				if ( !hasFocus )
				{
					// Compares against the live password field rather than the cached mPassword.
					String psw = mPasswordEdit.getText().toString();
					String pswConfirm = mPasswordConfirmEdit.getText().toString();
					if ( !psw.equals(pswConfirm) )
					{
						mPasswordConfirmEdit.setError(getString(R.string.comfirm_psw_error), errorIcon);
					}
				}
			}

			return;
		}
	};

	private void readUserInfo()
	{
		mUser = mUserEdit.getText().toString();
		mPassword = mPasswordEdit.getText().toString();
		mPasswordConfirm = mPasswordConfirmEdit.getText().toString();
	}

	private void register()
	{
		// Reset so that a cancellation from an earlier attempt does not suppress this one.
		mCancel = false;
		
		mProgressDialog = new MyProgressDialog(this, R.string.registeringPleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){

			@Override
			public void onCancel() {
				
				// The field is nulled before the interrupt, so a second cancel finds nothing to
				// interrupt. The worker stops because of the flag, which it checks before sending
				// and before each report.
				if ( mThread != null )
				{
					mCancel = true;

				    Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}

			}
			
		});
		
		if ( !mCancel )
		{
		   mProgressDialog.show();
		    
		   mThread = new Thread(){
			
			public void run()
			{
				// Tested before building the request, before sending it and before each report, so
				// a cancel at any of these points suppresses every message to mHandler.
				if (mCancel)
				{
					return;
				}
				
				String url = "http://api.service.example:80/lbs/rest/users.json?type=android";
				HttpPost httpPost = LBSHttpRequest.getHttpPostWithoutAuth(url);

				JSONObject jsobj = new JSONObject();
				try{
					jsobj.put("userName", mUser);
					jsobj.put("password", mPassword);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				StringEntity se = null;
				try {
					se = new StringEntity(jsobj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				httpPost.setEntity(se);
				
				if (mCancel)
				{
					return;
				}
				
				Log.d("Register", "url: " + url);
				HttpResponse httpResponse = null;
				try{
					httpResponse = LBSHttpClient.getHttpClient().execute(httpPost);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					if (!mCancel)
					{
						Util.sendMessage(mHandler, 9, null);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					if (!mCancel)
					{
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}

				String ret = null;
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					if (!mCancel)
						Util.sendMessage(mHandler, 10, null);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					if (!mCancel)
						Util.sendMessage(mHandler, 10, null);
					return;
				}

				Log.d("register", "httpcode:" + statusCode + "; " + "response:"+ ret);
				// 201 is HTTP Created; any other status counts as failure, and LBSError derives
				// the error code from the response body.
				if (statusCode != 201)
				{
					if (!mCancel)
					{
						Bundle bundle = new Bundle();
						bundle.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
						Util.sendMessage(mHandler, 10, bundle);
					}
				}
				else
				{
					// Runs on the worker thread with the registered user name, before the success
					// message is posted.
					TrackerEmulator.bindLocalPhone(mUser);

					//register ok
					if (!mCancel)
					{
						Util.sendMessage(mHandler, 14, null);
					}
				}
			}
		    };
		
		   mThread.start();
		}
		
	}

	/**
	 * Created as a field initializer on the UI thread, so it uses the main looper and
	 * handleMessage runs there; this is where worker results reach the views.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// On success the credentials are stored before finishing, and the caller receives
			// result code 14.
			case 14:
			    mProgressDialog.dismiss();
			    saveUserInfo();
			    Util.showToast(getString(R.string.register_succeed));
			    
			    Register.this.setResult(14);
		    	Register.this.finish();

		    	MobclickAgent.onEvent(Register.this, "register");
		    	break;

			case 9:
			    mProgressDialog.dismiss();
			    if ( !mCancel )
			    {
			    	Util.showErrorAlert(Register.this,getString(R.string.promt),getString(R.string.registerTimeOut));
			    }
				break;

			case 10:
			    mProgressDialog.dismiss();
			    if ( !mCancel )
			    {
			    	// Messages sent without a bundle still return an empty data bundle, so the
			    	// lookup falls back to -1; only non-201 replies carry a parsed code.
			    	int ret = msg.getData().getInt("com.renverel.whererulib.errorCode", -1);
			    	Util.serverErrorAlert(Register.this, ret);
			    }
			    break;

			default:
				break;
			}
			
			return;
		}
	};

	private void saveUserInfo()
	{
		// The password goes through the application object, while the user name is committed
		// synchronously to the private "properties" preferences.
		WhereRUApplication.getApplication().savePassword(mPassword);
		SharedPreferences settings = this.getSharedPreferences("properties",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userName", mUser);
		editor.commit();
	}

}
