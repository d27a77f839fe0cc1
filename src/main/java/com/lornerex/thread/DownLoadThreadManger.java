/*
 * The missions map, keyed by url, is the only record of running downloads: addDownLoadMission puts
 * into it, Mission.end removes from it and isDownloading reads it. Each Mission runs on its own
 * thread and calls the listeners from that thread, not from the UI thread. Stopping is
 * cooperative: a volatile flag checked before each read. The bean's state is written to DBReq
 * through save() at start, after the reply headers, at most every 500 ms while reading, and at the
 * end.
 */
package com.lornerex.thread;

import android.content.Context;
import android.util.Log;

import com.lornerex.Interface.DownloadInterface;
import com.lornerex.bean.DownloadBean;
import com.lornerex.db.DBReq;
import com.lornerex.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the store's downloads, one thread per url. A mission GETs its url into the temp file at
 * savePath, resuming with "Range: bytes=<done>-" when the temp file already holds bytes, keeps
 * type/size/bytes done in DBReq, and when complete renames the file to
 * AppConstants.SDCARDPATH + fileName (type 2). Every registered listener hears each event.
 */
public class DownLoadThreadManger {

	private static final String TAG = "DownLoadThreadManger";

	private final Context mContext;
	/**
	 * Copy-on-write lets mission threads iterate the listeners while others are added or removed
	 * on other threads.
	 */
	private final List<DownloadInterface.OnDownloadListener> listeners = new CopyOnWriteArrayList<DownloadInterface.OnDownloadListener>();
	/**
	 * A concurrent map, since missions remove their own entries from worker threads.
	 */
	private final Map<String, Mission> missions = new ConcurrentHashMap<String, Mission>();

	public DownLoadThreadManger(Context context) {
		mContext = context;
	}

	/** Adds a listener (once). */
	public void setOnDownloadListener(DownloadInterface.OnDownloadListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeDownloadListener(DownloadInterface.OnDownloadListener listener) {
		listeners.remove(listener);
	}

	/** Starts (or resumes) the mission unless a thread for its url already runs. */
	public synchronized void addDownLoadMission(DownloadBean bean) {
		// synchronized makes the check and the put one step for callers of this method; a second
		// add for the same url is silently ignored.
		if (missions.containsKey(bean.getUrl())) {
			return;
		}
		Mission mission = new Mission(bean);
		missions.put(bean.getUrl(), mission);
		mission.start();
	}

	/** Asks the running mission for this url to stop; it then reports onStop (type 4). */
	public void stopDownLoadMission(DownloadBean bean) {
		Mission mission = missions.get(bean.getUrl());
		if (mission != null) {
			// Only sets the flag; the mission sees it before its next read, and if it is set
			// during connecting, the loop exits at once.
			mission.stopped = true;
		}
	}

	public boolean isDownloading(DownloadBean bean) {
		return missions.containsKey(bean.getUrl());
	}

	/** Bytes done as a percentage (0..100) of the whole size; 0 while the size is unknown. */
	public static double getProgress(long range, long fileSize) {
		// Example: 5,000,000 of 20,000,000 bytes gives 25.0; a range beyond the size gives 100.
		if (fileSize <= 0) {
			return 0;
		}
		return Math.min(100d, range * 100d / fileSize);
	}

	private class Mission extends Thread {

		private final DownloadBean bean;
		/**
		 * volatile so that a write from the calling thread is seen by the reading loop.
		 */
		private volatile boolean stopped;

		Mission(DownloadBean bean) {
			this.bean = bean;
		}

		private void save() {
			DBReq.getInstence(mContext).updateDownloadBean(bean);
		}

		/** Ends the mission with type 2, 3 or 4 and tells the listeners. */
		private void end(int type, String error) {
			// Removed first, so isDownloading is already false and the url can be added again by
			// the time listeners hear.
			missions.remove(bean.getUrl());
			bean.setDownLoadType(type);
			save();
			for (DownloadInterface.OnDownloadListener l : listeners) {
				if (type == DownloadBean.FINISHED) {
					l.onFinished(bean);
				} else if (type == DownloadBean.STOPPED) {
					l.onStop(bean);
				} else {
					l.OnError(bean, error);
				}
			}
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				bean.setDownLoadType(DownloadBean.DOWNLOADING);
				save();
				for (DownloadInterface.OnDownloadListener l : listeners) {
					l.onDownloadThreadStart(bean);
				}
				File tmp = new File(bean.getSavePath());
				tmp.getParentFile().mkdirs();
				// The resume point is the temp file's length, not the bean's saved range, so bytes
				// written after the last save still count.
				long range = tmp.exists() ? tmp.length() : 0;
				conn = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				if (range > 0) {
					conn.setRequestProperty("Range", "bytes=" + range + "-");
				}
				int code = conn.getResponseCode();
				// 416 with the whole known size already on disk means the file is complete; it is
				// moved into place without downloading.
				if (code == 416 && range > 0 && range == bean.getFileSize()) {
					finish(tmp);
					return;
				}
				// 200 means the server ignored Range and sends the whole file, so range goes back
				// to 0 and the temp file is overwritten; 206 keeps the resume point.
				if (code == HttpURLConnection.HTTP_OK) {
					range = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code);
				}
				int length = conn.getContentLength();
				bean.setRange(range);
				// Example: resuming at 1,000,000 with Content-Length 4,000,000 stores 5,000,000;
				// an unknown length stores 0, which getProgress reports as 0.
				bean.setFileSize(length < 0 ? 0 : range + length);
				save();
				for (DownloadInterface.OnDownloadListener l : listeners) {
					l.onFirstDownload(bean);
				}
				InputStream in = conn.getInputStream();
				// Appends only when resuming.
				OutputStream out = new FileOutputStream(tmp, range > 0);
				try {
					byte[] buf = new byte[8192];
					long last = 0;
					for (int n; !stopped && (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						range += n;
						bean.setRange(range);
						long now = System.currentTimeMillis();
						// last starts at 0, so the first chunk reports at once; after that, saves
						// and progress events come at most every 500 ms.
						if (now - last >= 500) {
							last = now;
							save();
							// Progress goes out as a whole-number string, cut down rather than
							// rounded.
							String progress = String.valueOf((int) getProgress(range, bean.getFileSize()));
							for (DownloadInterface.OnDownloadListener l : listeners) {
								l.onDownload(bean, progress);
							}
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (stopped) {
					end(DownloadBean.STOPPED, null);
				} else if (bean.getFileSize() > 0 && range < bean.getFileSize()) {
					throw new IOException("connection closed at " + range + " of " + bean.getFileSize());
				} else {
					// When the size was unknown, it becomes the bytes actually read.
					bean.setFileSize(range);
					finish(tmp);
				}
			} catch (Exception e) {
				Log.e(TAG, "download " + bean.getUrl(), e);
				// String.valueOf turns a null message into the text "null".
				end(DownloadBean.ERROR, String.valueOf(e.getMessage()));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void finish(File tmp) throws IOException {
			// Any file already at the target name is deleted first; a failed rename throws and,
			// since finish is only called inside run's try, ends as ERROR.
			File apk = new File(AppConstants.SDCARDPATH + bean.getFileBean().getFileName());
			apk.delete();
			if (!tmp.renameTo(apk)) {
				throw new IOException("cannot rename " + tmp + " to " + apk);
			}
			end(DownloadBean.FINISHED, null);
		}
	}
}
