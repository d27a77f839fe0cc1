package com.dalritra.android.me.app;

import android.graphics.drawable.Drawable;

/**
 * An installed activity answering MeContants.ME_APP_ACTION that is not in the server's app list:
 * shown with its own label and icon and opened by a callapp action.
 */
public class NativeAppSession extends AppSession {
	private Drawable icon;
	private AppAction appAction;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	public void setAction(String pkg, String activity) {
		appAction = AppAction.createByActivity(pkg, activity, null);
	}

	/** The component name stands for the app key. */
	@Override
	public String getAppKey() {
		return appAction == null ? "" : appAction.getActionParam("package") + "/" + appAction.getActionParam("activity");
	}

	@Override
	public String getAppType() {
		return KEY_appType_nativeApp;
	}

	@Override
	public AppAction getAppAction() {
		return appAction;
	}

	@Override
	public AppAction getServerAction() {
		return new AppAction();
	}

	@Override
	public AppAction getWelcomeAction() {
		return null;
	}

	@Override
	public boolean hasHomeAction() {
		return appAction != null;
	}

	/** A native app keeps no message state. */
	@Override
	public void loadLastState() {
	}

	@Override
	public void cleanBackgroundMsgCount() {
		setBackgroundMsgCount(0);
	}

	@Override
	public void removeFromNative() {
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
