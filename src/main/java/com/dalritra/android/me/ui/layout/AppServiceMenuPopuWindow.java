package com.dalritra.android.me.ui.layout;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dalritra.android.me.app.AppMenu;
import com.dalritra.android.me.ry.R;

import java.util.Map;

/**
 * An app's bottom menu bar, laid over the conversation's input bar: one button per top-level menu
 * (a menu with sub-menus opens them in a MenuSelectPopuWindow) and btn_switch to go to the input.
 */
public class AppServiceMenuPopuWindow extends PopupWindow {
	private Activity activity;
	private View anchor;
	private LinearLayout menuContainer;
	private MenuSelectPopuWindow.OnMenuClickListener listener;

	public AppServiceMenuPopuWindow(Activity activity, View anchor, boolean hasChangeBtn) {
		super(LayoutInflater.from(activity).inflate(R.layout.app_service_menu, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		this.activity = activity;
		this.anchor = anchor;
		menuContainer = (LinearLayout) getContentView().findViewById(R.id.menu_container);
		setBackgroundDrawable(new ColorDrawable(0));
		hasChangeBtn(hasChangeBtn);
	}

	/** Shows the switch-to-input button only when the app takes typed input. */
	public void hasChangeBtn(boolean has) {
		getContentView().findViewById(R.id.btn_switch).setVisibility(has ? View.VISIBLE : View.GONE);
	}

	public void setOnMenuClickListener(MenuSelectPopuWindow.OnMenuClickListener listener) {
		this.listener = listener;
	}

	/** One button per entry (name to AppMenu), in order. */
	public void setAppMenuMap(Map<String, Object> menuMap) {
		menuContainer.removeAllViews();
		if (menuMap == null) {
			return;
		}
		for (Object o : menuMap.values()) {
			final AppMenu menu = (AppMenu) o;
			Button button = new Button(activity);
			button.setText(menu.getName());
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!menu.getSubMenuList().isEmpty()) {
						new MenuSelectPopuWindow(activity, menu.getSubMenuList(), listener).showAbove(v);
					} else if (listener != null) {
						listener.onMenuClick(menu);
					}
				}
			});
			menuContainer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void show() {
		if (!isShowing() && !activity.isFinishing()) {
			showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		}
	}
}
