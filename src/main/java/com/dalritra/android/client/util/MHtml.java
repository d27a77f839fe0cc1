package com.dalritra.android.client.util;

import android.text.Html;
import android.text.Spanned;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Html.fromHtml for app messages: the attributes of the action tags (which Html's tag handler does
 * not see) are handed to the MeActionTag in document order before the text is parsed.
 */
public class MHtml {
	private static final Pattern OPEN_TAG = Pattern.compile("<" + MeActionTag.TAG + "(\\s[^>]*)?>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, MeActionTag tagHandler) {
		Matcher m = OPEN_TAG.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Map<String, String> attrs = new LinkedHashMap<String, String>();
			if (m.group(1) != null) {
				Matcher a = ATTRIBUTE.matcher(m.group(1));
				while (a.find()) {
					String value = a.group(3) != null ? a.group(3) : a.group(4);
					attrs.put(a.group(1), Html.fromHtml(value).toString());
				}
			}
			tagHandler.addAttributes(attrs);
			m.appendReplacement(sb, "<" + MeActionTag.TAG + ">");
		}
		m.appendTail(sb);
		return Html.fromHtml(sb.toString(), imageGetter, tagHandler);
	}
}
