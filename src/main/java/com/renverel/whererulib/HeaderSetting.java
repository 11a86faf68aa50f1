/*
 * Lets the user pick a sticker image for either a tracker or their own profile, crops it and
 * uploads it. onCreate reads a clip flag from the intent that fixes the crop size and decides
 * whether a tracker is looked up. The buttons start a gallery pick or a camera capture, and
 * onActivityResult passes the image to a crop activity and the cropped bitmap to CommitToServer.
 * That method shows a cancelable progress dialog and starts a worker thread that stores the clip,
 * PUTs it as Base64 PNG JSON and posts a result code to mHandler. mHandler closes the dialog and
 * either shows an alert or finishes with a result code.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renverel.whererulib.lbsservice.Base64;
import com.renverel.whererulib.lbsservice.LBSError;
import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

public class HeaderSetting extends Activity 
{
	private final static String LOG_TAG = "HeaderSetting";
	
	private Button mButtonCancel = null;
	private Button mButtonLocalPhoto = null;
	private Button mButtonCamera = null;
	
	/**
	 * Crop output size in pixels, set once in onCreate: 107x110 for a tracker sticker, 145x144 for
	 * the user sticker.
	 */
	private int mWidth;
    private int mHeight;			// clip pic size
    /**
     * True when the intent asks for a tracker sticker; it routes SaveClip and CommitToServer to
     * the tracker branch, which needs curTracker.
     */
    private boolean mIsClipForTracker = false;
    private SpotContainer.Tracker curTracker = null;
    
    /**
     * Set by the progress dialog's cancel callback and polled by the worker between steps, so a
     * canceled upload stops early and posts no error alert; reset to false before each new worker
     * starts.
     */
    private boolean mCancel = false;
    /**
     * The current upload worker; the cancel callback clears it before interrupting, so a second
     * cancel does not interrupt it again.
     */
    private Thread mThread = null;
	
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.headerpic_cancel) {
				
				finish();
				
			} else if (v.getId() == R.id.headerpic_local_photo) {
				
				// get photo from album
				Intent galleryIntent = new Intent(
						Intent.ACTION_PICK,
						 null);
				galleryIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Request code 56 marks a gallery pick; the picked image comes back as a URI in
				// the result intent.
				startActivityForResult(galleryIntent, 56);
				
			} else if (v.getId() == R.id.headerpic_camera) {
				
				// get photo from camera
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full image to whererutmp.jpg in the external storage root
				// instead of returning it; onActivityResult reopens that same path for request 55,
				// so the two names must match.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "whererutmp.jpg")));
				startActivityForResult(cameraIntent, 55);
				
			} 
		}
	};

	/**
	 * Non-null only while an upload runs; mHandler dismisses and clears it on any message, before
	 * looking at the message code.
	 */
	private MyProgressDialog mProgressDialog = null;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// Codes posted by the worker: 9 connect timeout, 10 server or transport error, 46
			// tracker sticker saved, 171 user sticker saved; 46 and 171 also become the activity
			// result returned to the caller.
			switch (msg.what) {
			
			
			case 9:
				Util.showErrorAlert(HeaderSetting.this, getString(R.string.promt), getString(R.string.connectTimeOut));
				break;
			case 10:
			{
				// Messages sent without a bundle carry no code, so the lookup falls back to -1,
				// for example after an exception thrown by execute.
				int errorCode = msg.getData().getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(HeaderSetting.this, errorCode);
				break;
			}
			
			case 46:
				setResult(46);
				finish();
				
				break;
			case 171:
				setResult(171);
				finish();
				
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.headersetting);
		
		// A missing key reads as false, which selects user sticker mode.
		mIsClipForTracker = getIntent().getExtras().getBoolean("com.renverel.whererulib.clip");
		
		if(mIsClipForTracker == true)
		{
			mWidth		= 107;
			mHeight		= 110;

			// Looks the tracker up by the serial passed in the intent; when none is found,
			// onCreate returns before wiring the buttons, so they do nothing.
			curTracker = TrackerPool.get(getIntent().getExtras().getString("com.renverel.whererulib.trackerserial"));
			if (curTracker == null) {
				return;
			}
			
		} else {
			mWidth		= 145;
			mHeight		= 144;
		}
		
		
		mButtonCancel = (Button)findViewById(R.id.headerpic_cancel);
		mButtonCancel.setOnClickListener(clickListener);
		
		mButtonLocalPhoto = (Button)findViewById(R.id.headerpic_local_photo);
		mButtonLocalPhoto.setOnClickListener(clickListener);
		
		mButtonCamera = (Button)findViewById(R.id.headerpic_camera);
		mButtonCamera.setOnClickListener(clickListener);
	}

	/**
	 * Asks for a 1:1 selection scaled to mWidth x mHeight, with the result returned inline as a
	 * bitmap extra named data, which SaveClip reads; retType tells onActivityResult which source
	 * the crop came from.
	 */
	private void ClipPhoto(Uri data, int retType)
	{
		// clip picture
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);//auto scaled
		intent.putExtra("outputX", mWidth);
		intent.putExtra("outputY", mHeight);
		intent.putExtra("return-data", true);
		
		startActivityForResult(intent, retType);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(LOG_TAG, "onActivityResult: reqcode" + requestCode + "code:" + resultCode);
		// Request chain: 55 (camera) or 56 (gallery) leads to a crop with 58 or 57, and a
		// successful crop of either leads to the upload; any non-OK result, such as the user
		// backing out, ends the chain with nothing saved.
		if (requestCode == 55) {
			
			if (resultCode == RESULT_OK)
			{
				File temp = new File(Environment.getExternalStorageDirectory() + "/" + "whererutmp.jpg");
				try {
					// Pauses the UI thread for 100 ms before cropping the camera file; an
					// interrupt only prints the trace, and the crop still starts.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				ClipPhoto(Uri.fromFile(temp), 58);
			}	
		}
		else if (requestCode == 56) {
			
			if (resultCode == RESULT_OK)
			{
				ClipPhoto(data.getData(), 57);
			}
		}
		else if (requestCode == 57) {
			
			if (resultCode == RESULT_OK)
			{
				CommitToServer(data);
			}
			
		}
		else if (requestCode == 58) {
			
			if (resultCode == RESULT_OK)
			{
				CommitToServer(data);
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs on the worker thread. It compresses the cropped bitmap to PNG bytes and stores them as
	 * the tracker's sticker or stores the bitmap as the user sticker. PNG is lossless, so the
	 * quality of 100 has no effect. Failures are only logged, so the upload that follows still
	 * runs.
	 */
	private void SaveClip(Intent data)
	{
		
		Bitmap bmp = data.getExtras().getParcelable("data");//get clip bitmap
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] imgbytes = bos.toByteArray();
		
		if (mIsClipForTracker) {
			try {
				// update tracker sticker
				curTracker = TrackerPool.updateSticker(curTracker.serialNumber, imgbytes);
				// update sticker to db, make sure updateTracker is called after TrackerPool.updateSticker()
				Util.updateTracker(HeaderSetting.this, curTracker);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		} else {	
			// update user sticker
			try {
				// The user branch hands over the Bitmap itself; imgbytes is used only for
				// trackers.
				Util.saveUserSticker(bmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void CommitToServer(final Intent data) {
		
		// Both paths reuse the same mProgressDialog, mThread and mCancel fields, so starting a
		// second upload overwrites the first one's references.
		if (mIsClipForTracker) {
			CommitToServerForTracker(data);
		}
		else {
			CommitToServerForUser(data);
		}
	}
	
	
	private void CommitToServerForTracker(final Intent data) {
		
		mProgressDialog = new MyProgressDialog(HeaderSetting.this, R.string.sticker_handling);
		// Cancel sets mCancel first so the worker's checks see it, then interrupts the worker and
		// closes the screen without setting a result.
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){

			@Override
			public void onCancel() {
				mCancel = true;
				if (mThread!=null) {
					Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}
				mProgressDialog.dismiss();
				finish();
			}
			
		});
		mProgressDialog.show();
		
		mCancel = false;
		// Steps run in order: save locally, build the JSON body, PUT it, then read the response;
		// mCancel is checked between steps and before each alert.
		mThread = new Thread() {

			@Override
			public void run() {
				
				if (mCancel) {
					return;
				}
				
				SaveClip(data);
				
				if (mCancel) {
					return;
				}
				
				// The tracker's ID, not its serial number, selects the REST resource.
				String url = "http://api.lbs.example:80/lbs/rest/trackers/" + curTracker.trackerID + ".json";
				HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
				
				// body:
				// {
				// 		"stickerMimeType":"image/png",
				// 		"trackerSticker":"base64EncodeSticker"
				// }
				JSONObject jsobj = new JSONObject();
				try {
					jsobj.put("stickerMimeType", "image/png");
					// Encodes the bytes stored by SaveClip, so SaveClip must have replaced
					// curTracker before this line runs.
					jsobj.put("trackerSticker", Base64.encodeBytes(curTracker.trackerSticker));
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
		        
		        HttpEntity entity;
				try {
					entity = new StringEntity(jsobj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
		        
		        if (mCancel) {
		        	return;
		        }
		        
		        httpPut.setEntity(entity);
				Log.d("Modifytrackersticker", " url: " + url + " body length: " + jsobj.toString().length() + " body: " + jsobj.toString());
				
				HttpResponse httpResponse;
				try {
					// A connect timeout maps to message 9; any other exception maps to 10 with no
					// error code.
					httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 9, null);
					}
					
					return;
				} catch (Exception e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}
				
				if (mCancel) {
					return;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				
				String ret;
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				} catch (IOException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}
				Log.d("Modifytrackersticker", "httpcode:" + statusCode + "; response:" + ret);
				
				// Any status other than 200 is treated as an error; LBSError derives the code from
				// the response body, and mHandler shows it.
				if (statusCode != 200)
				{
					if (!mCancel) {
						Bundle errorData = new Bundle();
						errorData.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
						
						Util.sendMessage(mHandler, 10, errorData);
					}
				
				
				} else {

					// Unlike the error paths, success message 46 is posted without checking
					// mCancel; an analytics event is then recorded.
					Util.sendMessage(mHandler, 46, null);
					MobclickAgent.onEvent(HeaderSetting.this, "setDeviceHeader");
				}
				
			}	
		};
		mThread.start();
	}

	private void CommitToServerForUser(final Intent data) {
		
		mProgressDialog = new MyProgressDialog(HeaderSetting.this, R.string.sticker_handling);
		mProgressDialog.setOnMyProgressBarCancel(new OnMyProgressBarCancel(){

			@Override
			public void onCancel() {
				mCancel = true;
				if (mThread!=null) {
					Thread tmp = mThread;
					mThread = null;
					tmp.interrupt();
				}
				mProgressDialog.dismiss();
				finish();
			}
			
		});
		mProgressDialog.show();
		
		mCancel = false;
		mThread = new Thread() {

			@Override
			public void run() {
				
				if (mCancel) {
					return;
				}
				
				SaveClip(data);
				
				if (mCancel) {
					return;
				}
						
				// The user endpoint is the fixed current resource, so no ID is needed.
				String url = "http://api.lbs.example:80/lbs/rest/users/current.json";
				HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
				
				// body:
				// {
				// 		"stickerMimeType":"image/png",
				// 		"clientSticker":"base64EncodeSticker"
				// }
				JSONObject jsobj = new JSONObject();
				try {
					jsobj.put("stickerMimeType", "image/png");
					// Reads the sticker back from the application object rather than from the
					// bytes made in SaveClip.
					jsobj.put("clientSticker", Base64.encodeBytes(WhereRUApplication.getApplication().getClientSticker()));
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
		        
		        HttpEntity entity;
				try {
					entity = new StringEntity(jsobj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
		        
		        if (mCancel) {
		        	return;
		        }
		        
		        httpPut.setEntity(entity);
		        
		        if (mCancel) {
		        	return;
		        }
		        
				Log.d("ModifyUserSticker", "url: " + url + " body length: " + jsobj.toString().length() + " body: " + jsobj.toString());
				
				HttpResponse httpResponse;
				try {
					httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 9, null);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}
				
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				String ret;
				try {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				} catch (IOException e) {
					e.printStackTrace();
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, null);
					}
					return;
				}
				Log.d("ModifyUserSticker", "httpcode:" + statusCode + "; response:" + ret);
				
				Bundle errorData;
				// Same status rule as the tracker path, but success posts 171 and records the
				// event only when not canceled.
				if (statusCode != 200)
				{
					errorData = new Bundle();
					errorData.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
					if (!mCancel) {
						Util.sendMessage(mHandler, 10, errorData);
					}
				} else {

					if (!mCancel) {
						Util.sendMessage(mHandler, 171, null);
						MobclickAgent.onEvent(HeaderSetting.this, "setUserHeader");
					}
				}
				
			}	
		};
		mThread.start();
	
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the application's activity list on destroy.
		WhereRUApplication.getApplication().removeActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired so the SDK can track time spent on this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
