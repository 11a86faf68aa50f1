/*
 * Shows an "about" list of four fixed rows: version, office home page, Weibo and help. The rows
 * come from getData and are rebuilt into a fresh adapter on every onResume. Tapping row 1 opens
 * the office home address in a browser, and tapping row 3 opens Help. The activity registers with
 * the application in onCreate and unregisters in onDestroy, and it reports pause and resume to
 * MobclickAgent analytics.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends Activity {

	/**
	 * These three keys link getData's maps to the adapter's from-array in refreshListView; the two
	 * must use the same names.
	 */
	private final String LEFTLABELSTRING = "leftlabelstring";

	private final String RIGHTLABELSTRING = "rightlabelstring";

	private final String RIGHTIMAGE = "rightimage";

	private ListView mSettingList = null;

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow getData's order (0 version, 1 office home, 2 Weibo, 3 help); rows 0
			// and 2 do nothing, so reordering the rows means updating these cases.
			switch (position) {
			case 1: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://"
						+ getString(R.string.office_home_addr)));
				startActivity(intent);
				break;
			}
			case 3: {
				Intent intent = new Intent(MoreActivity.this, Help.class);
				// Help is told not to launch the login view when opened from here.
				intent.putExtra("com.renverel.whererulib.launchloginview",
						false);
				MoreActivity.this.startActivityForResult(intent, 0);
				break;
			}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		mSettingList = (ListView) findViewById(R.id.more_listview);
		mSettingList.setOnItemClickListener(listener);
		WhereRUApplication.getApplication().addActivity(this);
	}

	private void refreshListView() {
		SimpleAdapter moreAdapter = new SimpleAdapter(MoreActivity.this,
				getData(), R.layout.settingitem, new String[] {
						LEFTLABELSTRING, RIGHTLABELSTRING, RIGHTIMAGE },
				new int[] { R.id.settingitem_text_left,
						R.id.settingitem_text_right, R.id.settingitem_image });
		// Only Drawable values go through this binder; the help row holds an Integer resource id,
		// which returns false here and so falls through to SimpleAdapter's default image binding.
		moreAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) && (data instanceof Drawable)) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable) data);
					return true;
				} else
					return false;
			}
		});
		mSettingList.setAdapter(moreAdapter);
	}

	/**
	 * Builds the rows in display order; the onItemClick positions depend on this order.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(LEFTLABELSTRING, getString(R.string.version));
		map.put(RIGHTLABELSTRING, getString(R.string.app_version));
		map.put(RIGHTIMAGE, null);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put(LEFTLABELSTRING, getString(R.string.office_home));
		map.put(RIGHTLABELSTRING, getString(R.string.office_home_addr));
		map.put(RIGHTIMAGE, null);
		list.add(map);
		 map=new HashMap<String, Object>();
		 map.put(LEFTLABELSTRING,getString(R.string.sina_weibo));
		 map.put(RIGHTLABELSTRING,getString(R.string.sina_weibo_addr));
		 map.put(RIGHTIMAGE,null);
		 list.add(map);
		map = new HashMap<String, Object>();
		map.put(LEFTLABELSTRING, getString(R.string.help));
		map.put(RIGHTLABELSTRING, "");
		map.put(RIGHTIMAGE, R.drawable.arrow_right);
		list.add(map);
		return list;
	}

	protected void onDestroy() {
		super.onDestroy();
		WhereRUApplication.getApplication().removeActivity(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		// The list is rebuilt before super.onResume, so the screen gets a new adapter each time it
		// comes back to the foreground.
		refreshListView();
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
