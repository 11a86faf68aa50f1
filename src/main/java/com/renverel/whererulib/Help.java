/*
 * Activity that shows a fixed sequence of full-screen images in an ImageSwitcher. A
 * GestureDetector on the root layout turns taps and horizontal flings into page moves. exitHelp is
 * the single way out, reached from the last page or from the exit image. Only in the first-run
 * path does exitHelp record that help was seen and open Login before finishing.
 */
package com.renverel.whererulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Help pages help1..help6, one after another on a tap or a fling to the left
 * (a fling to the right goes back). Leaving after the last page or through the
 * exit image opens Login when started from ScreenSplash (extra launchloginview true),
 * which also marks the help as seen.
 */
public class Help extends Activity {
	private static final String LOG_TAG = "Help";

	/**
	 * mCurPage indexes this array and stays within 0..5.
	 */
	private final int[] mPages = { R.drawable.help1, R.drawable.help2,
			R.drawable.help3, R.drawable.help4, R.drawable.help5,
			R.drawable.help6 };

	private int mCurPage = 0;
	private boolean mLaunchLoginView = false;

	private ImageSwitcher mSwitcher = null;
	private GestureDetector mGestureDetector = null;

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down is needed for the detector to go on and report the tap or
			// fling for this gesture.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			nextPage();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling that is mostly vertical is not consumed and does not change the page.
			if (Math.abs(velocityX) < Math.abs(velocityY))
				return false;
			// A negative velocityX means the finger moved left, so the next page is shown. On page
			// 0 a rightward fling is still consumed but does nothing.
			if (velocityX < 0) {
				nextPage();
			} else if (mCurPage > 0) {
				mCurPage--;
				mSwitcher.setImageResource(mPages[mCurPage]);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mLaunchLoginView = getIntent().getBooleanExtra(
				"com.renverel.whererulib.launchloginview", false);

		mSwitcher = (ImageSwitcher) findViewById(R.id.help_switcher);
		// The switcher calls the factory for the two ImageViews it alternates between when it
		// fades one image into the next.
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView iv = new ImageView(Help.this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				return iv;
			}
		});
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		mSwitcher.setImageResource(mPages[mCurPage]);

		TextView version = (TextView) findViewById(R.id.help_text_version);
		version.setText(new StringBuilder(getString(R.string.version))
				.append(" ").append(getString(R.string.app_version)).toString());

		ImageView exit = (ImageView) findViewById(R.id.help_imageview);
		exit.setContentDescription(getString(R.string.exit_help));
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitHelp();
			}
		});

		mGestureDetector = new GestureDetector(this, gestureListener);
		// Touches on the whole layout go to the detector, and its return value decides whether the
		// touch is consumed.
		findViewById(R.id.help_relativelayout).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureDetector.onTouchEvent(event);
					}
				});
	}

	private void nextPage() {
		// A tap or left fling on page 6 leaves help instead of advancing past the end of the
		// array.
		if (mCurPage == mPages.length - 1) {
			exitHelp();
			return;
		}
		mCurPage++;
		mSwitcher.setImageResource(mPages[mCurPage]);
	}

	private void exitHelp() {
		Log.d(LOG_TAG, "exit help, launch login: " + mLaunchLoginView);
		// When opened without the extra, this only finishes and returns to whatever screen started
		// help. The help flag stays unchanged in that case.
		if (mLaunchLoginView) {
			WhereRUApplication.getApplication().setHelpFlag();
			startActivity(new Intent(Help.this, Login.class));
		}
		finish();
	}
}
