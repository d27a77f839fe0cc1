package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dalritra.android.me.ry.R;

/**
 * The input bar of an app conversation: a button back to the app's menu (btn_menu), the text field
 * (et_input) and the send button (btn_send).
 */
public class AppServiceInputFooter extends LinearLayout {

	public AppServiceInputFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.app_service_input_footer, this, true);
	}

	/** Shows the switch-to-menu button only when the app has a menu. */
	public void hasMenuChangeBtn(boolean has) {
		findViewById(R.id.btn_menu).setVisibility(has ? VISIBLE : GONE);
	}
}
