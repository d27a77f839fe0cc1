/*
 * Shows groups in reverse order of the backing list, so the last GroupBean appears first. Each row
 * is reused through a ViewHolder kept in the view tag and shows the group name, shortened when
 * long, and the member count in parentheses. reSetDataSource replaces the contents of the same
 * list object the constructor received and then refreshes the view.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritra.android.me.im.GroupBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.widget.CircleImageView;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {
	private ArrayList<GroupBean> mData = new ArrayList<GroupBean>();
	private Context mContext;

	public GroupAdapter(Context context, ArrayList<GroupBean> data) {
		// The caller's list is held by reference, not copied, so reSetDataSource clears and
		// refills that same list.
		mData = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Position is mirrored: with 5 groups, position 0 maps to index 4 and position 4 to index
		// 0, and getView uses the same mapping.
		return mData.get(mData.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_grouplist_item, null);
			mViewHolder.groupName = (TextView) convertView
					.findViewById(R.id.group_name);
			mViewHolder.groupCount = (TextView) convertView
					.findViewById(R.id.group_count);
			mViewHolder.headerImg = (CircleImageView) convertView
					.findViewById(R.id.group_icon);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Names over 15 characters are cut to the text before index 12, and "..." is appended.
		if (mData.get(mData.size() - 1 - position).getGname().length() > 15) {
			String gname = mData.get(mData.size() - 1 - position).getGname();
			String gnameString = gname.substring(gname.indexOf(""), 12);
			mViewHolder.groupName.setText(gnameString + "...");
		} else {
			mViewHolder.groupName
					.setText(mData.get(mData.size() - 1 - position).getGname());
		}
		mViewHolder.groupCount
				.setText("("
						+ mData.get(mData.size() - 1 - position).getCount()
						+ ")");
		return convertView;
	}

	public void reSetDataSource(ArrayList<GroupBean> newDataSource) {
		// Null and empty input both leave the list empty and still notify the view.
		if (newDataSource != null && newDataSource.size() > 0) {
			mData.clear();
			mData.addAll(newDataSource);
			notifyDataSetChanged();
		} else {
			mData.clear();
			notifyDataSetChanged();
		}
	}

	public class ViewHolder {
		TextView groupName;
		TextView groupCount;
		CircleImageView headerImg;
	}
}
