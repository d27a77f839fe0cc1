package com.dalritra.android.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalritra.android.me.core.R;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.HttpUtil2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the listener's request on a background thread: showLoadingDialog, then loadSuccess with
 * the reply body (loadTag "get"/"post", requestTag the URL) or loadFaild, then
 * disMissLoadingDialog, all on the UI thread. Each call uses the listener set at that moment, so
 * one task can be reused while an earlier request still runs.
 */
public class NetWorkTask extends BaseNetWorkTask {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final Handler UI = new Handler(Looper.getMainLooper());

	public NetWorkTask(Context context) {
		super(context, null);
	}

	public NetWorkTask(Context context, NetWorkTaskListener listener) {
		super(context, listener);
	}

	/** GET of getUrl() with getLoadParams() as the query. */
	public void get() {
		start("get");
	}

	/** POST of getLoadParams() as an url-encoded form to getUrl(). */
	public void post() {
		start("post");
	}

	private void start(final String method) {
		final NetWorkTaskListener l = mListener;
		if (l == null) {
			return;
		}
		onUi(new Runnable() {
			public void run() {
				l.showLoadingDialog();
			}
		});
		POOL.execute(new Runnable() {
			public void run() {
				String url = l.getUrl();
				byte[] reply = null;
				String error = null;
				try {
					HashMap<String, String> form = new HashMap<String, String>();
					Map<String, Object> params = l.getLoadParams();
					if (params != null) {
						for (Map.Entry<String, Object> e : params.entrySet()) {
							form.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
						}
					}
					if (l.isSig()) {
						form.put("sig", HttpUtil2.getSign(form));
					}
					String data = HttpUtil.getData(form);
					if ("get".equals(method)) {
						String full = data.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + data;
						reply = HttpUtil.request(full, "GET", null, l.getHeaders());
					} else {
						reply = HttpUtil.request(url, "POST", data, l.getHeaders());
					}
					if (reply == null) {
						error = mContext.getString(R.string.netFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = mContext.getString(R.string.netFail);
				}
				final byte[] body = reply;
				final String fail = error;
				final String requestTag = url;
				onUi(new Runnable() {
					public void run() {
						try {
							if (fail == null) {
								l.loadSuccess(body, method, requestTag);
							} else {
								l.loadFaild(fail);
							}
						} finally {
							l.disMissLoadingDialog();
						}
					}
				});
			}
		});
	}

	private static void onUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			UI.post(r);
		}
	}
}
