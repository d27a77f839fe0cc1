package com.dalritra.android.me.browser;

/**
 * An error of a JS API method; its message reaches the page's callback. CANCEL: the user backed out.
 */
public class JsExctption extends Exception {

	private static final long serialVersionUID = 1L;

	public static final JsExctption CANCEL = new JsExctption("cancel");

	public JsExctption(String message) {
		super(message);
	}
}
