/*
 * Keeps one RadioButton checked among all RadioButtons found anywhere under its children, and
 * tracks the checked id in checkedId. Each child added through addView is searched recursively,
 * and its RadioButtons get childListener. A user tap unchecks the previous button and records the
 * new id, while check(id) switches both buttons itself. Programmatic changes set
 * protectFromCheckedChange so that childListener ignores the events they fire, and every recorded
 * change reaches the listener through setCheckedId.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit inside child layouts (each main-screen tab is a layout
 * holding a RadioButton and a badge): checking one, by check(id) or by a tap, unchecks the others
 * and tells the listener.
 */
public class MRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MRadioGroup group, int checkedId);
	}

	private int checkedId = View.NO_ID;
	private boolean protectFromCheckedChange;
	private OnCheckedChangeListener onCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Uncheck events are ignored; only the newly checked button drives the change.
			if (!protectFromCheckedChange && isChecked) {
				// A tap: the button is already checked, so only the others need changing.
				if (checkedId != View.NO_ID) {
					setCheckedStateForView(checkedId, false);
				}
				setCheckedId(buttonView.getId());
			}
		}
	};

	public MRadioGroup(Context context) {
		super(context);
	}

	public MRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	public void check(int id) {
		// Checking the current id again does nothing; check(View.NO_ID) unchecks the current
		// button and reports NO_ID.
		if (id != View.NO_ID && id == checkedId) {
			return;
		}
		if (checkedId != View.NO_ID) {
			setCheckedStateForView(checkedId, false);
		}
		if (id != View.NO_ID) {
			setCheckedStateForView(id, true);
		}
		setCheckedId(id);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Buttons are bound only when their subtree is added here; a RadioButton added later
		// inside a child layout that is already attached gets no listener.
		bindRadioButtons(child);
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Resets the id without telling the listener.
		checkedId = View.NO_ID;
	}

	private void bindRadioButtons(View view) {
		if (view instanceof RadioButton) {
			((RadioButton) view).setOnCheckedChangeListener(childListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				bindRadioButtons(group.getChildAt(i));
			}
		}
	}

	private void setCheckedId(int id) {
		checkedId = id;
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, id);
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		View view = findViewById(viewId);
		if (view instanceof RadioButton) {
			protectFromCheckedChange = true;
			((RadioButton) view).setChecked(checked);
			protectFromCheckedChange = false;
		}
	}
}
