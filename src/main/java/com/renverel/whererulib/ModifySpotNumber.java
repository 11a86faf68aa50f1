/*
 * Lets the user edit one tracker's phone number and sends it to the server as a JSON PUT on a
 * background thread. onCreate finds the tracker in TrackerPool by the serial passed in the intent
 * and fills in its current number. The OK button starts modifySpotNumber, whose worker thread
 * reports back only through mHandler: message 9 for a connect timeout, 10 for any other failure or
 * a non-200 status, and 59 for success. On success the handler writes the new number into
 * TrackerPool and persists it, then finishes with result 59. mNumber, curTracker and
 * mProgressDialog are shared between the UI thread and the worker.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifySpotNumber extends Activity {
	private TextView mTitleText = null;
	private EditText mNumberEdit = null;
	private Button mOkButton = null;
	private Button mCancelButton = null;
	/**
	 * Stays null when no tracker matches the serial; the worker then reports failure with message
	 * 10 instead of sending a request.
	 */
	private SpotContainer.Tracker curTracker = null;
	/**
	 * Holds the number read on the UI thread before the request starts; on success the handler
	 * stores this same value, so it must not change while a request is running.
	 */
	private String mNumber = "";
	private MyProgressDialog mProgressDialog = null;
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.one_editor_button_ok) {
				modifySpotNumber();
			} else if (v.getId() == R.id.one_editor_button_cancel) {
				finish();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ModifySpotNumber", "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oneeditor);
		mTitleText = (TextView) findViewById(R.id.one_editor_tittle);
		mTitleText.setText(R.string.spotphonenumber_label);
		mNumberEdit = (EditText) findViewById(R.id.one_editor_editor);
		mNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		mOkButton = (Button) findViewById(R.id.one_editor_button_ok);
		mCancelButton = (Button) findViewById(R.id.one_editor_button_cancel);
		mOkButton.setOnClickListener(listener);
		mCancelButton.setOnClickListener(listener);
		// The serial in the extras is the TrackerPool key; when nothing matches, the editor stays
		// empty and the activity is not added to the application's list.
		curTracker = TrackerPool.get(getIntent().getExtras().getString(
				"com.renverel.whererulib.trackerserial"));
		if (curTracker != null) {
			mNumber = curTracker.phoneNumber;
			mNumberEdit.setText(mNumber);
			// Puts the cursor after the last digit, e.g. "12345" gives selection 5.
			mNumberEdit.setSelection(mNumber.length());
			WhereRUApplication.getApplication()
					.addActivity(ModifySpotNumber.this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		WhereRUApplication.getApplication()
				.removeActivity(ModifySpotNumber.this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void modifySpotNumber() {
		// The text is read here on the UI thread because the worker thread never touches views.
		mNumber = mNumberEdit.getText().toString();
		mProgressDialog = new MyProgressDialog(
				ModifySpotNumber.this, R.string.setSpotNumberPleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			public void onCancel() {
			}
		});
		mProgressDialog.show();
		// Network work runs off the main thread; its outcome reaches the UI only through messages
		// to mHandler.
		Thread thread = new Thread() {
			public void run() {
				if (curTracker == null) {
					// No bundle is attached, so the handler falls back to error code -1.
					Util.sendMessage(mHandler, 10, null);
					return;
				}
				String url = "http://api.lbs-server.example:80/lbs/rest/trackers/"
						+ curTracker.trackerID + ".json?type=android";
				HttpPut httpPut = LBSHttpRequest.getHttpPut(url);

				JSONObject jsobj = new JSONObject();
				try {
					jsobj.put(
							"phoneNumber",
							new String(mNumber.getBytes("UTF-8"), HTTP.UTF_8));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				HttpEntity entity = null;
				try {
					// The body is the JSON text, e.g. {"phoneNumber":"12345"}, encoded as UTF-8.
					entity = new StringEntity(jsobj.toString(), HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				httpPut.setEntity(entity);
				Log.d("ModifySpotNumber", " url: " + url + " put body: "
						+ jsobj.toString());
				HttpResponse httpResponse = null;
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

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				String ret = null;
				try {
					// The body is read whatever the status, because on failure
					// LBSError.getErrorCode parses the error code out of it.
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 10, null);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Util.sendMessage(mHandler, 10, null);
					return;
				}
				Log.d("ModifySpotNumber", "httpcode:" + statusCode
						+ "; response:" + ret);
				// Only exactly 200 counts as success; any other code, such as 204, takes the error
				// path.
				if (statusCode != 200) {
					Bundle b = new Bundle();
					b.putInt("com.renverel.whererulib.errorCode",
							LBSError.getErrorCode(ret));
					Util.sendMessage(mHandler, 10, b);
				} else {
					Util.sendMessage(mHandler, 59, null);
				}

			}
		};
		thread.start();
	}

	/**
	 * Created during field initialisation, which runs on the main thread, so every case below runs
	 * on the UI thread and may touch the dialog and views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection timed out
			case 9:
				mProgressDialog.dismiss();
				Util
						.showErrorAlert(ModifySpotNumber.this,
								getString(R.string.promt),
								getString(R.string.connectTimeOut));
				break;
			// server reported an error
			case 10: {
				mProgressDialog.dismiss();
				Bundle b = msg.getData();
				// msg.getData() returns an empty bundle when none was set, so messages sent
				// without one produce -1.
				int ret = b.getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(ModifySpotNumber.this, ret);
				break;
			}
			// number changed on the server
			case 59:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				try {
					// updatePhoneNumber returns the updated tracker, which replaces curTracker
					// before Util.updateTracker persists it.
					curTracker = TrackerPool.updatePhoneNumber(
							curTracker.serialNumber, mNumber);
					Util.updateTracker(ModifySpotNumber.this, curTracker);
				} catch (Exception e) {
					// The server has already accepted the number, so the caller still gets result
					// 59 even when the local update fails.
					e.printStackTrace();
					setResult(59);
					finish();
					break;
				}
				setResult(59);
				finish();
				break;
			}
		}
	};
}
