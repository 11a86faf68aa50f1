/*
 * Offers two choices: one that turns GPS off or on, depending on the state passed in, and a cancel
 * row. Picking the first row posts a message with what 71, holding the inverted flag, to the
 * handler of the owning SpotPage. Any pick closes the dialog.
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

public class GPSDialog extends Dialog {
    private Context mContext = null;
    /**
     * Stays true when the protected constructor is used, so the first row then offers to close
     * GPS.
     */
    private boolean gpsEnable = true;

    protected GPSDialog(Context context) {
        super(context);
        mContext = context;
    }

    public GPSDialog(Context context, boolean gpsEnable, int theme) {
        super(context, theme);
        mContext = context;
        this.gpsEnable = gpsEnable;
    }
    
    private TextView mTitleText = null;
    private ListView mListView = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GPSDialog", "onCreate-----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fencedialog);
        mTitleText = (TextView)findViewById(R.id.fence_text_title);
        mTitleText.setText(R.string.chooseOperation);
        mListView = (ListView)findViewById(R.id.fence_operation_list);
        SimpleAdapter adapter = new SimpleAdapter(mContext, getData(),  
                R.layout.listview_text,  
                new String[] {"TEXT"},
                new int[] {R.id.listview_textview_text});
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(itemClickListener);
    }
    
    /**
     * Row order matters: the click listener treats position 0 as the GPS toggle and position 1 as
     * cancel.
     */
    private List<Map<String, Object>> getData(){  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();  
        if (gpsEnable) {
            map.put("TEXT", mContext.getString(R.string.gps_close));
        }
        else {
            map.put("TEXT", mContext.getString(R.string.gps_open));
        }
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("TEXT", mContext.getString(R.string.msg_bttn_cancel));
        list.add(map);
        return list;  
    }
    
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            switch(position) {
            case 0:
                Message msg = new Message();
                msg.what = 71;
                Bundle data = new Bundle();
                data.putBoolean("com.renverel.whererulib.gpsEnable", !gpsEnable);
                msg.setData(data);
                ((SpotPage)mContext).mHandler.sendMessage(msg);
                break;
            case 1:
                break;
            }
            // Runs for every position, so the cancel row only closes the dialog.
            dismiss();
        }
    };

}
