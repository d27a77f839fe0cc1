/*
 * Keeps a header view that is not a list child: onMeasure measures it, onLayout places it at the
 * top, and dispatchDraw draws it over the rows whenever mHeaderVisible is set. configureHeaderView
 * asks the adapter for the state at a position, lets the adapter fill the header, and then places
 * or hides it. onLayout calls it for the first visible position, and the adapter must call it
 * while scrolling. With no header view, or with an adapter that does not implement
 * PinnedHeaderAdapter, nothing is pinned.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the current section pinned at its top; the next section's
 * header pushes it up. The adapter says per position what the pinned header shows
 * (PinnedHeaderAdapter) and calls configureHeaderView while scrolling.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getPinnedHeaderView() {
		return mHeaderView;
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (view != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
		switch (pinned.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			pinned.configurePinnedHeader(mHeaderView, position);
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			mHeaderVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View first = getChildAt(0);
			int y = 0;
			// While the next section's row reaches the top, the header is moved up so its bottom
			// meets the first row's bottom; e.g. a header 40 high and a first-row bottom of 25
			// give y = -15, so the header is laid out from -15 to 25.
			if (first != null && first.getBottom() < mHeaderHeight) {
				y = first.getBottom() - mHeaderHeight;
			}
			pinned.configurePinnedHeader(mHeaderView, position);
			mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
			mHeaderVisible = true;
			break;
		// GONE and any unknown state hide the header.
		default:
			mHeaderVisible = false;
			break;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			// Drawn after the rows so that it covers them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
