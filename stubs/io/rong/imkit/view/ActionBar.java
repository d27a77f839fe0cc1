package io.rong.imkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.R;

/**
 * Stands for the RongCloud IM kit's title bar (io.rong.imkit.view.ActionBar): a back button and a
 * title in a row; views the app adds go to the right end.
 */
public class ActionBar extends LinearLayout {
	private final View back;
	private final TextView title;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.rc_view_action_bar, this, true);
		back = findViewById(R.id.rc_back);
		title = (TextView) findViewById(R.id.rc_title);
	}

	public TextView getTitleTextView() {
		return title;
	}

	public void setOnBackClick(View.OnClickListener listener) {
		back.setOnClickListener(listener);
	}
}
