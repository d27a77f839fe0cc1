/*
 * Lists one TextView per sub-menu in a vertical LinearLayout inside a focusable popup. A tap
 * dismisses the popup and passes the tapped AppMenu to the listener. showAbove measures the
 * content to place the list above the anchor.
 */
package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritra.android.me.app.AppMenu;
import com.dalritra.android.me.ry.R;

import java.util.List;

/**
 * The sub-menus of one app menu button, listed above it; a tap picks one and closes the list.
 */
public class MenuSelectPopuWindow extends PopupWindow {

	public interface OnMenuClickListener {
		void onMenuClick(AppMenu menu);
	}

	public MenuSelectPopuWindow(Context context, List<AppMenu> menus, final OnMenuClickListener listener) {
		super(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.app_menu_bg);
		// 12dp padding in pixels; at density 2.0 this gives 24px.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		for (final AppMenu menu : menus) {
			TextView item = new TextView(context);
			item.setText(menu.getName());
			item.setPadding(pad, pad, pad, pad);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The popup is dismissed first, and then the listener, which may be null,
					// receives the picked menu.
					dismiss();
					if (listener != null) {
						listener.onMenuClick(menu);
					}
				}
			});
			list.addView(item);
		}
		setContentView(list);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Together with the background drawable, being focusable lets an outside touch or the back
		// key dismiss the popup.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/** Opens the list just above the anchor. */
	public void showAbove(View anchor) {
		// The content is not laid out before it is shown, so it is measured here to learn its
		// height.
		getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// showAsDropDown places the popup below the anchor, so the y offset moves it up by the
		// anchor's height plus the list's height. An anchor 48px high and a list 120px high give
		// an offset of -168, which puts the list's bottom at the anchor's top.
		showAsDropDown(anchor, 0, -(anchor.getHeight() + getContentView().getMeasuredHeight()));
	}
}
