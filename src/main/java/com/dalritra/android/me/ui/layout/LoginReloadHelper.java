package com.dalritra.android.me.ui.layout;

import android.app.Activity;
import android.view.View;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.app.AppSessionManager;

/**
 * Drives a screen's "the app list did not load, tap to retry" bar: the bar shows while the last
 * app-list load failed and hides once a load succeeds.
 */
public class LoginReloadHelper implements AppSessionManager.AppServiceWatcher {

	private AppSessionManager manager;
	private View notice;

	/** Binds the bar viewId of activity and starts following the app-list loads. */
	public void onCreate(Activity activity, int viewId) {
		manager = ((UltraMeApplication) ((UltraApplocationWapper) activity.getApplication()).getApp())
				.getAppSessionManager();
		notice = activity.findViewById(viewId);
		manager.addServiceWatcher(this);
		show(manager.getState() == AppSessionManager.STATE_APP_LOAD_FAILED);
	}

	/** The bar's tap (the retry). */
	public void setOnClickListener(View.OnClickListener listener) {
		if (notice != null) {
			notice.setOnClickListener(listener);
		}
	}

	public boolean isAppServiceLoaded() {
		return manager != null && manager.getState() == AppSessionManager.STATE_APP_LOAD_SUCCESS;
	}

	public void onDestory() {
		if (manager != null) {
			manager.removeServiceWatcher(this);
		}
	}

	private void show(boolean visible) {
		if (notice != null) {
			notice.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onServiceChange() {
	}

	@Override
	public void onServiceLoadSuccess() {
		show(false);
	}

	@Override
	public void onServiceLoadFailed() {
		show(true);
	}
}
