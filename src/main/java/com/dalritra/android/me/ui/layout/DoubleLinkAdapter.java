package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dalritra.android.me.ry.R;

/**
 * Adapter of a DoubleLinkView table. Each row is the left cell followed by a LinearLayout
 * (R.id.item_center_ll) whose child i is the cell of column i; the header row is built from the
 * head views. Rows are reused when the column count still fits and are re-bound on every getView.
 */
public abstract class DoubleLinkAdapter extends BaseAdapter {
	protected Context context;
	DoubleLinkView linkView;

	public DoubleLinkAdapter(Context context) {
		this.context = context;
	}

	public abstract int getRightItemCount();

	public abstract int getRightItemWidth(int column);

	public abstract View getHeadRightItemView(int column);

	public abstract View getHeadLeftItemView();

	public abstract View getItemRightItemView(int position, int column);

	public abstract View getItemLeftItemView(int position);

	public abstract int getLeftWidth();

	public abstract void setItemLeftItemViewData(int position, View itemView);

	public abstract void setItemRightItemViewData(int position, int column, View itemView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null || ((LinearLayout) row.findViewById(R.id.item_center_ll)).getChildCount() != getRightItemCount()) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.addView(getItemLeftItemView(position), new LinearLayout.LayoutParams(getLeftWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout center = new LinearLayout(context);
			center.setId(R.id.item_center_ll);
			for (int column = 0; column < getRightItemCount(); column++) {
				View cell = getItemRightItemView(position, column);
				center.addView(cell, new LinearLayout.LayoutParams(columnWidth(cell, column), ViewGroup.LayoutParams.MATCH_PARENT));
			}
			row.addView(center, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		setItemLeftItemViewData(position, row.getChildAt(0));
		LinearLayout center = (LinearLayout) row.findViewById(R.id.item_center_ll);
		for (int column = 0; column < center.getChildCount(); column++) {
			setItemRightItemViewData(position, column, center.getChildAt(column));
		}
		if (linkView != null) {
			center.scrollTo(linkView.getOffsetX(), 0);
		}
		return row;
	}

	/**
	 * Width of a right column's cell: a share of the visible width when the view asks for it, else
	 * the adapter's width, where WRAP_CONTENT means the cell's own width (fixed, so that columns
	 * past the visible edge keep it).
	 */
	int columnWidth(View cell, int column) {
		int width = linkView != null && linkView.getColumnShareWidth() > 0 ? linkView.getColumnShareWidth() : getRightItemWidth(column);
		if (width < 0) {
			cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			width = cell.getMeasuredWidth();
		}
		return width;
	}
}
