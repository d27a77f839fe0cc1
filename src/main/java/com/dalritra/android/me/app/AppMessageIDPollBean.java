package com.dalritra.android.me.app;

/**
 * One pushed item of a getPushInfo reply: {"id": idx, "text": Des3(app-message JSON), "lightApp": bool}.
 */
public class AppMessageIDPollBean {
	private String id;
	private String text;
	private boolean lightApp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isLightAppMessage() {
		return lightApp;
	}

	public void setLightApp(boolean lightApp) {
		this.lightApp = lightApp;
	}
}
