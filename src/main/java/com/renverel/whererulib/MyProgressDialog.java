/*
 * A themed modal dialog that shows a message and a cancel button. The message is resolved from a
 * string resource when the dialog is constructed. Pressing cancel calls the optional
 * OnMyProgressBarCancel callback first and then dismisses the dialog.
 */
package com.renverel.whererulib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyProgressDialog extends Dialog {
	private String mMessage = "";
	private TextView mTextViewMessage = null;
	private Button mButtonCancel = null;
	/**
	 * Optional; when it is null, pressing cancel only dismisses the dialog.
	 */
	OnMyProgressBarCancel mOnMyProgressBarCancel = null;
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.myprogressdialog_cancel) {
				if (mOnMyProgressBarCancel != null) {
					mOnMyProgressBarCancel.onCancel();
				}
				dismiss();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprogressdialog);
		mTextViewMessage = (TextView) findViewById(R.id.myprogressdialog_message);
		mTextViewMessage.setText(mMessage);
		mButtonCancel = (Button) findViewById(R.id.myprogressdialog_cancel);
		mButtonCancel.setOnClickListener(listener);
	}

	public MyProgressDialog(Context context, int msgId) {
		super(context, R.style.dialog);
		// The string is resolved now but only applied in onCreate, which runs when the dialog is
		// first shown.
		mMessage = context.getString(msgId);
	}

	public void setOnMyProgressBarCancel(OnMyProgressBarCancel oc) {
		mOnMyProgressBarCancel = oc;
	}
}
