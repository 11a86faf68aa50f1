/*
 * Runs the login screen: saved credentials and checkbox choices are loaded from the "properties"
 * preferences and the application object, shown in the fields on each resume, and can start an
 * automatic login at creation. A login runs on a background thread that calls the login endpoint,
 * stores the API key and notification ID, then fetches the current user profile into preferences.
 * Outcomes reach mHandler as message codes 9 (timeout), 10 (error) or 12 (success). mIsOperating
 * is shared by the UI thread and the worker: it blocks a second login, and the worker checks it
 * after each blocking step so that a cancelled attempt posts nothing more.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.LoginResult;
import com.renverel.whererulib.lbsservice.UserInfoResult;
import com.renverel.whererulib.tools.UserInfoMan;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class Login extends Activity {
	private static final String LOG_TAG = "Login";
	/**
	 * Static, so it is shared by every instance. onCreate resets it to false, and only message 12
	 * sets it to true; isLogin reads it.
	 */
	public static boolean mbLogin = false;

	private EditText mUserNameEdit = null;
	private EditText mPasswordEdit = null;
	private CheckBox mRememberPasswordCheck = null;
	private CheckBox mAutoLoginCheck = null;
	private Button mLoginBttn = null;
	private Button mRegisterBttn = null;
	private Button mForgetPasswordBttn = null;
	private RelativeLayout mRelayoutUserName = null;
	private RelativeLayout mRelayoutUserPsw = null;

	/**
	 * These four defaults are always overwritten in onCreate from stored values before they are
	 * used.
	 */
	private boolean mAutoLogin = true;
	private boolean mRememberPassword = true;
	private String mUserName = "";
	private String mPassword = "";

	private SharedPreferences mSettings = null;

	private MyProgressDialog mProgressDialog = null;
	private Thread mThread = null;
	/**
	 * Set true just before the worker starts. It is cleared by the cancel callback and by each
	 * handled result message, and the worker reads it to decide whether to go on or post a result.
	 */
	private boolean mIsOperating = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// init the UI control
		mUserNameEdit = (EditText) findViewById(R.id.login_edit_userName);
		mPasswordEdit = (EditText) findViewById(R.id.login_edit_password);
		mUserNameEdit.addTextChangedListener(watcher);
		mUserNameEdit.setOnFocusChangeListener(focusListener);
		mPasswordEdit.addTextChangedListener(watcher);
		mPasswordEdit.setOnFocusChangeListener(focusListener);
		mRelayoutUserName = (RelativeLayout) findViewById(R.id.RelativeLayout_username);
		mRelayoutUserPsw = (RelativeLayout) findViewById(R.id.RelativeLayout_password);
		mRememberPasswordCheck = (CheckBox) findViewById(R.id.login_checkBox_remenberPassword);
		mRememberPasswordCheck.setOnCheckedChangeListener(checkListener);
		mAutoLoginCheck = (CheckBox) findViewById(R.id.login_checkBox_autoLogin);
		mAutoLoginCheck.setOnCheckedChangeListener(checkListener);
		mLoginBttn = (Button) findViewById(R.id.login_button_logIn);
		mLoginBttn.setOnClickListener(listener);
		mRegisterBttn = (Button) findViewById(R.id.login_button_register);
		mRegisterBttn.setOnClickListener(listener);
		mForgetPasswordBttn = (Button) findViewById(R.id.login_forget_psw);
		mForgetPasswordBttn.setOnClickListener(listener);

		// read the remember password information
		mSettings = getSharedPreferences("properties", MODE_PRIVATE);
		mUserName = mSettings.getString("userName", "");
		// The password comes from the application object, not the preferences file; saveUserInfo()
		// hands it back through savePassword.
		mPassword = WhereRUApplication.getApplication().getPassword();
		mAutoLogin = mSettings.getBoolean("autoLogin", false);
		mRememberPassword = mSettings.getBoolean(
				"rememberPassword", true);

		// Only the in-memory copy is blanked, so the fields show no password; nothing stored is
		// erased here.
		if (!mRememberPassword)
			mPassword = "";
		
		mbLogin = false;
		
		// The extra defaults to true, so auto login runs unless the caller passes false
		// explicitly.
		boolean dealAutoLogin = getIntent().getBooleanExtra("com.renverel.whererulib.dealAutoLogin", true);
		if (true == dealAutoLogin) {
			// Runs before onResume fills the views, which is fine because login() reads mUserName
			// and mPassword, already loaded above.
			autoLogin();
		}
		
		// keep the soft keyboard hidden when the screen opens
	    getWindow().setSoftInputMode(
		          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Registered with the application here and removed again in onDestroy.
		WhereRUApplication.getApplication().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fields are refilled from the members on every resume, so values set in onActivityResult
		// (which runs before onResume) reach the screen; setSelection puts the cursor at the end.
		mUserNameEdit.setText(mUserName);
		mUserNameEdit.setSelection(mUserName.length());
		mPasswordEdit.setText(mPassword);
		mPasswordEdit.setSelection(mPassword.length());
		mRememberPasswordCheck.setChecked(mRememberPassword);
		mAutoLoginCheck.setChecked(mAutoLogin);
		setLoginButtonState();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// save the information
		saveUserInfo();
		// Only the dialog is dismissed; a running worker is not stopped and can still post to
		// mHandler.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		WhereRUApplication.getApplication().removeActivity(this);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.login_button_logIn) {
				mRelayoutUserName.clearFocus();
				mRelayoutUserPsw.clearFocus();
				String userName = mUserNameEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				// The username must be 4 to 20 letters or digits and the password 6 to 16; for
				// example "abc" fails and the click silently does nothing. saveUserInfo() must run
				// first because it copies the typed text into mUserName and mPassword, which the
				// worker sends.
				if (Util.isNumberOrLetter(userName) && userName.length() >= 4
						&& userName.length() <= 20 && Util.isNumberOrLetter(password)
						&& password.length() >= 6 && password.length() <= 16) {
					saveUserInfo();
					if (!mIsOperating)
						login();
				}
			} else if (v.getId() == R.id.login_button_register) {
				mRelayoutUserName.clearFocus();
				mRelayoutUserPsw.clearFocus();
				String userName = mUserNameEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				// goto register page
				Intent intent = new Intent(Login.this, Register.class);
				intent.putExtra("com.renverel.whererulib.username", userName);
				intent.putExtra("com.renverel.whererulib.password", password);
				startActivityForResult(intent, 0);
			} else if (v.getId() == R.id.login_forget_psw) {
				// goto forget password page
				Intent intent = new Intent(Login.this, ForgetPassword.class);
				intent.putExtra("com.renverel.whererulib.account",
						mUserNameEdit.getText().toString());
				startActivityForResult(intent, 0);
			}
		}
	};

	/**
	 * Keeps the rule that auto login implies remember password: checking auto login forces
	 * remember on, and unchecking remember forces auto login off. The programmatic setChecked
	 * re-enters this listener, but the nested call finds nothing left to change, so it does not
	 * loop.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.equals(mAutoLoginCheck)) {
				if (isChecked) {
					if (!mRememberPasswordCheck.isChecked())
						mRememberPasswordCheck.setChecked(true);
				}
			} else if (buttonView.equals(mRememberPasswordCheck)) {
				if (!isChecked) {
					if (mAutoLoginCheck.isChecked())
						mAutoLoginCheck.setChecked(false);
				}
			}
		}
	};

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, so the
	 * worker's messages are handled there, where dialogs and activities may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 9 is the connect-timeout case.
			case 9:
				mIsOperating = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Util.showErrorAlert(Login.this, 
						getString(R.string.promt), 
						getString(R.string.loginTimeOut));
				mbLogin = false;
				break;
			case 10:
			{
				mIsOperating = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// getData() gives an empty bundle when none was attached, so messages sent with
				// null data yield -1.
				int errorCode = msg.getData().getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(Login.this, errorCode);
				mbLogin = false;
				break;
			}
			case 12:
				mIsOperating = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// The XMPP service is stopped and started again so that it picks up the newly
				// stored login state.
				WhereRUApplication.getApplication().StopXMPPService();
				WhereRUApplication.getApplication().StartXMPPService();
				Intent intent = new Intent(Login.this, WhereRU.class);
				// finish all activities above WhereRU
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				mbLogin = true;
				break;
			}
		}
	};

	/**
	 * Shows a cancellable progress dialog and starts a worker that does the login and then
	 * getUserInfo(). Cancelling interrupts the thread and clears mIsOperating; a blocking request
	 * may still finish, but the later flag checks drop its result.
	 */
	private void login() {
		mProgressDialog = new MyProgressDialog(this, R.string.logInPleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			@Override
			public void onCancel() {
				if (mThread != null) {
					Thread tmp = mThread;
					// mThread is nulled before the interrupt, so a second cancel finds null and
					// does nothing.
					mThread = null;
					tmp.interrupt();
					mIsOperating = false;
				}
			}
		});
		mProgressDialog.show();
		// Must be set before the thread starts, or the check at the top of run() would skip the
		// whole login.
		mIsOperating = true;
		mThread = new Thread() {
			@Override
			public void run() {
				if (mIsOperating) {
					String url = "http://api.lbs-service.example:80/lbs/rest/login.json" 
							+ "?type=android&deviceToken="
							+ WhereRUApplication.getApplication().getTelephonyDeviceId();
					// Credentials come from mUserName and mPassword, filled in onCreate or by
					// saveUserInfo().
					HttpGet get = LBSHttpRequest.getHttpGet(mUserName, mPassword, url);
					HttpResponse httpResponse = null;
					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(get);
						if (mIsOperating == false)
							return;
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						if (mIsOperating)
							Util.sendMessage(mHandler, 
									9,
									null);
						return;
					} catch (Exception e) {
						Log.d(LOG_TAG, e.toString());
						e.printStackTrace();
						if (mIsOperating)
							Util.sendMessage(mHandler, 
									10,
									null);
						return;
					}

					if (mIsOperating == false)
						return;
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						if (mIsOperating)
							Util.sendMessage(mHandler, 10, null);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						if (mIsOperating)
							Util.sendMessage(mHandler, 10, null);
						return;
					}
					if (mIsOperating == false)
						return;

					Log.d(LOG_TAG, "url: " + url);
					Log.d(LOG_TAG, "httpcode:" + statusCode);
					// For non-200 replies, LBSError.getErrorCode extracts the server's error code
					// from the body for the alert.
					if (statusCode != 200) {
						Bundle data = new Bundle();
						data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
						Util.sendMessage(mHandler, 
								10,
								data);
					} else {
						try {
							LoginResult lgRes = new LoginResult(ret);
							lgRes.Parse();
							
							Log.d(LOG_TAG, "NID: " + lgRes.getNotificationID());
							
							// The API key is stored before the notification ID is checked, so it
							// stays set even when the empty-ID case reports error 16.
							WhereRUApplication.getApplication().setApiKey(lgRes.getApiKey());
							// An empty notification ID counts as a failed login and is reported as
							// server error code 16.
							if (lgRes.getNotificationID().length() == 0) {
								Bundle data = new Bundle();
								data.putInt("com.renverel.whererulib.errorCode", 16);
								Util.sendMessage(mHandler, 
										10,
										data);
								return;
							}
							WhereRUApplication.getApplication().setNotificationID(lgRes.getNotificationID());
						} catch (Exception e) {
							e.printStackTrace();
							if (mIsOperating)
								Util.sendMessage(mHandler, 10, null);
							return;
						}

						// getUserInfo() posts its own failure messages, so only the success
						// message 12 is sent here, and only while still operating.
						if (getUserInfo()) {
							if (mIsOperating) {
								Util.sendMessage(mHandler, 12, null);
							}
						}
					}
				}
			}
		};
		mThread.start();
	}
	
	/**
	 * Runs on the login worker thread. It returns true only when the profile is parsed and stored;
	 * each failure posts 9 or 10 itself before returning false.
	 */
	private boolean getUserInfo() {
		boolean ret = false;
		
		if (mIsOperating == false) return ret;
		String url = "http://api.lbs-service.example:80/lbs/rest/users/current.json" + "?includeSticker=false";
		// No username or password is passed here, unlike the login request.
		HttpGet get = LBSHttpRequest.getHttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(get);
			if (mIsOperating == false) return ret;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (mIsOperating) {
				Util.sendMessage(mHandler, 
						9, null);
			}
			return ret;
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
			e.printStackTrace();
			if (mIsOperating) {
				Util.sendMessage(mHandler, 
						10, null);
			}
			return ret;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		String responseStr = null;
		try {
			responseStr = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			if (mIsOperating)
				Util.sendMessage(mHandler, 10, null);
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			if (mIsOperating)
				Util.sendMessage(mHandler, 10, null);
			return ret;
		}

		Log.d(LOG_TAG, "httpcode:" + statusCode + "; response:" + responseStr);
		if (statusCode != 200) {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.errorCode", 
					LBSError.getErrorCode(responseStr));
			Util.sendMessage(mHandler, 
					10, data);

		} else {
			UserInfoResult uiRes = new UserInfoResult(responseStr);
			// A null parse result is reported as a generic error (code 10).
			UserInfoMan.UserInfo userInfo = uiRes.ParseSingleUserInfo();
			if (userInfo != null)
				ret = saveUserInfo(userInfo);
			else if (mIsOperating)
				Util.sendMessage(mHandler, 10, null);
		}
		return ret;
	}

	/**
	 * Writes the profile into the same "properties" preferences with a synchronous commit on the
	 * calling thread. Gender is stored as 1 for exactly "male" and 0 for any other string, e.g.
	 * "female" gives 0. Always returns true.
	 */
	private boolean saveUserInfo(UserInfoMan.UserInfo userInfo) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("userId", userInfo.userId);
		editor.putString("userNumber",
				userInfo.phoneNumber);
		editor.putString("userEmail", userInfo.email);
		editor.putString("userBirthday",
				userInfo.birthday);
		editor.putString("userAddress",
				userInfo.address);
		editor.putString("userStickerUrl",
				userInfo.stickerUrl);

		int iGender = 0;
		if (userInfo.gender.equals("male"))
			iGender = 1;
		editor.putInt("userGender", iGender);
		editor.commit();
		return true;
	}

	public static boolean isLogin() {
		return mbLogin;
	}
	
	/**
	 * Copies the typed username, password and checkbox states into the members and preferences;
	 * login() relies on this to get current credentials.
	 */
	private void saveUserInfo() {
		mPassword = mPasswordEdit.getText().toString();
		WhereRUApplication.getApplication().savePassword(mPassword);
		SharedPreferences.Editor editor = mSettings.edit();
		mUserName = mUserNameEdit.getText().toString();
		editor.putString("userName", mUserName);
		mRememberPassword = mRememberPasswordCheck.isChecked();
		editor.putBoolean("rememberPassword",
				mRememberPassword);
		mAutoLogin = mAutoLoginCheck.isChecked();
		editor.putBoolean("autoLogin", mAutoLogin);
		editor.commit();
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Re-checks the login button after every edit of either field.
			setLoginButtonState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The icon is loaded on every focus change, including gaining focus, though it is only
			// used on losing it.
			Drawable leftIcon = getResources().getDrawable(
					R.drawable.edit_warning);

			// Bounds are set because setError with a drawable uses the drawable's existing bounds.
			leftIcon.setBounds(0, 0, leftIcon.getIntrinsicWidth(),
					leftIcon.getIntrinsicHeight());
			
			if(v.getId() == R.id.login_edit_userName) {
				if(!hasFocus) {
					String strUserName = mUserNameEdit.getText().toString();
					
					// Same username rule as the login click (4 to 20 letters or digits), shown as
					// an inline error when focus leaves the field.
					if (!Util.isNumberOrLetter(strUserName)
							|| strUserName.length() < 4
							|| strUserName.length() > 20) {
						mUserNameEdit.setError(getString(R.string.userInputTips),
								leftIcon);
					}
				}
			}
			else if (v.getId() == R.id.login_edit_password) {
				if(!hasFocus) {
					String strPsw = mPasswordEdit.getText().toString();
					
					if(!Util.isNumberOrLetter(strPsw) 
							|| strPsw.length() < 6
							|| strPsw.length() > 16) {
						mPasswordEdit.setError(getString(R.string.passwordInputTips),
								leftIcon);
					}
				}
			}
			
		}
	};

	private void setLoginButtonState() {
		String userName = mUserNameEdit.getText().toString();
		String password = mPasswordEdit.getText().toString();
		// Only requires both fields to be non-empty; the full length and character rules are
		// checked on click.
		if (userName.length() > 0 && password.length() > 0)
			mLoginBttn.setEnabled(true);
		else
			mLoginBttn.setEnabled(false);
	}
	
	private void autoLogin() {
		// Needs both stored flags and non-empty stored credentials; e.g. with autoLogin true but
		// an empty password, nothing happens.
		if (mAutoLogin && mRememberPassword) {
			// remember the password before!
			if (mUserName.length() != 0 && mPassword.length() != 0) {
				login();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(LOG_TAG, "onActivityResult " + resultCode);
		// Only result code 14 is handled, whatever the request code: the username is reloaded from
		// preferences and the password from the application, and onResume then shows them again.
		switch (resultCode) {
		case 14:
			SharedPreferences sh = getSharedPreferences(
					"properties", MODE_PRIVATE);
			mUserName = sh.getString("userName", "");
			mUserNameEdit.setText(mUserName);
			mPassword = WhereRUApplication.getApplication().getPassword();
			mPasswordEdit.setText(mPassword);
			break;
        default:
        	break;
		}
	}
}
