/*
 * Binds HomeObject items to list rows and routes each row's action button by the item's state. The
 * labels depend first on app type and then on state, while the click choice depends on state
 * alone. An item waiting on a follow change has its button disabled. The list is held by
 * reference, so the owner changes it and calls notifyDataSetChanged to redraw.
 */
package com.lornerex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.activity.DownLoadManagerActivity;
import com.lornerex.domain.HomeObject;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.FollowLightAppManager;
import com.lornerex.view.HomeStarLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of the installed-apps list (installlistitem): icon, name, stars, downloads/followers and one
 * action. A light app follows (16) or unfollows (17) through FollowLightAppManager; a native app
 * updates (2, download manager with updataFlag), or uninstalls when up to date.
 */
public class AppStoreInstallCompleteAdapter extends BaseAdapter {

	private final Context context;
	private final List<HomeObject> olist;
	private final FollowLightAppManager followLightAppManager;

	public AppStoreInstallCompleteAdapter(Context context, List<HomeObject> olist,
			FollowLightAppManager followLightAppManager) {
		this.context = context;
		this.olist = olist;
		this.followLightAppManager = followLightAppManager;
	}

	@Override
	public int getCount() {
		return olist.size();
	}

	@Override
	public Object getItem(int position) {
		return olist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled, so every view in the row, including the click listener, is set
			// below on each call.
			convertView = LayoutInflater.from(context).inflate(R.layout.installlistitem, parent, false);
		}
		final HomeObject ho = olist.get(position);
		ImageLoader.getInstance().displayImage(AppConfigs.URL_PATH + ho.getImgPath(),
				(ImageView) convertView.findViewById(R.id.installImg));
		((TextView) convertView.findViewById(R.id.appEngilishName)).setText(ho.getName());
		((HomeStarLinearLayout) convertView.findViewById(R.id.ratingBar)).setScore(ho.getRating());
		((TextView) convertView.findViewById(R.id.downloadNumber)).setText(ho.getLoadnum()
				+ context.getString(R.string.times));
		TextView state = (TextView) convertView.findViewById(R.id.installListenerTv);
		Button action = (Button) convertView.findViewById(R.id.installListenerBtn);
		// A pending light-app change disables the button until the item's state changes.
		action.setEnabled(ho.getIsWhat() != HomeObject.LIGHT_WAITING);
		// Light apps are checked before the state, so they never get the uninstall label; their
		// button text comes from the item.
		if ("lightApp".equals(ho.getAppType())) {
			state.setText(R.string.lightApplication);
			action.setText(ho.getOp_name());
		} else if (ho.getIsWhat() == HomeObject.INSTALLED) {
			state.setText(R.string.installed);
			action.setText(R.string.uninstall);
		} else {
			state.setText(context.getString(R.string.version) + ho.getVersionName());
			action.setText(ho.getOp_name());
		}
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any state not listed here makes the click do nothing.
				switch (ho.getIsWhat()) {
				case HomeObject.LIGHT_NOT_FOLLOWED:
					// Following and unfollowing call the same manager method with the two flag
					// strings swapped.
					followLightAppManager.followApp(ho.getAppId(), "1", "0");
					break;
				case HomeObject.LIGHT_FOLLOWED:
					followLightAppManager.followApp(ho.getAppId(), "0", "1");
					break;
				case HomeObject.INSTALLED:
					Intent delete = new Intent(Intent.ACTION_DELETE,
							Uri.parse("package:" + ho.getAppPackageName()));
					// The context may not be an activity, and starting an activity from a
					// non-activity context needs the new-task flag.
					delete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(delete);
					break;
				case HomeObject.DOWNLOAD:
				case HomeObject.UPDATE:
					Intent intent = new Intent(context, DownLoadManagerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("app", ho);
					intent.putExtra("theApp", bundle);
					// New downloads and updates share one path; the flag is true only for UPDATE.
					intent.putExtra("updataFlag", ho.getIsWhat() == HomeObject.UPDATE);
					context.startActivity(intent);
					break;
				}
			}
		});
		return convertView;
	}
}
