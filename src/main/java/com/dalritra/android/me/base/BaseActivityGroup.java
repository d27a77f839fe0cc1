/*
 * Group screens register as the token-expiry listener on create and, until the app is inited, send
 * the user to the launcher instead of building content; subclasses do their setup in
 * proformCreate, which runs only once init is done. Dialogs and toasts go through one Handler, so
 * any thread can ask for them and the work runs on the UI thread. The expiry prompt leads to the
 * login screen and closes this group.
 */
package com.dalritra.android.me.base;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.layout.MProgressDialog;

/**
 * Base of the screens that host other activities (ActivityGroup): the start check, toast and
 * progress dialog of BaseActivity for a group. Embedded BaseActivity children show their progress
 * dialog here (getBaseParent().showDialog(SHOW_PROGRESS_DIALOG)).
 */
public abstract class BaseActivityGroup extends ActivityGroup implements
		TokenManager.CaBootTokenAfterTimeListener {

	/**
	 * Created with the activity, so its messages run on the UI thread; the codes are those defined
	 * in BaseActivity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseActivity.SHOW_PROGRESS_DIALOG:
				showDialog(BaseActivity.SHOW_PROGRESS_DIALOG);
				break;
			case BaseActivity.HIDE_PROGRESS_DIALOG:
				// dismissDialog throws if the progress dialog was never shown, so a hide without a
				// show is caught and only logged.
				try {
					dismissDialog(BaseActivity.SHOW_PROGRESS_DIALOG);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BaseActivity.SHOW_TOAST_DIALOG:
				// The message object must be the toast text as a String.
				Toast.makeText(getBaseContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UltraMeApplication getUltraApp() {
		// Assumes the Application is the wrapper and that it wraps an UltraMeApplication;
		// otherwise the casts throw.
		return (UltraMeApplication) ((UltraApplocationWapper) getApplication()).getApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on every create, even when the app is not inited yet.
		getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
		if (!getUltraApp().isInited()) {
			// proformCreate is skipped on this path, so subclass fields set up there stay unset.
			BaseActivity.startLauncherFirst(this);
		} else {
			proformCreate(savedInstanceState);
		}
	}

	protected void proformCreate(Bundle savedInstanceState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		getUltraApp().checkForeground();
	}

	@Override
	protected void onPause() {
		getUltraApp().checkForeground();
		super.onPause();
	}

	public Handler getHandler() {
		return handler;
	}

	public void showToast(String str) {
		// Posted rather than shown directly, so showToast may be called from a worker thread.
		handler.sendMessage(handler.obtainMessage(BaseActivity.SHOW_TOAST_DIALOG, str));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == BaseActivity.SHOW_PROGRESS_DIALOG) {
			// As a managed dialog it is built once, on the first showDialog, and reused after
			// that.
			return new MProgressDialog(this, false, null);
		}
		return super.onCreateDialog(id);
	}

	/** The "log in again" prompt (the token thread calls this); a tap opens the login screen. */
	@Override
	public void onCaBootTokenAfterTime() {
		// The token thread calls in, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomDialog dialog = new CustomDialog(BaseActivityGroup.this, 1);
				dialog.setTitle(getString(R.string.prompt));
				dialog.setContent(getString(R.string.prompt_exception));
				dialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
					@Override
					public void onClickBtn() {
						startActivity(new Intent(BaseActivityGroup.this, ActivityLogin.class));
						// Finishing this group keeps Back on the login screen from returning to
						// it.
						finish();
					}
				});
				dialog.show(getFragmentManager(), "");
			}
		});
	}
}
