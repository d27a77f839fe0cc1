/*
 * init must run after construction: it turns on JavaScript and DOM storage, builds a
 * JsMethodManager bound to the activity, registers the two native methods with it, and exposes it
 * to pages. Load, title and progress events are passed to a listener that can be replaced at any
 * time. The hosting activity has to forward its activity results to handleActivityResult so that
 * answers such as a picked picture reach the page's callback.
 */
package com.dalritra.android.me.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The browser's WebView: JavaScript on, pages stay in this view, load events go to the listener, and
 * the page gets the JS API object "MeJsApi" (methods getNativePicture and openNativeApp).
 */
public class MeWebView extends WebView {
	public static final String JS_API_NAME = "MeJsApi";

	/**
	 * Starts as a no-op listener so the clients never call a null listener; passing null to
	 * setWebViewClientListener puts one back.
	 */
	private WebViewClientListener listener = new WebViewClientListener();
	private JsMethodManager jsMethodManager;

	public MeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Silences the lint warnings about enabling JavaScript and adding a JavaScript interface.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init(Activity activity) {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		jsMethodManager = new JsMethodManager(activity, this);
		jsMethodManager.addMethod(new GetNativePicture(jsMethodManager));
		jsMethodManager.addMethod(new OpenNativeApp(jsMethodManager));
		// Added before any page loads; pages loaded after this call can see the object.
		addJavascriptInterface(new MeJsApi(jsMethodManager), JS_API_NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False lets this view load every link itself instead of handing it to another
				// app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(view, url);
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				listener.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				listener.onProgressChanged(view, newProgress);
			}
		});
	}

	public void setWebViewClientListener(WebViewClientListener listener) {
		this.listener = listener == null ? new WebViewClientListener() : listener;
	}

	/** An activity result of a JS API method (e.g. the picked picture). */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Null until init has run; results arriving before then are dropped.
		if (jsMethodManager != null) {
			// Its false return (a request code it did not hand out) is ignored here.
			jsMethodManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/** Page load events; override the ones needed. */
	public static class WebViewClientListener {
		public void onReceivedTitle(WebView view, String title) {
		}

		public void onProgressChanged(WebView view, int newProgress) {
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		public void onPageFinished(WebView view, String url) {
		}
	}
}
