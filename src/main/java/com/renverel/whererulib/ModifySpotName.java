/*
 * Lets the user rename a tracker. The tracker is found in TrackerPool by the serial number passed
 * in the launching intent, and its name fills the single edit box. OK sends the name as {"name":
 * ...} in an HTTP PUT to that tracker's resource on a worker thread while a progress dialog is
 * shown. mHandler then either updates TrackerPool and local storage and finishes with result code
 * 20, or shows a server-error or timeout alert for codes 10 and 9.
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
import android.widget.EditText;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.SpotContainer;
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

public class ModifySpotName extends Activity {
	
	private static final String TAG = "ModifySpotName";
	private TextView mTitleText = null;
	private EditText mNameEdit = null;
	private Button mOkButton = null;
	private Button mCancelButton = null;
	/**
	 * The tracker being edited; the handler replaces it with the object returned by
	 * TrackerPool.updateName after a successful update.
	 */
	private SpotContainer.Tracker curTracker = null;
	/**
	 * Name last read from the edit box. It is set on the UI thread before the worker starts, and
	 * is then read by the worker for the request and by the handler for the local update.
	 */
	private String mName = "";

	private MyProgressDialog mProgressDialog = null;
	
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
		Log.d(TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oneeditor);
		mTitleText = (TextView)findViewById(R.id.one_editor_tittle);
		mTitleText.setText(R.string.spotname_label);
		mNameEdit = (EditText)findViewById(R.id.one_editor_editor);
		mOkButton = (Button)findViewById(R.id.one_editor_button_ok);
		mCancelButton = (Button)findViewById(R.id.one_editor_button_cancel);
		
		mOkButton.setOnClickListener(listener);
		mCancelButton.setOnClickListener(listener);
		
		Intent intent = getIntent();
		// The launching intent has to carry the com.renverel.whererulib.trackerserial extra, and
		// TrackerPool must know that serial; otherwise the lookups below dereference null.
		Bundle bundle = intent.getExtras();
		String serialNumber = bundle.getString("com.renverel.whererulib.trackerserial");
		curTracker = TrackerPool.get(serialNumber);
		mName = curTracker.name;
		mNameEdit.setText(mName);
		// Puts the cursor after the current name.
		mNameEdit.setSelection(mName.length());
		WhereRUApplication.getApplication().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}
	
	

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(android.view.View v) {
			if (v.getId() == R.id.one_editor_button_ok) {
				modifySpotName();
			} else if (v.getId() == R.id.one_editor_button_cancel) {
				// Cancel editor.
				finish();
			}
		}
	};

	private void modifySpotName() {
		mName = mNameEdit.getText().toString();
		//提交到服务器
		mProgressDialog = new MyProgressDialog(ModifySpotName.this, R.string.setSpotNamePleaseWaiting);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {
			@Override
			public void onCancel() {
			}
		});
		mProgressDialog.show();
		
		Thread thread = new Thread(){
			@Override
			public void run() {
				// With no tracker nothing is sent and no message is posted.
				if (curTracker != null) {
					// The tracker's server-side ID, not its serial number, identifies the resource
					// in the URL.
					String url = "http://api.lbs-service.example:80/lbs/rest/trackers/" +curTracker.trackerID +".json?type=android";
					HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("name", new String(mName.getBytes("UTF-8"), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return;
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
					Log.d(TAG, " url: " + url + " put body: " + jsobj.toString());
					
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
					
					// Only status 200 counts as success; otherwise the error code parsed from the
					// body is passed to the handler.
					if (httpcode != 200) {
						// Operation failure.
						Bundle data = new Bundle();
						data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
						Util.sendMessage(mHandler, 10, data);
						return;
					}
					
					Util.sendMessage(mHandler, 20, null);
				}
			}
		};
		thread.start();
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20:
			{
				// Null-checked because this message is the only case that checks the dialog before
				// dismissing it.
				if (mProgressDialog != null) {
                	mProgressDialog.dismiss();
                }
				
				// If updating the pool or local storage throws, the exception is only logged, and
				// the activity still returns result code 20, the same as on success.
				try {
					curTracker = TrackerPool.updateName(curTracker.serialNumber, mName);
					Util.updateTracker(ModifySpotName.this, curTracker);
				} catch (Exception e) {
					e.printStackTrace();
					ModifySpotName.this.setResult(20);
					finish();
					break;
				}
				ModifySpotName.this.setResult(20);
				finish();
			}
				break;

			case 10:
			{
				mProgressDialog.dismiss();
				Bundle data = msg.getData();
				int errorCode = data.getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(ModifySpotName.this, errorCode);
			}
				break;
			case 9:
			{
				mProgressDialog.dismiss();
				Util.showErrorAlert(ModifySpotName.this, getString(R.string.promt), getString(R.string.connectTimeOut));
			}
				break;
			
			default:
				break;
			}
		}
	};
}
