package com.dalritra.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Badge notices: a screen reports a count under an id (a main-screen tab's layoutId) and every
 * watcher gets it on the UI thread.
 */
public class NoticeUtil {

	public interface NoticeWatcher {
		void onNoticeReceive(int id, Object data);
	}

	private static final List<NoticeWatcher> watchers = new ArrayList<NoticeWatcher>();

	public static void addWatcher(NoticeWatcher watcher) {
		synchronized (watchers) {
			if (!watchers.contains(watcher)) {
				watchers.add(watcher);
			}
		}
	}

	public static void removeWatcher(NoticeWatcher watcher) {
		synchronized (watchers) {
			watchers.remove(watcher);
		}
	}

	public static void notice(final int id, final Object data) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(id, data);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(id, data);
				}
			});
		}
	}

	private static void deliver(int id, Object data) {
		NoticeWatcher[] copy;
		synchronized (watchers) {
			copy = watchers.toArray(new NoticeWatcher[watchers.size()]);
		}
		for (NoticeWatcher watcher : copy) {
			watcher.onNoticeReceive(id, data);
		}
	}
}
