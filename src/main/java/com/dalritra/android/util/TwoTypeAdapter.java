/*
 * Turns a list of section adapters into one flat list by mapping each outer position to a section
 * and a row in it with locate, which getItem, getItemViewType, isEnabled and getView all use. View
 * type 0 is kept for titles, and each section's own types are shifted past those of the sections
 * before it. titles is read by section index, so it must line up with adapters.
 */
package com.dalritra.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One list made of sections: each non-empty section is a title row (titleLayoutId, its text in
 * titleTextViewId) followed by the rows of that section's adapter. getItem gives the title text
 * or the section adapter's item.
 */
public class TwoTypeAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<String> titles;
	private final List<Adapter> adapters;
	private final int titleLayoutId;
	private final int titleTextViewId;

	public TwoTypeAdapter(Context context, List<String> titles, List<Adapter> adapters, int titleLayoutId,
			int titleTextViewId) {
		this.inflater = LayoutInflater.from(context);
		this.titles = titles;
		this.adapters = adapters;
		this.titleLayoutId = titleLayoutId;
		this.titleTextViewId = titleTextViewId;
	}

	/** {section, row in section (-1 = the title)} of a list position. */
	private int[] locate(int position) {
		// Empty sections are skipped and get no title. With sizes {2, 0, 3}, position 4 first
		// drops 3 for section 0, then gives {2, 0}, the first row of section 2.
		for (int s = 0; s < adapters.size(); s++) {
			int n = adapters.get(s).getCount();
			if (n == 0) {
				continue;
			}
			if (position <= n) {
				return new int[] { s, position - 1 };
			}
			position -= n + 1;
		}
		// A position at or beyond getCount lands here.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter a : adapters) {
			int n = a.getCount();
			count += n == 0 ? 0 : n + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? titles.get(at[0]) : adapters.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int types = 1;
		for (Adapter a : adapters) {
			types += a.getViewTypeCount();
		}
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return 0;
		}
		int type = adapters.get(at[0]).getItemViewType(at[1]);
		// Negative types such as Adapter.IGNORE_ITEM_VIEW_TYPE pass through unshifted, so the list
		// still does not recycle those rows.
		if (type < 0) {
			return type;
		}
		// If section 0 has 2 types, section 1's type 0 becomes 1 + 2 + 0 = 3.
		int offset = 1;
		for (int s = 0; s < at[0]; s++) {
			offset += adapters.get(s).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			return adapters.get(at[0]).getView(at[1], convertView, parent);
		}
		// A recycled view here is always a title row, because only titles have type 0.
		View v = convertView != null ? convertView : inflater.inflate(titleLayoutId, parent, false);
		((TextView) v.findViewById(titleTextViewId)).setText(titles.get(at[0]));
		return v;
	}
}
