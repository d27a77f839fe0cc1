package io.rong.imkit.utils;

import android.text.SpannableString;
import android.text.util.Linkify;

/** Stands for the RongCloud IM kit's utilities (io.rong.imkit.utils.Util): links in a text become clickable spans. */
public class Util {

	public static CharSequence highLightLink(CharSequence text) {
		if (text == null)
			return null;
		SpannableString s = new SpannableString(text);
		Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		return s;
	}
}
