package com.dalritra.android.me.ui.layout;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A menu sliding in at the bottom of the screen (e.g. "clear messages"); a touch outside closes it.
 */
public class BottomMenuPopuWindow extends PopupWindow {

	public BottomMenuPopuWindow(Activity activity, View content) {
		super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
	}

	public void showPopupWindow(View parent) {
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
