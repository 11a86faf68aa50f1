/*
 * Shows the settings of one tracker, looked up in TrackerPool by the serial number the launching
 * intent carries, as a list of label/value rows. getSettingList builds the rows from the tracker's
 * fields and records the positions of the tappable rows in the LI_ fields. The item listener
 * compares a tapped position against those fields and starts an editor activity with the serial.
 * Results from those editors come back through onActivityResult as toasts, and mHandler turns
 * status messages into a refreshed list, a toast or an error alert.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renverel.whererulib.tools.SpotContainer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerSetting extends Activity
{
	/**
	 * Map keys that tie each row map to the three views of R.layout.settingitem in
	 * refreshListView.
	 */
	final private String LEFTLABELSTRING = "leftlabelstring";

	final private String RIGHTLABELSTRING = "rightlabelstring";

	final private String RIGHTIMAGE = "rightimage";

	final private static String LOG_TAG = "TrackerSetting";

	private ListView mSettingList = null;
	/**
	 * Row positions of the editable rows, set by getSettingList; they stay -1 until a list has
	 * been built, so no position matches before then.
	 */
	private int LI_NUMBER = -1;
	private int LI_NAME = -1;
	private int LI_ADVANCE = -1;
	private SpotContainer.Tracker curTracker = null;

	private MyProgressDialog mProgressDialog = null;

	private Button mButtonBack = null;

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.setting_back)
			{
				TrackerSetting.this.finish();
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// With no tracker the list is empty, so there is nothing to act on.
			if (curTracker != null)
			{
				if (position == LI_NUMBER)
				{
					// The number row is tappable only for SPOT_TYPE_TRACKER, matching the arrow
					// that getSettingList draws only for that type.
					if (curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER)
					{
						Intent modify = new Intent(TrackerSetting.this,
								ModifySpotNumber.class);
						modify.putExtra("com.renverel.whererulib.trackerserial",
								curTracker.serialNumber);
						// Every editor uses request code 0, so onActivityResult tells the outcomes
						// apart by result code alone.
						startActivityForResult(modify, 0);
					}
				}
				else if (position == LI_NAME)
				{
					Intent modify = new Intent(TrackerSetting.this,
							ModifySpotName.class);
					modify.putExtra("com.renverel.whererulib.trackerserial",
							curTracker.serialNumber);
					startActivityForResult(modify, 0);
				}
				else if (position == LI_ADVANCE)
				{
					Intent intent = new Intent(TrackerSetting.this,AdvanceSetting.class);
					intent.putExtra("com.renverel.whererulib.trackerserial",
							curTracker.serialNumber);
					startActivityForResult(intent, 0);
				}
			}
		}
	};
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			// 修改设置，返回消息，需要刷新界面
			case 22:
			{
				// Each branch closes any open progress dialog before showing its outcome.
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
				refreshListView();
				Util.showToast(getString(R.string.changeModeSucceeded));
				break;
			}
			case 10:

			{
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
				// A missing error code reaches serverErrorAlert as -1.
				int ret = msg.getData().getInt("com.renverel.whererulib.errorCode", -1);
				Util.serverErrorAlert(TrackerSetting.this, ret);
				break;
			}
			case 9:
			{
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
				Util.showErrorAlert(TrackerSetting.this,
						getString(R.string.promt),
						getString(R.string.connectTimeOut));
				break;
			}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		mSettingList = (ListView) findViewById(R.id.setting_listview);
		mSettingList.setOnItemClickListener(listener);

		mButtonBack = (Button) findViewById(R.id.setting_back);
		mButtonBack.setOnClickListener(clickListener);
		// getExtras() is null when the intent carries no extras, so this activity must be started
		// with the serial extra.
		curTracker = TrackerPool.get(getIntent().getExtras().getString(
				"com.renverel.whererulib.trackerserial"));

		// Registers with the application object; onDestroy removes it again, so the two calls stay
		// paired.
		WhereRUApplication.getApplication().addActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilds the list each time the activity comes to the foreground, including on return
		// from an editor it started.
		refreshListView();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}

	private void refreshListView()
	{
		// A new adapter is built on each refresh instead of updating the old one, so every call
		// rereads the tracker's current fields.
		SimpleAdapter spotAdapter = new SimpleAdapter(this, getSettingList(),
				R.layout.settingitem, new String[] { LEFTLABELSTRING,
						RIGHTLABELSTRING, RIGHTIMAGE }, new int[] {
						R.id.settingitem_text_left,
						R.id.settingitem_text_right, R.id.settingitem_image });

		mSettingList.setAdapter(spotAdapter);
	}

	private List<Map<String, Object>> getSettingList()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (curTracker != null)
		{
			// index follows the position of the last row added, so for a tracker-type device the
			// rows land at 0 control, 1 serial, 2 number, 3 name, 4 advanced, giving LI_NUMBER 2,
			// LI_NAME 3 and LI_ADVANCE 4.
			int index = 0;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(LEFTLABELSTRING, getString(R.string.locator_control) + ":");
			map.put(RIGHTLABELSTRING, curTracker.controlNumber);
			// A null image leaves the row without an arrow, marking it as not tappable.
			map.put(RIGHTIMAGE, null);
			list.add(map);
			index++;
			map = new HashMap<String, Object>();
			map.put(LEFTLABELSTRING, getString(R.string.locator_serial) + ":");
			map.put(RIGHTLABELSTRING, curTracker.serialNumber);
			map.put(RIGHTIMAGE, null);
			list.add(map);
			index++;
			LI_NUMBER = index;
			map = new HashMap<String, Object>();
			map.put(LEFTLABELSTRING, getString(R.string.locator_number) + ":");
			map.put(RIGHTLABELSTRING, curTracker.phoneNumber);
			if (curTracker.trackerType != SpotContainer.SPOT_TYPE_TRACKER)
			{
				map.put(RIGHTIMAGE, null);
			}
			else
			{
				map.put(RIGHTIMAGE, R.drawable.arrow_right);
			}
			list.add(map);
			index++;
			LI_NAME = index;
			map = new HashMap<String, Object>();
			map.put(LEFTLABELSTRING, getString(R.string.locator_name) + ":");
			map.put(RIGHTLABELSTRING, curTracker.name);
			map.put(RIGHTIMAGE, R.drawable.arrow_right);
			list.add(map);
			
			// The advanced row and LI_ADVANCE exist only for tracker-type devices; for other types
			// LI_ADVANCE keeps its earlier value.
			if(curTracker.trackerType == SpotContainer.SPOT_TYPE_TRACKER)
			{
				index++;
				LI_ADVANCE = index;
				map = new HashMap<String, Object>();
				map.put(LEFTLABELSTRING, getString(R.string.advancesetting));
				map.put(RIGHTLABELSTRING,"");
				map.put(RIGHTIMAGE,R.drawable.arrow_right);
				list.add(map);
			}
		}
		return list;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(LOG_TAG, "onActivityResult " + resultCode);
		// Switches on the result code the editor set, not on the request code, which is always 0;
		// 8 and 69 show the same toast, and codes not listed show nothing.
		switch (resultCode)
		{
		case 8: 
		{ // 设置家长或亲人号码成功后Toast提示
			Util.showToast(getString(R.string.setcontactsucceeded));
			break;
		}
		case 69:
		{
			Util.showToast(getString(R.string.setcontactsucceeded));
			break;
		}
		case 2:
		{ // 设置设备名称等后Toast提示
			Util.showToast(getString(R.string.editspotsucceeded));
			break;
		}
		case 59:
		{ // 设置设备号码
			Util.showToast(getString(R.string.setSpotNumberSucceeded));
			break;
		}
		case 20:
		{ // 设置设备名称
			Util.showToast(getString(R.string.setSpotNameSucceeded));
			break;
		}
		}
	}
}
