/*
 * Edits a tracker's APN, user name, password and time zone, and sends them to the device by SMS.
 * onCreate loads the stored values from the Parameters database, keyed by the tracker id. onPause
 * and onResume copy the text between the edit fields and the str* fields. When OK is pressed and
 * any value has changed, a confirmation alert starts setParams. setParams runs a worker thread
 * that sends the S29 message, saves the values, and posts 69 to mHandler. mHandler then sets
 * result 69 and closes the activity.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renverel.whererulib.tools.Parameters;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

public class AdvanceSetting extends Activity {
	private static final String LOG_TAG="AdvanceSetting";
	
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private EditText mApn = null;
	private EditText mUserName = null;
	private EditText mPsw = null;
	private EditText mTimeZone = null;
	
	private String strApn = "";
	private String strUserName = "";
	private String strPsw = "";
	private String strTimezone = "";
	/**
	 * The strOld* values are the baseline for the unchanged check on OK; they are not updated
	 * after a send.
	 */
	private String strOldApn = "";
	private String strOldUserName = "";
	private String strOldPsw = "";
	private String strOldTimezone = "";

	private SpotContainer.Tracker curTracker = null;
	/**
	 * This is set when the database has no row for this tracker, and it makes setParams call Add
	 * instead of update.
	 */
	private boolean isNewParams = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancesetting);
        
        mButtonOk= (Button)findViewById(R.id.advancesetting_button_ok);
        mButtonOk.setOnClickListener(listener);
        mButtonCancel= (Button)findViewById(R.id.advancesetting_button_cancel);
        mButtonCancel.setOnClickListener(listener);

        mApn = (EditText)findViewById(R.id.advancesetting_edit_apn);
        mUserName = (EditText)findViewById(R.id.advancesetting_edit_user_name);
        mPsw = (EditText)findViewById(R.id.advancesetting_edit_psw);
        mTimeZone = (EditText)findViewById(R.id.advancesetting_edit_timezone);
        
        // The intent must carry the trackerserial extra. If TrackerPool returns null, reading
        // trackerID below throws, and the catch block ends onCreate.
        curTracker = TrackerPool.get(getIntent().getExtras().getString("com.renverel.whererulib.trackerserial"));

        try{
        	Parameters paramsDB = new Parameters(this);
        	Parameters.TrackerParams params = paramsDB.getTrackerParams(curTracker.trackerID);
        	paramsDB.close();
        	// A trackerId of -1 in the returned params marks that nothing is stored yet for this
        	// tracker.
        	if(params.trackerId == -1){
        		isNewParams = true;
        	}
        	strOldApn = params.apn;
        	strOldUserName = params.user;
        	strOldPsw = params.psw;
        	strOldTimezone = params.timezone;
        	
        	// The working copies start equal to the baseline, so pressing OK without editing finds
        	// no change and sends nothing.
        	strApn = strOldApn;
        	strUserName = strOldUserName;
        	strPsw = strOldPsw;
        	strTimezone = strOldTimezone;
        	
		}catch(Exception ex){
			ex.printStackTrace();
			// Returning here skips the soft keyboard setting and the addActivity registration
			// below.
			return;
		}
        
        //keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WhereRUApplication.getApplication().addActivity(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	    
		// The fields are refilled from the str* copies that onPause saved, so text typed before a
		// pause is restored.
		mApn.setText(strApn);
		mUserName.setText(strUserName);
		mPsw.setText(strPsw);
		mTimeZone.setText(strTimezone);
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		strApn = mApn.getText().toString();
		strUserName = mUserName.getText().toString();
		strPsw = mPsw.getText().toString();
		strTimezone = mTimeZone.getText().toString();

		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}
	
    private View.OnClickListener listener = new View.OnClickListener(){

		public void onClick(View v) {
			if(v.getId() == R.id.advancesetting_button_ok){
				if(curTracker == null){
					finish();
					return;
				}
				strApn = mApn.getText().toString();
				strUserName = mUserName.getText().toString();
				strPsw = mPsw.getText().toString();
				strTimezone = mTimeZone.getText().toString();

				// All four values must match the baseline to skip the SMS; a change in any one of
				// them asks for confirmation.
				if(strUserName.equals(strOldUserName)&&strApn.equals(strOldApn)&&strPsw.equals(strOldPsw)&&strTimezone.equals(strOldTimezone)){
					finish();
				}else{
					AlertDialog alert = new AlertDialog.Builder(AdvanceSetting.this).create();
					LayoutInflater factory = LayoutInflater.from(AdvanceSetting.this); 
					View view = factory.inflate(R.layout.alert, null);
					TextView textview = (TextView)view.findViewById(R.id.alert_message);
					textview.setText(R.string.sms_prompt);
					// OK starts sending and closes the alert. The activity closes only when
					// the 69 message arrives.
					View.OnClickListener alertClickListener = new View.OnClickListener(){
						public void onClick(View v){
							if (v.getId() == R.id.alert_ok){
								setParams();
								alert.dismiss();
							}else{
								alert.dismiss();
								finish();
							}
						}
					};
					Button buttonOk = (Button)view.findViewById(R.id.alert_ok);
					buttonOk.setOnClickListener(alertClickListener);
					Button buttonCancel = (Button)view.findViewById(R.id.alert_cancel);
					buttonCancel.setOnClickListener(alertClickListener);
					alert.show();
					alert.setContentView(view);			
				}
			}else if(v.getId()==R.id.advancesetting_button_cancel){
				finish();
			}
		}
    };
    
    /**
     * This handler runs on the UI thread, so the worker thread in setParams reports completion
     * here instead of calling finish itself.
     */
    public final Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case 69:
    			setResult(69);
    			finish();
    			break;
          	default:
        		break;
        	}
    	}
    };
    
    /**
     * The message has the form serial,S29,time,apn,user,psw,timezone,2#. For example, serial ABC
     * with APN cmnet and the other fields empty gives "ABC,S29,<time>,cmnet,,,,2#". Both branches
     * of each check add the value followed by one comma.
     */
    private void setParams(){
    	new Thread(){
		    public void run() {
				if(curTracker!=null){
					String sendTime = WhereRUApplication.getSystemTime();
					String smstext = curTracker.serialNumber + ",S29,"+sendTime+",";
					if(strApn.length()>0){
						smstext += strApn+",";
					}else{
						smstext += ",";
					}
					if(strUserName.length()>0){
						smstext += strUserName+",";
					}else{
						smstext += ",";
					}
					if(strPsw.length()>0){
						smstext += strPsw+",";
					}else{
						smstext += ",";
					}
					if(strTimezone.length()>0){
						smstext += strTimezone+",";
					}else{
						smstext += ",";
					}
					smstext += "2#";
					// The SMS is sent before the database write, so it goes out even if saving
					// fails afterwards.
					WhereRUApplication.sendSMS(curTracker.trackerType, curTracker.phoneNumber, smstext);
					
					try{
						Parameters paramsDB = new Parameters(AdvanceSetting.this);
						Parameters.TrackerParams params = new Parameters.TrackerParams();
						params.trackerId = curTracker.trackerID;
						params.apn = strApn;
						params.user = strUserName;
						params.psw = strPsw;
						params.timezone=strTimezone;
						// isNewParams does not change after onCreate, so a second send from the
						// same activity would call Add again.
						if(isNewParams){
							paramsDB.Add(params);
						}else{
							paramsDB.update(params);
						}

						paramsDB.close();
						
					}catch(Exception ex){
						ex.printStackTrace();
						// On a database error this returns without posting 69, and the activity
						// stays open.
						return;
					}
					
					Util.sendMessage(mHandler, 69, null);
				}
		    }
    	}.start();
    }
}
