/*
 * Shows the store apps that the server reports as updatable for the installed packages passed in,
 * and queues their downloads. On create it registers itself as the manager's update-list listener,
 * shows any list the manager already holds, then requests a fresh one. The success and failure
 * callbacks both hide the spinner and end a pull-down refresh. Each result is copied into olist,
 * which the inner adapter and every click handler read. The listener registered in onCreate is
 * removed again in onDestroy.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.bean.DownloadBean;
import com.lornerex.bean.FileBean;
import com.lornerex.db.DBReq;
import com.lornerex.domain.HomeObject;
import com.lornerex.refresh.PullToRefreshBase;
import com.lornerex.refresh.PullToRefreshListView;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.AppConstants;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FileUtil;
import com.lornerex.util.FollowLightAppManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The installed apps that have a newer version in the store (NAPP004 through
 * FollowLightAppManager, for the "listmap" of installed packages). One row updates one app through
 * DownLoadManagerActivity ("updataFlag" true); the title's button queues them all and opens the
 * download manager. Pull down asks the server again.
 */
public class UpdateAllApkAcitivity extends Activity implements FollowLightAppManager.getUpdateListListener {

	private PullToRefreshListView pullToRefreshView;
	private ListView listView;
	private FollowLightAppManager followLightAppManager;
	/**
	 * Package data from the launching intent, sent again with every refresh request.
	 */
	private ArrayList<HashMap<String, String>> listMap;
	/**
	 * Starts empty so the adapter can count rows before any result arrives.
	 */
	private List<HomeObject> olist = new ArrayList<HomeObject>();
	private UpdateAdapter adapter = new UpdateAdapter();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installcomplete);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.application2);
		findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button updateAll = new Button(this);
		updateAll.setText(R.string.updateall);
		updateAll.setBackgroundResource(R.drawable.app_updateall_select);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		((ViewGroup) findViewById(R.id.title_lyt)).addView(updateAll, lp);
		updateAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAll();
			}
		});

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.installList);
		listView = pullToRefreshView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(UpdateAllApkAcitivity.this, AppDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("app", olist.get(position));
				intent.putExtra("theApp", bundle);
				startActivity(intent);
			}
		});
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				followLightAppManager.getUpdateList(UpdateAllApkAcitivity.this, listMap);
			}

			@Override
			public void onPullUpToRefresh() {
				// Pull-up has nothing to load, so the refresh is completed at once.
				pullToRefreshView.onRefreshComplete();
			}
		});

		// put with putParcelableArrayList, though the maps are only Serializable: read it untyped
		listMap = (ArrayList<HashMap<String, String>>) getIntent().getExtras().get("listmap");
		followLightAppManager = DownLoadManger.getInstance(this).getFollowLightAppManager();
		followLightAppManager.setGetUpdateListListenerList(this);
		// A list the manager already holds is shown immediately, so the screen has rows while the
		// new request runs.
		if (followLightAppManager.getupdatelist() != null) {
			show(followLightAppManager.getupdatelist());
		}
		followLightAppManager.getUpdateList(this, listMap);
	}

	@Override
	protected void onDestroy() {
		followLightAppManager.removeGetUpdateListListener(this);
		super.onDestroy();
	}

	private void show(List<HomeObject> list) {
		// The adapter works on a copy, not on the list the caller passed. matchVersion gets that
		// copy and every installed package before the redraw.
		olist = new ArrayList<HomeObject>(list);
		FileUtil.matchVersion(getApplicationContext(), olist, getPackageManager().getInstalledPackages(0));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void getUpdateListSuccess(ArrayList<HomeObject> updatelist) {
		findViewById(R.id.loadingBarupdate).setVisibility(View.GONE);
		// Runs for every result, whether it came from the first request or from a pull-down.
		pullToRefreshView.onRefreshComplete();
		show(updatelist);
	}

	@Override
	public void getUpdateListfail() {
		findViewById(R.id.loadingBarupdate).setVisibility(View.GONE);
		pullToRefreshView.onRefreshComplete();
		Toast.makeText(getApplicationContext(), R.string.netNoConnection, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the download manager for this one app with the update flag set, passing the app as a
	 * serializable extra inside the "theApp" bundle.
	 */
	private void update(HomeObject ho) {
		Intent intent = new Intent(this, DownLoadManagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("app", ho);
		intent.putExtra("theApp", bundle);
		intent.putExtra("updataFlag", true);
		startActivity(intent);
	}

	/** Queues every listed update not already queued, as DownLoadManagerActivity does for one. */
	private void updateAll() {
		// Nothing is queued without a usable card, and the toast is the only feedback.
		if (!FileUtil.IsCanUseSdCard()) {
			Toast.makeText(this, R.string.sdInvalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// Makes sure the download folder exists before any temp path under it is used.
		FileUtil.creatFile(AppConstants.SDCARDPATH);
		DownLoadManger manager = DownLoadManger.getInstance(this);
		DBReq dbReq = DBReq.getInstence(this);
		for (HomeObject ho : olist) {
			// Only rows in the update state are queued; every other row is passed over.
			if (ho.getIsWhat() != HomeObject.UPDATE) {
				continue;
			}
			DownloadBean db = new DownloadBean();
			db.setDownLoadType(DownloadBean.DOWNLOADING);
			FileBean fileb = new FileBean();
			fileb.setFileName(ho.getName() + ".apk");
			fileb.setFileID(ho.getAppId());
			fileb.setFileIconUrl(AppConfigs.URL_PATH + ho.getImgPath());
			db.setFileBean(fileb);
			// A package path containing ":" is taken as a full URL; otherwise it is relative to
			// the server base, e.g. "apk/a.apk" becomes URL_PATH + "apk/a.apk".
			db.setUrl(ho.getAppPackagePath().contains(":") ? ho.getAppPackagePath() : AppConfigs.URL_PATH + ho.getAppPackagePath());
			// The download goes to "<name>.apk.tmp" under the card folder, e.g. "Maps.apk.tmp".
			db.setSavePath(AppConstants.SDCARDPATH + fileb.getFileName() + ".tmp");
			// For a mission already stored under this url, its stored type is loaded so that
			// scanFileExist judges the existing state. If scanFileExist returns true the app is
			// skipped; otherwise the mission starts over as downloading.
			if (dbReq.CheckScheduleExist(db.getUrl())) {
				db.setDownLoadType(dbReq.getDownloadTypeByURL(db.getUrl()));
				if (manager.scanFileExist(db)) {
					continue;
				}
				db.setDownLoadType(DownloadBean.DOWNLOADING);
			}
			// Rows with the same app id, such as an older version's mission, and any old file are
			// removed first. Only then is the new mission written and handed on, so the delete
			// cannot remove the fresh insert.
			dbReq.delectDownloadBeanByAppId(db);
			manager.delectFile(db);
			dbReq.addDownloadMission(db);
			manager.getDownLoadThreadManger().addDownLoadMission(db);
			manager.getDownloadNotitySimpleManager().addNotityMission(db);
		}
		// The download manager opens even when nothing was queued.
		startActivity(new Intent(this, DownLoadManagerActivity.class));
	}

	private class UpdateAdapter extends BaseAdapter {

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
				convertView = LayoutInflater.from(UpdateAllApkAcitivity.this).inflate(R.layout.updatelistitem,
						parent, false);
			}
			final HomeObject ho = olist.get(position);
			ImageLoader.getInstance().displayImage(AppConfigs.URL_PATH + ho.getImgPath(),
					(ImageView) convertView.findViewById(R.id.updateImg));
			// Stays empty when the package is no longer installed, so the row shows the name and
			// version label with no number.
			String installed = "";
			try {
				installed = getPackageManager().getPackageInfo(ho.getAppPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// removed meanwhile
			}
			((TextView) convertView.findViewById(R.id.versionName)).setText(ho.getName() + "  "
					+ getString(R.string.version) + installed);
			((TextView) convertView.findViewById(R.id.newVewsionNumber)).setText("->" + ho.getVersionName());
			Button button = (Button) convertView.findViewById(R.id.updateBtn);
			button.setText(ho.getOp_name());
			// Only rows still in the update state can be tapped. The listener is set on every bind
			// because a recycled row would otherwise keep an earlier item's listener.
			button.setEnabled(ho.getIsWhat() == HomeObject.UPDATE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					update(ho);
				}
			});
			return convertView;
		}
	}
}
