/*
 * Binds a list of string-keyed maps, one per message row, to the messageitem layout for a
 * ListView. getView reads the keys message_type, messsage_unread, id, msgid and message_text from
 * each map. Read rows get a delete button that posts a delete request to the owning activity's
 * handler. UpdateData swaps in a new set of rows in place.
 */
package com.renverel.whererulib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverel.whererulib.tools.Messages;

import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;
	public MessageAdapter(Context context, List<Map<String, Object>> data) {
		Log.d("msgadapter", "MessageAdapter, size: " + data.size());
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;

	}
	public List<Map<String, Object>> getData() {
		return mData;
	}
	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map; callers that need the row read
		// getData().get(position) instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItemViewHolder holder = new MessageItemViewHolder();
		convertView = mInflater.inflate(R.layout.messageitem, null);
		holder.imageViewType = (ImageView)convertView.findViewById(R.id.messageitem_type);
		holder.textViewMessage = (TextView)convertView.findViewById(R.id.messageitem_msg);
		holder.buttonDelete = (Button)convertView.findViewById(R.id.messageitem_delete);
		// message_type holds a drawable resource id stored as an object, so it is turned back into
		// an int through its string form.
		holder.imageViewType.setBackgroundResource(Integer.valueOf(mData.get(position).get("message_type").toString()));
		
		boolean unread = Boolean.valueOf(mData.get(position).get("messsage_unread").toString());
		final int id = Integer.valueOf(mData.get(position).get("id").toString());
		final int msgid = Integer.valueOf(mData.get(position).get("msgid").toString());
		holder.textViewMessage.setText((String)mData.get(position).get("message_text"));
		// Unread rows show an arrow on the button and get no click listener, so only read rows can
		// be deleted from the list.
		if(unread) {
			holder.buttonDelete.setBackgroundResource(R.drawable.arrow_right);
			holder.textViewMessage.setTextColor(Color.BLUE);
		} else {
			holder.textViewMessage.setTextColor(0xff66cccc);
			// mContext is cast to MessageCenter when the button is clicked, so the adapter must be
			// created with that activity as its context.
			holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Bundle b = new Bundle();
					b.putInt("id", id);
					b.putInt("msgid", msgid);
					// MESSAGE_DELETE makes MessageCenter delete the row by id, mark msgid read, and
					// reload.
					Util.sendMessage(((MessageCenter)MessageAdapter.this.mContext).mHandler, Messages.MESSAGE_DELETE, b);
					
				}
			});
		}
		return convertView;
	}
    public final class MessageItemViewHolder {    
        public ImageView imageViewType;
        public TextView textViewMessage;
        public Button buttonDelete;
    }
	/**
	 * Clears and refills the adapter's own list in place, then notifies the ListView so it redraws
	 * from the new rows.
	 */
	public void UpdateData(List<Map<String, Object>> list) {
		mData.clear();
		for(Map<String, Object> item : list) {
			mData.add(item);
		}
		this.notifyDataSetChanged();
	}
	
}
