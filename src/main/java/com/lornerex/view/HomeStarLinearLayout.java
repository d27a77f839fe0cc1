/*
 * Inflates five star images into itself and repaints them from a score; the star views are looked
 * up again on each call.
 */
package com.lornerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornerex.R;

/**
 * A row of five small stars showing an app's score (0..5).
 */
public class HomeStarLinearLayout extends LinearLayout {

	private static final int[] STAR_IDS = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };

	public HomeStarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.star_count_linear, this, true);
	}

	/**
	 * Stars whose index is below score are full: score 3 fills stars 1 to 3 and empties 4 and 5; 0
	 * or less empties all, 5 or more fills all.
	 */
	public void setScore(int score) {
		for (int i = 0; i < STAR_IDS.length; i++) {
			((ImageView) findViewById(STAR_IDS[i])).setImageResource(
					i < score ? R.drawable.star_full : R.drawable.star_empty);
		}
	}
}
