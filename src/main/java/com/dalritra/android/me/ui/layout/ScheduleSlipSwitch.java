/*
 * Reads textOn and textOff from the XML attributes and sizes itself from the wider label and the
 * text size. It draws a rounded grey track with a green highlight on the half for the current
 * state. An ACTION_UP calls performClick, which flips the state, redraws and notifies the
 * listener; setSwitchState only redraws.
 */
package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-state slide switch drawn as two halves: off is the left half (android:textOff), on the
 * right half (android:textOn). A tap flips it and tells the listener; setSwitchState does not.
 */
public class ScheduleSlipSwitch extends View {
	/**
	 * false means off, which highlights the left half.
	 */
	private boolean switchOn;
	private OnSwitchListener onSwitchListener;
	private String textOff;
	private String textOn;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	public ScheduleSlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// obtainStyledAttributes needs the attribute ids in ascending order.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textOn, android.R.attr.textOff });
		// Indices follow the order of the attribute array: 0 is textOn and 1 is textOff.
		textOn = a.getString(0);
		textOff = a.getString(1);
		// After recycle the TypedArray must not be read, so both labels are copied out first.
		a.recycle();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	public void setSwitchState(boolean on) {
		switchOn = on;
		invalidate();
	}

	public boolean getSwitchState() {
		return switchOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.onSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A null label is measured as an empty string.
		int textWidth = (int) Math.max(paint.measureText(textOn == null ? "" : textOn), paint.measureText(textOff == null ? "" : textOff));
		// The height is 2.2 times the text size. At 14sp and density 2, a 28px text size gives a
		// height of 61px.
		int height = (int) (paint.getTextSize() * 2.2f);
		// Each half holds a label plus one height of room. A 50px label at a 61px height asks for
		// 222px, and resolveSize lets the parent limit it.
		setMeasuredDimension(resolveSize(2 * (textWidth + height), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(0xFFDDDDDD);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xFF12C700);
		// Highlights the right half when on and the left half when off.
		rect.set(switchOn ? w / 2 : 0, 0, switchOn ? w : w / 2, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// Centres the text vertically, because the ascent is negative and the baseline sits below
		// the text's middle.
		float textY = h / 2 - (paint.descent() + paint.ascent()) / 2;
		if (textOff != null) {
			paint.setColor(switchOn ? 0xFF555555 : 0xFFFFFFFF);
			// With centred alignment, the labels drawn at the quarter points sit in the middle of
			// each half.
			canvas.drawText(textOff, w / 4, textY, paint);
		}
		if (textOn != null) {
			paint.setColor(switchOn ? 0xFFFFFFFF : 0xFF555555);
			canvas.drawText(textOn, w * 3 / 4, textY, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture here, so the ACTION_UP that toggles the
		// switch arrives.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// Runs any OnClickListener and the accessibility click before the flip, so an
		// OnClickListener still sees the old state.
		super.performClick();
		switchOn = !switchOn;
		invalidate();
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(switchOn);
		}
		return true;
	}
}
