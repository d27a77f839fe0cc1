package com.dalritra.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Ready-made confirm and list dialogs, and short toasts.
 */
public class DialogUtil {

	/** Title, message, OK and Cancel; each button runs its listener (may be null) and closes. */
	public static Dialog createConformDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener).create();
	}

	/** As {@link #createConformDialog}, with the OK button only. */
	public static Dialog createConformDialogNoCancelBtn(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener).create();
	}

	/** A list of items; a tap gives the listener the item's index and closes the dialog. */
	public static Dialog createListDialog(Context context, String title, String[] items,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).create();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
