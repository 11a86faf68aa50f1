/*
 * Collects a tracker's name, phone number and 11-character serial, lets the user pick a tracker
 * type, and registers the tracker with the server. onCreate starts a thread that fetches the type
 * list, and on success mHandler fills the spinner. The OK button validates the fields, and
 * addDevice runs addDeviceToServer on a worker thread behind a cancellable progress dialog. The
 * worker threads touch no views; they post codes to mHandler. mHandler closes the dialog and
 * either shows an alert or returns the new tracker's details to the caller with result 68.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.renverel.whererulib.lbsservice.DevicesResult;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddDevice extends Activity {
    private static final String LOG_TAG = "AddDevice";

    private Button              mButtonOk       = null;
    private Button              mButtonCancel   = null;
    private MyProgressDialog    mProgressDialog = null;
    private EditText            mSpotNameEdit   = null;
    private EditText            mSpotNumberEdit = null;
    private EditText            mSpotSerialEdit = null;
    private Spinner             spinner         = null;
    /**
     * Rebuilt from deviceDescs each time message 69 arrives.
     */
    private ArrayAdapter<String> adapter;
    private int deviceCount = 0;
    private String              mSpotName       = "";
    private String              mSpotNumber     = "";
    private String              mSpotSerial     = "";
    /**
     * True while an add request is in flight. Cancel clears it, so the worker drops a late result
     * instead of posting it.
     */
    private boolean             mIsOperating    = false;
    private Thread              mThread         = null;
    private Timer               mTimer          = null;
    /**
     * Server-assigned id of the new tracker. It stays -1 if the reply has no trackerID.
     */
    private int                 mTrackerId      = -1;

    /**
     * These are parallel lists from the type query. The spinner shows deviceDescs, and the entry
     * at the same position in deviceTypes is the key sent to the server.
     */
    private ArrayList<String>    deviceTypes = new ArrayList<String>();
    private ArrayList<String>  deviceDescs = new ArrayList<String>();
    /**
     * Spinner position. It stays 0 until the user picks, so the first type is sent by default.
     */
    private int                 currentTypeIndex = 0;
    
    private AdapterView.OnItemSelectedListener itemSelectedListener  = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent,
                       View view, 
                       int position, 
                       long id){
        	// Example: with three types loaded, choosing the second entry sets 1, and
        	// addDeviceToServer then sends deviceTypes.get(1).
        	currentTypeIndex = position;
        	Log.d(LOG_TAG, "current device type: " + deviceDescs.get(position));
        }
        public void onNothingSelected(AdapterView<?> parent){
             
        }
   };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG,"onCreate-----");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adddevice);
        
        mButtonOk               = (Button)   findViewById(R.id.adddevice_button_ok);
        mButtonOk.setOnClickListener(listener);
        mButtonCancel           = (Button)   findViewById(R.id.adddevice_button_cancel);        
        mButtonCancel.setOnClickListener(listener);
        mSpotNameEdit           = (EditText) findViewById(R.id.adddevice_edit_name);
        mSpotNameEdit.setOnFocusChangeListener(focusListener);
        mSpotNumberEdit         = (EditText) findViewById(R.id.adddevice_edit_number);
        mSpotNumberEdit.setOnFocusChangeListener(focusListener);
        mSpotSerialEdit         = (EditText) findViewById(R.id.adddevice_edit_serial);
        mSpotSerialEdit.setOnFocusChangeListener(focusListener);
        spinner                 = (Spinner) findViewById(R.id.adddevice_spinner);
        // The network call runs off the main thread. Only a full success (return 0) posts 69 to
        // fill the spinner, because every failure has already posted its own error code.
        new Thread() {
        	public void run() {
        		if (getDevices() == 0) {
        			Util.sendMessage(mHandler, 69, null);
        		}
        	}
        }.start();
        spinner.setOnItemSelectedListener(itemSelectedListener);
        // The keyboard stays hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Registers with the application object. onDestroy removes the entry again.
        WhereRUApplication.getApplication().addActivity(this);
    }
     
    // Loads the supported tracker types shown in the spinner.
    private int getDevices() {
    	 // Returns 0 on success, 12 after a connect timeout, 6 after other request or read
    	 // failures, or the server error code for a non-200 reply. Each failure also posts a
    	 // message to mHandler.
    	 int ret = 0;
         String url = "http://api.tracker-service.example:80/lbs/rest/getTypes.json?typeName=thirdTrackerType";
         Log.d(LOG_TAG,"Url: " + url);
         // The type list is fetched without authentication, unlike the add request.
         HttpGet httpget = LBSHttpRequest.getHttpGetWithoutAuth(url);
         HttpResponse httpResponse = null;
         try {
             httpResponse = LBSHttpClient.getHttpClient().execute(httpget);
         } catch (ConnectTimeoutException e) {
             e.printStackTrace();
             Util.sendMessage(mHandler,9,null);            
             return 12;
         } catch (Exception e) {
             e.printStackTrace();
             Util.sendMessage(mHandler,10,null);
             return 6;
         }

         String response = "";
         int    httpCode = httpResponse.getStatusLine().getStatusCode();
         try {
             response = EntityUtils.toString(httpResponse.getEntity());
         } catch (ParseException e) {
             e.printStackTrace();
             Util.sendMessage(mHandler,10,null);
             return 6;
         } catch (IOException e) {
             e.printStackTrace();
             Util.sendMessage(mHandler,10,null);
             return 6;
         }

         Log.d(LOG_TAG,"httpcode:"+httpCode+"; response:"+response);
         
         // A non-200 reply is parsed for the server error code. For 20204 the account name from
         // the reply is added, so the handler can append it to its message.
         if (httpCode != 200) {
        	 Bundle data = new Bundle();
        	 if ((ret = LBSError.getErrorCode(response)) == 20204) {
        		 data.putInt("com.renverel.whererulib.errorCode", ret);   
        		 data.putString("com.renverel.whererulib.account",LBSError.getUserName(response));
        	 }
        	 else {
        		 data.putInt("com.renverel.whererulib.errorCode", ret);     
        	 }
             Util.sendMessage(mHandler,10, data);
             return ret;

         } else {
            // On success both lists are replaced from the parsed reply. The main thread reads them
            // only after message 69 is posted.
            DevicesResult dres = new DevicesResult(response);
    		dres.Parse();
    		deviceTypes = dres.getDevicesTypesList();
    		deviceDescs = dres.getDevicesDescsList();
         }
     return 0;
     
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.adddevice_button_ok) {
            	// Clearing focus fires the focus listener for the field being edited, so its error
            	// marker appears before the values are read.
            	mSpotNameEdit.clearFocus();
            	mSpotNumberEdit.clearFocus();
            	mSpotSerialEdit.clearFocus();
                mSpotName       = mSpotNameEdit.getText().toString();
                mSpotNumber     = mSpotNumberEdit.getText().toString();
                mSpotSerial     = mSpotSerialEdit.getText().toString();
                
                // These are the same limits the focus listener checks: name 1 to 20 characters,
                // number not empty, serial exactly 11 characters, and the types must be loaded.
                // Example: a 10-character serial fails the check, and nothing happens beyond the
                // field's error icon.
                if (mSpotName.length() >= 1 && mSpotName.length() <= 20 && mSpotNumber.length() > 0&& mSpotSerial.length() == 11 && deviceTypes.size() > 0) {  
                    addDevice();
                }
            } else if (v.getId() == R.id.adddevice_button_cancel) {
                finish();
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // The warning icon needs explicit bounds for setError to draw it.
            Drawable errorIcon = getResources().getDrawable(R.drawable.edit_warning);
            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
            if (v.getId() == R.id.adddevice_edit_name) {
                // Each check runs only when its field loses focus, so typing is not interrupted.
                if (!hasFocus) {
                    String name = mSpotNameEdit.getText().toString();
                    if (name.length() < 1 ||  name.length() > 20) {
                        mSpotNameEdit.setError(getString(R.string.spotNameInputTips), errorIcon);
                    }
                }
            } else if (v.getId() == R.id.adddevice_edit_number) {
                if (!hasFocus) {
                    String number = mSpotNumberEdit.getText().toString();
                    if (number.length() <= 0) {
                        mSpotNumberEdit.setError(getString(R.string.empty_tips), errorIcon);
                    }
                }
            } else if (v.getId() == R.id.adddevice_edit_serial) {
                if (!hasFocus) {
                    String serial = mSpotSerialEdit.getText().toString();
                    if (serial.length() != 11) {
                        mSpotSerialEdit.setError(getString(R.string.spotserialInputTips), errorIcon);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WhereRUApplication.getApplication().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause saves the field texts and onResume writes them back, so entries survive a pause.
        // The first resume writes empty strings.
        mSpotNameEdit.setText(mSpotName);
        mSpotNumberEdit.setText(mSpotNumber);
        mSpotSerialEdit.setText(mSpotSerial);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSpotName       = mSpotNameEdit.getText().toString();
        mSpotNumber     = mSpotNumberEdit.getText().toString();
        mSpotSerial     = mSpotSerialEdit.getText().toString();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void addDevice() {
        mProgressDialog = new MyProgressDialog(this, R.string.addspotpleasewaiting);
        // Cancel stops any timer, clears mIsOperating and interrupts the worker. addDeviceToServer
        // checks the flag after the request returns and quits without posting an error if the flag
        // is clear.
        mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){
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
                             }});
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.show();

        // Set before the thread starts, so the worker sees the operation as live from its first
        // check.
        mIsOperating = true;
        mThread = new Thread() { 
        	public void run() {
                // Only a true result posts 68. Each failure path posts its own error code, or
                // nothing if the add was cancelled.
                if (addDeviceToServer()) {
                	Util.sendMessage(mHandler, 68, null);
                }
        	}
        };
        mThread.start();
        
    }

    private boolean addDeviceToServer() {
    	boolean ret = false;

        // Uses an authenticated POST with a JSON body describing the tracker.
        String url = "http://api.tracker-service.example:80/lbs/rest/trackers.json?type=android";
        HttpPost httppost = LBSHttpRequest.getHttpPost(url);
        JSONObject jsobj = new JSONObject();

        try {
            try {
                // If the UTF-8 encoding fails, the name key is left out, but the request is still
                // sent.
                jsobj.put("name", new String(mSpotName.getBytes("UTF-8"),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            jsobj.put("phoneNumber", mSpotNumber);
            jsobj.put("serialNumber", mSpotSerial);
            // Takes the type key at the spinner position, which relies on the two lists keeping
            // the same order.
            jsobj.put("trackerType", deviceTypes.get(currentTypeIndex));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        StringEntity entity;
        try {
            // The body is encoded as UTF-8, so non-ASCII names reach the server intact.
            entity = new StringEntity(jsobj.toString(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        httppost.setEntity(entity);

        Log.d("add tracker","url: " + url + " post body: " + jsobj.toString());

        HttpResponse httpResponse;
        try {
            httpResponse = LBSHttpClient.getHttpClient().execute(httppost);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            // A cancelled operation fails quietly. Otherwise a timeout posts 9, and any other
            // request failure posts 10.
            if(!mIsOperating) {
                return false;
            }
            Util.sendMessage(mHandler, 9,null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if(!mIsOperating) {
                return false;
            }
            Util.sendMessage(mHandler,10,null);
            return false;
        }

        // If the user cancelled during the request, the reply is discarded here.
        if(!mIsOperating) {
            return false;
        }

        int    httpCode = httpResponse.getStatusLine().getStatusCode();
        String response = "";

        try {
            response = EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
            if(mIsOperating) {
                Util.sendMessage(mHandler,10,null);
            }
            return false; 
        } catch (IOException e) {
            e.printStackTrace();
            if(mIsOperating) {
                Util.sendMessage(mHandler,10,null);
            }
            return false;
        }
                
        Log.d(LOG_TAG,"httpcode:"+httpCode+"; response:"+response);
        // A non-200 reply posts 10 with the server's error code, which the handler turns into an
        // alert.
        if (httpCode != 200) {
            if(!mIsOperating) {
                ret = false;
            } else {
                Bundle data = new Bundle();
                data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(response));
                Util.sendMessage(mHandler,10,data);
                ret = false;
            }
            
        } else {
            // A 200 reply counts as success. A missing trackerID leaves mTrackerId at -1, while an
            // unparseable body makes the result false and posts 10.
            ret = true;
            JSONTokener jsonParser = new JSONTokener(response);
            JSONObject jsonObject;
            try {
                jsonObject = (JSONObject) jsonParser.nextValue();
                if(!jsonObject.isNull("trackerID")) {
                    mTrackerId = jsonObject.getInt("trackerID");
                }
            } catch (JSONException e) {
                ret = false;
                e.printStackTrace();
                if(mIsOperating) {
                    Util.sendMessage(mHandler,10,null);
                }
            }
        }
        return ret;
    }

    public final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG,"AddDevice handleMessage " + msg.what);
            switch (msg.what) {
                // 68 means the add succeeded. The new tracker's id, name, phone and serial go back
                // to the caller under trackorid, trackorname, phonenumber and trackorserial, with
                // result code 68.
                case 68:
                    mIsOperating = false;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    
                    SpotContainer.Tracker item = new SpotContainer.Tracker();
                    item.trackerID = mTrackerId;
                    item.user = WhereRUApplication.getApplication().getUserName();
                    item.name = mSpotName;
                    item.phoneNumber = mSpotNumber;
                    item.serialNumber = mSpotSerial;
                    
                    Intent intent = new Intent();
                    intent.putExtra("trackorid",item.trackerID);
                    intent.putExtra("trackorname",item.name);
                    intent.putExtra("phonenumber", item.phoneNumber);
                    intent.putExtra("trackorserial", item.serialNumber);
                    AddDevice.this.setResult(68, intent);
                    finish();

                    break;
                case 9:
                    mIsOperating = false;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Util.showErrorAlert(AddDevice.this, getString(R.string.promt), getString(R.string.connectTimeOut));

                    break;
                // When no bundle was attached, getData returns an empty one, so the error code
                // reads -1 and serverErrorAlert receives -1. Code 20204 appends the account name
                // that getDevices stored.
                case 10:
                    mIsOperating = false;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Bundle data = msg.getData();
                    int ret = data.getInt("com.renverel.whererulib.errorCode", -1);
                    if (ret == 20204) {
	                    Util.showErrorAlert(AddDevice.this, "", getString(R.string.locator_boundByAccount) + data.getString("com.renverel.whererulib.account"));
                    }
                    else {
                    	Util.serverErrorAlert(AddDevice.this, ret);
                    }   
                    break;
                // 0 stops the worker outright and shows the generic add-failed alert.
                case 0:
                    mIsOperating = false;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    try {
                        if (mThread != null) {
                        	mThread.stop();
                        	mThread = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    showAlert();
                    break;
                // Copies the descriptions into an array for a new spinner adapter. This happens
                // here on the main thread because it replaces the spinner's adapter.
                case 69:
                    String[] descs = new String[deviceDescs.size()];
                    for (int i = 0;i < deviceDescs.size(); i++) {
                    	descs[i] = deviceDescs.get(i);
                    }
                    adapter = new ArrayAdapter<String>(AddDevice.this, 
                            android.R.layout.simple_spinner_item,  
                            descs); 
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    break;
                default:
                	break;
            }
        }
    };

    /**
     * A plain alert whose only OK button just closes it.
     */
    private void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);                    
        alert.setTitle(getString(R.string.addfailed));
        alert.setMessage(getString(R.string.adddevicefailed));
        alert.setPositiveButton(getString(R.string.msg_bttn_ok), null);                
        alert.show();
    }
}
