/*
 * Shows the follow-mode settings dialog, where the user picks a follow interval in minutes (5, 10,
 * 20 or 30) for one tracker, and forwards the choice to the device and the host screen. onCreate
 * preselects the interval stored under "followInterval" in the "properties" preferences. OK opens
 * a second confirmation alert, and only that alert's OK saves the choice, sends it to the tracker
 * in seconds and posts it to a handler. In continue mode the map screen is notified on both
 * confirm and cancel, so mContext must be the activity whose handler is expected: a SpotPage, a
 * MapPath, or the class registered as "GMapPath".
 */
package com.renverel.whererulib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renverel.whererulib.tools.SpotContainer;

public class FollowModeDialog extends AlertDialog
{
	private RadioGroup mRadioGroup = null;
	private RadioButton mRadioButton5 = null;
	private RadioButton mRadioButton10 = null;
	private RadioButton mRadioButton20 = null;
	private RadioButton mRadioButton30 = null;
	private TextView mTextViewTitle = null;
	
	private Button mOkButton = null;
	private Button mCancelButton = null;
	
	/**
	 * Looked up once by serial number; if it is null, confirming still saves the interval but
	 * sends nothing and posts no message.
	 */
	private SpotContainer.Tracker curTracker = null;
	
	/**
	 * Chooses the title text and which handler and message code receive the result: false targets
	 * SpotPage with 27, true targets the map screen with 44 on confirm and 45 on cancel.
	 */
	private boolean mIsContinue = false;
	private Context mContext = null;

	public FollowModeDialog(Context context, String serialNumber, boolean isContinue)
	{
        super(context);
        mContext = context;
        curTracker = TrackerPool.get(serialNumber);
        mIsContinue = isContinue;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d("FollowModeDialog", "onCreate-----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.followalert);

        mTextViewTitle = (TextView)findViewById(R.id.followalert_title);
        if(mIsContinue)
        {
        	mTextViewTitle.setText(mContext.getString(R.string.follow_continue));
        }
        SharedPreferences preference = mContext.getSharedPreferences("properties", Context.MODE_PRIVATE);
        // The stored value is in minutes and defaults to 5. A stored value other than 5, 10, 20 or
        // 30 leaves every button unchecked, and saveSelect then falls back to 5.
        int interval = preference.getInt("followInterval", 5);
        mRadioGroup = (RadioGroup)findViewById(R.id.followalert_radiogroup);
        mRadioButton5 = (RadioButton)findViewById(R.id.followalert_radiobutton5);
        if(interval == 5)
        {
        	mRadioButton5.setChecked(true);
        }
        mRadioButton10 = (RadioButton)findViewById(R.id.followalert_radiobutton10);
        if(interval == 10)
        {
        	mRadioButton10.setChecked(true);
        }
        mRadioButton20 = (RadioButton)findViewById(R.id.followalert_radiobutton20);
        if(interval == 20)
        {
        	mRadioButton20.setChecked(true);
        }
        mRadioButton30 = (RadioButton)findViewById(R.id.followalert_radiobutton30);
        if(interval == 30)
        {
        	mRadioButton30.setChecked(true);
        }
        
        mOkButton = (Button)findViewById(R.id.followalert_button_ok);
        mOkButton.setOnClickListener(listener);
        mCancelButton = (Button)findViewById(R.id.followalert_button_cancel);
        mCancelButton.setOnClickListener(listener);
    }
    
    private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.followalert_button_ok)
			{
				doButtonOk();
				dismiss();
			}
			else if(v.getId() == R.id.followalert_button_cancel)
			{
				// Outside continue mode, cancel only closes the dialog and posts nothing.
				if(mIsContinue)
				{
					// When getMapType() returns 2, the class stored under "GMapPath" in
					// Util.activities is looked up and its public mHandler field is read from
					// mContext by reflection. Any reflection failure is only printed, so no
					// message is sent.
					if(WhereRUApplication.getApplication().getMapType()==2)
					{
						try
						{
							Util.sendMessage((Handler)Util.activities.get("GMapPath").getField("mHandler").get(mContext), 45, null);
						} catch(IllegalArgumentException e)
						{
							e.printStackTrace();
						} catch(IllegalAccessException e)
						{
							e.printStackTrace();
						} catch(NoSuchFieldException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Otherwise mContext is cast to MapPath, so it must be one.
						Util.sendMessage(((MapPath)mContext).mHandler, 45, null);
					}
				}
				dismiss();
			}
		}
	};
    
    /**
     * Runs just before this dialog is dismissed, so the confirmation alert outlives it. Its OK
     * still reads the checked id from this dialog's radio group, then saves and sends. Its cancel,
     * or any other click, just closes the alert with nothing saved.
     */
    void doButtonOk()
    {
    	AlertDialog alert = new AlertDialog.Builder(mContext).create();   	
    	LayoutInflater factory = LayoutInflater.from(mContext);
    	final View view = factory.inflate(R.layout.alert, null);
    	TextView textview = (TextView)view.findViewById(R.id.alert_message);
    	textview.setText(R.string.sms_prompt);
    	
    	View.OnClickListener alertClickListener = new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				if(v.getId() == R.id.alert_ok)
				{
					int interval = saveSelect();
					sendSelect(interval);
					alert.dismiss();
				}
				else
				{
					alert.dismiss();
				}
			}
		};
    	Button buttonOk = (Button)view.findViewById(R.id.alert_ok);
		buttonOk.setOnClickListener(alertClickListener);
		Button buttonCancel = (Button)view.findViewById(R.id.alert_cancel);
		buttonCancel.setOnClickListener(alertClickListener);
		alert.show();
		// The content view is set after show(), so the inflated alert layout replaces the dialog's
		// default content.
		alert.setContentView(view);
    }
    
    /**
     * Maps the checked radio button to minutes, persists it and returns it. For example, with the
     * 20 button checked, 20 is stored and returned. With no button checked, 5 is stored.
     */
    private int saveSelect()
    {
    	SharedPreferences settings = mContext.getSharedPreferences("properties", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	int select = 5;
    	if(mRadioGroup.getCheckedRadioButtonId() == R.id.followalert_radiobutton5)
    	{
    		select = 5;
    	}
    	else if(mRadioGroup.getCheckedRadioButtonId() == R.id.followalert_radiobutton10)
    	{
    		select = 10;
    	}
    	else if(mRadioGroup.getCheckedRadioButtonId() == R.id.followalert_radiobutton20)
    	{
    		select = 20;
    	}
    	else if(mRadioGroup.getCheckedRadioButtonId() == R.id.followalert_radiobutton30)
    	{
    		select = 30;
    	}
    	editor.putInt("followInterval", select);
    	// commit() writes synchronously, so the next onCreate reads the new value.
    	editor.commit();
    	
    	return select;
    }
    
    private void sendSelect(int interval)
    {
    	if(curTracker != null)
    	{
    		// For example, an interval of 20 minutes is sent as 1200 seconds.
    		Util.sendD1(curTracker.trackerType, curTracker.phoneNumber, curTracker.serialNumber, interval*60); // unit: second
    		Bundle bundle = new Bundle();
    		bundle.putInt("com.renverel.whererulib.followinterval", interval);
    		// The bundle carries the interval in minutes. A first-time follow goes to the SpotPage
    		// handler, and a continued follow goes to the map handler, picked the same way as on
    		// cancel.
    		if(!mIsContinue)
    		{
    			Util.sendMessage(((SpotPage)mContext).mHandler, 27, bundle);
			}
			else
			{
				if(WhereRUApplication.getApplication().getMapType()==2)
				{
					try
					{
						Util.sendMessage((Handler)Util.activities.get("GMapPath").getField("mHandler").get(mContext), 44, bundle);
					} catch(IllegalArgumentException e)
					{
						e.printStackTrace();
					} catch(IllegalAccessException e)
					{
						e.printStackTrace();
					} catch(NoSuchFieldException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Util.sendMessage(((MapPath)mContext).mHandler, 44, bundle);
				}
			}
    	}
    }
    
}
