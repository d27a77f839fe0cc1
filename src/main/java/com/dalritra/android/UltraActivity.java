package com.dalritra.android;

import android.app.Activity;
import android.app.Dialog;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ui.layout.MProgressDialog;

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

	/** The progress dialog that BaseActivity's handler shows on a screen that makes no dialog of its own. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == BaseActivity.SHOW_PROGRESS_DIALOG) {
			return new MProgressDialog(this, false, null);
		}
		return super.onCreateDialog(id);
	}
}
