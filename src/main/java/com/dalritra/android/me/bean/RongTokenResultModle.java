/*
 * Holder for the getIMConfig reply; callers check result before reading the token from body.
 */
package com.dalritra.android.me.bean;

/**
 * The getIMConfig answer: {"result":"1","body":{"rongToken":"..."}}; result "0" means the
 * sub-token was refused.
 */
public class RongTokenResultModle {
	private String result;
	private Body body;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	/**
	 * Static, so the holder for body can be created without an outer instance.
	 */
	public static class Body {
		private String rongToken;

		public String getRongToken() {
			return rongToken;
		}

		public void setRongToken(String rongToken) {
			this.rongToken = rongToken;
		}
	}
}
