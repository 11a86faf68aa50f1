/*
 * A two-row dialog for switching the mute setting on a SpotPage or cancelling. The first row's
 * label depends on the current muteEnable flag. Tapping that row sends message 116 to the
 * SpotPage's handler with the opposite flag. Any tap closes the dialog. The context passed in must
 * be a SpotPage, because the click handler casts it.
 */
package com.renverel.whererulib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MuteDialog extends Dialog {
	private Context mContext = null;
	/**
	 * The current mute state; it stays true when the protected constructor is used.
	 */
	private boolean muteEnable = true;
	private TextView mTitleText = null;
	protected MuteDialog(Context context) {
		super(context);
		mContext = context;
	}

	public MuteDialog(Context context, boolean enable, int theme) {
		super(context, theme);
		mContext = context;
		muteEnable = enable;
	}
	private ListView mListView = null;

	protected void onCreate(Bundle savedInstanceState) {
		Log.d("muteEnable", "onCreate-----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fencedialog);
		mTitleText = (TextView) findViewById(R.id.fence_text_title);
		mTitleText.setText(R.string.chooseOperation);
		mListView = (ListView) findViewById(R.id.fence_operation_list);
		SimpleAdapter adapter = new SimpleAdapter(mContext, getData(),
				R.layout.listview_text, new String[] { "TEXT" },
				new int[] { R.id.listview_textview_text });
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				// ask the spot page to toggle the mute setting
				Message msg = new Message();
				msg.what = 116;
				Bundle b = new Bundle();
				// The flag is inverted so the page receives the requested new state, e.g. true
				// here sends false.
				b.putBoolean("com.renverel.whererulib.muteEnable", !muteEnable);
				msg.setData(b);
				((SpotPage) mContext).mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
			// Runs for every row, so the cancel row (position 1) only closes the dialog.
			dismiss();
		}
	};

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// The label reflects the current state, and tapping it flips that state.
		if(muteEnable){
			map.put("TEXT", mContext.getString(R.string.mutesetting_open));
		} else {
			map.put("TEXT", mContext.getString(R.string.mutesetting_close));
		}
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("TEXT", mContext.getString(R.string.msg_bttn_cancel));
		list.add(map);
		return list;
	}

}
