/*
 * Lets the user pick a tracker's reporting mode (walk, drive or fast, power saving, or a custom
 * interval in minutes) and applies it. onCreate loads the tracker and records its current
 * settings, and onResume ticks the matching box through ShowChecked. When the OK button sees a
 * changed choice, it asks for confirmation, then runs changeMode on a worker thread. That thread
 * sends the saving command, or updates the server and sends the mode command. It then updates
 * TrackerPool and reports to mHandler, which closes the progress dialog and either alerts or
 * finishes with result 22.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeSetting extends Activity {

	private SpotContainer.Tracker curTracker=null;
	private CheckBox mModeWalk=null;
	private CheckBox mModeDrive=null;
	private CheckBox mModeCustom=null;
	private CheckBox mModeSaving=null;
	
	/**
	 * Snapshot of the tracker's settings taken in onCreate; the OK button finishes without any
	 * request when the new values equal these.
	 */
	private int mOldMode = -1;
	private int mOldInterval = 0;
	private int mOldCountPerPackage = 1;

	/**
	 * Values being edited: the checkbox listener sets mNewMode, and the OK button reads mNewMins
	 * back from the text field.
	 */
	private int mNewMode = -1;
	private int mNewMins = 0;
	private int mNewCountPerPackage = 1;
	
	private EditText mEditTextMins = null;
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private TextView mTextViewTitle = null;
	private RelativeLayout buttonLayout = null;
	private LinearLayout savingLayout = null;
	private static final String LOG_TAG = "ModeSetting";
	
	private MyProgressDialog mProgressDialog=null;
	/**
	 * Worker started by changeMode; it is cleared before being interrupted so a second cancel
	 * finds null and does nothing.
	 */
	private Thread mThread = null;
	/**
	 * Set by back press or by cancelling the progress dialog. The worker checks it before its
	 * request and before reporting errors. changeMode resets it to false at the start of each run.
	 */
	private boolean mCancel = false;
	
	
	
	/**
	 * Keeps the four boxes mutually exclusive: checking one unchecks the others. Those unchecks
	 * re-enter this listener with isChecked false, which is ignored. Only the custom box enables
	 * the minutes field.
	 */
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				if(buttonView.getId()==R.id.modesetting_drive){
					mModeWalk.setChecked(false);
					mModeCustom.setChecked(false);
					mModeSaving.setChecked(false);
					mEditTextMins.setEnabled(false);
					// On pet devices the drive box is relabelled as fast in onCreate, and here it
					// selects SPOT_MODE_FAST instead of drive.
					if(Util.isPetMachine()) {
						mNewMode = SpotContainer.SPOT_MODE_FAST;
					} else {
						mNewMode = SpotContainer.SPOT_MODE_DRIVE;
					}
				}else if(buttonView.getId()==R.id.modesetting_walk){
					mModeDrive.setChecked(false);
					mModeCustom.setChecked(false);
					mModeSaving.setChecked(false);
					mEditTextMins.setEnabled(false);
					mNewMode = SpotContainer.SPOT_MODE_WALK;
				}else if(buttonView.getId()==R.id.modesetting_saving){
					mModeWalk.setChecked(false);
					mModeDrive.setChecked(false);
					mModeCustom.setChecked(false);
					mEditTextMins.setEnabled(false);
					mNewMode = SpotContainer.SPOT_MODE_SAVING;
				} else if(buttonView.getId()==R.id.modesetting_custom){
					mModeDrive.setChecked(false);
					mModeWalk.setChecked(false);
					mModeSaving.setChecked(false);
					mEditTextMins.setEnabled(true);
					// Prefills the field with the current minute value and puts the cursor at the
					// end.
					if(mNewMins >=1) {
						mEditTextMins.setText("" + mNewMins);
						Editable e = mEditTextMins.getText();
						mEditTextMins.setSelection(e.length());
					}
					mNewMode = SpotContainer.SPOT_MODE_CUSTOM;
				}
			}
		}
	};
	
	
	/**
	 * Rejects values below 1 typed into the focused field. The text before each change is kept and
	 * put back when the new text parses to less than 1. For example, typing 0 into an empty field
	 * restores the empty text.
	 */
	private TextWatcher watcher = new TextWatcher() {
		private String mPreText = "";
		@Override
		public void afterTextChanged(Editable s) {
			Log.i(LOG_TAG, "after,s,"+s);
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mPreText  = s.toString();
			Log.i(LOG_TAG, "before:s," + s + ",start,"+start+",count,"+count + ",after," + after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.i(LOG_TAG, "ing:s,"+s+",start,"+start+",before,"+before+",count,"+count);
			
			if(s.toString().length() != 0){
				int n = Integer.parseInt(s.toString());
				// The focus check limits this to user input, so text set by code while the field
				// is unfocused is not checked.
				if(mEditTextMins.isFocused()&& n<1){
					mEditTextMins.setText(mPreText);
					Editable e = mEditTextMins.getText();
					mEditTextMins.setSelection(e.length());
				}
				
			}
			
		}
	};

	
	/* handles the OK and cancel buttons */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.modesetting_button_ok) {
				// Default of 60 is kept for fast mode, which has no branch of its own below.
				int interval = 60;

				if(mNewMode != SpotContainer.SPOT_MODE_WALK && mNewMode != SpotContainer.SPOT_MODE_DRIVE && mNewMode != SpotContainer.SPOT_MODE_FAST && mNewMode != SpotContainer.SPOT_MODE_SAVING) {
					// With an empty minutes field the button does nothing and the screen stays
					// open.
					if(mEditTextMins.getText().length() == 0) {
						return;
					}
					mNewMins = Integer.parseInt(mEditTextMins.getText().toString());
					// Custom interval is minutes × 60 / count; for example, 5 minutes with count 1
					// gives 300. This is the inverse of the mNewMins formula in onCreate.
					interval = mNewMins* 60/mNewCountPerPackage;
					Log.d(LOG_TAG, "interval: "+ interval + " count: " + mNewCountPerPackage);
					
					// Nothing changed, so the screen closes without asking or sending anything.
					if(mNewMode == mOldMode && interval==mOldInterval&& mNewCountPerPackage==mOldCountPerPackage) {
						finish();
					} else {
						changeModeWithConfirm(interval, mNewCountPerPackage);
					}
				} else {
					if(mNewMode == mOldMode) {
						finish();
					} else {
						// Saving mode is passed to changeMode as interval and count both -1.
						if(mNewMode == SpotContainer.SPOT_MODE_SAVING) {
							changeModeWithConfirm(-1, -1);
						} else {
							// Preset modes always send count 1, with interval 180 for walk and 60
							// for drive or fast.
							int count = 1;
							if(mNewMode == SpotContainer.SPOT_MODE_WALK) {
								interval = 180;
							} else if(mNewMode == SpotContainer.SPOT_MODE_DRIVE) {
								interval = 60;
							}
							changeModeWithConfirm(interval, count);
						}
					}
				}
			} else if (v.getId() == R.id.modesetting_button_cancel) {
				finish();
			}
		}
	};
	
	/**
	 * Receives the worker's outcome. Code 9 means a connect timeout. Code 10 means another
	 * failure, with the server's error code when present and -1 when the bundle has none. Code 22
	 * means the tracker was updated. Each case first dismisses the progress dialog, and the error
	 * alerts are skipped once the user has cancelled.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = null;
			switch (msg.what) {
			case 9:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (!mCancel)
					Util.showErrorAlert(ModeSetting.this,
							getString(R.string.promt),
							getString(R.string.connectTimeOut));
				break;
			case 10:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (!mCancel) {
					int ret = msg.getData().getInt("com.renverel.whererulib.errorCode",
							-1);
					Util.serverErrorAlert(ModeSetting.this, ret);
				}
				break;
			case 22:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Util.showToast(getString(R.string.changeModeSucceeded));
				Intent intent = new Intent();
				data = msg.getData();
				intent.putExtra("com.renverel.whererulib.spotMode", data);
				// Hands the message's bundle back to the calling activity under the spotMode key,
				// with result code 22.
				ModeSetting.this.setResult(22,
						intent);
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modesetting);
		String sn = this.getIntent().getExtras()
				.getString("com.renverel.whererulib.trackerserial");
		
		// When no tracker matches the serial, no views are set up and onResume finishes the
		// activity.
		curTracker = TrackerPool.get(sn);
		if (curTracker != null) {

			mModeWalk = (CheckBox)this.findViewById(R.id.modesetting_walk);
			mModeDrive = (CheckBox)this.findViewById(R.id.modesetting_drive);
			mModeCustom = (CheckBox)this.findViewById(R.id.modesetting_custom);
			mModeSaving = (CheckBox)this.findViewById(R.id.modesetting_saving);
			mTextViewTitle = (TextView)this.findViewById(R.id.modesetting_tittle);

			if(Util.isPetMachine()) {
				mModeDrive.setText(R.string.fast);
			}

			mEditTextMins = (EditText)this.findViewById(R.id.modesetting_hour);
			// Only owners get the input watcher and checkbox listeners. For shared trackers the
			// boxes do nothing when clicked, and ShowChecked disables them.
			if(curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				mEditTextMins.addTextChangedListener(watcher);
			}
			mButtonOk = (Button) this.findViewById(R.id.modesetting_button_ok);
			mButtonCancel = (Button) this
					.findViewById(R.id.modesetting_button_cancel);

			// add listener
			mButtonOk.setOnClickListener(buttonClickListener);
			mButtonCancel.setOnClickListener(buttonClickListener);
			if(curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
				mModeWalk.setOnCheckedChangeListener(listener);
				mModeDrive.setOnCheckedChangeListener(listener);
				mModeCustom.setOnCheckedChangeListener(listener);
				mModeSaving.setOnCheckedChangeListener(listener);
			}

			// Derives the old interval in the same units as the custom formula: walk is 180, and
			// drive and fast are 60. Any other mode counts as saving if savingEnabled is set,
			// leaving the interval at 0. Otherwise it is custom, using the tracker's own interval
			// and count.
			mOldMode = curTracker.mode;
			if(mOldMode == SpotContainer.SPOT_MODE_WALK){
				mOldInterval = 180;
			} else if (mOldMode == SpotContainer.SPOT_MODE_DRIVE) {
				mOldInterval = 60;
			} else if (mOldMode == SpotContainer.SPOT_MODE_FAST) {
                mOldInterval = 60;
            } else {
				if(curTracker.savingEnabled) {
					mOldMode = SpotContainer.SPOT_MODE_SAVING;
				} else {
					mOldInterval = curTracker.interval ;
					mOldCountPerPackage = curTracker.countPerPackage;
				}
			}
			mNewMode = mOldMode;
			// Minutes shown in the custom field. For example, walk gives 180*1/60 = 3, while
			// saving gives 0, which is raised to 1.
			mNewMins = mOldInterval*mOldCountPerPackage/60;
			if(mNewMins <1) {
				mNewMins = 1;
			}
			mNewCountPerPackage = mOldCountPerPackage;
			
			buttonLayout = (RelativeLayout) this.findViewById(R.id.modesetting_relativelayout_bottom);
			// Shared trackers lose the OK and cancel buttons, so no change can be submitted from
			// this screen.
			if(curTracker.ownerType == SpotContainer.TRACKER_SHARED) {
				buttonLayout.setVisibility(View.INVISIBLE);
			}

			savingLayout = (LinearLayout) this.findViewById(R.id.modesetting_saving_layout);
			// The saving option is shown only for trackers whose manufacturer passes
			// Util.isLongshangMinitracker.
			if(!Util.isLongshangMinitracker(curTracker.manufacturer)) {
				savingLayout.setVisibility(View.GONE);
			}
			
			WhereRUApplication.getApplication().addActivity(this);
		}
	}
	
	/**
	 * Ticks the box that matches mNewMode. For owners, a box that changes state also fires the
	 * listener, which unchecks the others and rewrites mNewMode by that box's rule. For example, a
	 * mode outside walk, drive, fast and saving ends up as SPOT_MODE_CUSTOM.
	 */
	private void ShowChecked() {
		

		if (mNewMode == SpotContainer.SPOT_MODE_WALK) {
			mModeWalk.setChecked(true);
			mEditTextMins.setEnabled(false);
		} else if (mNewMode == SpotContainer.SPOT_MODE_DRIVE || 
                mNewMode == SpotContainer.SPOT_MODE_FAST) {
			mModeDrive.setChecked(true);
			mEditTextMins.setEnabled(false);
		} else if(mNewMode == SpotContainer.SPOT_MODE_SAVING) {
			mModeSaving.setChecked(true);
			mEditTextMins.setEnabled(false);
		} else {
			mModeCustom.setChecked(true);
			mEditTextMins.setEnabled(true);
			if(mNewMins >=1) {
				mEditTextMins.setText("" + mNewMins);
				Editable e = mEditTextMins.getText();
				mEditTextMins.setSelection(e.length());
			}
		}

		// Runs after the box is ticked, so shared trackers still show their mode but cannot edit
		// it.
		if(curTracker.ownerType == SpotContainer.TRACKER_SHARED) {
			mModeWalk.setEnabled(false);
			mModeDrive.setEnabled(false);
			mModeCustom.setEnabled(false);
			mModeSaving.setEnabled(false);
			mEditTextMins.setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		WhereRUApplication.getApplication().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// Covers the case where onCreate found no tracker; super.onResume must still be called
		// before finishing.
		if(curTracker == null) {
			super.onResume();
			finish();
			return;
		}
		if(curTracker.ownerType == SpotContainer.TRACKER_OWNER) {
			mTextViewTitle.setText(R.string.trackormode);
		} else {
			mTextViewTitle.setText(R.string.mode);
		}
		ShowChecked();
		super.onResume();
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Marks the run as cancelled so a response arriving after leaving the screen does not
		// raise an error alert.
		mCancel = true;
		super.onBackPressed();
	}
	
	
	
	/**
	 * Asks the user to confirm before anything is sent. Confirming starts changeMode, while
	 * cancelling closes the whole screen, not just the dialog.
	 */
	private void changeModeWithConfirm(final int interval, final int count) {
		final AlertDialog alert = new AlertDialog.Builder(ModeSetting.this)
				.create();
		LayoutInflater factory = LayoutInflater.from(ModeSetting.this);
		View view = factory.inflate(R.layout.alert, null);
		TextView textview = (TextView) view.findViewById(R.id.alert_message);
		textview.setText(R.string.sms_prompt);
		View.OnClickListener alertClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.alert_ok) {
					changeMode(interval, count);
					alert.dismiss();
				} else {
					alert.dismiss();
					ModeSetting.this.finish();
				}
			}

		};

		Button buttonOk = (Button) view.findViewById(R.id.alert_ok);
		buttonOk.setOnClickListener(alertClickListener);

		Button buttonCancel = (Button) view.findViewById(R.id.alert_cancel);
		buttonCancel.setOnClickListener(alertClickListener);
		// The inflated layout is set after show(), once the dialog's window has been created.
		alert.show();
		alert.setContentView(view);
	}
	
	/**
	 * @param interval 发送interval和count用来判断是否是省电模式，如果是省电模式，这两个参数都为－1；否则为实际的参数
	 * @param count
	 */
	private void changeMode(final int interval, final int count) {
		mProgressDialog = new MyProgressDialog(ModeSetting.this, R.string.updateSettingPleaseWaiting);
		// Cancelling the progress dialog sets the flag and interrupts the worker. The thread
		// checks the flag before sending and before posting any error.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel() {

			@Override
			public void onCancel() {
				mCancel = true;
				if (mThread != null) {
					Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}
			}
		});
		mProgressDialog.show();
		// Reset after the dialog is shown so an earlier back press or cancel does not stop this
		// run.
		mCancel = false;
		mThread = new Thread() {
			@Override
			public void run() {
				if(mCancel)
					return;
				
				if(curTracker == null)
					return;

				int mode = -1;
				// Saving mode sends the device command directly and makes no server request.
				if(interval == -1 && count == -1) {
					mode = SpotContainer.SPOT_MODE_SAVING;
					Util.sendS1(curTracker.trackerType, curTracker.phoneNumber, curTracker.serialNumber, true);
				} else {
					// Other modes first update the server with a JSON body such as
					// {"interval":300,"countPerPackage":1}.
					String url = "http://api.lbs-service.example:80/lbs/rest/trackers/"
							+ curTracker.trackerID + ".json?type=android";
					HttpPut put = LBSHttpRequest.getHttpPut(url);
					HttpEntity entity =null;
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("interval", interval);
						jsobj.put("countPerPackage", count);
					} catch (JSONException e1) {
						e1.printStackTrace();
						return;
					}
					
					try {
						entity = new StringEntity(jsobj.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						return;
					}
					
					put.setEntity(entity);
					if(mCancel)
						return;

					Log.d(LOG_TAG, " url: "+ url + " put body: "+ jsobj.toString());
					
					HttpResponse httpResponse = null;
					try {
						httpResponse = LBSHttpClient.getHttpClient().execute(
								put);
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						if (!mCancel)
							Util.sendMessage(mHandler, 9,
									null);
						return;
					} catch (Exception e1) {
						e1.printStackTrace();
						if (!mCancel)
							Util.sendMessage(mHandler, 10,
									null);
						return;
					}
					int statusCode = httpResponse.getStatusLine()
							.getStatusCode();
					String ret = null;
					try {
						ret = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
						if (!mCancel)
							Util.sendMessage(mHandler, 10,
									null);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						if (!mCancel)
							Util.sendMessage(mHandler, 10,
									null);
						return;
					}
					Log.d(LOG_TAG, "httpcode:"+statusCode+"; response:"+ ret);
					// A reply other than 200 reports 10 with the error code that LBSError extracts
					// from the body; the device command is then not sent.
					if (statusCode != 200) {
						if (!mCancel) {
							Bundle data = new Bundle();
							int errorCode = LBSError.getErrorCode(ret);
							data.putInt("com.renverel.whererulib.errorCode", errorCode);
							Util.sendMessage(mHandler,
									10, data);
						}
						return;
					}

					//send command for changing tracker mode
					Util.sendG1(curTracker.trackerType, curTracker.phoneNumber, 
							curTracker.serialNumber, interval, count);
					
					
					// Maps mNewMode to the mode stored in TrackerPool; anything other than walk,
					// drive or fast is recorded as custom.
					if(mNewMode == SpotContainer.SPOT_MODE_WALK) {
						mode = SpotContainer.SPOT_MODE_WALK;
					} else if (mNewMode == SpotContainer.SPOT_MODE_DRIVE) {
						mode = SpotContainer.SPOT_MODE_DRIVE;
					} else if (mNewMode == SpotContainer.SPOT_MODE_FAST) {
                        mode = SpotContainer.SPOT_MODE_FAST;
                    } else {
						mode = SpotContainer.SPOT_MODE_CUSTOM;
					}
				}
				try {
					/* 更新tracker */
					curTracker = TrackerPool.updateMode(curTracker.serialNumber,
							interval, count, mode);
					Util.updateTracker(ModeSetting.this, curTracker);
					Log.d(LOG_TAG, "mode: interval = " + interval + " count = " + count);
				} catch (Exception e) {
					e.printStackTrace();
					// Even if updating the local tracker throws, 22 is still reported, so the
					// dialog closes and the screen finishes as on success.
					Util.sendMessage(mHandler,
							22, null);
					return;
				}
				
				Util.sendMessage(mHandler, 22, null);
			}
		};
		mThread.start();
	}
	
}
