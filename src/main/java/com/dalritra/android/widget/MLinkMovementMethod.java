package com.dalritra.android.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement for text inside list rows: a touch on a link runs it; any other touch is left to the
 * row (its click and long press), and no text selection is kept.
 */
public class MLinkMovementMethod extends LinkMovementMethod {
	private static MLinkMovementMethod instance;

	public static MLinkMovementMethod getInstance() {
		if (instance == null) {
			instance = new MLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			return false;
		}
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null) {
			return false;
		}
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
		if (links.length == 0) {
			return false;
		}
		if (action == MotionEvent.ACTION_UP) {
			links[0].onClick(widget);
		}
		return true;
	}
}
