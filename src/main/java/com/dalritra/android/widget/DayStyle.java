package com.dalritra.android.widget;

import java.util.Calendar;
import java.util.Date;

/**
 * Day helpers for the schedule pickers: the length of a month and two-digit day/month text.
 */
public class DayStyle {

	/** Number of days in the month that holds the given date. */
	public static int countDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Zero-padded two-digit text, e.g. 7 gives "07". */
	public static String FormatTime(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
