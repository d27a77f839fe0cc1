package com.dalritra.android.ca2;

/**
 * The CA's answer to a sub-token request: state (0 = issued), message and the sub-token.
 */
public class SubTokenBean {

	private int stateCode;
	private String errorMessage;
	private String subTokenCode;

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSubTokenCode() {
		return subTokenCode;
	}

	public void setSubTokenCode(String subTokenCode) {
		this.subTokenCode = subTokenCode;
	}
}
