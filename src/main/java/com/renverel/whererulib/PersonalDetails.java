/*
 * Lets the user view and edit their gender, birthday, phone, email and address, plus an optional
 * new password returned by the ModifyPassword screen. onCreate loads the stored values from the
 * "properties" preferences and keeps a copy of each as an old value, and the listeners update the
 * current values. When OK finds any difference, commitModification sends only the changed fields
 * as a JSON PUT on a background thread, and that thread reports back to mHandler by message code.
 * Only the success code saves the changes to preferences and finishes with result 26.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Calendar;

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

public class PersonalDetails extends Activity 
{
	private static final String LOG_TAG = "PersonalDetails";
    /**
     * -1 means no gender is stored, and onResume then checks neither box; 1 is male and 0 is
     * female.
     */
    public int mGender = -1;
	private String mPhoneNumber = "";
	private String mEmail = "";
	private String mAddress = "";
	private String mBirthday = "";
	private String mOldBirthday = "";
	/**
	 * The old values are the loaded snapshot. The OK handler, commitModification and
	 * savePersonalDetails all compare against them to decide which fields changed.
	 */
	private  int mOldGender = 0;
	private String mOldEmail = "";
	private String mOldPhoneNumber = "";
	private String mOldAddress = "";
	/**
	 * Stays empty unless ModifyPassword returns a password, and a non-empty value counts as a
	 * change on its own.
	 */
	private String mNewPassword = "";

	private EditText mEditTextAddress = null;
	private EditText mEditTextPhoneNumber = null;
    private EditText mEditTextEmail = null;
    private CheckBox mCheckBoxMale = null;
    private CheckBox mCheckBoxFemale = null;
    private TextView mTextViewBirthday = null;
    private TextView mTextViewModifyPsw = null;
    private TextView mBirthArrow = null;
    private TextView mPswArrow = null;
    private Button  mButtonOk = null;
    private Button  mButtonCancel = null;
    /**
     * Seed values for the date picker, with the month 0-based as Calendar and DatePicker use it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    static final int DATE_DIALOG_ID = 0;
    private DatePickerDialog.OnDateSetListener mDateSetListener = null;
    
    private MyProgressDialog mProgressDialog = null;
    private Thread mThread = null;
    /**
     * Set by the progress dialog's cancel. The worker checks it before the request and before each
     * message, so a cancelled run posts nothing to mHandler.
     */
    private boolean mCancel = false; 
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalsetting);
		mEditTextAddress = (EditText)findViewById(R.id.PersonalDetail_edit_address);
		mEditTextPhoneNumber = (EditText)findViewById(R.id.PersonalDetail_edit_phonenumber);
		mEditTextEmail = (EditText)findViewById(R.id.PersonalDetail_edit_email);
		mCheckBoxMale = (CheckBox)findViewById(R.id.PersonalDetail_gender_male);
		mCheckBoxMale.setOnCheckedChangeListener(checkListener);
		mCheckBoxFemale = (CheckBox)findViewById(R.id.PersonalDetail_gender_female);
		mCheckBoxFemale.setOnCheckedChangeListener(checkListener);
		mTextViewBirthday = (TextView)findViewById(R.id.PersonalDetail_edit_birthday);
		mTextViewBirthday.setOnClickListener(clickListener);
		mTextViewModifyPsw = (TextView)findViewById(R.id.PersonalDetail_edit_modifypsw);
		mTextViewModifyPsw.setOnClickListener(clickListener);
		mButtonOk = (Button)findViewById(R.id.PersonalDetail_button_ok);
		mButtonOk.setOnClickListener(clickListener);
		mButtonCancel = (Button)findViewById(R.id.PersonalDetail_button_cancel);
		mButtonCancel.setOnClickListener(clickListener);
		mBirthArrow = (TextView)findViewById(R.id.PersonalDetail_birthday_arrow_right);
		mBirthArrow.setOnClickListener(clickListener);
		mPswArrow = (TextView)findViewById(R.id.PersonalDetail_modifypsw_arrow_right);
		mPswArrow.setOnClickListener(clickListener);
		SharedPreferences settings = getSharedPreferences("properties", MODE_PRIVATE);
		mGender = settings.getInt("userGender", -1);
		mBirthday = settings.getString("userBirthday", "");
		mEmail = settings.getString("userEmail", "");
		mAddress = settings.getString("userAddress", "");
		mPhoneNumber = settings.getString("userNumber", "");
		// The snapshot is taken right after loading, so every current/old pair starts out equal.
		mOldGender = mGender;
		mOldBirthday = mBirthday;
		mOldEmail = mEmail;
		mOldPhoneNumber = mPhoneNumber;
		mOldAddress = mAddress;
		WhereRUApplication.getApplication().addActivity(this);
	}

@Override
protected void onResume() {
	super.onResume();
	// 1 = male, 0 = female
	if (mGender == 1)
	{
		mCheckBoxMale.setChecked(true);
	}
	else if(mGender == 0)
	{
		mCheckBoxFemale.setChecked(true);
	}
	mEditTextPhoneNumber.setText(mPhoneNumber);
	// Puts the cursor at the end of the restored text.
	mEditTextPhoneNumber.setSelection(mPhoneNumber.length());
	mEditTextAddress.setText(mAddress);
	mEditTextAddress.setSelection(mAddress.length());
	mEditTextEmail.setText(mEmail);
	mEditTextEmail.setSelection(mEmail.length());
	mTextViewBirthday.setText(mBirthday);
	
	MobclickAgent.onResume(this);
}

@Override
protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	switch (resultCode) 
	{
	// password changed in ModifyPassword
	case 25:
		// Only resultCode is examined here; the request code is ignored.
		mNewPassword = data.getStringExtra("userNewPassword");
		break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
protected void onDestroy() {
	super.onDestroy();
	WhereRUApplication.getApplication().removeActivity(this);
}

/**
 * showDialog builds the dialog through this method and reuses it on later calls, so mYear, mMonth
 * and mDay must be set before the first showDialog.
 */
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DATE_DIALOG_ID:
           dialog = new DatePickerDialog(this,
           mDateSetListener,
           mYear, mMonth, mDay);
           break;
    }
         return dialog;
    }
 /**
  * Parses a stored "1990-3-7" to mYear 1990, mMonth 2 and mDay 7. With no birthday stored, the
  * picker starts at today's date.
  */
 private void editBirthday() {
	String[] birthday;
	 if (mBirthday.length() == 0)
	 {
	    Calendar cal = Calendar.getInstance();
	    mYear = cal.get(Calendar.YEAR);
	    mMonth = cal.get(Calendar.MONTH);
	    mDay = cal.get(Calendar.DAY_OF_MONTH);
	 }
	 else
	 {
		 // stored as year-month-day, month 1-based
		 birthday = mBirthday.split("-");
		 mYear = Integer.parseInt(birthday[0]);
		 mMonth = Integer.parseInt(birthday[1]);
		 mMonth -= 1;
		 mDay= Integer.parseInt(birthday[2]);
	 }
     // Writes the birthday back with the month shifted to 1-based and no zero padding, so picking
     // month index 2, day 7 of 1990 gives "1990-3-7" again.
     mDateSetListener = new DatePickerDialog.OnDateSetListener() {
     @Override
     public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
     {
           mYear = year;
           mMonth = monthOfYear;
           mDay = dayOfMonth;
           mBirthday = mYear + "-" + (mMonth+1) + "-" + mDay;
           mTextViewBirthday.setText(mBirthday);
           }
     };
     showDialog(DATE_DIALOG_ID);
	 }
 
 private void commitModification()
 {
	 // Shows a cancellable progress dialog, then starts the worker thread that sends the PUT.
	 mProgressDialog = new MyProgressDialog(PersonalDetails.this, R.string.modifyingPersonalDetailsPleaseWaiting);
	  mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel()
      {
		@Override
		public void onCancel() 
		{
			// Cancelling sets the flag, interrupts the worker and finishes the activity without
			// saving anything.
			mCancel = true;
			if (mThread != null)
			{
				// The reference is copied before mThread is cleared, so the interrupt still
				// reaches the running thread.
				Thread t = mThread;
				mThread = null;
				t.interrupt();
			}
			PersonalDetails.this.finish();
		}
      });
	 mProgressDialog.show();
	 // The flag is reset after show, so a cancel from an earlier attempt does not silence this
	 // run's messages.
	 mCancel = false;
	 mThread = new Thread()
	 {
		 @Override
		public void run() 
		{
			HttpPut httpPut = null;
			String url = null;
			
			url = "http://api.lbs-server.example:80/lbs/rest/users/current.json?type=android";
			httpPut = LBSHttpRequest.getHttpPut(url);
			
			// only changed fields are sent
			JSONObject jsobj = new JSONObject();
			try {
				if (mNewPassword.length() > 0)
				{
					jsobj.put("password", mNewPassword);
				}
				if (mGender != mOldGender)
				{
					// A value of 1 sends "male" and any other value sends "female".
					jsobj.put("gender", (mGender > 0)? "male":"female");
				}
				if (!mPhoneNumber.equals(mOldPhoneNumber))
				{
					jsobj.put("phoneNumber", mPhoneNumber);
				}
				if (!mBirthday.equals(mOldBirthday))
				{
					jsobj.put("birthday", mBirthday);
				}
				if (!mEmail.equals(mOldEmail))
				{
					jsobj.put("email", mEmail);
				}
				if (!mAddress.equals(mOldAddress))
				{
					jsobj.put("address", new String(mAddress.getBytes("UTF-8"),"UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			HttpEntity entity = null;
			try {
				// The JSON body is sent encoded as UTF-8.
				entity = new StringEntity(jsobj.toString(), HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			httpPut.setEntity(entity);
				
			// This is the last cancel check before the blocking network call.
			if (mCancel)
			{
				return;
			}
			Log.d("ModifyPersonalInfo", "url: " + url);
			HttpResponse response = null;
			try {
				// ConnectTimeoutException is caught before the generic Exception so that a timeout
				// reports code 9 instead of 10.
				response = LBSHttpClient.getHttpClient().execute(httpPut);
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if (!mCancel)
				{
					Util.sendMessage(mHandler, 9, null);
				}
				return;
			} catch (Exception e1) {
				e1.printStackTrace();
				if (!mCancel)
				{
					Util.sendMessage(mHandler, 10, null);
				}
				
				return;
			}
			// The status code is read before the body is consumed.
			int httpCode =response.getStatusLine().getStatusCode();
			String responseString = null;
			try {
				responseString = EntityUtils.toString(response.getEntity());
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
			Log.d("ModifyUserInfo", "httpcode:" + httpCode + "; response:" + responseString);
			// Any status other than 200 attaches the error code that LBSError parses from the
			// body. The handler shown treats this exactly like code 10 and does not read the
			// bundle.
			if (httpCode != HttpURLConnection.HTTP_OK)
			{
				Bundle b = new Bundle();
				b.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(responseString));
				if (!mCancel)
					Util.sendMessage(mHandler, 10, b);
				return;
			}
			if (!mCancel)
				Util.sendMessage(mHandler, 26, null);
			
		}
	 };
	 mThread.start();
 }
 
 /**
  * Runs on the UI thread only after the success message. It stores the new password through the
  * application and writes to preferences only the fields that differ from the snapshot.
  */
 private void savePersonalDetails()
 {
	 if (mNewPassword.length() > 0)
	 {
		 WhereRUApplication.getApplication().savePassword(mNewPassword);
	 }
	 SharedPreferences settings = getSharedPreferences("properties",
				MODE_PRIVATE);
	 SharedPreferences.Editor editor = settings.edit();
	 if (mGender != mOldGender)
	 {
		 editor.putInt("userGender", mGender);
	 }
	 if (!mPhoneNumber.equals(mOldPhoneNumber))
	 {
		 editor.putString("userNumber", mPhoneNumber);
	 }
	 if (!mBirthday.equals(mOldBirthday))
	 {
		 editor.putString("userBirthday", mBirthday);
	 }
	 if (!mEmail.equals(mOldEmail))
	 {
		 editor.putString("userEmail", mEmail);
	 }
	 if (!mAddress.equals(mOldAddress))
	 {
		 editor.putString("userAddress", mAddress);
	 }
		
		// commit writes synchronously, before the activity finishes.
		editor.commit();
 }
 
 /**
  * The field initializer runs while the activity is constructed on the main thread, so the
  * worker's messages are handled there. That is where the dialog is dismissed and the activity
  * finished.
  */
 private Handler mHandler = new Handler()
 {
	 @Override
	public void handleMessage(Message msg) 
	{
		// 26: modified, 9: connect timeout, 10: modification failed
		switch(msg.what)
		{
		case 26:
			mProgressDialog.dismiss();
			savePersonalDetails();
			setResult(26);
			PersonalDetails.this.finish();
			break;
		case 9:
		case 10:
			mProgressDialog.dismiss();
			// Codes 9 and 10 both end with result 34 and save nothing locally.
			setResult(34);
			PersonalDetails.this.finish();
			break;
		}
	}
 };
 
 /**
  * Makes the two checkboxes behave like a radio pair. Unchecking a box leaves mGender unchanged,
  * so both boxes can be unchecked while mGender keeps its last value.
  */
 private android.widget.CompoundButton.OnCheckedChangeListener checkListener = 
		 new android.widget.CompoundButton.OnCheckedChangeListener() 
 {
		public void onCheckedChanged(android.widget.CompoundButton buttonView,
                boolean isChecked)
		{
			if(buttonView.equals(mCheckBoxMale))
            {
                   if(isChecked)
                   {
                         // Calling setChecked(false) on the other box fires this listener again
                         // with isChecked false, and that call does nothing.
                         mCheckBoxMale.setChecked(true);
                         mCheckBoxFemale.setChecked(false);
                         mGender = 1;
                   }
            }
            else if(buttonView.equals(mCheckBoxFemale))
            {
                   if(isChecked)
                   {
                         mCheckBoxMale.setChecked(false);
                         mCheckBoxFemale.setChecked(true);
                         mGender = 0;
                   }
            }
		}
 };
	
private View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.PersonalDetail_edit_birthday
						|| id == R.id.PersonalDetail_birthday_arrow_right)
				{
					editBirthday();
				}
				else if (id == R.id.PersonalDetail_edit_modifypsw
						|| id == R.id.PersonalDetail_modifypsw_arrow_right)
				{
					Intent intent = new Intent(PersonalDetails.this,
                            ModifyPassword.class);
			             // The password comes back through onActivityResult, which matches on
			             // resultCode rather than on this request code 0.
			             startActivityForResult(intent, 0);
				}
				else if (id == R.id.PersonalDetail_button_ok)
				{
					// The text fields are read only here; gender and birthday were already updated
					// by their listeners.
					mEmail = mEditTextEmail.getText().toString();
					mAddress = mEditTextAddress.getText().toString();
					mPhoneNumber = mEditTextPhoneNumber.getText().toString();
					 // If nothing changed, the activity finishes without any network call.
					 if(mGender == mOldGender && mBirthday.equals(mOldBirthday) && mNewPassword.length() <= 0
								&& mAddress.equals(mOldAddress) && mEmail.equals(mOldEmail) && mPhoneNumber.equals(mOldPhoneNumber))
			         {
						 PersonalDetails.this.finish();
			         }
					 else
					 {
						 commitModification();
					 }
				}
				else if (id == R.id.PersonalDetail_button_cancel)
				{
					// Cancel discards every edit, including a password returned from
					// ModifyPassword.
					PersonalDetails.this.finish();
				}
			}
	};

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

}
