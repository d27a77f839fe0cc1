/*
 * Draws a column of 28 index labels evenly spaced down the view's height and maps each touch's y
 * position to one of them. The touch handler stores the chosen index in mChoose and reports its
 * label to the listener only when the index changes, and onDraw reads mChoose to colour that label
 * apart. Lifting or cancelling the touch clears the choice and the background tint.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The vertical letter bar beside a contact list: "↑" (top), A to Z and "#". Touching or sliding
 * over a letter reports it to the OnItemClickListener.
 */
public class BladeView extends View {

	private static final String[] LETTERS = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnItemClickListener mOnItemClickListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnItemClickListener {
		void onItemClick(String s);
	}

	public BladeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal slice; e.g. a height of 560 gives a cell of 20, a text size of
		// min(16, 12 dp) and baselines at 16, 36, 56 and so on.
		float cell = (float) getHeight() / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		mPaint.setTextSize(Math.min(cell * 0.8f, 12 * density));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
			return true;
		}
		// Scales y to a label index and clamps it, so a touch sliding above or below the view
		// picks the first or last label; e.g. y 100 of 560 gives 5, "E".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != mChoose) {
			mChoose = index;
			setBackgroundColor(Color.parseColor("#22000000"));
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}
}
