/*
 * Builds a titleless dialog in code, with a ProgressBar followed by the R.string.loading text; the
 * cancelable flag and the cancel listener are passed to Dialog.
 */
package com.dalritra.android.me.ui.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.me.core.R;

/**
 * The "loading" dialog: a spinner and the loading text.
 */
public class MProgressDialog extends Dialog {

	public MProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// 16dp converted to pixels; at density 2.0 this gives 32px.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(R.string.loading);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
	}
}
