/*
 * Binds a list of friend rows, each a map keyed by the USER_ID, HEAD_IMG, TEXT_NAME, TEXT_NUMBER
 * and IS_SHARED constants, to list items with an avatar, name, number and checkbox. A per-position
 * boolean array holds the check state. It starts from each row's shared flag, its checkbox updates
 * it, and getSelectedFriendList turns it into the user ids of the checked rows.
 */
package com.renverel.whererulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter
{

	private static final String LOG_TAG = "FriendAdapter";
	public static final String USER_ID = "userid";
	public static final String HEAD_IMG = "headerimg";
	public static final String TEXT_NAME = "name";
	public static final String TEXT_NUMBER = "number";
	public static final String IS_SHARED = "isshared";
	
	private List<Map<String, Object>> mData = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Holds one flag per row, indexed by list position, and is sized from the data at
	 * construction. It keeps the check state across row recycling, since the checkbox views are
	 * reused.
	 */
	private boolean[] selected = null;

	public FriendAdapter(Context context, List<Map<String, Object>> data)
	{

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = data;
		selected = new boolean[mData.size()];
		for(int i = 0; i < selected.length; i++)
		{
			// IS_SHARED must hold an Integer. Only 1 starts a row as checked, and any other number
			// starts it unchecked.
			selected[i] = ((Integer) mData.get(i).get(IS_SHARED) == 1);
		}
	}
	
	public List<Map<String, Object>> getData()
	{
	    return mData;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the row map. Callers read rows through
		// getData().
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{

		FriendViewHolder holder = null;
		if(convertView == null)
		{
			holder = new FriendViewHolder();
			convertView = mInflater.inflate(R.layout.friendlistitem, null);
			holder.head = (ImageView) convertView.findViewById(R.id.friendlistitem_img_head);
			holder.name = (TextView) convertView.findViewById(R.id.friendlistitem_text_name);
			holder.phonenumber = (TextView) convertView.findViewById(R.id.friendlistitem_text_number);
			holder.select = (CheckBox) convertView.findViewById(R.id.friendlistitem_select);
			convertView.setTag(holder);
		}
		else
		{
			holder = (FriendViewHolder) convertView.getTag();
		}
		
		// Stored avatar bytes are decoded, given corners of radius 10 and scaled to 87 by 83
		// pixels. A null or empty array shows the default smallheader drawable instead.
		byte[] sticker = (byte[])mData.get(pos).get(HEAD_IMG);
		if(sticker != null && sticker.length > 0)
		{
			Log.d(LOG_TAG, "sticker");
			Bitmap temp = BitmapFactory.decodeByteArray(sticker, 0, sticker.length);
			Bitmap bmp = Util.toRoundCorner(temp, 10);
			Bitmap bmp_jz = Bitmap.createScaledBitmap(bmp, 87, 83, true);
			holder.head.setImageBitmap(bmp_jz);
		}
		else
		{
			Log.d(LOG_TAG, "null sticker");
			Log.d(LOG_TAG, (String)mData.get(pos).get(TEXT_NAME));
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.smallheader);
			holder.head.setImageDrawable(drawable);
		}

		holder.name.setText((String) mData.get(pos).get(TEXT_NAME));
		holder.phonenumber.setText((String) mData.get(pos).get(TEXT_NUMBER));
		// a recycled row still carries the listener of its previous position
		holder.select.setOnCheckedChangeListener(null);
		// The check state is restored before the new listener is attached, so restoring it never
		// writes back into selected.
		holder.select.setChecked(selected[pos]);
		holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// pos is final and captured, so each listener writes only its own row's flag.
				selected[pos] = isChecked;
			}});
		
		return convertView;
	}

	private final class FriendViewHolder
	{
		public ImageView head;
		public TextView name;
		public TextView phonenumber;
		public CheckBox select;
	}

	/**
	 * Counts the checked rows first so the result array has the exact size, then copies their
	 * USER_ID values in list order. For example, flags {true, false, true} give the ids of rows 0
	 * and 2.
	 */
	public int[] getSelectedFriendList()
	{
		int size = 0;
		for(int i = 0; i < selected.length; i++)
		{
			if(selected[i])
			{
				size++;
			}
		}
		
		if(size == 0)
		{
			// No checked row returns null, not an empty array.
			return null;
		}
		
		int[] userIds = new int[size];
		int index = 0;
		for(int i = 0; i < selected.length; i++)
		{
			if(selected[i])
			{
				userIds[index++] = (Integer) mData.get(i).get(USER_ID);
			}
		}
		return userIds;
	}

}
