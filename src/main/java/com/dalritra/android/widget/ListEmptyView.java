/*
 * Stacks a progress spinner, an image and a text vertically in the centre, and switches between a
 * loading state (spinner only) and an empty state (image and text). showProgress and showEmpty
 * also make the whole view visible, while hide removes it from layout. Until one of them is
 * called, all three children are shown.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for an empty list: a spinner while loading, or an image and a text when there is
 * nothing; a tap on the empty state calls the reload listener.
 */
public class ListEmptyView extends LinearLayout {
	private ImageView imageView;
	private TextView textView;
	private ProgressBar progressBar;
	private View.OnClickListener reloadListener;

	public ListEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context);
		imageView = new ImageView(context);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while the spinner shows, so no reload can be asked for during
				// loading; with a null listener taps do nothing.
				if (reloadListener != null && progressBar.getVisibility() != VISIBLE) {
					reloadListener.onClick(v);
				}
			}
		});
	}

	public void setEmptyText(int resId) {
		textView.setText(resId);
	}

	public void setEmptyImage(int resId) {
		imageView.setImageResource(resId);
	}

	public void setOnReloadClickListener(View.OnClickListener listener) {
		reloadListener = listener;
	}

	public void showProgress() {
		setVisibility(VISIBLE);
		progressBar.setVisibility(VISIBLE);
		imageView.setVisibility(GONE);
		textView.setVisibility(GONE);
	}

	public void showEmpty() {
		setVisibility(VISIBLE);
		progressBar.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
		textView.setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
