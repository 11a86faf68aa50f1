// Stand-in for the Baidu map SDK's BitmapDescriptor: an image for markers, decoded from its
// resource when first drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private final int mResId;
	private Bitmap mBitmap = null;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	Bitmap getBitmap(Context context) {
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(context.getResources(), mResId);
		}
		return mBitmap;
	}
}
