package com.lornerex.activity;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lornerex.R;

/**
 * Base of the store screens that wait on the server: a progress dialog the subclass prepares with
 * initProgressDialog and shows/dismisses itself. onCreate is left alone (AppReviewActivity sets its
 * layout before calling it).
 */
public class BaseActivity extends Activity {

	protected ProgressDialog progress;

	protected void initProgressDialog() {
		initProgressDialog(true);
	}

	protected void initProgressDialog(boolean cancelable) {
		progress = new ProgressDialog(this, R.style.loading_dialog);
		progress.setMessage(getString(R.string.pull_to_load_loading_label));
		progress.setCancelable(cancelable);
		progress.setCanceledOnTouchOutside(false);
	}
}
