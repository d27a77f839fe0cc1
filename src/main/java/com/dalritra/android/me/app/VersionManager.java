/*
 * Checks for a newer client version: checkNewVersion posts to the getVersion URL off the UI
 * thread, maps the reply into a VersionBean, then switches to the UI thread and gives each
 * registered listener one of its three callbacks. The listener list is shared between threads and
 * guarded by locking on the list itself.
 */
package com.dalritra.android.me.app;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the server for a newer client version and tells the listeners on the UI thread: newer
 * than this app's versionCode, not newer, or the request failed.
 */
public class VersionManager {

	public interface LastVersion {
		void notLastVersion(VersionBean versionBean);

		void isLastVersion();

		void networkFail(String message);
	}

	private final UltraMeApplication mApp;
	/**
	 * Locked on itself in every access, since listeners may be added or removed from any thread
	 * while a result is being delivered.
	 */
	private final List<LastVersion> listeners = new ArrayList<LastVersion>();

	public VersionManager(UltraMeApplication app) {
		this.mApp = app;
	}

	public void setOnLastVersion(LastVersion listener) {
		synchronized (listeners) {
			// A listener registered twice is kept once, so it hears each check only once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(LastVersion listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/** Posts os=android to getVersion on the worker thread. */
	public void checkNewVersion() {
		mApp.runOnOtherThread(new Runnable() {
			@Override
			public void run() {
				// Stays null if the request or the parse throws; error then holds the exception
				// message, which may itself be null.
				VersionBean bean = null;
				String error = null;
				try {
					String json = HttpUtil.postMsg("os=android",
							MeContants.getVersionUrl(MeContants.meServerIp + ":" + MeContants.httpServerPort));
					bean = JsonUtil.getObject(json, VersionBean.class);
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getMessage();
				}
				final VersionBean result = bean;
				final String message = error;
				mApp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LastVersion[] copy;
						synchronized (listeners) {
							// A snapshot taken under the lock, so callbacks run without holding it
							// and a listener may remove itself during its callback.
							copy = listeners.toArray(new LastVersion[listeners.size()]);
						}
						for (LastVersion listener : copy) {
							// Any null result, for whatever reason, is reported as networkFail
							// with the caught message, or null if nothing was thrown.
							if (result == null) {
								listener.networkFail(message);
							} else if (result.getV() > mApp.getVersionCode()) {
								listener.notLastVersion(result);
							} else {
								listener.isLastVersion();
							}
						}
					}
				});
			}
		});
	}
}
