package com.dalritra.android.util;

import com.dalritra.android.me.UltraMeApplicationWapper;

import java.util.regex.Pattern;

/**
 * Null-safe string checks and the app's string resources without a Context at hand.
 */
public class StringUtils {

	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

	/** True for null, "" and text of whitespace only. */
	public static boolean isBlank(CharSequence str) {
		if (str == null) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence str) {
		return !isBlank(str);
	}

	/** True for null and "". */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** False if either is null. */
	public static boolean contains(String str, String search) {
		return str != null && search != null && str.indexOf(search) >= 0;
	}

	public static boolean isContainChinese(String str) {
		return str != null && CHINESE.matcher(str).find();
	}

	/** The text of a string resource, read through the application context. */
	public static String getResString(int resId) {
		return UltraMeApplicationWapper.getMcontext().getString(resId);
	}
}
