/*
 * Dialog that shows one message's sender name, time and content, with an OK button that only
 * dismisses and a delete button. It keeps the local row id and msgid given by its caller and posts
 * them to the caller's handler instead of deleting anything itself.
 */
package com.renverel.whererulib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renverel.whererulib.tools.Messages;

public class MessageDialog extends Dialog {
	private Context mContext = null;
	private TextView mTextName = null;
	private TextView mTextTime = null;
	private TextView mTextContent = null;
	
	private Button mButtonOk = null;
	private Button mButtonDel = null;
	

	private String mName = null;
	private String mTime = null;
	private String mContent = null;
	private int mId;
	private int mMsgId;
	private Handler mHandler;
	/**
	 * This constructor leaves mHandler, the ids and the text fields unset, so a working delete
	 * button needs the full constructor.
	 */
	protected MessageDialog(Context context) {
		super(context);
		mContext = context;
	}
	/**
	 * name, time and content are only stored here; they are put into the views in onCreate, once
	 * the layout exists.
	 */
	public MessageDialog(Context context, int id, int msgId,
			Handler handler, String name, String time, String content) {
		super(context, R.style.dialog); 
		mId = id;
		mContext = context;
		mMsgId = msgId;
		mName = name;
		mTime = time;
		mContent = content;
		mHandler = handler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		    Log.d("GPSDialog", "onCreate-----");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.messagedialog);
			mTextName = (TextView)findViewById(R.id.msg_trackername);
			mTextName.setText(mName);
			mTextTime = (TextView)findViewById(R.id.msg_time);
			mTextTime.setText(mTime);
			mTextContent = (TextView)findViewById(R.id.msg_content);
			mTextContent.setText(mContent);
			mButtonOk = (Button)findViewById(R.id.msg_button_ok);
			mButtonOk.setOnClickListener(listener);
			mButtonDel = (Button)findViewById(R.id.msg_button_del);
			mButtonDel.setOnClickListener(listener);

	}
	private android.view.View.OnClickListener listener = new android.view.View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.msg_button_ok) {
				MessageDialog.this.dismiss();
				
			} else if(view.getId() == R.id.msg_button_del) {
				// Sends the same delete message (102) the list row's delete button sends, so the owning
				// activity deletes the row and marks msgid read.
				Bundle b = new Bundle();
				b.putInt("id", mId);
				b.putInt("msgid", mMsgId);
				Util.sendMessage(mHandler, Messages.MESSAGE_DELETE, b);
				MessageDialog.this.dismiss();
			}
		}	
	};
}
