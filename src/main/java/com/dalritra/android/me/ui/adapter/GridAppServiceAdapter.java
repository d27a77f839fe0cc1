/*
 * Binds a Vector of Receivable entries to grid cells inflated from list_appservice3. AppSession
 * entries get an icon, a name and an unread-count badge, and any other entry clears the cell. An
 * icon the session already holds is set directly; otherwise ImageDownloader fetches it from the
 * icon path, with the decoded default_app bitmap as its fallback. The Vector is kept as given, not
 * copied, so changes to it appear when the grid refreshes.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.client.util.ImageDownloader;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.ry.R;

import java.util.Vector;

/**
 * Grid cells of apps (icon, name, unread badge); an entry that is not an app (the grid's padding)
 * is a blank cell.
 */
public class GridAppServiceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Vector<Receivable> modelList;
	private ImageDownloader imageDownloader;
	private Bitmap defaultBg;

	public GridAppServiceAdapter(Vector<Receivable> modelList, Context context) {
		this.inflater = LayoutInflater.from(context);
		this.modelList = modelList;
		// Decoded once here and shared by the downloader and every download call.
		defaultBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_app);
		imageDownloader = new ImageDownloader(context, defaultBg);
	}

	public int getCount() {
		return modelList.size();
	}

	public Object getItem(int position) {
		return modelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Cells are reused through convertView, so every field below is set again for each
			// position.
			convertView = inflater.inflate(R.layout.list_appservice3, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView badge = (TextView) convertView.findViewById(R.id.newnotice);
		Receivable receive = modelList.get(position);
		if (receive instanceof AppSession) {
			AppSession model = (AppSession) receive;
			// A session without an icon loads it from getIconPath.
			if (model.getIcon() == null) {
				imageDownloader.download(model.getIconPath(), icon, defaultBg);
			} else {
				icon.setImageDrawable(model.getIcon());
			}
			name.setText(model.getDestName());
			int count = model.getBackgroundMsgCount();
			// The badge text is capped: a count of 150 shows "99+" and a count of 7 shows "7". A
			// count of zero or less hides the badge.
			badge.setText(count > 99 ? "99+" : String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		} else {
			// The cell may be a reused app cell, so its icon, name and badge must be cleared here.
			icon.setImageDrawable(null);
			name.setText("");
			badge.setVisibility(View.GONE);
		}
		return convertView;
	}
}
