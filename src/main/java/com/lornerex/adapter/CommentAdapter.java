/*
 * Shows comments as one bordered card whose pieces depend on each row's place. It can also hide
 * every row without dropping the data, and setting hide redraws at once.
 */
package com.lornerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.domain.Comment;

import java.util.ArrayList;

/**
 * Comment rows (listviewitem_comment): author, time and text. While hidden the list shows no rows.
 */
public class CommentAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Comment> list;
	private boolean hide;

	public CommentAdapter(Context context, ArrayList<Comment> list) {
		this.context = context;
		this.list = list;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and hiding wins over the list's size.
		return hide || list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listviewitem_comment, parent, false);
		}
		Comment comment = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(comment.getName());
		((TextView) convertView.findViewById(R.id.tv_time)).setText(comment.getTime());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(comment.getContent());
		// A lone row gets the single-card background. Otherwise the first row gets the header and
		// the rest get the body, e.g. three rows give header, body, body.
		convertView.findViewById(R.id.commnetbg).setBackgroundResource(getCount() == 1 ? R.drawable.comment_single
				: position == 0 ? R.drawable.comment_header_ : R.drawable.comment_item_body);
		// The divider is hidden under the last row only; with three rows, rows 0 and 1 show it.
		convertView.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
