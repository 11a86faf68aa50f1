package com.renverel.whererulib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of WhereRU's two lists (trackers and friends), built there by loadData and
 * loadFriendsData. listId is the id of the ListView the adapter feeds, so the item
 * click can tell the lists apart. The last row is the advert ("spot_isAD" true).
 * "spot_disableStatus" is "enable", or "disable" for a tracker still being added or
 * deleted; such rows keep their text ("spot_control" then says adding/deleting) but
 * cannot be called.
 */
public class SpotAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;
	private int mListId;

	public SpotAdapter(Context context, List<Map<String, Object>> data, int listId) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		this.mListId = listId;
	}

	public int getId() {
		return mListId;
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpotItemViewHolder holder = new SpotItemViewHolder();
		convertView = mInflater.inflate(R.layout.mylistitem, null);
		holder.root = convertView.findViewById(R.id.mylistitem_root_rl);
		holder.head = (ImageView) convertView.findViewById(R.id.mylistitem_img_head);
		holder.texts = convertView.findViewById(R.id.mylistitem_ll);
		holder.name = (TextView) convertView.findViewById(R.id.mylistitem_text_name);
		holder.control = (TextView) convertView.findViewById(R.id.mylistitem_text_number);
		holder.call = (Button) convertView.findViewById(R.id.mylistitem_button_call);
		// a focusable button in a row would take the list's item clicks
		holder.call.setFocusable(false);

		Map<String, Object> item = mData.get(position);
		if ((Boolean) item.get("spot_isAD")) {
			holder.root.setBackgroundResource(R.drawable.ad);
			holder.head.setVisibility(View.GONE);
			holder.texts.setVisibility(View.GONE);
			holder.call.setVisibility(View.GONE);
			return convertView;
		}

		byte[] sticker = (byte[]) item.get("spot_head");
		if (sticker != null && sticker.length > 0) {
			Bitmap bmp = BitmapFactory.decodeByteArray(sticker, 0, sticker.length);
			holder.head.setImageBitmap(Util.toRoundCorner(bmp, 10));
		} else {
			holder.head.setImageResource(R.drawable.smallheader);
		}

		holder.name.setText((String) item.get("spot_name"));
		holder.control.setText((String) item.get("spot_control"));

		final String number = (String) item.get("spot_number");
		if (number == null || number.length() == 0
				|| item.get("spot_disableStatus").toString().equals("disable")) {
			holder.call.setEnabled(false);
			holder.call.setBackgroundResource(R.drawable.locator_phone_disable);
		} else {
			holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	public final class SpotItemViewHolder {
		public View root;
		public ImageView head;
		public View texts;
		public TextView name;
		public TextView control;
		public Button call;
	}

	/**
	 * Clears before copying, so passing the adapter's own list would leave it empty.
	 */
	public void UpdateData(List<Map<String, Object>> list) {
		mData.clear();
		for (Map<String, Object> item : list) {
			mData.add(item);
		}
		this.notifyDataSetChanged();
	}
}
