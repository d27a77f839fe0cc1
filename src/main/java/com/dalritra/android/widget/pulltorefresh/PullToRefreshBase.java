/*
 * Puts a header (spinner and text) above a wrapped view and drives a pull-to-refresh gesture
 * through three states. While idle, onInterceptTouchEvent takes over a downward move past the
 * touch slop when isReadyForPull allows it, and enters PULLING. onTouchEvent then sizes the header
 * to half the pull distance; a release past the threshold enters REFRESHING and calls the
 * listener. The header stays until onRefreshComplete returns to idle, and any shorter release or a
 * cancel ends there at once.
 */
package com.dalritra.android.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.me.ry.R;

/**
 * A view that can be pulled down from its top: past a threshold, letting go shows the refreshing
 * header and calls the OnRefreshListener until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_REFRESHING = 2;

	private T refreshableView;
	private LinearLayout header;
	private TextView headerText;
	private ProgressBar headerProgress;
	private OnRefreshListener<T> onRefreshListener;
	private int state = STATE_IDLE;
	private float downY;
	private int touchSlop;
	private int threshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The header height a pull must reach to refresh: 60 dp, e.g. 120 px at density 2.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerText = new TextView(context);
		header.addView(headerProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		header.addView(headerText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Runs while this constructor is still executing, so an implementation cannot rely on the
		// fields of its own class being initialised yet.
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showHeader(0);
	}

	/** The wrapped view (e.g. a ListView). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very top, so a pull down starts a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/** Ends the refreshing state and hides the header. */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		showHeader(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// During a refresh, touches pass straight to the wrapped view.
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop && isReadyForPull()) {
				state = STATE_PULLING;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a gesture this view intercepted is handled; any other event is declined.
		if (state != STATE_PULLING) {
			return false;
		}
		// The header height follows half the finger travel; e.g. 250 px down gives 125, which is
		// past a 120 px threshold, so the release label is shown.
		int distance = (int) (ev.getY() - downY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(Math.max(distance, 0));
			headerText.setText(distance >= threshold ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never starts a refresh, even past the threshold.
			if (distance >= threshold && ev.getAction() == MotionEvent.ACTION_UP) {
				state = STATE_REFRESHING;
				// WRAP_CONTENT lets the header take its natural height while refreshing.
				showHeader(LayoutParams.WRAP_CONTENT);
				headerProgress.setVisibility(VISIBLE);
				headerText.setText(R.string.pull_to_refresh_refreshing_label);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				}
			} else {
				onRefreshComplete();
			}
			return true;
		}
		return true;
	}

	private void showHeader(int height) {
		// A height of 0 also hides the header; the spinner shows only in the refreshing state, so
		// state must be set before this is called.
		header.getLayoutParams().height = height;
		header.setVisibility(height == 0 ? GONE : VISIBLE);
		headerProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
		header.requestLayout();
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}
}
