/*
 * Draws the adapter's items as rows of height itemHeight around a tinted middle band, with the
 * current item in the centre. Touch drags add up distance in dragged and turn each full row of it
 * into a step of setCurrentItem. A release that never passed the touch slop counts as a tap on a
 * row. After setAdapter, currentItem moves only through setCurrentItem, which clamps the index and
 * notifies the listeners on each real change.
 */
package com.dalritra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the current item sits in the middle band with its neighbours above and
 * below. Dragging moves one item per row height, tapping a neighbour selects it. Every change of
 * the current item, also through setCurrentItem, is reported to the changing listeners.
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private int visibleItems = 5;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bandPaint = new Paint();
	private int itemHeight;
	private int touchSlop;
	private float downY;
	private float lastY;
	private float dragged;
	private boolean dragging;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(0x2012C700);
		// A row is 2.2 text sizes high; e.g. 16sp at density 2 gives a text size of 32 and an
		// itemHeight of 70.
		itemHeight = (int) (textSize * 2.2f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// A shorter list keeps the current item on its last entry.
		currentItem = Math.max(0, Math.min(currentItem, count() - 1));
		requestLayout();
		invalidate();
	}

	/** Moves to index, clamped to the adapter's range; listeners hear of a real change. */
	public void setCurrentItem(int index, boolean animated) {
		// With no items, min gives -1 and max turns it into 0, so an empty wheel stays at 0.
		int newItem = Math.max(0, Math.min(index, count() - 1));
		if (newItem == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = newItem;
		invalidate();
		// Iterates over a copy so that a listener can add listeners during the callback.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, newItem);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (int i = 0; i < count(); i++) {
			width = Math.max(width, (int) textPaint.measureText(adapter.getItem(i)));
		}
		// Adds one row height of margin to the widest item; the height is visibleItems rows, e.g.
		// 5 × 70 = 350, plus padding.
		width += itemHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerY = getHeight() / 2;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		// Draws visibleItems / 2 + 1 rows on each side of the centre; with 5 that is indices -3 to
		// 3, and indices outside the adapter give null and are skipped.
		int half = visibleItems / 2 + 1;
		// Shifting the baseline by the mean of descent and ascent centres each text on the middle
		// of its row.
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
		for (int i = -half; i <= half; i++) {
			String text = adapter == null ? null : adapter.getItem(currentItem + i);
			if (text == null) {
				continue;
			}
			textPaint.setColor(i == 0 ? 0xFF000000 : 0xFF888888);
			canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight - textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragged = 0;
			dragging = false;
			// Keeps parents such as scrolling containers from taking over the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Upward finger movement counts as positive and moves to later items; dragged /
			// itemHeight truncates toward zero and the remainder is kept, e.g. 150 px up with
			// itemHeight 70 steps 2 items and leaves 10.
			dragged += lastY - event.getY();
			lastY = event.getY();
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			int steps = (int) (dragged / itemHeight);
			if (steps != 0) {
				dragged -= steps * itemHeight;
				setCurrentItem(currentItem + steps, false);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// Only a release whose movement from the down point never passed touchSlop is a tap;
			// e.g. height 350 and y 260 give round(1.2) = 1, the next item.
			if (!dragging) {
				// A tap on a neighbour row selects it.
				setCurrentItem(currentItem + Math.round((event.getY() - getHeight() / 2f) / itemHeight), false);
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
