package com.lornerex.Interface;

import com.lornerex.bean.DownloadBean;

/**
 * Download events of DownLoadThreadManger. The callbacks come from the download threads; the bean
 * carries the current type, size and bytes done.
 */
public interface DownloadInterface {

	interface OnDownloadListener {

		/** The thread has started (type 1). */
		void onDownloadThreadStart(DownloadBean downloadBean);

		/** The server answered and the whole size is known. */
		void onFirstDownload(DownloadBean downloadBean);

		/** More bytes arrived; progress is the percentage as text, e.g. "42". */
		void onDownload(DownloadBean downloadBean, String progress);

		/** The file is complete and renamed to its .apk name (type 2). */
		void onFinished(DownloadBean downloadBean);

		/** Stopped by the user (type 4). */
		void onStop(DownloadBean downloadBean);

		/** Failed (type 3) with the reason. */
		void OnError(DownloadBean downloadBean, String errorMessage);
	}
}
