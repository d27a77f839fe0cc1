/*
 * Inflates five large star images into itself. setScore repaints them; taps do nothing until
 * initListener attaches one click listener per star, each of which repaints first and then reports
 * its score.
 */
package com.lornerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornerex.R;

/**
 * Five large stars for giving a score; after initListener a tap on the n-th star sets the score n
 * and tells the SetScoreListener.
 */
public class StarLinearLayout extends LinearLayout {

	private static final int[] STAR_IDS = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };

	private SetScoreListener setScoreListener;

	public interface SetScoreListener {
		void onScoreSet(int score);
	}

	public StarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.star_count_linearlayout, this, true);
	}

	public void setScore(int score) {
		for (int i = 0; i < STAR_IDS.length; i++) {
			((ImageView) findViewById(STAR_IDS[i])).setImageResource(
					i < score ? R.drawable.star_large1 : R.drawable.star_large0);
		}
	}

	public void initListener() {
		for (int i = 0; i < STAR_IDS.length; i++) {
			// A final copy of i + 1 for the click listener, so the star at index 2 reports 3.
			final int score = i + 1;
			findViewById(STAR_IDS[i]).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The stars change even when no listener is set.
					setScore(score);
					if (setScoreListener != null) {
						setScoreListener.onScoreSet(score);
					}
				}
			});
		}
	}

	/**
	 * May be set before or after initListener, since each click reads the field when it happens.
	 */
	public void setOnSetScoreListener(SetScoreListener listener) {
		setScoreListener = listener;
	}
}
