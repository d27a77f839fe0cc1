package com.dalritra.android.refreshview;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh around one list (a SwipeRefreshLayout). Refresh mode 2 lets the list be pulled
 * down at its top. onRefreshingComplete keeps the spinner for the "refresh complete" time,
 * then lets the head go back; a new pull is taken once the "return to original" time has passed.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}

	private long mPullBlockedUntil;
	private int mReturnToOriginalTimeout;
	private int mRefreshCompleteTimeout;

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 2 = pull down at the top to refresh; any other mode turns pulling off. */
	public void setRefreshMode(int mode) {
		setEnabled(mode == 2);
	}

	/** Shows (true) or hides the spinning progress arrow. */
	public void enableTopProgressBar(boolean enable) {
		if (enable) {
			setColorSchemeColors(Color.parseColor("#3399ff"));
		} else {
			setColorSchemeColors(Color.TRANSPARENT);
		}
	}

	/** Shows (true) or hides the round head the arrow sits in. */
	public void enableTopRefreshingHead(boolean enable) {
		setProgressBackgroundColorSchemeColor(enable ? Color.WHITE : Color.TRANSPARENT);
	}

	public void setmReturnToOriginalTimeout(int ms) {
		mReturnToOriginalTimeout = ms;
	}

	public void setmRefreshCompleteTimeout(int ms) {
		mRefreshCompleteTimeout = ms;
	}

	public void onRefreshingComplete() {
		if (!isRefreshing()) {
			return;
		}
		postDelayed(new Runnable() {

			@Override
			public void run() {
				setRefreshing(false);
				mPullBlockedUntil = SystemClock.uptimeMillis() + mReturnToOriginalTimeout;
			}
		}, mRefreshCompleteTimeout);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return SystemClock.uptimeMillis() >= mPullBlockedUntil && super.onInterceptTouchEvent(ev);
	}
}
