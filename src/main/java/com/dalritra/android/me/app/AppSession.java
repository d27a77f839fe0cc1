/*
 * Abstract base for an app entry in the session list, built on Receivable. Subclasses supply the
 * app key, the type (one of the KEY_appType_* values), the icon and the actions. Identity depends
 * on the app key alone. equals and hashCode both call getAppKey, so two sessions with the same key
 * are equal even if they are different subclasses.
 */
package com.dalritra.android.me.app;

import android.graphics.drawable.Drawable;

import com.dalritra.android.me.im.Receivable;

public abstract class AppSession extends Receivable {
	public static final String KEY_appType_common = "common";
	public static final String KEY_appType_lightApp = "lightApp";
	public static final String KEY_appType_nativeApp = "nativeApp";
	public static final String KEY_appType_nativeAppWithMsg = "nativeAppWithMsg";
	public static final String KEY_appType_schedule = "schedule";
	public static final String KEY_appType_work = "work";
	public static final String KEY_appType_callapp = "callapp";

	@Override
	public abstract void loadLastState();

	public abstract String getAppKey();

	public abstract String getAppType();

	public abstract Drawable getIcon();

	public abstract AppAction getWelcomeAction();

	public abstract AppAction getServerAction();

	public abstract AppAction getAppAction();

	public abstract boolean hasHomeAction();

	public abstract void cleanBackgroundMsgCount();

	/**
	 * getAppKey must not return null, or both equals and hashCode throw NullPointerException. The
	 * key must also stay fixed while a session is held in a hash-based collection.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AppSession) {
			AppSession s = (AppSession) o;
			if (getAppKey().equals(s.getAppKey()))
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getAppKey().hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
