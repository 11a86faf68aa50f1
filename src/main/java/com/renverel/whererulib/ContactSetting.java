/*
 * Edits guardian contacts 2 to 4 of a tracker and shows guardian 1 read-only. Values come from
 * TrackerPool and move between the edit fields and the mParent* strings in onPause and onResume.
 * When OK is pressed with changes, a confirmation alert starts AddContact. AddContact's worker
 * thread sends an S25 SMS, saves the contacts through saveContact, and posts 8 to mHandler.
 * mHandler then sets result 8 and closes the activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

public class ContactSetting extends Activity {
	private static final String LOG_TAG="ContactSetting";
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private TextView mParent1Text = null;
	private EditText mParent2Edit = null;
	private EditText mParent3Edit = null;
	private EditText mParent4Edit = null;
	private String mParent2 = "";
	private String mParent3 = "";
	private String mParent4 = "";
	/**
	 * The mOld* values are the baseline both for the no-change check on OK and for the per-field
	 * encoding in AddContact.
	 */
	private String mOldParent2 = "";
	private String mOldParent3 = "";
	private String mOldParent4 = "";

	private SpotContainer.Tracker curTracker = null;	
	private Thread mThread = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactsetting);
        
        mButtonOk= (Button)findViewById(R.id.contactsetting_button_ok);
        mButtonOk.setOnClickListener(listener);
        mButtonCancel= (Button)findViewById(R.id.contactsetting_button_cancel);
        mButtonCancel.setOnClickListener(listener);

        mParent1Text = (TextView)findViewById(R.id.contactsetting_text_parentNumber1);
        mParent2Edit = (EditText)findViewById(R.id.contactsetting_edit_parent2);
        mParent3Edit = (EditText)findViewById(R.id.contactsetting_edit_parent3);
        mParent4Edit = (EditText)findViewById(R.id.contactsetting_edit_parent4);
        
        // The intent must carry the trackerserial extra; a null tracker leaves every field empty.
        curTracker = TrackerPool.get(getIntent().getExtras().getString("com.renverel.whererulib.trackerserial"));
        if(curTracker!=null){
        	mParent1Text.setText(curTracker.guardian1);
        	mParent2 = curTracker.guardian2;
        	mOldParent2 = curTracker.guardian2;
        	mParent3 = curTracker.guardian3;
        	mOldParent3 = curTracker.guardian3;
        	mParent4 = curTracker.guardian4;
        	mOldParent4 = curTracker.guardian4;
        }
        
        WhereRUApplication.getApplication().addActivity(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();

        mParent2Edit.setText(mParent2);
        mParent3Edit.setText(mParent3);
        mParent4Edit.setText(mParent4);
        // Editing is allowed only for trackers of type SPOT_TYPE_TRACKER; for any other type, or
        // with no tracker, the fields are read-only.
        if(curTracker==null || curTracker.trackerType!=SpotContainer.SPOT_TYPE_TRACKER){
        	mParent2Edit.setEnabled(false);
            mParent3Edit.setEnabled(false);
            mParent4Edit.setEnabled(false);
        }
        
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		mParent2 = mParent2Edit.getText().toString();
		mParent3 = mParent3Edit.getText().toString();
		mParent4 = mParent4Edit.getText().toString();
	    
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}
	
    private View.OnClickListener listener = new View.OnClickListener(){

		public void onClick(View v) {
			if(v.getId() == R.id.contactsetting_button_ok){
				if(curTracker == null || curTracker.trackerType!=SpotContainer.SPOT_TYPE_TRACKER){
					finish();
				}
				
				mParent2 = mParent2Edit.getText().toString();
				mParent3 = mParent3Edit.getText().toString();
				mParent4 = mParent4Edit.getText().toString();
				
				// When all three numbers match the baseline, the activity closes without sending
				// anything.
				if(mParent2.equals(mOldParent2) && mParent3.equals(mOldParent3) && mParent4.equals(mOldParent4)){
					finish();
				}else{
					AlertDialog alert = new AlertDialog.Builder(ContactSetting.this).create();
					LayoutInflater factory = LayoutInflater.from(ContactSetting.this); 
					View view = factory.inflate(R.layout.alert, null);
					TextView textview = (TextView)view.findViewById(R.id.alert_message);
					textview.setText(R.string.sms_prompt);
					View.OnClickListener alertClickListener = new View.OnClickListener(){
						public void onClick(View v){
							if (v.getId() == R.id.alert_ok){
								AddContact();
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
			}else if(v.getId()==R.id.contactsetting_button_cancel){
				finish();
			}
		}
    };
    
    public final Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		Log.d(LOG_TAG, "EmergencyContact handleMessage "+msg.what);
    		switch(msg.what){
    		// Code 8 is the success signal posted by the AddContact thread, and the caller
    		// receives it as the result code.
    		case 8:
    			setResult(8);
    			finish();
    			break;
    		// Code 10 only shows a connection error toast and leaves the activity open.
    		case 10:
    			Util.showToast(getString(R.string.connectError));
    			break;
          	default:
        		break;
        	}
    	}
    };

    /**
     * Each guardian field is encoded as empty if unchanged, "N" if cleared, or the new number. The
     * guardian 1 slot is always empty. For example, guardian 2 unchanged, guardian 3 cleared and
     * guardian 4 set to 123 give "SER,S25,<time>,,,N,123,2#".
     */
    private void AddContact(){
    	mThread = new Thread(){
		    public void run() {
				if(curTracker!=null){
					String sendTime = WhereRUApplication.getSystemTime();
					String addspotString = curTracker.serialNumber+",S25,"+sendTime+",";
					
					addspotString += ",";
					if(mParent2.equals(mOldParent2)){
						addspotString += ",";
					}else if (mParent2.length() == 0){
						addspotString += "N"+",";
					}else{
						addspotString += mParent2+",";
					}
					
					if(mParent3.equals(mOldParent3)){
						addspotString += ",";
					}else if(mParent3.length() == 0){
						addspotString += "N"+",";
					}else{
						addspotString += mParent3+",";
					}
					
					if(mParent4.equals(mOldParent4)){
						addspotString += ",";
					}else if (mParent4.length() == 0){
						addspotString += "N,";
					}else{
						addspotString += mParent4+",";
					}

					addspotString += "2#";
					WhereRUApplication.sendSMS(curTracker.trackerType, curTracker.phoneNumber, addspotString);
					// The result of saveContact is ignored, so 8 is posted and the activity closes
					// even if saving failed.
					saveContact();
					
					Util.sendMessage(mHandler, 8, null);
				}
		    }
    	};
    	
    	mThread.start();
    }
    
    /**
     * Returns 0 after the contacts are updated, or -1 when there is no tracker, when SpotContainer
     * cannot be built, or when the update throws.
     */
    private int saveContact(){
    	int ret = -1;
    	if(curTracker==null){
    		return ret;
    	}

    	SpotContainer container = null;
		try {
			container = new SpotContainer(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(container!=null){
			try{
				// curTracker is replaced by the record TrackerPool returns, so later reads in this
				// activity see the new contacts; this runs on the worker thread.
				curTracker = TrackerPool.updateContacts(curTracker.serialNumber, mParent2, mParent3, mParent4);
				Util.updateTracker(this, curTracker);

				ret = 0;

			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
    	
    	return ret;
    }

}
