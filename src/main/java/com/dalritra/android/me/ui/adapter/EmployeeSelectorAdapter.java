/*
 * Binds each contact row and drives the pinned section header from two parallel lists: mSections
 * holds the letters and mSectionPositions the item index where each letter starts, ascending.
 * getSectionForPosition finds the last start at or before a position, and both row binding and
 * header state come from it. A row is fixed when its account is in the removed list or equals the
 * user's own; fixed rows show checked, disabled and grey. The adapter reads the selection but
 * never changes it.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.model.ContactsModel;
import com.dalritra.android.widget.PinnedHeaderListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * The contact selector's list: a row per person with avatar, name and a check box; the letter of
 * a section above its first person and pinned at the top while scrolling. People already in the
 * group (removedList) and the user himself cannot be picked and are shown greyed. The lists are
 * the activity's own; it changes them and calls notifyDataSetChanged.
 */
public class EmployeeSelectorAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		PinnedHeaderListView.PinnedHeaderAdapter {

	private final Context mContext;
	private final List<ContactsModel> mItems;
	private final HashMap<String, ContactsModel> mSelectedMap;
	private final List<String> mRemovedList;
	private final List<String> mSections;
	/**
	 * Must be ascending and parallel to mSections, since the scan stops at the first start past
	 * the position.
	 */
	private final List<Integer> mSectionPositions;
	private final String mSelfAccount;
	private final Config mConfig;
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.touxing).showImageForEmptyUri(R.drawable.touxing)
			.showImageOnFail(R.drawable.touxing).cacheInMemory(true).cacheOnDisk(true).build();

	public EmployeeSelectorAdapter(Context context, List<ContactsModel> items,
			HashMap<String, ContactsModel> selectedMap, List<String> removedList, List<String> sections,
			List<Integer> sectionPositions, String selfAccount) {
		mContext = context;
		mItems = items;
		mSelectedMap = selectedMap;
		mRemovedList = removedList;
		mSections = sections;
		mSectionPositions = sectionPositions;
		mSelfAccount = selfAccount;
		// A Config of its own, used here only for avatar urls.
		mConfig = new Config(context);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ContactsModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The index of the section that holds position, or -1. */
	private int getSectionForPosition(int position) {
		int section = -1;
		// Linear scan: with starts [0, 3, 7], position 5 stops at i = 2 because 7 > 5, leaving
		// section 1; with starts [2, ...] position 0 never enters the loop and gets -1.
		for (int i = 0; i < mSectionPositions.size() && mSectionPositions.get(i) <= position; i++) {
			section = i;
		}
		return section;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_addrbook_selector_item, parent,
					false);
		}
		ContactsModel item = mItems.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.tv_catalog);
		int section = getSectionForPosition(position);
		// The letter shows only on the first row of its section; with starts [0, 3, 7] rows 0, 3
		// and 7 show it.
		if (section >= 0 && mSectionPositions.get(section) == position) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(mSections.get(section));
		} else {
			catalog.setVisibility(View.GONE);
		}
		String account = item.getUserAccount();
		// A null account is never the user, and it counts as removed only if the removed list
		// holds null.
		boolean fixed = (mRemovedList != null && mRemovedList.contains(account))
				|| (account != null && account.equals(mSelfAccount));
		CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_select);
		// Checked when fixed, when the model itself is marked selected, or when its account is a
		// key of the selection map.
		check.setChecked(fixed || item.isSelected() || mSelectedMap.containsKey(account));
		check.setEnabled(!fixed);
		TextView name = (TextView) convertView.findViewById(R.id.tv_name);
		name.setText(item.getUserName());
		// Light grey for fixed rows, dark grey for pickable ones.
		name.setTextColor(fixed ? 0xff999999 : 0xff333333);
		// Images are cached in memory and on disk, and the same placeholder shows while loading,
		// for an empty url and on failure.
		ImageLoader.getInstance().displayImage(mConfig.getHeaderUrl(account),
				(ImageView) convertView.findViewById(R.id.icon), mOptions);
		return convertView;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		int section = getSectionForPosition(position);
		// No header before the first section starts or on an empty list.
		if (section < 0 || getCount() == 0) {
			return PINNED_HEADER_GONE;
		}
		// With starts [0, 3, 7], position 2 is the last row before section 1 starts at 3, so the
		// next letter pushes the header up.
		if (section + 1 < mSectionPositions.size() && mSectionPositions.get(section + 1) == position + 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		int section = getSectionForPosition(position);
		// For a position before every section the header text is left as it was.
		if (section >= 0) {
			((TextView) header).setText(mSections.get(section));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			PinnedHeaderListView list = (PinnedHeaderListView) view;
			// The header view is inflated on the first scroll callback and reused afterwards.
			if (list.getPinnedHeaderView() == null) {
				list.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.list_section_header,
						list, false));
			}
			// The header is set up from the position of the first visible row.
			list.configureHeaderView(firstVisibleItem);
		}
	}
}
