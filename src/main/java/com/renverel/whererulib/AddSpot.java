/*
 * Registers a tracker device with its name, phone number and serial; the serial can be typed or
 * filled in from a QR scan. OK validates the fields and asks for confirmation. addSpot then posts
 * the tracker as JSON to the server on a worker thread. Only after the server accepts it does the
 * worker send a setup SMS to the device's number and post message 1, which returns the tracker's
 * data to the caller. The worker reports failures to mHandler as 9 (timeout) or 10 (error with an
 * optional error code). The mIsOperating flag is shared between the threads and stops the worker
 * from posting once the user cancels.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.SpotContainer;
import com.google.zxing.client.android.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddSpot extends Activity {
	
	// UI elements
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private ImageView mCodeScanButton;
	
	// data
	public static final int ADDSPOTPAGE_TPYE_ADDSPOT = 0;
	public static final int ADDSPOTPAGE_TPYE_EDITSPOT = 1;
	
	private static final String LOG_TAG = "AddSpot";
	private MyProgressDialog mProgressDialog = null;
	private EditText mSpotNameEdit = null, mSpotNumberEdit = null,
			mSpotSerialEdit = null;
	/**
	 * These fields copy the edit texts. onPause saves them and onResume writes them back, which
	 * lets a scanned serial stored here appear in the field.
	 */
	private String mSpotName = "", mSpotNumber = "", mSpotSerial = "";
	/**
	 * addSpot compares the inputs against these tip strings: it aborts if the number or serial
	 * equals its tip, and replaces a name equal to its tip with the number.
	 */
	private String mNameInputTips = "", mNumberInputTips = "",
			mSerailInputTips = "";
	
	private Thread mThread = null;
	private Timer mTimer = null;
	/**
	 * This flag is set true just before the worker starts and cleared by cancel or by the handler.
	 * The worker checks it before posting error messages.
	 */
	private boolean mIsOperating = false;
	private int mPageType = 0;// 0,add,1,modify
	
	/**
	 * mTrackerId stays -1 until a successful server response contains trackerID.
	 */
	private int mTrackerId = -1;
	
	private OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.addspot_button_ok) {
				mSpotNameEdit.clearFocus();
				mSpotNumberEdit.clearFocus();
				mSpotSerialEdit.clearFocus();
				
				mSpotName = mSpotNameEdit.getText().toString();
				mSpotNumber = mSpotNumberEdit.getText().toString();
				mSpotSerial = mSpotSerialEdit.getText().toString();
				// The name must be 1 to 20 characters, and the number and serial must not be
				// empty. For example, a 21-character name does nothing here, and only the focus
				// listener's error marks it.
				if (mSpotName.length() >= 1 && mSpotName.length() <= 20 &&
						mSpotNumber.length() != 0 && mSpotSerial.length() != 0) {
					// The confirmation dialog uses a custom layout. OK runs addSpot, while Cancel
					// closes the dialog and also ends the activity.
					final AlertDialog alert = new AlertDialog.Builder(AddSpot.this)
							.create();
					LayoutInflater factory = LayoutInflater.from(AddSpot.this);
					final View view = factory.inflate(R.layout.alert, null);
					TextView textview = (TextView) view
							.findViewById(R.id.alert_message);
					textview.setText(R.string.sms_prompt);
					OnClickListener alertClickListener = new OnClickListener() {
						public void onClick(View v) {
							if (v.getId() == R.id.alert_ok) {
								addSpot();
								alert.dismiss();
							} else {
								alert.dismiss();
								finish();
							}
						}
					};
					Button buttonOk = (Button) view.findViewById(R.id.alert_ok);
					buttonOk.setOnClickListener(alertClickListener);
					Button buttonCancel = (Button) view
							.findViewById(R.id.alert_cancel);
					buttonCancel.setOnClickListener(alertClickListener);
					alert.setOwnerActivity(AddSpot.this);
					alert.show();
					// The content view is set after show(), so it replaces the layout the
					// AlertDialog installs when it is first shown.
					alert.setContentView(view);
				}
			} else if (v.getId() == R.id.addspot_button_cancel) {
				finish();
			} else if (v.getId() == R.id.addspot_codescan) {
				// The extras ask the scanner to finish and return the code. onActivityResult
				// recognises the returned result code 1001.
				Intent ict = new Intent(AddSpot.this, CaptureActivity.class);
				ict.putExtra("com.renverel.QR_CODE", 1001);
				ict.putExtra("com.renverel._QR_FINISH_WITH_CODE", true);
				AddSpot.this.startActivityForResult(ict, 1);
			}
		}
		
	};
	
	/**
	 * One listener serves all three fields. Each field is checked only when it loses focus, using
	 * the same rules as the OK button.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			Drawable mWarnIcon = getResources().getDrawable(
					R.drawable.edit_warning);
			mWarnIcon.setBounds(0, 0, mWarnIcon.getIntrinsicWidth(), mWarnIcon
					.getIntrinsicHeight());
			String spotName = "";
			String spotNumber = "";
			String spotSerial = "";
			
			if (v.getId() == R.id.addspot_edit_name) {
				if (!hasFocus) {
					spotName = mSpotNameEdit.getText().toString();
					if (spotName.length() < 1 || spotName.length() > 20) {
						mSpotNameEdit.setError(getString(R.string.spotNameInputTips), mWarnIcon);
					}
				}
			} else if (v.getId() == R.id.addspot_edit_number) {
				if (!hasFocus) {
					spotNumber = mSpotNumberEdit.getText().toString();
					if (spotNumber.length() <= 0) {
						mSpotNumberEdit
								.setError(getString(R.string.empty_tips),
										mWarnIcon);
					}
				}
			} else if (v.getId() == R.id.addspot_edit_serial) {
				if (!hasFocus) {
					spotSerial = mSpotSerialEdit.getText().toString();
					if (spotSerial.length() == 0) {
						mSpotSerialEdit.setError(
								getString(R.string.spotserialInputTips),
								mWarnIcon);
					}
				}
			}
		}
	};
	
	/**
	 * The message codes are: 0 shows a generic failure dialog, 1 is success, 9 is a connect
	 * timeout, and 10 is a server or network error. Every case except the default clears
	 * mIsOperating and closes the progress dialog.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(LOG_TAG, "AddSpot handleMessage " + msg.what);
			switch (msg.what) {
			case 0: {
				mIsOperating = false;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				try {
					// The worker is stopped and its reference cleared before the failure dialog is
					// shown. If stopping throws, the dialog is skipped.
					if (mThread != null) {
						mThread.stop();
						mThread = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				showAlert();
			} break;
			case 1: {
				mIsOperating = false;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				// The tracker record is built from the saved field values. Its id, name, number
				// and serial go back to the caller with result code 1.
				SpotContainer.Tracker item = new SpotContainer.Tracker();
				item.trackerID = mTrackerId;
				item.user = WhereRUApplication.getApplication().getUserName();
				item.name = mSpotName;
				item.phoneNumber = mSpotNumber;
				item.serialNumber = mSpotSerial;
				Intent intent = new Intent();
				intent.putExtra("trackorid", item.trackerID);
				intent.putExtra("trackorname", item.name);
				intent.putExtra("phonenumber", item.phoneNumber);
				intent.putExtra("trackorserial", item.serialNumber);
				setResult(1, intent);
				finish();
			} break;
			case 9: {
				mIsOperating = false;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Util.showErrorAlert(AddSpot.this, getString(R.string.promt),
						getString(R.string.connectTimeOut));
			} break;
			case 10: {
				mIsOperating = false;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				// getData returns an empty bundle when the worker sent none, so errorCode becomes
				// -1 for the plain network and parse failures.
				Bundle data = msg.getData();
				int errorCode = data.getInt("com.renverel.whererulib.errorCode", -1);
				// For error 20204, the bundle also carries the owning account's name, which is
				// added to the message.
				if (errorCode == 20204) {
					// locator already bound to another account
					Util.showErrorAlert(AddSpot.this, "",
							getString(R.string.locator_boundByAccount)
									+ data.getString("com.renverel.whererulib.account"));
				} else {
					Util.serverErrorAlert(AddSpot.this, errorCode);
				}
			} break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addspot);
		mButtonOk = (Button) findViewById(R.id.addspot_button_ok);
		mButtonOk.setOnClickListener(listener);
		mButtonCancel = (Button) findViewById(R.id.addspot_button_cancel);
		mButtonCancel.setOnClickListener(listener);
		mSpotNameEdit = (EditText) findViewById(R.id.addspot_edit_name);
		mSpotNameEdit.setOnFocusChangeListener(focusListener);
		mSpotNumberEdit = (EditText) findViewById(R.id.addspot_edit_number);
		mSpotNumberEdit.setOnFocusChangeListener(focusListener);
		mSpotSerialEdit = (EditText) findViewById(R.id.addspot_edit_serial);
		mSpotSerialEdit.setOnFocusChangeListener(focusListener);
		
		mCodeScanButton = (ImageView) findViewById(R.id.addspot_codescan);
		mCodeScanButton.setOnClickListener(listener);
		
		// The caller must supply an extras bundle. If the intent has no extras, getExtras()
		// returns null and this line throws.
		mPageType = getIntent().getExtras().getInt(
				"com.renverel.whererulib.addSpotPageType");
		// The saved values start as the tip strings, so the first onResume fills the fields with
		// them.
		mSpotName = mNameInputTips;
		mSpotNumber = mNumberInputTips;
		mSpotSerial = mSerailInputTips;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		WhereRUApplication.getApplication().addActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not the request code. When the code is 1001, data is
		// expected to carry a "code" extra.
		switch (resultCode) {
		case 1001:
			mSpotSerial = data.getStringExtra("code");
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so a serial just scanned is written into the
		// field here.
		mSpotNameEdit.setText(mSpotName);
		mSpotNumberEdit.setText(mSpotNumber);
		mSpotSerialEdit.setText(mSpotSerial);
		
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving the typed values here keeps them when the scanner activity covers this one,
		// because onResume writes them back.
		mSpotName = mSpotNameEdit.getText().toString();
		mSpotNumber = mSpotNumberEdit.getText().toString();
		mSpotSerial = mSpotSerialEdit.getText().toString();
		
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}
	
	private void addSpot() {
		// The fields are read again because the user may have edited them while the confirmation
		// dialog was open.
		mSpotName = mSpotNameEdit.getText().toString();
		mSpotNumber = mSpotNumberEdit.getText().toString();
		mSpotSerial = mSpotSerialEdit.getText().toString();
		
		if (mSpotNumber.equals(mNumberInputTips)
				|| mSpotSerial.equals(mSerailInputTips))
			return;
		// A blank name falls back to the phone number, so the tracker always gets a name.
		if (mSpotName.length() == 0 || mSpotName.equals(mNameInputTips))
			mSpotName = mSpotNumber;
		
		if (mPageType == ADDSPOTPAGE_TPYE_ADDSPOT) {
			mProgressDialog = new MyProgressDialog(this,
					R.string.addspotpleasewaiting);
		} else {
			mProgressDialog = new MyProgressDialog(this,
					R.string.editspotpleasewaiting);
		}
		// Clearing mIsOperating here means a worker that is still blocked posts no error message
		// when it returns.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			public void onCancel() {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				mIsOperating = false;
				if (mThread != null) {
					Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}
			}
		});
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.show();
		mIsOperating = true;
		// register on server, then send the setup SMS
		mThread = new Thread() {
			public void run() {
				// The SMS is sent only after the server accepts the tracker. The command is built
				// from the serial, the current time and fixed parameters, and ends with '#'.
				if (addSpotToServer()) {
					String sendTime = WhereRUApplication.getSystemTime();
					String addspotString = mSpotSerial + ",S28," + sendTime
							+ "," + ",203,0,113,38,7081" + "," + "C" + ",,"
							+ ",,";
					addspotString = addspotString + "api.tracker-service.example,";
					addspotString = addspotString + "10,2"
							+ "#";
					
					Log.d(LOG_TAG, "add locator command:" + addspotString);
					
					WhereRUApplication.sendSMS(
							SpotContainer.SPOT_TYPE_TRACKER,
							mSpotNumber, addspotString);
					// Message 1 makes the handler return the new tracker to the caller.
					Util.sendMessage(mHandler,
							1, null);
				}
			}
		};
		mThread.start();
	}
	
	/**
	 * Returns true only for an HTTP 200 response whose body parses into a JSON object. Every
	 * failure returns false, and unless the user has cancelled, it posts 9 for a connect timeout
	 * or 10 for any other error.
	 */
	private boolean addSpotToServer() {
		String url = "http://api.tracker-service.example:80/lbs/rest/trackers.json?type=android";
		HttpPost httpPost = LBSHttpRequest.getHttpPost(url);
		JSONObject jsobj = new JSONObject();
		try {
			try {
				jsobj.put("name", new String(mSpotName.getBytes("UTF-8"),
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsobj.put("phoneNumber", mSpotNumber);
			jsobj.put("serialNumber", mSpotSerial);
			jsobj.put("trackerType", "tracker");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		StringEntity entity = null;
		try {
			// The JSON body is sent as UTF-8 text.
			entity = new StringEntity(jsobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		httpPost.setEntity(entity);
		Log.d("add tracker", "url: " + url + " post body: " + jsobj.toString());
		HttpResponse httpResponse = null;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpPost);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			// The flag is checked after execute() because the user may cancel while the request is
			// blocked.
			if (!mIsOperating)
				return false;
			Util.sendMessage(mHandler,
					9, null);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (!mIsOperating)
				return false;
			Util.sendMessage(mHandler,
					10, null);
			return false;
		}
		if (!mIsOperating)
			return false;
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		String responseBody = null;
		try {
			responseBody = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			if (mIsOperating)
				Util.sendMessage(mHandler,
						10, null);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (mIsOperating)
				Util.sendMessage(mHandler,
						10, null);
			return false;
		}
		Log.d("add tracker", "httpcode:" + statusCode + "; response:"
				+ responseBody);
		if (statusCode != HttpStatus.SC_OK) {
			if (!mIsOperating)
				return false;
			Bundle data = new Bundle();
			// LBSError extracts the server's error code from the body, plus the account name for
			// code 20204.
			int errorCode = LBSError.getErrorCode(responseBody);
			data.putInt("com.renverel.whererulib.errorCode", errorCode);
			if (errorCode == 20204) {
				data.putString("com.renverel.whererulib.account",
						LBSError.getUserName(responseBody));
			}
			Util.sendMessage(mHandler,
					10, data);
			return false;
		} else {
			JSONTokener jsonParser = new JSONTokener(responseBody);
			try {
				JSONObject obj = (JSONObject) jsonParser.nextValue();
				// trackerID is optional in the response. If it is missing, mTrackerId stays -1 and
				// the call still succeeds.
				if (!obj.isNull("trackerID")) {
					mTrackerId = obj.getInt("trackerID");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mIsOperating)
					Util.sendMessage(mHandler,
							10, null);
				return false;
			}
			return true;
		}
	}
	
	private boolean checkExist(String serial) {
		boolean exists = false;
		SpotContainer container = null;
		try {
			container = new SpotContainer(AddSpot.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (container != null) {
			SpotContainer.Tracker item = container.getSpotBySerial(serial);
			container.close();
			if (item != null) {
				if (item.user.equals(WhereRUApplication.getApplication()
						.getUserName()))
					exists = true;
			}
		}
		return exists;
	}
	
	/**
	 * The failure dialog's title depends on whether the page adds or edits a tracker. It has a
	 * single OK button that only closes the dialog.
	 */
	private void showAlert() {
		Builder alert = new AlertDialog.Builder(this);
		String title = null;
		if (mPageType == ADDSPOTPAGE_TPYE_ADDSPOT) {// add tracker
			title = getString(R.string.addspotfailed);
		} else {// edit tracker
			title = getString(R.string.editspotfailed);
		}
		alert.setTitle(title);
		alert.setMessage(getString(R.string.failedReason));
		alert.setPositiveButton(getString(R.string.msg_bttn_ok), null);
		alert.show();
	}
	
}
