/*
 * Clears the app's stored data on a background task and reports start, end or failure to an
 * optional listener. startCleanCache hands the work to mApp.runOnOtherThread, where it notifies
 * start, clears the database through MeDbReq, then clears the cache through
 * CacheUtil.removeAllCache, and finally notifies end. Each notification is posted through
 * mApp.runOnUiThread using one of three runnables that are built once. Each runnable reads the
 * listener only when it runs, so the listener in place at that moment is the one that gets called.
 */
package com.dalritra.android.me.app;

import android.util.Log;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.util.CacheUtil;

public class AppCacheCleanUtil {

	private UltraMeApplication mApp;

	public AppCacheCleanUtil(UltraMeApplication app) {
		this.mApp = app;
	}

	public interface CacheCleanListener {
		void stratClean();

		void endClean();

		void cleanError();
	}

	/**
	 * The listener is looked up when the runnable runs, not when it is posted. If it is null at
	 * that point, the callback is skipped without error.
	 */
	Runnable startCleanRunnable = new Runnable() {
		@Override
		public void run() {
			CacheCleanListener listener = getCacheCleanListener();
			if (listener != null) {
				listener.stratClean();
			}
		}
	};

	Runnable endCleanRunnable = new Runnable() {
		@Override
		public void run() {
			CacheCleanListener listener = getCacheCleanListener();
			if (listener != null) {
				listener.endClean();
			}
		}
	};

	Runnable cleanErrorRunnable = new Runnable() {
		@Override
		public void run() {
			CacheCleanListener listener = getCacheCleanListener();
			if (listener != null) {
				listener.cleanError();
			}
		}
	};

	private void notifyStartClean() {
		DebugUtil.e("AppCacheCleanUtil notifyStartClean");
		mApp.runOnUiThread(startCleanRunnable);
	}

	private void notifyCleanError() {
		DebugUtil.e("AppCacheCleanUtil notifyCleanError");
		mApp.runOnUiThread(cleanErrorRunnable);
	}

	private void notifyEndClean() {
		DebugUtil.e("AppCacheCleanUtil notifyEndClean");
		mApp.runOnUiThread(endCleanRunnable);
	}

	/**
	 * Returns as soon as the task is handed off. The steps run in a fixed order: start, database,
	 * cache, end. If cleanMeDb throws, cleanMeCache is skipped, and the error callback is posted
	 * in place of the end callback. The start callback has already been posted by then.
	 */
	public void startCleanCache() {
		DebugUtil.e("AppCacheCleanUtil startCleanCache");
		mApp.runOnOtherThread(new Runnable() {
			@Override
			public void run() {
				try {
					notifyStartClean();
					Log.i("gwy", "清除缓存 000000");
					cleanMeDb();
					Log.i("gwy", "清除缓存 111111");
					cleanMeCache();
					Log.i("gwy", "清除缓存 2222222");
					notifyEndClean();
					Log.i("gwy", "清除缓存 333333");
				} catch (Exception e) {
					notifyCleanError();
					Log.i("gwy", "清除缓存 e=" + e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	private void cheanEutDb() {
		DebugUtil.e("AppCacheCleanUtil cheanEutDb");
		MeDbReq.getInstence(null).clean();
	}

	private void cleanMeDb() {
		DebugUtil.e("AppCacheCleanUtil cleanMeDb");
		MeDbReq.getInstence(null).clean();
	}

	private void cleanEutCache() {
		DebugUtil.e("AppCacheCleanUtil cleanEutCache");
		CacheUtil.removeEutCache();
	}

	private void cleanMeCache() {
		DebugUtil.e("AppCacheCleanUtil cleanMeCache");
		CacheUtil.removeAllCache();
	}

	/**
	 * This is null until setCacheCleanListener is called. While it is null, every notification is
	 * dropped.
	 */
	private CacheCleanListener cacheCleanListener;

	public CacheCleanListener getCacheCleanListener() {
		return cacheCleanListener;
	}

	public void setCacheCleanListener(CacheCleanListener cacheCleanListener) {
		this.cacheCleanListener = cacheCleanListener;
	}

}
