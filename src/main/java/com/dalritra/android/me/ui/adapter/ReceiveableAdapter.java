/*
 * Binds a Vector of Receivable items, chat sessions and app sessions, to list_session rows without
 * a view holder, so every call looks up each view again. For each row it picks an icon source by
 * the item's concrete type and shows the destination name or a fallback. It also shows an unread
 * badge capped at 99+, the last message with emoji and link highlighting or else the description,
 * and a formatted time of the last receive.
 */
package com.dalritra.android.me.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.client.util.ImageDownloader;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.StringUtils;

import io.rong.imkit.utils.HighLightUtils;
import io.rong.imkit.utils.Util;

import java.util.Vector;

/**
 * 提供服务号、应用以及会话显示功能
 * @see    com.dalritra.android.me.app.AppSession
 * @see    com.dalritra.android.me.im.Session
 */
public class ReceiveableAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied; the adapter itself never changes it.
	 */
	private Vector<Receivable> modelList;
	private Activity mContext;
	private DisplayImageOptions options;
	private DisplayImageOptions optionsTwo;
	private ImageDownloader imageDownlader;
	private Bitmap defaultBg;

	public ReceiveableAdapter(Activity context, Vector<Receivable> modelList) {
		this.mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
		this.mContext = context;
		// ImageDownloader gets the default_app bitmap as its own default, and defaultBg holds a
		// separate decode of the same drawable that is passed to the download call.
		imageDownlader = new ImageDownloader(mContext, BitmapFactory
				.decodeResource(mContext.getResources(),
						R.drawable.default_app));
		defaultBg = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_app);
		// options shows default_private_people while loading, for empty URIs and on failure, and
		// optionsTwo does the same with default_group; both cache in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_private_people)
				.showImageForEmptyUri(R.drawable.default_private_people)
				.showImageOnFail(R.drawable.default_private_people)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		optionsTwo = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_group)
				.showImageForEmptyUri(R.drawable.default_group)
				.showImageOnFail(R.drawable.default_group).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		return modelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.list_session, null);

		Receivable m = modelList.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView newnotice = (TextView) convertView
				.findViewById(R.id.newnotice);
		TextView text1 = (TextView) convertView.findViewById(R.id.tv_name);
		TextView text2 = (TextView) convertView.findViewById(R.id.tv_tips);
		TextView text3 = (TextView) convertView.findViewById(R.id.tv_time);

		// Formats the last receive time relative to DateUtil.NOW_TIME.
		String updateTs = DateUtil.getImageDateStr(
				m.getLastReceiveTime(), DateUtil.NOW_TIME);
		String photoPath = m.getIconPath();
		if (m instanceof Session) {
			setSessionIcon(photoPath, icon, m);
		} else if (m instanceof AppSession) {
			AppSession as = (AppSession) m;
			// An app session that already holds an icon shows it directly; otherwise the icon is
			// fetched from photoPath with defaultBg as the fallback.
			if (as.getIcon() == null) {
				imageDownlader.download(photoPath, icon, defaultBg);
			} else {
				icon.setImageDrawable(as.getIcon());
			}
		}
		String destName = m.getDestName();
		if (StringUtils.isBlank(destName)) {
			text1.setText(StringUtils.getResString(R.string.unknownUser));
		} else {
			text1.setText(m.getDestName());
		}
		// The badge is hidden at 0, shows the exact count from 1 to 99, and shows "99+" above
		// that, so 150 unread messages show as 99+.
		if (m.getBackgroundMsgCount() == 0) {
			newnotice.setVisibility(View.GONE);
		} else if (m.getBackgroundMsgCount() > 99) {
			newnotice.setVisibility(View.VISIBLE);
			newnotice.setText("99+");
		} else {
			newnotice.setVisibility(View.VISIBLE);
			newnotice.setText(m.getBackgroundMsgCount() + "");
		}
		// The last message runs through emoji replacement, highlight loading and link
		// highlighting, in that order; a blank message falls back to the item's description.
		if (!StringUtils.isBlank(m.getLastMsg())) {
			text2.setText(Util.highLightLink(HighLightUtils
					.loadHighLight(HighLightUtils.replaceEmoji(m.getLastMsg()))));
		} else {
			text2.setText(m.getDescription());
		}
		text3.setText(updateTs);
		return convertView;
	}

	/**
	 * 设置会话Icon
	 * 
	 * @param photoPath Icon网络路径
	 * @param icon 头像控件对象
	 * @param model 会话对象
	 */
	private void setSessionIcon(String photoPath, ImageView icon, Receivable model) {
		// Only types "1" and "3" set an image, and any other type (none for an older version's
		// session) leaves the icon unchanged.
		if ("1".equals(model.getConversationType())) {
			// Type "1" uses options, whose default image is default_private_people.
			ImageLoader.getInstance().displayImage(photoPath, icon, options);
		}
		if ("3".equals(model.getConversationType())) {
			// Type "3" uses optionsTwo, whose default image is default_group.
			ImageLoader.getInstance().displayImage(photoPath, icon, optionsTwo);
		}
	}
}
