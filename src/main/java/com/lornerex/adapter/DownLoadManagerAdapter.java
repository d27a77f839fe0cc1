/*
 * Binds stored download missions to rows and turns the row buttons into actions on the shared
 * download thread manager. A row's look comes from the mission type plus whether a thread is
 * really running it, so a mission marked downloading with no running thread shows as paused. The
 * main button pauses, resumes or installs and then redraws. Delete goes through a dialog and
 * reports to the owning screen through the handler.
 */
package com.lornerex.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.bean.DownloadBean;
import com.lornerex.db.DBReq;
import com.lornerex.thread.DownLoadThreadManger;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FileUtil;
import com.lornerex.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the download manager (download_item): progress while downloading, pause / resume, install
 * once finished (the archive's version, and "installed" when that version is on the device), and
 * delete with a confirm dialog that can also remove the file. Sends handler message 2 after a delete
 * and 3 when the SD card can't be used.
 */
public class DownLoadManagerAdapter extends BaseAdapter {

	private final Context context;
	private final DownLoadManger downLoadManger;
	private final String sdcardPath;
	private final Handler handler;
	private ArrayList<DownloadBean> list = new ArrayList<DownloadBean>();

	public DownLoadManagerAdapter(Context context, DownLoadManger downLoadManger, String sdcardPath,
			Handler handler) {
		this.context = context;
		this.downLoadManger = downLoadManger;
		this.sdcardPath = sdcardPath;
		this.handler = handler;
	}

	/**
	 * Replaces the held list by reference, and null becomes an empty list so getCount never fails.
	 * No redraw happens here, so the owner calls notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<DownloadBean> list) {
		this.list = list != null ? list : new ArrayList<DownloadBean>();
	}

	@Override
	public int getCount() {
		return list.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.download_item, parent, false);
		}
		final DownloadBean bean = list.get(position);
		// The row title drops a trailing ".apk", e.g. "Maps.apk" shows as "Maps"; other names show
		// as stored.
		String fileName = bean.getFileBean().getFileName();
		ImageLoader.getInstance().displayImage(bean.getFileBean().getFileIconUrl(),
				(ImageView) convertView.findViewById(R.id.IconIV));
		((TextView) convertView.findViewById(R.id.file_name)).setText(
				fileName.endsWith(".apk") ? fileName.substring(0, fileName.length() - 4) : fileName);
		TextView versionName = (TextView) convertView.findViewById(R.id.version_name);
		TextView isinstall = (TextView) convertView.findViewById(R.id.isinstall);
		Button startOrStop = (Button) convertView.findViewById(R.id.start_or_stop_btn);
		// Percent done, from the bytes so far (range) and the whole size, truncated to an int.
		int percent = (int) DownLoadThreadManger.getProgress(bean.getRange(), bean.getFileSize());
		((ProgressBar) convertView.findViewById(R.id.progressBar)).setProgress(percent);
		TextView progressTv = (TextView) convertView.findViewById(R.id.progressTv);
		boolean finished = bean.getDownLoadType() == DownloadBean.FINISHED;
		convertView.findViewById(R.id.downLoadListenerLyt).setVisibility(finished ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.downloadsuccess_lyt).setVisibility(finished ? View.VISIBLE : View.GONE);
		// Cleared on every bind because a recycled row could still hold another mission's version.
		versionName.setText("");
		if (finished) {
			startOrStop.setText(R.string.installVersion);
			startOrStop.setBackgroundResource(R.drawable.app_install_select);
			isinstall.setText(R.string.downloadSuccess);
			PackageManager pm = context.getPackageManager();
			// The archive is looked up under the card folder plus the file name, without a ".tmp"
			// ending.
			PackageInfo archive = pm.getPackageArchiveInfo(sdcardPath + fileName, 0);
			if (archive != null) {
				versionName.setText(context.getString(R.string.version) + archive.versionName);
				try {
					// The app counts as installed when the device's version code is equal or
					// higher. E.g. device 12 and archive 12 shows installed, while archive 13
					// keeps the download-success label.
					if (pm.getPackageInfo(archive.packageName, 0).versionCode >= archive.versionCode) {
						isinstall.setText(R.string.installed);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// not installed
				}
			}
		} else if (bean.getDownLoadType() == DownloadBean.DOWNLOADING
				&& downLoadManger.getDownLoadThreadManger().isDownloading(bean)) {
			// Reached only when a thread is really running this mission.
			progressTv.setText(percent + "%");
			startOrStop.setText(R.string.stop);
			startOrStop.setBackgroundResource(R.drawable.app_stop_select);
		} else {
			// Every other state, including a downloading type with no running thread, is offered
			// as resumable. An error shows the fail label and everything else the paused label,
			// both followed by the percent.
			progressTv.setText((bean.getDownLoadType() == DownloadBean.ERROR
					? context.getString(R.string.downloadFail) : context.getString(R.string.pauseAndDownloaded))
					+ percent + "%");
			startOrStop.setText(R.string.begin);
			startOrStop.setBackgroundResource(R.drawable.app_start_select);
		}
		startOrStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startOrStop(bean);
			}
		});
		convertView.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteDialog(bean);
			}
		});
		return convertView;
	}

	private void startOrStop(DownloadBean bean) {
		if (!FileUtil.IsCanUseSdCard()) {
			// Message 3 tells the owning screen that the card can't be used.
			handler.sendEmptyMessage(3);
			return;
		}
		DownLoadThreadManger threads = downLoadManger.getDownLoadThreadManger();
		if (bean.getDownLoadType() == DownloadBean.FINISHED) {
			String path = sdcardPath + bean.getFileBean().getFileName();
			// A finished mission whose file is gone shows a not-found toast instead of starting an
			// install.
			if (new File(path).exists()) {
				context.startActivity(DownLoadManger.getApkFileIntent(path));
			} else {
				ToastUtil.show(context, R.string.notFind);
			}
		} else if (threads.isDownloading(bean)) {
			threads.stopDownLoadMission(bean);
		} else {
			// On resume the notification is registered before the thread is started.
			downLoadManger.getDownloadNotitySimpleManager().addNotityMission(bean);
			threads.addDownLoadMission(bean);
		}
		// Redraws right away so the button shows its new label.
		notifyDataSetChanged();
	}

	private void showDeleteDialog(final DownloadBean bean) {
		final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
		dialog.setContentView(R.layout.delete_dialog);
		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox);
		dialog.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mission is stopped first, before its database row and file are removed.
				downLoadManger.getDownLoadThreadManger().stopDownLoadMission(bean);
				DBReq.getInstence(context).delectDownloadMission(bean);
				// an unfinished temp file is of no use without its mission
				if (checkBox.isChecked() || bean.getDownLoadType() != DownloadBean.FINISHED) {
					downLoadManger.delectFile(bean);
				}
				dialog.dismiss();
				// Message 2 tells the owner that a mission was removed.
				handler.sendEmptyMessage(2);
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
