package com.dalritra.android;

import android.app.Activity;

/**
 * Base of the app's activities: gives them the application object that the
 * {@link UltraApplocationWapper} holds, and its worker thread.
 */
public abstract class UltraActivity extends Activity {

	public AndroidUltraApplication getUltraApplication() {
		return ((UltraApplocationWapper) getApplication()).getApp();
	}

	/** Queues action on the application's worker thread. */
	public void runOnOtherThread(Runnable action) {
		getUltraApplication().runOnOtherThread(action);
	}
}
