/*
 * Keeps a list of download entries, one per URL, and shows their progress in a single status-bar
 * notification. Entries are registered with addNotityMission. Each listener callback copies the
 * reported file size, download type and range onto the registered entry with the same URL, and
 * reports for unregistered URLs are dropped. Start, finish, stop and error callbacks then post a
 * message whose handler recounts the entries and re-posts the notification.
 */
package com.lornerex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lornerex.Interface.DownloadInterface;
import com.lornerex.R;
import com.lornerex.activity.DownLoadManagerActivity;
import com.lornerex.bean.DownloadBean;

import java.util.ArrayList;

/**
 * 下载的状态栏提示
 * 
 */
public class DownloadNotitySimpleManager implements
		DownloadInterface.OnDownloadListener {

	/**
	 * Registered entries, at most one per URL; the beans stored here are updated in place by the
	 * listener callbacks.
	 */
	private ArrayList<DownloadBean> downloadBeanList;
	private final int REFLASHLISTVIEW = 1;
	/**
	 * Fixed notification ID, so each refresh replaces the same status-bar entry instead of adding
	 * a new one.
	 */
	private final int NOTIFY_ID = 3;
	private Notification notification;
	private Context mContext;
	private NotificationManager notificationManager;
	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
	 * this manager, whatever thread sends the message. The message code is not checked.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Intent intent = new Intent(mContext,
					DownLoadManagerActivity.class);
			// Tapping the notification opens the download manager screen.
			PendingIntent contentItent = PendingIntent.getActivity(mContext, 0,
					intent, 0);
			notification.setLatestEventInfo(
					mContext,
					mContext.getResources().getString(
							R.string.ME_Download_Manager), getDownLoadInfo(),
					contentItent);
			notificationManager.notify(NOTIFY_ID, notification);

		};
	};
	
	private String getDownLoadInfo() {
		int downloading = 0;// 正在下载的
		int downloadError = 0;// 下载失败的
		int downloadSuccess = 0;// 下载成功的
		int downLoadStop = 0;// 下载停止的
		for (int i = 0; i < downloadBeanList.size(); i++) {
			DownloadBean currentDownloadBean = downloadBeanList.get(i);
			switch (currentDownloadBean.getDownLoadType()) {
			case 1://下载中
				downloading++;
				break;
			case 2:// 下载成功
				downloadSuccess++;
				break;
			case 3://下载出错
				downloadError++;
				break;
			case 4://下载终止
				downLoadStop++;
				break;
			}
		}
		// Only the in-progress and succeeded counts reach the text. With two entries of type 1 and
		// one of type 2 it reads "2", the downloads string, "1", the completed string. Types
		// outside 1 to 4 are counted nowhere.
		return new StringBuilder().append(downloading).append(mContext.getResources().getString(R.string.downloads)).append(downloadSuccess)
				.append(mContext.getResources().getString(R.string.completed)).toString();
	}

	public DownloadNotitySimpleManager(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadBeanList = new ArrayList<DownloadBean>();
		notification = new Notification(R.drawable.ic_launcher, mContext.getResources().getString(
				R.string.ME_Download_Manager), System.currentTimeMillis());
		// Placeholder content intent with an empty Intent; the handler replaces it before the
		// notification is first posted.
		PendingIntent pendingintent = PendingIntent.getActivity(mContext, 0,
				new Intent(), 0);
		notification.contentIntent = pendingintent;
	}

	/**
	 * 添加下载任务
	 * 
	 * @param downloadBean
	 */
	public void addNotityMission(DownloadBean downloadBean) {
		// Duplicate URLs are ignored, so the first bean registered for a URL stays the one that
		// callbacks update.
		if (!checkNotityExist(downloadBean)) {
			downloadBeanList.add(downloadBean);
		}
	}
	
	/**
	 * 获取当前应用信息
	 * @param tmpDownloadBean
	 */
	public DownloadBean getCurrentDownloadBean(DownloadBean tmpDownloadBean) {
		DownloadBean  db=null;
		for (int i = 0; i < downloadBeanList.size(); i++) {
			db = downloadBeanList.get(i);
			// Calls equals on each stored entry's URL, so a stored entry with a null URL throws.
			// Returns the first match, or null.
			if (db.getUrl().equals(tmpDownloadBean.getUrl())) {
				return db;
			}
		}
		return null;
	}

	/**
	 * 设置当前url下载任务信息的改变
	 * @param tmpDownloadBean
	 */
	private void setCurrentDownloadBeanData(DownloadBean tmpDownloadBean) {
		DownloadBean  db = getCurrentDownloadBean(tmpDownloadBean);
		// Copies fields rather than replacing the list element, so anyone holding the registered
		// bean sees the new state.
		if(db!=null){
			db.setFileSize(tmpDownloadBean.getFileSize());
			db.setDownLoadType(tmpDownloadBean.getDownLoadType());
			db.setRange(tmpDownloadBean.getRange());
		}
	}

	/**
	 * 检测通知任务是否存在
	 * 
	 * @param downloadBean
	 */
	public boolean checkNotityExist(DownloadBean downloadBean) {
		boolean isExist = false;
		for (int i = 0; i < downloadBeanList.size(); i++) {
			if (downloadBeanList.get(i).getUrl().equals(downloadBean.getUrl())) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	@Override
	public void onDownloadThreadStart(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
	}

	@Override
	public void onFirstDownload(DownloadBean tmpDownloadBean) {
		// No refresh is posted here or on progress, so the text changes only on start, finish,
		// stop or error.
		setCurrentDownloadBeanData(tmpDownloadBean);
	}

	@Override
	public void onDownload(DownloadBean tmpDownloadBean, String length) {
		setCurrentDownloadBeanData(tmpDownloadBean);
	}

	@Override
	public void onFinished(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
	}

	@Override
	public void onStop(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
	}

	@Override
	public void OnError(DownloadBean tmpDownloadBean,String errorMessage) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
	}

}
