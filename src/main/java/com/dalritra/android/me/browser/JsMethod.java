package com.dalritra.android.me.browser;

import android.app.Activity;
import android.content.Intent;

/**
 * A native method the page can call by name through MeJsApi. A method with a callback answers later
 * (addNewCallback + handleCallback, e.g. after an activity result); one without is answered as soon
 * as exec returns.
 */
public abstract class JsMethod {
	private JsMethodManager manager;
	private String methodName;
	private boolean hasCallback = false;

	public JsMethod(JsMethodManager manager) {
		this.manager = manager;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public boolean isHasCallback() {
		return hasCallback;
	}

	public void setHasCallback(boolean hasCallback) {
		this.hasCallback = hasCallback;
	}

	public JsMethodManager getManager() {
		return manager;
	}

	public Activity getActivity() {
		return manager.getActivity();
	}

	/** Remembers the page's callback; returns the request code to start the activity with. */
	public int addNewCallback(String callbackFunc) {
		return manager.addCallback(this, callbackFunc);
	}

	public abstract void exec(String callbackFunc, String paramString) throws JsExctption;

	/** The result handed to the page's callback for an activity result of this method. */
	public Object handleCallback(int resultCode, Intent intent) throws JsExctption {
		return null;
	}
}
