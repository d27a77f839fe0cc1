/*
 * Keeps one receiver registered for the system's six package events and forwards each event to
 * every watcher AppPackage holds. startListen and stopListen share the static receiver and the
 * context it was registered with, both under the class lock.
 */
package com.dalritra.android.me.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalritra.android.debug.DebugUtil;

/**
 * Receiver registered while the app runs: turns the system's package broadcasts into AppPackage
 * watcher calls.
 */
public class AppPackageBroadcast extends BroadcastReceiver {

	private static AppPackageBroadcast receiver;
	/**
	 * Unregistering goes through the context that registered the receiver, so that context is kept
	 * with it.
	 */
	private static Context registeredWith;

	public static synchronized void startListen(Context context) {
		// Registered once per context (a receiver of another, earlier context is not kept).
		if (receiver != null && registeredWith == context) {
			return;
		}
		// A different context replaces the old registration, removing it first so only one
		// receiver delivers events.
		if (receiver != null) {
			registeredWith.unregisterReceiver(receiver);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		// Package broadcasts carry a package: URI; a filter with no data scheme would match none
		// of them.
		filter.addDataScheme("package");
		receiver = new AppPackageBroadcast();
		registeredWith = context;
		context.registerReceiver(receiver, filter);
	}

	/** Unregisters from the context that registered the receiver. */
	public static synchronized void stopListen(Context context) {
		// With no receiver there is nothing to unregister, so repeated calls do nothing.
		if (receiver != null) {
			registeredWith.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// For a URI package:name this yields name; an intent without data passes null to the
		// watchers.
		String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
		DebugUtil.e("AppPackageBroadcast " + action + " " + pkg);
		// Iterates a snapshot, so watchers may unregister during the call; each gets one callback,
		// chosen by the action.
		for (AppPackage.AppPackageWatcher w : AppPackage.getWatchers()) {
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				w.onPackageAdded(pkg);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				w.onPackageRemoved(pkg);
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				w.onPackageChanged(pkg);
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				w.onPackageReplaced(pkg);
			} else if (Intent.ACTION_PACKAGE_RESTARTED.equals(action)) {
				w.onPackageRestart(pkg);
			} else if (Intent.ACTION_PACKAGE_INSTALL.equals(action)) {
				w.onPackageInstall(pkg);
			}
		}
	}
}
