/*
 * Shows one custom RemoteViews notification per download and refreshes it from download-listener
 * callbacks. Four parallel lists share an index: the notification, its views, its ID and the
 * tracked DownloadBean, all appended together in addNotityMission. Callbacks copy size, state and
 * range into the tracked bean matched by URL. A Timer, started on each thread start, posts a
 * message every 500 ms, and the Handler walks all entries to redraw progress, text and flags. Once
 * no tracked bean is in state 1 the timer task is cancelled, so terminal callbacks post one redraw
 * of their own before that check.
 */
package com.lornerex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.lornerex.Interface.DownloadInterface;
import com.lornerex.R;
import com.lornerex.bean.DownloadBean;
import com.lornerex.thread.DownLoadThreadManger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadNotityManager implements
		DownloadInterface.OnDownloadListener {
	/**
	 * The timer posts a literal 1, which equals this value, so removeMessages(REFLASHLISTVIEW)
	 * also clears refreshes queued by the timer.
	 */
	private final int REFLASHLISTVIEW = 1;
	private Context mContext;

	private NotificationManager notificationManager;

	private ArrayList<Notification> notificationList;
	private ArrayList<RemoteViews> remoteViewsList;
	private ArrayList<Integer> notificationIDList;
	private ArrayList<DownloadBean> downloadBeanList;

	private Handler handler;

	private Timer timer;
	// 定时器要执行的任务
	private TimerTask task;

	public DownloadNotityManager(Context context) {
		// The no-argument Handler binds to the constructing thread's Looper, so this constructor
		// must run on a thread with a Looper, and every redraw runs on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Index i must address the same download in all four lists; appending to them out
				// of step would pair views and IDs with the wrong bean.
				for (int i = 0; i < downloadBeanList.size(); i++) {
					RemoteViews remoteViews = remoteViewsList.get(i);
					Notification notification = notificationList.get(i);
					int notificationID = notificationIDList.get(i);
					DownloadBean currentDownloadBean = downloadBeanList.get(i);
					int oldFlags = notification.flags;
					// Used as a percentage out of 100. The bar gets the truncated int, so 42.7
					// shows a bar at 42 while the text reads 42.7%.
					double progress = DownLoadThreadManger
							.getProgress(currentDownloadBean.getRange(),
									currentDownloadBean.getFileSize());

					switch (currentDownloadBean.getDownLoadType()) {
					// 正在
					case 1:
						remoteViews.setProgressBar(R.id.progressBar, 100,
								(int) progress, false);
						reSetRemoteViewText(remoteViews, mContext.getResources()
								.getString(R.string.downloaded) + progress + "%",
								mContext.getResources().getString(R.string.stop));
						// Flags are assigned rather than OR'd. A running download cannot be swiped
						// away; every other handled state lets a tap dismiss it.
						notification.flags = Notification.FLAG_NO_CLEAR;						
						break;
					// 完成
					case 2:
						remoteViews.setProgressBar(R.id.progressBar, 100,
								(int) progress, false);
						reSetRemoteViewText(remoteViews, mContext.getResources()
								.getString(R.string.downloadSuccess),
								mContext.getResources().getString(R.string.see));
						notification.flags = Notification.FLAG_AUTO_CANCEL;						
						break;

					// 出错
					case 3:
						// Error and pause leave the bar at its last value and only change the text
						// and the button label.
						reSetRemoteViewText(remoteViews, mContext.getResources()
								.getString(R.string.downloadFail)
								+ progress + "%",
								mContext.getResources().getString(R.string.begin));
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						break;

					// 暂停
					case 4:
						reSetRemoteViewText(remoteViews, mContext.getResources()
								.getString(R.string.pauseAndDownloaded)
								+ progress + "%",
								mContext.getResources().getString(R.string.begin));
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						break;

					// An unknown state leaves views and flags untouched; the entry is still
					// re-posted unless its flags are AUTO_CANCEL.
					default:
						break;
					}

					// A state change posts once. For example, a running entry (NO_CLEAR) that
					// finishes becomes AUTO_CANCEL and is notified. Later ticks see AUTO_CANCEL
					// both before and after and skip it, so a dismissed notification is not posted
					// again.
					if (oldFlags == Notification.FLAG_AUTO_CANCEL
							&& notification.flags == oldFlags) {
						continue;
					}
					notification.contentView = remoteViews;
					notificationManager.notify(notificationID, notification);

				}

			}

		};
		// Setting the context after the Handler is created works because the Handler reads
		// mContext only when a message arrives.
		mContext = context;
		init();
	}

	private void reSetRemoteViewText(RemoteViews remoteViews,
			String progressTVString, String button) {
		remoteViews.setTextViewText(R.id.progressTv, progressTVString);
		remoteViews.setTextViewText(R.id.start_or_stop_btn, button);
	}

	private void init() {
		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationList = new ArrayList<Notification>();
		remoteViewsList = new ArrayList<RemoteViews>();
		notificationIDList = new ArrayList<Integer>();
		downloadBeanList = new ArrayList<DownloadBean>();
		// One Timer serves the manager's whole life; only its tasks are replaced and cancelled.
		timer = new Timer();
	}

	// 添加通知栏下载项
	public void addNotityMission(DownloadBean downloadBean) {
		// A second bean with an already tracked URL is ignored, so the first bean stays the object
		// that callbacks update.
		if (!checkNotityExist(downloadBean)) {          					
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = mContext.getResources().getString(R.string.downloading);
			RemoteViews remoteViews = new RemoteViews(
					mContext.getPackageName(), R.layout.down_notification);

			// 通知标题上的icon
			 remoteViews.setImageViewResource(R.id.IconIV, R.drawable.ic_launcher);
			// 监听的pendingIntent
			PendingIntent pendingintent = PendingIntent.getActivity(mContext,
					0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			// 通知使用自定义的RemoteViews显示
			notification.contentView = remoteViews;
			// 点击通知会触发的intent
			notification.contentIntent = pendingintent;
			// Starts as non-clearable; the Handler later overwrites the flags according to the
			// download state.
			notification.flags |= Notification.FLAG_NO_CLEAR;    //通知无法删除
			// id为当前时间的毫秒数
			int notificationID = (int) System.currentTimeMillis();
			// The ID, cut from the millisecond clock to an int, is also the broadcast request
			// code. Items with different IDs therefore get separate button PendingIntents, instead
			// of FLAG_UPDATE_CURRENT overwriting another item's extras.
			notificationList.add(notification);
			remoteViewsList.add(remoteViews);
			notificationIDList.add(notificationID);
			downloadBeanList.add(downloadBean);
			// 发送广播的intent，当点击通知按钮时，接受的广播
			Intent btIntent = new Intent("com.dalritra.android.me.DownLoad");
			// 传递的数据，用于识别通知
			btIntent.putExtra("DownloadBean", downloadBean);
			// 发送广播的PendingIntent
			PendingIntent btPendingIntent = PendingIntent.getBroadcast(
					mContext, notificationID, btIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// 点击通知栏开始暂停按钮的响应广播
			remoteViews.setOnClickPendingIntent(R.id.start_or_stop_btn,
					btPendingIntent);
		}
	}

	// 开启一个定时任务，刷新下载通知栏
	private void startTimer() {

		// Cancels the previous task so that repeated thread starts leave only one 500 ms refresh
		// running.
		if (task != null) {
			task.cancel();
		}
		// 创建一个新的计时器任务。
		task = new TimerTask() {
			// Runs on the Timer thread; posting to the Handler moves the redraw onto the Handler's
			// Looper thread.
			@Override
			public void run() {
				// 需要做的事:发送消息
				handler.sendEmptyMessage(1);
			}
		};
		// 立即执行，之后每隔500毫秒执行1次task
		timer.schedule(task, 0, 500);
	}

	/**
	 * Can be called repeatedly; nulling the task leaves startTimer nothing to cancel next time.
	 */
	public void cancelTimerTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * Drops any queued redraw before cancelling all notifications, so a pending tick does not
	 * re-post one. The tracking lists are kept.
	 */
	public void destoryNotity() {
		cancelTimerTask();
		handler.removeMessages(REFLASHLISTVIEW);
		notificationManager.cancelAll();
	}

	/**
	 * Linear search comparing URLs; returns null when no tracked bean has that URL.
	 */
	public DownloadBean getCurrentDownloadBean(DownloadBean tmpDownloadBean) {
		DownloadBean downloadBean;
		for (int i = 0; i < downloadBeanList.size(); i++) {
			downloadBean = downloadBeanList.get(i);
			if (downloadBean.getUrl().equals(tmpDownloadBean.getUrl())) {
				return downloadBean;
			}
		}
		return null;

	}

	/**
	 * Events for URLs without a notification entry are ignored.
	 */
	private void setCurrentDownloadBeanData(DownloadBean tmpDownloadBean) {
		DownloadBean downloadBean = getCurrentDownloadBean(tmpDownloadBean);
		if (downloadBean != null) {
			downloadBean.setFileSize(tmpDownloadBean.getFileSize());
			downloadBean.setDownLoadType(tmpDownloadBean.getDownLoadType());
			downloadBean.setRange(tmpDownloadBean.getRange());
		}

	}

	/**
	 * Runs after the state copy, so the bean that just stopped counts; the timer stops once no
	 * tracked bean is type 1.
	 */
	private void checkAllThreadFinish() {
		if (!DownLoadManger.checkDownloadingExist(downloadBeanList)) {
			cancelTimerTask();
		}
	}

	public boolean checkNotityExist(DownloadBean downloadBean) {
		boolean exist = false;
		for (int i = 0; i < downloadBeanList.size(); i++) {
			if (downloadBeanList.get(i).getUrl().equals(downloadBean.getUrl())) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Restarts the 500 ms refresh on every thread start.
	 */
	@Override
	public void onDownloadThreadStart(DownloadBean tmpDownloadBean) {
		startTimer();
	}

	@Override
	public void onFirstDownload(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
	}

	/**
	 * Only updates the tracked bean; the next timer tick draws the new progress.
	 */
	@Override
	public void onDownload(DownloadBean tmpDownloadBean, String showString) {
		setCurrentDownloadBeanData(tmpDownloadBean);
	}

	/**
	 * Forces a redraw now, so the final state shows even if the check below cancels the timer.
	 */
	@Override
	public void onFinished(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
		checkAllThreadFinish();
	}

	/**
	 * Same sequence as onFinished: store the state, redraw once, then maybe stop the timer.
	 */
	@Override
	public void onStop(DownloadBean tmpDownloadBean) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
		checkAllThreadFinish();
	}

	/**
	 * Stores the error state and redraws once; the message text is not shown.
	 */
	@Override
	public void OnError(DownloadBean tmpDownloadBean, String errorMsg) {
		setCurrentDownloadBeanData(tmpDownloadBean);
		handler.sendEmptyMessage(REFLASHLISTVIEW);
		checkAllThreadFinish();
	}

}
