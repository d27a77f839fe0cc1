/*
 * Supplies a bare ListView and the two edge tests the base class asks for. Both tests treat a list
 * with no adapter or an empty adapter as ready, so an empty list can be pulled either way. Pull
 * down needs position 0 shown with its top at or below the top padding; pull up needs the
 * adapter's last item shown with its bottom inside the bottom padding.
 */
package com.lornerex.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a plain ListView (no header or footer views of its own).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// The id lets code that looks up android.R.id.list find this view.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		Adapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// getChildAt(0) is null before the first layout, even when the adapter has items, and the
		// test then says not ready.
		View first = lv.getChildAt(0);
		return lv.getFirstVisiblePosition() == 0 && first != null
				&& first.getTop() >= lv.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		Adapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// With no children the index is -1, getChildAt returns null and the test says not ready.
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getLastVisiblePosition() == adapter.getCount() - 1 && last != null
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}
}
