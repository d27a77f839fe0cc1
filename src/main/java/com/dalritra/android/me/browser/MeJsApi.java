/*
 * Bridge object exposed to page JavaScript: exec hands a method name, its parameter string and
 * callback name to JsMethodManager, and newCallbackId returns the MD5 of the current time in
 * milliseconds, so ids made in the same millisecond are equal.
 */
package com.dalritra.android.me.browser;

import android.webkit.JavascriptInterface;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.util.MD5;

public class MeJsApi {
	JsMethodManager manager;

	public MeJsApi(JsMethodManager manager) {
		this.manager = manager;
	}

	@JavascriptInterface
	public void exec(String method, String paramString, String jsCallback) {
		DebugUtil.e( method + "  " + paramString + "   " + jsCallback);
		manager.execMethod(method, paramString, jsCallback);
	}

	@JavascriptInterface
	public String newCallbackId() {
		return MD5.getMD5(System.currentTimeMillis() + "");
	}
}
