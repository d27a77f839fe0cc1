/*
 * Draws a rounded track with a round thumb at the left end (off) or the right end (on); the state
 * is held in isSwitchOn. A tap reaches performClick, which flips the state through triggerSwittch,
 * notifies the OnSwitchListener and then runs the normal click handling. setSwitchOn only changes
 * and redraws the state.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a track with a round thumb. A tap (or triggerSwittch) flips it and
 * tells the listener; setSwitchOn only shows a state.
 */
public class SlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private boolean isSwitchOn;
	private OnSwitchListener onSwitchListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SlipSwitch(Context context) {
		this(context, null);
	}

	public SlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.onSwitchListener = listener;
	}

	public void setSwitchOn(boolean on) {
		isSwitchOn = on;
		invalidate();
	}

	/** Flips the switch and tells the listener. */
	public void triggerSwittch() {
		setSwitchOn(!isSwitchOn);
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(isSwitchOn);
		}
	}

	@Override
	public boolean performClick() {
		triggerSwittch();
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 52×30 dp unless the parent's spec fixes or limits the size.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The track's corners use half the height; e.g. 104×60 gives r 30 and a thumb of radius 27
		// centred at x 30 (off) or 74 (on).
		float h = getHeight(), w = getWidth(), r = h / 2;
		track.set(0, 0, w, h);
		paint.setColor(isSwitchOn ? 0xFF2E9E4F : 0xFFB0B0B0);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(isSwitchOn ? w - r : r, r, r - 3, paint);
	}
}
