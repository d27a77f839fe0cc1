/*
 * The dialog's view is built in onCreateDialog from the type, title and content fields. Those
 * three go through the saved-state bundle, but the listeners live only in fields, so after the
 * system recreates the dialog, taps reach no listener until the setters run again.
 */
package com.dalritra.android.custom;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalritra.android.me.core.R;

/**
 * The app's prompt: a title, a text and either one button (type 1) or yes/no buttons. A tap
 * closes the dialog and then tells the listener, if one is set. Shown with
 * show(getFragmentManager(), tag).
 */
public class CustomDialog extends DialogFragment {

	public interface OneBtnClickListener {
		void onClickBtn();
	}

	public interface TwoBtnClickListener {
		void onClickYes();

		void onClickNo();
	}

	private static final String KEY_TYPE = "type";
	private static final String KEY_TITLE = "title";
	private static final String KEY_CONTENT = "content";

	private int type;
	private String title;
	private String content;
	private OneBtnClickListener oneBtnClickListener;
	private TwoBtnClickListener twoBtnClickListener;

	/** A yes/no dialog; also used by the system when it recreates the dialog. */
	public CustomDialog() {
		// The fragment manager recreates the dialog with this constructor, so the type then comes
		// from the saved bundle in onCreate.
		this(null, 2);
	}

	/** A yes/no dialog. */
	public CustomDialog(Context context) {
		this(context, 2);
	}

	/** type 1: one button; any other type: yes/no. */
	public CustomDialog(Context context, int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setOnOneBtnClickListener(OneBtnClickListener listener) {
		this.oneBtnClickListener = listener;
	}

	public void setOnTwoBtnClickListener(TwoBtnClickListener listener) {
		this.twoBtnClickListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Runs only on recreation; getInt falls back to the constructor's type if the key is
			// absent.
			type = savedInstanceState.getInt(KEY_TYPE, type);
			title = savedInstanceState.getString(KEY_TITLE);
			content = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_TYPE, type);
		outState.putString(KEY_TITLE, title);
		outState.putString(KEY_CONTENT, content);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The texts are read when the dialog is built, so setTitle or setContent after it shows
		// changes nothing on screen.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(title);
		((TextView) v.findViewById(R.id.dialog_content_txt)).setText(content);
		// Only 1 selects the single-button layout; 0, 2 or any other type shows yes and no.
		boolean one = type == 1;
		v.findViewById(R.id.dialog_layout_one).setVisibility(one ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.dialog_layout_two).setVisibility(one ? View.GONE : View.VISIBLE);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				// The dialog closes before the listener runs, so a listener may show another
				// dialog without this one still on top.
				dismiss();
				int id = b.getId();
				if (id == R.id.button1) {
					if (oneBtnClickListener != null) {
						oneBtnClickListener.onClickBtn();
					}
				} else if (twoBtnClickListener != null) {
					if (id == R.id.yes) {
						twoBtnClickListener.onClickYes();
					} else {
						twoBtnClickListener.onClickNo();
					}
				}
			}
		};
		// Buttons of the hidden layout are GONE, so they never receive taps.
		v.findViewById(R.id.button1).setOnClickListener(click);
		v.findViewById(R.id.yes).setOnClickListener(click);
		v.findViewById(R.id.no).setOnClickListener(click);
		dialog.setContentView(v);
		return dialog;
	}
}
