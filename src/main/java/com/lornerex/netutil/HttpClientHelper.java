/*
 * Sends one blocking form POST for each call and reads the whole reply into a string. sent encodes
 * every map entry with URLEncoder in UTF-8, turns null values into empty ones, joins the pairs
 * with '&' and posts them. A non-200 status or any exception is logged under the map's serviceCode
 * entry and returns "", so a caller cannot tell a failed call from an empty reply. The connection
 * is always disconnected before returning.
 */
package com.lornerex.netutil;

import android.util.Log;

import com.lornerex.util.AppConfigs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a store call (serviceCode, inputXml, ...) as a UTF-8 form to the store's call endpoint
 * under the current AppConfigs.URL_PATH and returns the reply text; "" on any failure.
 */
public class HttpClientHelper {

	private static final String TAG = "HttpClientHelper";

	/** The store's call endpoint, relative to AppConfigs.URL_PATH (".../appstore/"). */
	public static final String CALL_PATH = "mobile/call.action";

	public static String sent(Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			// CALL_PATH has no leading slash, so the joined URL is right only when URL_PATH ends
			// with '/'.
			conn = (HttpURLConnection) new URL(AppConfigs.URL_PATH + CALL_PATH).openConnection();
			// Waits 15 s to connect and 30 s for each read; the read timeout applies per read, not
			// to the whole reply.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length must be the byte count of the encoded body, which is why data is built
			// before connecting; a non-ASCII character takes several bytes.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// The second getResponseCode call in the log line reuses the status already read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, params.get("serviceCode") + ": HTTP " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				buf.write(b, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8 whatever charset the server's headers name.
			return new String(buf.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(params.get("serviceCode")), e);
			return "";
		} finally {
			// This runs on every path, including the early "" returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
