package com.lornerex.util;

/**
 * String checks.
 */
public class StringUtil {

	/** True for a non-null text that is not empty. */
	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}
}
