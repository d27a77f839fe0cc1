package com.dalritra.android.util;

import com.dalritra.android.me.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's time stamp format, and times as short labels for lists ("just now", "5 minutes ago",
 * ..., then the date).
 */
public class DateUtil {

	/** The format of every stored time stamp; text comparisons of stored times rely on it. */
	public static final SimpleDateFormat NOW_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** The current time in fmt. */
	public static String getDateString(SimpleDateFormat fmt) {
		synchronized (fmt) {
			return fmt.format(new Date());
		}
	}

	/**
	 * The label of a time given as text in fmt: "" for a blank time, the text itself if it does not
	 * parse.
	 */
	public static String getImageDateStr(String time, SimpleDateFormat fmt) {
		if (StringUtils.isBlank(time)) {
			return "";
		}
		Date d;
		try {
			synchronized (fmt) {
				d = fmt.parse(time);
			}
		} catch (ParseException e) {
			return time;
		}
		return getImageDateStr(d, "");
	}

	/**
	 * The label of d: under a minute ago "just now", then minutes, hours, days (up to a week) ago;
	 * older times as the date in fmt (yyyy-MM-dd if fmt is blank).
	 */
	public static String getImageDateStr(Date d, String fmt) {
		long diff = System.currentTimeMillis() - d.getTime();
		if (diff < MINUTE) {
			return StringUtils.getResString(R.string.just_message);
		} else if (diff < HOUR) {
			return diff / MINUTE + StringUtils.getResString(R.string.minutes_message);
		} else if (diff < DAY) {
			return diff / HOUR + StringUtils.getResString(R.string.hours_message);
		} else if (diff < 7 * DAY) {
			return diff / DAY + StringUtils.getResString(R.string.before_message);
		}
		return new SimpleDateFormat(StringUtils.isBlank(fmt) ? "yyyy-MM-dd" : fmt).format(d);
	}
}
