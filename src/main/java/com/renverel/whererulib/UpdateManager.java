/*
 * Checks a remote version endpoint, asks the user to update when the server's version is newer
 * than the app's own, then downloads the APK and hands it to the package installer. checkVersion
 * fetches and stores the server version, and tryToUpdate reads it, so checkVersion must have
 * returned true first. The prompt dialog leads to the progress dialog, which starts a background
 * thread that streams the file to external storage. That thread reports progress, completion or
 * failure to the UI through mHandler, and installApk runs on completion. The isUpdating flag is
 * shared by all these steps and stops new checks while an update is under way.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.VerResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class UpdateManager {

	/**
	 * Server version from the last checkVersion call, or null if the fetch failed.
	 */
	private WVersion	mVersion = null;
	/**
	 * Set by the cancel button on the UI thread and read by the download loop after each chunk it
	 * writes.
	 */
	private boolean		mCancelDownload = false;
	
	private Thread		downLoadThread;
	
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int NETWORK_ERROR = 3;
	
	/**
	 * Percentage written by the download thread just before each DOWN_UPDATE message, which the
	 * handler reads.
	 */
	private int progress;
	
	private ProgressBar mProgress;
	/**
	 * Runs on the thread whose Looper was current when this manager was built, so the download
	 * thread can touch dialogs only through these messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				// Install starts only on DOWN_OVER, so a cancelled or failed download never
				// reaches installApk.
				downloadDialog.dismiss();
				installApk();
				break;
			case NETWORK_ERROR:
				Log.d(LOG_TAG, "cancel");
				Util.showErrorAlert(mOwner, "",
						mOwner.getString(R.string.update_failed_download));
				downloadDialog.dismiss();
				break;
			default:
				break;
			}
		};
	};
	
	private AlertDialog downloadDialog = null;
	
	private static final String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator
										 + "whereruupdate";
	private static final String saveFileName = savePath + File.separator + "updatewhereru.apk";
	
	public static class WVersion {
		
		public int appType = 1;
		public int grade = 0;
		public String ver = "";
		public String verUrl = "";
		public String memo = "";
	}
	
	private static final String LOG_TAG = "UpdateManager";
	
	private Activity mOwner = null;
	
	public UpdateManager(Activity owner) {
		mOwner = owner;
	}
	
	/**
	 * Returns null on any request error, body read error or non-200 status; otherwise returns
	 * whatever VerResult parses from the body.
	 */
	private WVersion getAppVersion() {
		WVersion version = null;
		
		String pathApp = "http://update-server.example:80/lbs/rest/appVersion.json?appType=" +
				 		 WhereRUApplication.getApplication().getAppType();
		HttpGet httpGet = LBSHttpRequest.getHttpGetWithoutAuth(pathApp);
		HttpResponse httpResponse = null;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpGet);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return version;
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
			e.printStackTrace();
			return version;
		}	
		
		int httpCode = httpResponse.getStatusLine().getStatusCode();
		String response = null;
		try {
			response = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			return version;
		} catch (IOException e) {
			e.printStackTrace();
			return version;
		}
		
		Log.d(LOG_TAG, "httpcode:" + httpCode + "; response:" + response);
		
		if ( httpCode == 200 ) {
			VerResult vr = new VerResult(response);
			version = vr.Parse();
		}
		
		return version;
	}
	
	private boolean isUpdating = false;
	/**
	 * Needs mVersion from a successful checkVersion; setting isUpdating here makes later
	 * checkVersion calls return false until the flow ends.
	 */
	public void tryToUpdate() {
		isUpdating = true;
		showUpdatePromtDialog(mVersion.grade);
	}
	
	// Packs a dotted "major.minor.patch" version into one comparable int.
	private int genVersionSignature(String ver) throws Exception {
		int signature = 0;
		
		String[] verValues = ver.split("\\.");
		Log.d(LOG_TAG, "length: " + verValues.length);
		
		// For "1.2.3": 1 << 16 = 65536, OR 2 gives 65538, shifted by 8 gives 16777728, OR 3 gives
		// 16777731. Fewer than three parts or a non-numeric part throws.
		signature = (Integer.parseInt(verValues[0]) << 16);
		signature = (signature | Integer.parseInt(verValues[1])) << 8; 
		signature = signature | Integer.parseInt(verValues[2]);
		
		return signature;
	}
	
	public boolean checkVersion() {
		boolean needUpdate = false;
		
		// Skips the network call while a prompt or download is active.
		if ( isUpdating ) {
			return false;
		}
		
		mVersion = getAppVersion();
		if ( mVersion == null ) {
			return false;
		}
		
		String curVerString = mOwner.getString(R.string.app_version);
		// Identical strings need no parsing; otherwise only a strictly larger server signature
		// counts as an update, so a server version that is older is ignored.
		if ( curVerString.equals(mVersion.ver)) {
			return false;
		}
		else {
			try {
				Log.d(LOG_TAG, "air: " + mVersion.ver + " cur: " + curVerString);
				
				int newSignature = genVersionSignature(mVersion.ver);
				int curSignature = genVersionSignature(curVerString);
				
				if ( newSignature > curSignature ) {
					needUpdate = true;
				}
				else {
					needUpdate = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				needUpdate = false;
			}
		}
		
		return needUpdate;
	}

	private void showUpdatePromtDialog(final int grade) {
		final AlertDialog alert = (new AlertDialog.Builder(mOwner)).create();
		
        LayoutInflater factory = LayoutInflater.from(mOwner);
        View view = factory.inflate(R.layout.alert_confirm, null);
        
		TextView textview = (TextView)view.findViewById(R.id.alert_confirm_message);
		
		// Grade 1 is a forced update: the message differs and declining it ends the process.
		if ( grade == 1 ) {
			textview.setText(R.string.update_force_msg);
		}
		else {
			textview.setText(R.string.update_msg);
		}
		
		View.OnClickListener alertClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( v.getId() == R.id.alert_confirm_ok ) {
                	alert.dismiss();
                	showDownloadProgress();
                }
                else {
                	// Declining resets isUpdating so a later checkVersion can prompt again.
                	isUpdating = false;
                	alert.dismiss();
                	if ( grade == 1 ) {
                		System.exit(0);
                	}
                }
            }
		};
		
		Button buttonOk = (Button) view.findViewById(R.id.alert_confirm_ok);
		buttonOk.setOnClickListener(alertClickListener);
		
		Button buttonCancel = (Button) view.findViewById(R.id.alert_confirm_cancel);
		buttonCancel.setOnClickListener(alertClickListener);
		
		alert.setOwnerActivity(mOwner);
		alert.show();
		// The inflated layout is set only after show(), replacing the dialog's default content.
		alert.setContentView(view);
	}

	private void showDownloadProgress() {
		downloadDialog = (new AlertDialog.Builder(mOwner)).create();
		
        LayoutInflater factory = LayoutInflater.from(mOwner);
        View view = factory.inflate(R.layout.updateprogress, null);
		
		mProgress = (ProgressBar) view.findViewById(R.id.updateprogress_progress);
		
		View.OnClickListener alertClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only sets the flag; the download thread sees it after its current chunk
                // and stops without sending DOWN_OVER.
                if ( v.getId() == R.id.updateprogress_cancel ) {
                	downloadDialog.dismiss();
                	mCancelDownload = true;
                	isUpdating = false;
                }
            }
		};
		
		Button buttonOk = (Button) view.findViewById(R.id.updateprogress_cancel);
		buttonOk.setOnClickListener(alertClickListener);
		
		downloadDialog.setOwnerActivity(mOwner);
		downloadDialog.show();
		downloadDialog.setContentView(view);
		
		// The dialog is already showing when the thread starts, so mProgress is ready for the
		// first DOWN_UPDATE.
		downloadApk();
	}

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Clears any cancel left from a previous attempt before the loop starts.
				mCancelDownload = false;
				Log.d(LOG_TAG, "download url:" + mVersion.verUrl);
				// verUrl from the server response is appended to a fixed host.
				URL url = new URL("http://update-server.example/" + mVersion.verUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				Log.d(LOG_TAG, "length:" + length);
				
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				// Creates the target folder on first use; an existing file of the same name is
				// overwritten.
				if ( !file.exists()) {
					file.mkdirs();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				
				do {
					int numread = is.read(buf);
					count += numread;
					// Percentage from bytes read so far over the reported length, for example 1024
					// of 2048 gives 50.
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of -1 marks end of stream: DOWN_OVER is sent and the loop stops
					// before writing.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!mCancelDownload);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Any failure, including a failed connect or storage write, is reported the same
				// way, and the handler shows the download error alert.
				mHandler.sendEmptyMessage(NETWORK_ERROR);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NETWORK_ERROR);
			}
		}
	};
	
	private void installApk() {
		File apkfile = new File(saveFileName);
		// If the APK was never written, returns without resetting isUpdating.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mOwner.startActivity(i);
		
		isUpdating = false;
	}
}
