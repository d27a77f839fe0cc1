package com.dalritra.android.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The signed form calls: the form's signature, and a POST that carries the request's "random"
 * value as a header too.
 */
public class HttpUtil2 {

	/** MD5 of the form's k=v pairs, sorted by key and joined with '&' (a null value counts as ""). */
	public static String getSign(HashMap<String, String> data) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
		}
		return MD5.getMD5(sb.toString());
	}

	/** The url-encoded form of data. */
	public static String getData(HashMap<String, String> data) throws UnsupportedEncodingException {
		return HttpUtil.getData(data);
	}

	/** POSTs the url-encoded form data with the header random; the reply text or null. */
	public static String postMsg(String data, String url, String random) throws IOException {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("random", random);
		byte[] reply = HttpUtil.request(url, "POST", data, headers);
		return reply == null ? null : new String(reply, "UTF-8");
	}
}
