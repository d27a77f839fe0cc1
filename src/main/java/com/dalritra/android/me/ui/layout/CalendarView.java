package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A month grid (a week header and six rows of seven days, Sunday first). Tapping a day of the shown
 * month selects it and reports it; with select-more on, a second later tap ends a range. The month
 * methods return the shown month as "yyyy-MM".
 */
public class CalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private Calendar month = Calendar.getInstance(); // first day of the shown month
	private Date selectedStartDate;
	private Date selectedEndDate;
	private Date downDate;
	private boolean selectMore;
	private OnItemClickListener onItemClickListener;
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		setCalendarData(new Date());
		selectedStartDate = selectedEndDate = downDate = null;
	}

	public void setSelectMore(boolean selectMore) {
		this.selectMore = selectMore;
	}

	/** Shows the month of date and marks date as the selected day. */
	public void setCalendarData(Date date) {
		selectedStartDate = selectedEndDate = downDate = showMonthOf(date);
		invalidate();
	}

	/**
	 * Moves the grid to date's month (month then holds its first day at midnight) and returns date's
	 * day at midnight.
	 */
	private Date showMonthOf(Date date) {
		month.setTime(date);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		Date day = month.getTime();
		month.set(Calendar.DAY_OF_MONTH, 1);
		return day;
	}

	public String getYearAndmonth() {
		return monthFormat.format(month.getTime());
	}

	public String clickLeftMonth() {
		month.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		month.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	/** Shows the current month and picks today. */
	public String clickToday() {
		select(new Date());
		return getYearAndmonth();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/** Date shown in the grid cell (0..41); cells outside the month hold the neighbour months' days. */
	private Date cellDate(int cell) {
		Calendar c = (Calendar) month.clone();
		c.add(Calendar.DAY_OF_MONTH, cell - (month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		return c.getTime();
	}

	private boolean sameDay(Date a, Date b) {
		return a != null && b != null && dayFormat.format(a).equals(dayFormat.format(b));
	}

	private void select(Date date) {
		Date day = showMonthOf(date);
		downDate = day;
		if (selectMore && selectedStartDate != null && selectedEndDate == null && !day.before(selectedStartDate)) {
			selectedEndDate = day;
		} else {
			selectedStartDate = day;
			selectedEndDate = selectMore ? null : day;
		}
		invalidate();
		if (onItemClickListener != null) {
			onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width * 7 / 8, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f, cellH = getHeight() / 7f;
		float textOffset = (paint.descent() + paint.ascent()) / 2;
		paint.setColor(0xFF888888);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cellW * (i + 0.5f), cellH / 2 - textOffset, paint);
		}
		int thisMonth = month.get(Calendar.MONTH);
		Calendar c = Calendar.getInstance();
		for (int cell = 0; cell < 42; cell++) {
			Date day = cellDate(cell);
			c.setTime(day);
			float x = cellW * (cell % 7), y = cellH * (cell / 7 + 1);
			boolean inRange = selectedStartDate != null && selectedEndDate != null && !day.before(selectedStartDate) && !day.after(selectedEndDate);
			if (sameDay(day, selectedStartDate) || sameDay(day, selectedEndDate) || inRange) {
				paint.setColor(0xFF12C700);
				canvas.drawRect(x + 2, y + 2, x + cellW - 2, y + cellH - 2, paint);
			}
			paint.setColor(c.get(Calendar.MONTH) != thisMonth ? 0xFFCCCCCC : sameDay(day, new Date()) ? 0xFFD13E3E : 0xFF000000);
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), x + cellW / 2, y + cellH / 2 - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int col = (int) (event.getX() / (getWidth() / 7f));
			int row = (int) (event.getY() / (getHeight() / 7f)) - 1;
			if (row >= 0 && row < 6 && col >= 0 && col < 7) {
				Date day = cellDate(row * 7 + col);
				Calendar c = Calendar.getInstance();
				c.setTime(day);
				// Only days of the shown month can be picked.
				if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					select(day);
				}
			}
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
