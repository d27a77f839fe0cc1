/*
 * Builds a table with a fixed header row above a ListView of rows supplied by a DoubleLinkAdapter.
 * setAdapter links the adapter back to this view, registers an observer that rebuilds the header
 * on data changes, resets the horizontal offset and builds the header before the list binds.
 * Horizontal drags are taken from the list and turned into a single offsetX. That offset scrolls
 * the header's right part and each visible row's item_center_ll. Rows bound later read the offset
 * through the adapter.
 */
package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalritra.android.me.ry.R;

/**
 * A two-way table: a header row on top and a vertical list of rows below. The left column stays in
 * place; the right columns (the header's and every row's R.id.item_center_ll) scroll sideways
 * together when dragged horizontally.
 */
public class DoubleLinkView extends LinearLayout {
	private LinearLayout headRow;
	private LinearLayout headCenter;
	private ListView bodyListView;
	private DoubleLinkAdapter adapter;
	/**
	 * Shared horizontal scroll in pixels, clamped by scrollColumnsBy.
	 */
	private int offsetX;
	/**
	 * 0 means columns use the adapter's own widths.
	 */
	private int perVisibleItemCount;
	private int touchSlop;
	private float downX, downY, lastX;
	private boolean dragging;

	/**
	 * A data change can change the column count, so the header is rebuilt. The rows are rebuilt by
	 * the adapter when their column count no longer matches.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildHead();
		}
	};

	public DoubleLinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headRow = new LinearLayout(context);
		addView(headRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bodyListView = new ListView(context);
		bodyListView.setDivider(null);
		addView(bodyListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setAdapter(DoubleLinkAdapter adapter) {
		// The old adapter is unregistered so that its later changes no longer rebuild this header.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// Set before buildHead and setAdapter, because columnWidth and getView read the link for
		// the share width and the offset.
		adapter.linkView = this;
		adapter.registerDataSetObserver(observer);
		// A new table starts at its first column.
		offsetX = 0;
		buildHead();
		bodyListView.setAdapter(adapter);
	}

	/**
	 * How many right columns share the visible width; 0 lets every column keep the adapter's width.
	 * The rows take the new width when they are bound next.
	 */
	public void setPerVisityItemCount(int count) {
		if (count != perVisibleItemCount) {
			perVisibleItemCount = count;
			buildHead();
			bodyListView.invalidateViews();
		}
	}

	public ListView getBodyListView() {
		return bodyListView;
	}

	int getOffsetX() {
		return offsetX;
	}

	int getColumnShareWidth() {
		// Divides the header's current width: a 600px header with 3 columns per view gives 200px
		// each. This returns 0 before the header exists or has been laid out, and then the adapter
		// widths apply.
		return perVisibleItemCount > 0 && headCenter != null ? headCenter.getWidth() / perVisibleItemCount : 0;
	}

	private void buildHead() {
		headRow.removeAllViews();
		if (adapter == null) {
			return;
		}
		headRow.addView(adapter.getHeadLeftItemView(), new LayoutParams(adapter.getLeftWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
		headCenter = new LinearLayout(getContext());
		for (int column = 0; column < adapter.getRightItemCount(); column++) {
			View cell = adapter.getHeadRightItemView(column);
			headCenter.addView(cell, new LayoutParams(adapter.columnWidth(cell, column), ViewGroup.LayoutParams.MATCH_PARENT));
		}
		headRow.addView(headCenter, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		headCenter.scrollTo(offsetX, 0);
	}

	/** Moves all right columns by dx, kept between the first and the last column. */
	private void scrollColumnsBy(int dx) {
		int content = 0;
		for (int i = 0; i < headCenter.getChildCount(); i++) {
			content = Math.max(content, headCenter.getChildAt(i).getRight());
		}
		// content is the right edge of the last column. If the columns end at 900px and the header
		// is 600px wide, the offset stays between 0 and 300. When the content is narrower than the
		// header, the max keeps the offset at 0.
		offsetX = Math.max(0, Math.min(offsetX + dx, content - headCenter.getWidth()));
		headCenter.scrollTo(offsetX, 0);
		// Only rows currently attached are scrolled here; rows bound later are scrolled in the
		// adapter's getView.
		for (int i = 0; i < bodyListView.getChildCount(); i++) {
			View center = bodyListView.getChildAt(i).findViewById(R.id.item_center_ll);
			if (center != null) {
				center.scrollTo(offsetX, 0);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// The drag is claimed once horizontal movement passes the touch slop and exceeds
			// vertical movement. For example, 20px across and 5px down with a slop of 8 is
			// intercepted, while mostly vertical moves stay with the ListView.
			if (headCenter != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		// Returning true takes the gesture from the children, and the following events go to
		// onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headCenter != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Moving the finger left makes dx positive and reveals later columns. Updating lastX
			// makes each move apply only its own delta.
			scrollColumnsBy((int) (lastX - ev.getX()));
			lastX = ev.getX();
		}
		// Consumes every event that reaches this view so that the drag continues here.
		return true;
	}
}
