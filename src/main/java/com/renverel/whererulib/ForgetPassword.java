/*
 * Lets a user request a password-reset email for an account name that is passed in through the
 * launching intent. The name is checked as it is typed: a non-empty name must be 4 to 20
 * characters accepted by Util.isNumberOrLetter, or a warning icon is shown. Only the send button
 * refuses an empty field, and it does not apply the length rule. Sending shows a progress dialog
 * and posts {"userName": ...} as JSON on a background thread. The thread reports back through
 * mHandler with message 9 on a connect timeout, 10 on any other failure or a non-200 status, and
 * 70 on success. Back press sets mCancel so that the thread's error messages are skipped.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassword extends Activity {
	
	private static final String LOG_TAG = "ForgetPassword";

	private EditText mUserNameEdit = null;
	private Button mButtonSentmail = null;
	private Button mButtonContactService = null;
	private Button mButtonCancel = null;
	private MyProgressDialog mProgressDialog = null;
	/**
	 * Set by back press. Each error send on the worker thread checks it, and sendEmail starts
	 * nothing while it is true. Messages 9 and 10 reset it to false.
	 */
	private boolean mCancel = false;

	/**
	 * The running send thread. The progress dialog's cancel callback interrupts and clears it.
	 */
	private Thread mThread = null;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.forgetpsw_sentemail) {
				// An empty name only gets the warning. Any other name is sent, even one that the
				// typing check flagged.
				if (mUserNameEdit.getText().toString().length() == 0) // empty
				{
					Drawable warning = getResources().getDrawable(
							R.drawable.edit_warning);
					warning.setBounds(0, 0, warning.getIntrinsicWidth(),
							warning.getIntrinsicHeight());
					mUserNameEdit.setError(getString(R.string.userInputTips),
							warning);
				} else {
					sendEmail();
				}
			} else if (v.getId() == R.id.forgetpsw_contact_service) {
				// Opens the service site from the office_home_addr string in whatever app handles
				// ACTION_VIEW.
				Uri uri = Uri.parse("http://"
						+ getString(R.string.office_home_addr));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (v.getId() == R.id.forgetpsw_cancel) {
				finish();
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String userName = mUserNameEdit.getText().toString();
			// For example, "ab" (too short) or a 21-character name gets the warning, but a cleared
			// field gets none.
			if (userName.length() > 0
					&& (!Util.isNumberOrLetter(userName)
							|| userName.length() < 4 || userName
							.length() > 20)) {
				Drawable warning = getResources().getDrawable(
						R.drawable.edit_warning);
				warning.setBounds(0, 0, warning.getIntrinsicWidth(),
						warning.getIntrinsicHeight());
				mUserNameEdit.setError(getString(R.string.userInputTips),
						warning);
			}
		}
	};

	/**
	 * Handles messages on the thread that created it, so the worker thread can close the progress
	 * dialog and show alerts through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle extraData = null;
			switch (msg.what) {
			case 9:
				mCancel = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Util.showErrorAlert(ForgetPassword.this,
						getString(R.string.promt),
						getString(R.string.loginTimeOut));
				break;
			case 10:
				mCancel = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				extraData = msg.getData();
				// Exception paths post 10 with no bundle, so getData() has no errorCode and
				// serverErrorAlert receives -1. A non-200 response supplies the code parsed by
				// LBSError.
				int code = extraData.getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(ForgetPassword.this, code);
				break;
			case 70:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Util.showToast(getString(R.string.tips_sent_email));
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword);

		Intent intent = getIntent();
		String account = intent.getStringExtra("com.renverel.whererulib.account");
		mUserNameEdit = (EditText) findViewById(R.id.forgetpsw_edit_account);
		mUserNameEdit.setText(account);
		// Puts the cursor after the prefilled name. The extra must be present, since its length is
		// read here and just below.
		mUserNameEdit.setSelection(account.length());
		mUserNameEdit.addTextChangedListener(watcher);

		// Applies the same rule as the watcher, so a prefilled invalid name is flagged before any
		// typing.
		if (account.length() > 0
				&& (!Util.isNumberOrLetter(account)
						|| account.length() < 4 || account
						.length() > 20)) {
			Drawable warning = getResources().getDrawable(
					R.drawable.edit_warning);
			warning.setBounds(0, 0, warning.getIntrinsicWidth(),
					warning.getIntrinsicHeight());
			mUserNameEdit.setError(getString(R.string.userInputTips), warning);
		}

		mButtonSentmail = (Button) findViewById(R.id.forgetpsw_sentemail);
		mButtonSentmail.setOnClickListener(clickListener);

		mButtonContactService = (Button) findViewById(R.id.forgetpsw_contact_service);
		mButtonContactService.setOnClickListener(clickListener);
		mButtonCancel = (Button) findViewById(R.id.forgetpsw_cancel);
		mButtonCancel.setOnClickListener(clickListener);
		
		// Registers with the application's activity list. onDestroy removes it.
		WhereRUApplication.getApplication().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		WhereRUApplication.getApplication().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		// Flags cancellation before the dialog closes, so a request still in flight posts no error
		// alert to the finishing activity.
		mCancel = true;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onBackPressed();
	}

	private void sendEmail() {
		mProgressDialog = new MyProgressDialog(this,
				R.string.tips_sending_email);
		// Cancelling the progress dialog interrupts the send thread and forgets it.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			@Override
			public void onCancel() {
				mCancel = false;
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}

				if (mThread != null) {
					Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}
			}
		});
		// While mCancel is true, the dialog is built but neither shown nor started.
		if (!mCancel) {
			mProgressDialog.show();
			mThread = new Thread() {
				public void run() {
					if (!mCancel) {
						// httppost
						String url = "http://api.lbs-service.example:80/lbs/rest/sendResetPasswordMail.json";
						HttpPost httpPost = LBSHttpRequest
								.getHttpPostWithoutAuth(url);
						JSONObject jsobj = new JSONObject();
						try {
							// The name is read from the field when the thread runs, not when the
							// button was pressed.
							jsobj.put("userName", mUserNameEdit
									.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						HttpEntity entity = null;
						try {
							entity = new StringEntity(jsobj.toString(),
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							return;
						}
						httpPost.setEntity(entity);
						if (!mCancel) {
							// execute httppost
							Log.d(LOG_TAG, "url: " + url + " post body: "
									+ jsobj.toString());
							HttpResponse httpResponse = null;
							try {
								httpResponse = LBSHttpClient.getHttpClient()
										.execute(httpPost);
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 9, null);
								return;
							} catch (Exception e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 10, null);
								return;
							}

							int statusCode = httpResponse.getStatusLine()
									.getStatusCode();
							String ret = null;
							try {
								ret = EntityUtils.toString(httpResponse
										.getEntity());
							} catch (ParseException e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 10, null);
								return;
							} catch (IOException e) {
								e.printStackTrace();
								if(!mCancel)
									Util.sendMessage(mHandler, 10, null);
								return;
							}
							Log.d("register", "httpcode:" + statusCode
									+ "; response:" + ret);

							// A non-200 response posts 10 with the error code that LBSError parses
							// from the body. The code is read only after the whole body has been
							// read.
							if (statusCode != 200) {
								if(!mCancel)
								{
									Bundle data = new Bundle();
									data.putInt("com.renverel.whererulib.errorCode",
											LBSError.getErrorCode(ret));
									Util.sendMessage(mHandler, 10, data);
								}
							} else {
								// On status 200 the handler closes the dialog and shows the "email
								// sent" toast.
								Util.sendMessage(mHandler, 70, null);
							}
						}
					}
				}
			};
			mThread.start();
		}
	}

}
