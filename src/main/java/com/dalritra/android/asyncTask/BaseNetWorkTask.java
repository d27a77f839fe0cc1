package com.dalritra.android.asyncTask;

import android.content.Context;

import java.util.HashMap;

/**
 * A reusable network request whose URL, parameters and headers come from its listener, which also
 * gets the result.
 */
public abstract class BaseNetWorkTask {

	/**
	 * Describes one request and receives its result; every callback runs on the UI thread.
	 */
	public interface NetWorkTaskListener {
		void showLoadingDialog();

		void disMissLoadingDialog();

		/** data: the raw reply body. */
		void loadSuccess(byte[] data, String loadTag, String requestTag);

		void loadFaild(String errorInfor);

		/** True to sign the request (a "sig" parameter over the others). */
		boolean isSig();

		String getUrl();

		HashMap<String, Object> getLoadParams();

		HashMap<String, Object> getLoadMoreParms();

		/** Request headers; may be null. */
		HashMap<String, String> getHeaders();
	}

	protected final Context mContext;
	protected NetWorkTaskListener mListener;

	protected BaseNetWorkTask(Context context, NetWorkTaskListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	/** The listener for the requests started from now on. */
	public void setOnNetWorkTaskListener(NetWorkTaskListener listener) {
		this.mListener = listener;
	}
}
