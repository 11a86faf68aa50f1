// Stand-in for the zxing barcode scanner's CaptureActivity: no camera; the code is typed into
// an EditText and OK returns it in the extra "code", with the result code that the caller asks for
// in its "com.renverel.QR_CODE" extra.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	private EditText mCodeEdit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mCodeEdit = new EditText(this);
		mCodeEdit.setSingleLine(true);
		layout.addView(mCodeEdit);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("code", mCodeEdit.getText().toString());
				setResult(getIntent().getIntExtra("com.renverel.QR_CODE", RESULT_OK), data);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
