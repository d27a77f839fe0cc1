package com.dalritra.android.me.app;

import java.util.Vector;

/**
 * Fans out package install/remove events (fed by AppPackageBroadcast) to the registered watchers.
 */
public class AppPackage {

	private static final Vector<AppPackageWatcher> watchers = new Vector<AppPackageWatcher>();

	public static void addWatcher(AppPackageWatcher watcher) {
		if (!watchers.contains(watcher)) {
			watchers.add(watcher);
		}
	}

	public static void removeWatcher(AppPackageWatcher watcher) {
		watchers.remove(watcher);
	}

	/** Copy of the watchers, so a watcher may unregister while being told. */
	static AppPackageWatcher[] getWatchers() {
		return watchers.toArray(new AppPackageWatcher[0]);
	}

	public interface AppPackageWatcher {
		void onPackageAdded(String pkgName);

		void onPackageRemoved(String pkgName);

		void onPackageChanged(String pkgName);

		void onPackageReplaced(String pkgName);

		void onPackageRestart(String pkgName);

		void onPackageInstall(String pkgName);
	}
}
