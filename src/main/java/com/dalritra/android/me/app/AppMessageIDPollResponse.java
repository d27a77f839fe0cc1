/*
 * A plain holder for a parsed push-poll reply, filled through its setters.
 */
package com.dalritra.android.me.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of mobile/getPushInfo: {"success": bool, "description": text, "body": [AppMessageIDPollBean]}.
 */
public class AppMessageIDPollResponse {
	private boolean success;
	private String description;
	/**
	 * Starts empty, not null, so an unset reply yields no items; setBody swaps in the caller's
	 * list object.
	 */
	private List<AppMessageIDPollBean> body = new ArrayList<AppMessageIDPollBean>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<AppMessageIDPollBean> getBody() {
		return body;
	}

	public void setBody(List<AppMessageIDPollBean> body) {
		this.body = body;
	}
}
