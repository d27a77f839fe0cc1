/*
 * Shows group members in a list whose final row is an "add member" cell rather than a person. The
 * constructor and reSetDataSource each append an empty GroupBean to serve as that cell. Member
 * rows load a large avatar through ImageLoader and show the user name. A per-position flag map
 * decides whether a row shows a delete icon, and clicking that icon calls back into
 * ActivityGroupInformation.quitGroup.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.im.GroupBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityGroupInformation;
import com.dalritra.android.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupInformationAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<GroupBean> mData = new ArrayList<GroupBean>();
	/**
	 * Delete-icon visibility per row, keyed by the position as a decimal string; a position that
	 * was never set counts as false.
	 */
	private HashMap<String, Boolean> map = new HashMap<String, Boolean>();
	private DisplayImageOptions options;
	private Config mConfig;

	public HashMap<String, Boolean> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Boolean> map) {
		this.map = map;
	}

	public ArrayList<GroupBean> getData() {
		return mData;
	}

	public GroupInformationAdapter(Context context, ArrayList<GroupBean> data) {
		mContext = context;
		mData = data;
		// This appends the placeholder to the caller's own list, because mData is that same
		// object; getView treats the last index as this cell.
		mData.add(new GroupBean("", ""));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.touxing)
				.showImageForEmptyUri(R.drawable.touxing)
				.showImageOnFail(R.drawable.touxing).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		mConfig = new Config(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 重设数据源，重新显示列表
	 * 
	 * @param newDataSource
	 *            源数据
	 */
	public void reSetDataSource(ArrayList<GroupBean> newDataSource) {
		// Null or empty input is ignored and the current rows stay. Otherwise the placeholder is
		// appended to newDataSource itself before copying, so the caller's list gains it too.
		if (newDataSource != null && newDataSource.size() > 0) {
			mData.clear();
			newDataSource.add(new GroupBean("", ""));
			mData.addAll(newDataSource);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.group_information_item, null);
			mViewHolder.headerImg = (CircleImageView) convertView
					.findViewById(R.id.group_information_imageView_item);
			mViewHolder.userName = (TextView) convertView
					.findViewById(R.id.group_information_textView_item);
			mViewHolder.addUser = (TextView) convertView
					.findViewById(R.id.group_information_add);
			mViewHolder.delete_group_people = (ImageView) convertView
					.findViewById(R.id.delete_group_people);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// The last index is the placeholder: its avatar is hidden, the add label is shown, and the
		// name is cleared so a reused row shows no old name.
		if (position == mData.size() - 1) {
			mViewHolder.headerImg.setVisibility(View.GONE);
			mViewHolder.addUser.setVisibility(View.VISIBLE);
			mViewHolder.userName.setText("");
		} else {
			mViewHolder.addUser.setVisibility(View.GONE);
			mViewHolder.headerImg.setVisibility(View.VISIBLE);
			String url = mConfig.getLargeHeaderUrl(mData.get(position)
					.getAccount());
			ImageLoader.getInstance().displayImage(url,
					mViewHolder.headerImg, options);
			mViewHolder.userName
					.setText(mData.get(position).getUsername());
		}
		// Visibility is set in both branches because convertView may come from a row that had the
		// icon shown.
		if (getFlag(position)) {
			mViewHolder.delete_group_people.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.delete_group_people.setVisibility(View.GONE);
		}
		mViewHolder.delete_group_people.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The third quitGroup argument is 1 when the member's account differs from the
				// group creator and 0 when the member is the creator. mContext must be an
				// ActivityGroupInformation, or the cast throws.
				if (!mData.get(position).getAccount()
						.equals(mData.get(position).getCreator())) {
					((ActivityGroupInformation) mContext).quitGroup(
							mData.get(position).getAccount(),
							mData.get(position).getGid(), 1, position);
				} else {
					((ActivityGroupInformation) mContext).quitGroup(
							mData.get(position).getAccount(),
							mData.get(position).getGid(), 0, position);
				}
			}
		});
		return convertView;
	}
	
	public void removePosition(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}
	
	public void setFlag(int position, boolean flag) {
		map.put(position + "", flag);
	}

	public boolean getFlag(int position) {
		// Positions with no entry return false instead of unboxing a null Boolean.
		return map.get(position + "") == null ? false
				: map.get(position + "");
	}
	
	public class ViewHolder {
		CircleImageView headerImg;
		TextView userName;
		TextView addUser;
		ImageView delete_group_people;
	}
}
