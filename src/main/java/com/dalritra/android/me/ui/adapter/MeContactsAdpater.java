/*
 * Shows contact rows, each with a section letter header, name, mobile and avatar. The avatar is
 * loaded by Universal Image Loader from a URL that Config builds from the account. reSetDataSource
 * replaces the whole list. A header shows whenever a row's letter differs from the previous row's,
 * so rows with the same letter must be adjacent. getPositionForSection maps a letter to the first
 * row that carries it.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.client.fragment.ContactsContentFragment;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.ry.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab's list: one row per person (avatar, name, mobile), sorted by letter, with the
 * letter shown above the first person of each letter.
 */
public class MeContactsAdpater extends BaseAdapter {

	private final Context mContext;
	private final Config mConfig;
	/**
	 * Never null: it starts empty, and reSetDataSource turns a null list into an empty one.
	 */
	private List<ContactsContentFragment.ContactsModle> mData = new ArrayList<ContactsContentFragment.ContactsModle>();
	/**
	 * A single options object shared by all rows. The same touxing drawable is shown while
	 * loading, for an empty URL and on failure, and images are cached in memory and on disk.
	 */
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.touxing).showImageForEmptyUri(R.drawable.touxing)
			.showImageOnFail(R.drawable.touxing).cacheInMemory(true).cacheOnDisk(true).build();

	public MeContactsAdpater(Context context) {
		mContext = context;
		mConfig = new Config(context);
	}

	public void reSetDataSource(ArrayList<ContactsContentFragment.ContactsModle> list) {
		// The caller's list is kept, not copied, so the caller's later edits show after the next
		// notifyDataSetChanged.
		mData = list == null ? new ArrayList<ContactsContentFragment.ContactsModle>() : list;
		notifyDataSetChanged();
	}

	public List<ContactsContentFragment.ContactsModle> getDataSources() {
		return mData;
	}

	public boolean isAdapterEmpty() {
		return mData.isEmpty();
	}

	/** The first position whose letter is sectionChar, or -1. */
	public int getPositionForSection(int sectionChar) {
		// Linear scan that compares each first character with the given code. For example, 66
		// ('B') returns the index of the first row whose letter starts with B. Rows with a null or
		// empty letter are skipped.
		for (int i = 0; i < mData.size(); i++) {
			String letter = mData.get(i).getSortLetter();
			if (letter != null && letter.length() > 0 && letter.charAt(0) == sectionChar) {
				return i;
			}
		}
		return -1;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_contacts_item, parent, false);
		}
		ContactsContentFragment.ContactsModle item = mData.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.tv_catalog);
		String letter = item.getSortLetter();
		// A header shows on row 0 when it has a letter, or when the letter differs from the
		// previous row's. With the letters A, A, B, headers appear on rows 0 and 2. A null letter
		// hides the header. GONE must be set explicitly because the row may be reused.
		if (letter != null && (position == 0 || !letter.equals(mData.get(position - 1).getSortLetter()))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(letter);
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getUserName());
		((TextView) convertView.findViewById(R.id.tv_msg)).setText(item.getUserMobile());
		ImageLoader.getInstance().displayImage(mConfig.getHeaderUrl(item.getUserAccount()),
				(ImageView) convertView.findViewById(R.id.icon), mOptions);
		return convertView;
	}
}
