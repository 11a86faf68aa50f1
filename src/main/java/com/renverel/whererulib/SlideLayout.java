/*
 * ViewGroup that lays its children side by side and moves between them by scrolling its own
 * content. Touches are intercepted once they turn sideways, then dragged in onTouchEvent and
 * settled on release by snapToScreen or snapToDestination. The Scroller animation is advanced in
 * computeScroll. mCurScreen changes only through changeScreen, which also notifies the listener.
 */
package com.renverel.whererulib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pages (the children, each as wide as this view) switched by a swipe:
 * a fling, or a drag past half a page. Used from layout main (main_viewflipper)
 * for WhereRU's trackers page (0) and friends page (1).
 */
public class SlideLayout extends ViewGroup {
	private static final String LOG_TAG = "SlideLayout";

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Compared with velocity measured in pixels per second, because computeCurrentVelocity is
	 * called with 1000.
	 */
	private static final int SNAP_VELOCITY = 600;

	public interface OnScreenChanged {
		void onScreenChanged(int curScreen);
	}

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * The index of the page the view is showing or animating to. It is updated as soon as a snap
	 * starts, not when the snap ends.
	 */
	private int mCurScreen = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private OnScreenChanged mOnScreenChanged = null;

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChanged(OnScreenChanged listener) {
		mOnScreenChanged = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces every child to exactly this view's measured width, so page i starts at i *
		// getWidth().
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// Re-aligns to the current page after a layout, for example after a width change, unless
		// an animation is still running.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	/**
	 * Scrolls to the page with an animation.
	 */
	public void snapToScreen(int whichScreen) {
		// Clamps the target page, so asking for page 5 with two children goes to page 1.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is 2 ms per pixel. For example, a delta of 240 px animates over 480 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		changeScreen(whichScreen);
	}

	/**
	 * Shows the page at once.
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(whichScreen * getWidth(), 0);
		changeScreen(whichScreen);
	}

	private void changeScreen(int whichScreen) {
		// The listener fires only when the page index actually changes, not on a snap back to the
		// same page.
		if (whichScreen == mCurScreen)
			return;
		Log.d(LOG_TAG, "screen " + mCurScreen + " -> " + whichScreen);
		mCurScreen = whichScreen;
		if (mOnScreenChanged != null)
			mOnScreenChanged.onScreenChanged(mCurScreen);
	}

	private void snapToDestination() {
		int screenWidth = getWidth();
		// Rounds to the nearest page with integer division. With a width of 480, scrollX 250 gives
		// (250+240)/480 = 1, while scrollX 230 gives 470/480 = 0.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	@Override
	public void computeScroll() {
		// Called during drawing after invalidate. Each step scrolls and requests another frame
		// until the Scroller reports it is finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Once a swipe has been claimed, each later move is taken straight away without the checks
		// below.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST)
			return true;

		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands during a running animation is claimed at once, so the user can
			// catch the page mid-slide.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			// take the gesture from the page's list only when it goes sideways
			float xDiff = Math.abs(x - mLastMotionX);
			// The horizontal movement must pass the system touch slop and also exceed the vertical
			// movement. Otherwise the child keeps the gesture.
			if (xDiff > mTouchSlop && xDiff > Math.abs(y - mLastMotionY)) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true sends a cancel to the child, and the rest of the gesture goes to
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			// deltaX is positive when the finger moves left. The clamp keeps scrollX within
			// 0..maxX, for example 0..480 with two pages 480 px wide.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = (getChildCount() - 1) * getWidth();
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(newX, 0);
			break;

		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A fast rightward swipe goes back one page and a fast leftward swipe goes forward one
			// page. A slow swipe, or a fast one at the first or last page, snaps to the nearest
			// page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is returned to the pool after each gesture, and the next touch obtains a
			// new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}
}
