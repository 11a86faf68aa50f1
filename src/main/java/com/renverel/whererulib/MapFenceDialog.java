/*
 * Shows a three-row list dialog of fence actions: picking the first or second row posts message 33
 * or 32 to the hosting SpotPage's handler, and picking any row dismisses the dialog. getData
 * supplies the rows, and their order fixes the positions the click switch tests. The Context
 * passed to a constructor must be a SpotPage, or the cast in the click listener fails.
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

public class MapFenceDialog extends Dialog{

	private TextView mTitleText = null;
	private ListView mListView = null;
	private Context mContext = null;
	
	protected MapFenceDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public MapFenceDialog(Context context, int theme) {
		super(context, theme);
		mContext  = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("MapFenceDialog", "onCreate-----");
		super.onCreate(savedInstanceState);
		// Views are looked up after setContentView, because before it findViewById has no layout
		// to search.
		setContentView(R.layout.fencedialog);
		mTitleText = (TextView) findViewById(R.id.fence_text_title);
		mTitleText.setText(R.string.chooseOperation);
		mListView = (ListView) findViewById(R.id.fence_operation_list);
		
		// Each row map's "TEXT" value is bound to the row layout's text view.
		SimpleAdapter adapter = new SimpleAdapter(mContext, getData(), R.layout.listview_text, 
				 new String[]{"TEXT"}, new int[]{R.id.listview_textview_text});
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * The row order here defines click positions: 0 is modify, 1 is close and 2 is cancel.
	 * Reordering the rows means changing the switch in itemClickListener to match.
	 */
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TEXT", mContext.getString(R.string.modifyFence));
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("TEXT", mContext.getString(R.string.closeFence));
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("TEXT", mContext.getString(R.string.msg_bttn_cancel));
        list.add(map);
        
        return list;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			switch(position)
			{
			case 0: 
				// modify fence
				Message message = new Message();
				message.what = 33;
				((SpotPage) mContext).mHandler.sendMessage(message);
				break;
				
			case 1:
				// close fence
				message = new Message();
				message.what = 32;
				((SpotPage) mContext).mHandler.sendMessage(message);
				break;
				
			// Position 2, the cancel row, sends nothing and only reaches dismiss.
			default: break;
			}
			dismiss();
		}
	}; 
	

}
