/*
 * Shows each Searchable in a list_searchable row, with the name in tv_name and the description in
 * tv_tips. The list is held as given, so a caller that changes it must call notifyDataSetChanged.
 */
package com.dalritra.android.me.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritra.android.me.app.Searchable;
import com.dalritra.android.me.ry.R;

import java.util.List;

/** Rows of search results (employees): the name and the line below it. */
public class SearchableAdapter extends BaseAdapter {
	private final Activity context;
	private final List<Searchable> items;

	public SearchableAdapter(Activity context, List<Searchable> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated against the parent but not attached, so the row's root layout params apply and
		// the ListView adds the row itself.
		if (convertView == null)
			convertView = context.getLayoutInflater().inflate(R.layout.list_searchable, parent, false);
		Searchable s = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(s.getSearchName());
		((TextView) convertView.findViewById(R.id.tv_tips)).setText(s.getSearchDescription());
		return convertView;
	}
}
