/*
 * Appends query parameters to URLs: getUrl puts a token first in the query, getUrl2 adds any
 * parameter at the end, and main prints a sample.
 */
package com.dalritra.android.util;

import com.dalritra.android.debug.DebugUtil;

/**
 * Token帮助类
 */
public class TokenUtil {

	public static final String getUrl2(String u, String add) {
		DebugUtil.e("TokenUtil getUrl " + u);
		String url = u;
		// A null or blank URL is returned unchanged.
		if (!StringUtils.isBlank(url)) {
			if (StringUtils.contains(url, "?")) {
				url += "&" + add;
			} else {
				url += "?" + add;
			}

		}
		return url;
	}

	public static final String getUrl(String u, String token) {
		DebugUtil.e("TokenUtil getUrl");
		String url = u;
		if (!StringUtils.isBlank(url)) {
			if (StringUtils.contains(url, "?")) {
				// Splitting at the first ? only keeps any later ? inside the query: a/b?x=1 with
				// token t gives a/b?token=t&x=1.
				String[] s = url.split("[?]", 2);
				for (int i = 0; i < s.length; i++) {
					DebugUtil.e("TokenUtil s " + i);
				}
				url = s[0] + "?token=" + token + "&" + s[1];
			} else {
				url += "?token=" + token;
			}

		}
		return url;
	}

	public static void main(String[] args) {
		String url = getUrl(
				"http://203.0.113.10:8888/uflow/m/uflow5.jsp?url=/uflow/m/views/process/handleProcess.jsp?processId=96929&taskId=96936#view",
				"aaaaaaaaaa");
		System.out.println(url);
	}

}
