package com.dalritra.android.me.browser;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the page's JS API calls on the UI thread and answers them by calling the page's callback
 * function as callback(error, result): error is null on success, else the JsExctption message
 * ("cancel" when the user backed out); result is JSON.
 */
public class JsMethodManager {
	private static final int FIRST_REQUEST_CODE = 0x4a00;

	private Activity activity;
	private WebView webView;
	private Map<String, JsMethod> methods = new HashMap<String, JsMethod>();
	private Map<Integer, PendingCallback> pending = new HashMap<Integer, PendingCallback>();
	private int nextRequestCode = FIRST_REQUEST_CODE;

	public JsMethodManager(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	public Activity getActivity() {
		return activity;
	}

	public void addMethod(JsMethod method) {
		methods.put(method.getMethodName(), method);
	}

	/** Called by MeJsApi (on the bridge thread) as (method, param, callback). */
	public void execMethod(final String method, final String paramString, final String jsCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				JsMethod m = methods.get(method);
				if (m == null) {
					callback(jsCallback, new JsExctption("no method " + method), null);
					return;
				}
				try {
					// JsMethod takes the callback first, then the parameters
					m.exec(jsCallback, paramString);
					if (!m.isHasCallback()) {
						callback(jsCallback, null, null);
					}
				} catch (JsExctption e) {
					callback(jsCallback, e, null);
				}
			}
		});
	}

	synchronized int addCallback(JsMethod method, String callbackFunc) {
		int requestCode = nextRequestCode++;
		pending.put(requestCode, new PendingCallback(method, callbackFunc));
		return requestCode;
	}

	/** Hands an activity result to the method that asked for it; false if the code is not ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		PendingCallback p;
		synchronized (this) {
			p = pending.remove(requestCode);
		}
		if (p == null) {
			return false;
		}
		try {
			callback(p.callbackFunc, null, p.method.handleCallback(resultCode, data));
		} catch (JsExctption e) {
			callback(p.callbackFunc, e, null);
		}
		return true;
	}

	private void callback(String callbackFunc, JsExctption error, Object result) {
		if (error != null) {
			DebugUtil.e("js method error: " + error.getMessage());
		}
		if (StringUtils.isBlank(callbackFunc)) {
			return;
		}
		String err = error == null ? "null" : JSONObject.quote(error.getMessage());
		String res;
		if (result == null) {
			res = "null";
		} else if (result instanceof JSONObject || result instanceof JSONArray || result instanceof Number
				|| result instanceof Boolean) {
			res = result.toString();
		} else {
			res = JSONObject.quote(result.toString());
		}
		webView.loadUrl("javascript:" + callbackFunc + "(" + err + "," + res + ")");
	}

	private static class PendingCallback {
		JsMethod method;
		String callbackFunc;

		PendingCallback(JsMethod method, String callbackFunc) {
			this.method = method;
			this.callbackFunc = callbackFunc;
		}
	}
}
