/*
 * Shows a list of operations in a dialog and passes the chosen one to the hosting screen. getData
 * builds the rows and records each row's list position in the index fields. The click listener
 * compares the clicked position against those fields, posts a message with the matching code to
 * the WhereRU handler, and then closes the dialog. The context passed in must be a WhereRU,
 * because the listener casts it.
 */
package com.renverel.whererulib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddSpotDialog extends Dialog{
	private Context mContext = null;
	private TextView mTitleText = null;
	private ListView mListView = null;

	//List of operation, 0 means the first one, other cases are the same
	private int BIND_LOCAL_PHONE = -1;
	private int ADD_TRACKER = -1;
	private int ADD_DEVICE = -1; 
	private int ADD_FRIEND = -1; 
	/**
	 * CANCEL gets a position, but no branch in the click listener tests it, so clicking that row
	 * only dismisses the dialog.
	 */
	private int CANCEL = -1;
	
    public AddSpotDialog(Context context){
        super(context);
        mContext = context;
    }
    
    public AddSpotDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fencedialog);
        
        mTitleText =  (TextView)findViewById(R.id.fence_text_title);
        mTitleText.setText(R.string.chooseOperation);
        
        mListView = (ListView)findViewById(R.id.fence_operation_list);
        
    	// getData runs here, before any click can arrive, so the position fields are set by the
    	// time the listener reads them; each row's "TEXT" value fills the listview_textview_text
    	// view.
    	SimpleAdapter adapter = new SimpleAdapter(mContext, getData(), R.layout.listview_text, new String[]{"TEXT"}, new int[]{R.id.listview_textview_text}); 
        mListView.setAdapter(adapter);
        
        mListView.setOnItemClickListener(itemClickListener);
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Positions are 0 or more, so a field still at -1 never matches and its branch cannot
	    	// fire.
	    	if (position == BIND_LOCAL_PHONE) {
	    		Message msg = new Message();
	    		msg.what = 65;
	    		((WhereRU)mContext).mHandler.sendMessage(msg);
	    	} else if (position == ADD_TRACKER) {
				Message msg = new Message();
				msg.what = 66;
				((WhereRU)mContext).mHandler.sendMessage(msg);
			} else if (position == ADD_DEVICE) {
				Message msg = new Message();
				msg.what = 67;
				((WhereRU)mContext).mHandler.sendMessage(msg);
			} else if (position == ADD_FRIEND) {
				Message msg = new Message();
				msg.what = 76;
				((WhereRU)mContext).mHandler.sendMessage(msg);
			}
	    	// This runs for every row, including cancel and any row that matched no branch.
	    	dismiss();
	    }
    };
    
	 /**
	  * Rows are numbered in the order they are added, so the position of a later row depends on
	  * whether the bind row is shown.
	  */
	 private List<Map<String, Object>> getData() {
		int index = 0;
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    ADD_TRACKER = index;
	    index++;
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("TEXT", mContext.getString(R.string.title_addSpot));
	    list.add(map);
	    
	    ADD_FRIEND = index;
	    index++;
	    Map<String, Object> map1 = new HashMap<String, Object>();
	    map1.put("TEXT", mContext.getString(R.string.add_friend));
	    list.add(map1);
	    
	    // For example, when the local phone is already bound, the rows are add tracker 0, add
	    // friend 1 and cancel 2, and BIND_LOCAL_PHONE stays -1; when it is not bound, bind becomes
	    // 2 and cancel becomes 3.
	    if(!TrackerEmulator.isBoundLocalPhone()){
		    BIND_LOCAL_PHONE = index;
		    index++;
		    Map<String, Object> map2 = new HashMap<String, Object>();
		    map2.put("TEXT", mContext.getString(R.string.bindlocalphone));
		    list.add(map2);		    
	    }
	    
	    CANCEL = index;
	    index++;
	    Map<String, Object> map2 = new HashMap<String, Object>();
	    map2.put("TEXT", mContext.getString(R.string.msg_bttn_cancel));
	    list.add(map2);
	    
	    return list;
	 }
}
