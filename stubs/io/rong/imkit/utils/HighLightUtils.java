package io.rong.imkit.utils;

/**
 * Stands for the RongCloud IM kit's text helpers (io.rong.imkit.utils.HighLightUtils). Messages
 * here carry emoji as Unicode characters, which a TextView draws itself, and no highlight marks,
 * so both steps give the text as it is.
 */
public class HighLightUtils {

	public static CharSequence replaceEmoji(String text) {
		return text;
	}

	public static CharSequence loadHighLight(CharSequence text) {
		return text;
	}
}
