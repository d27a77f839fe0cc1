/*
 * Holds the three status strings from a reply as given, with no parsing or checks; toString prints
 * all three on one line, nulls included.
 */
package com.lornerex.domain;

/**
 * The baseInfo block of every store reply: isLegal, success ("1" each when fine) and errorMessage.
 */
public class BaseInfo {

	private String isLegal;
	private String success;
	private String errorMessage;

	public String getIsLegal() {
		return isLegal;
	}

	public void setIsLegal(String isLegal) {
		this.isLegal = isLegal;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "BaseInfo [isLegal=" + isLegal + ", success=" + success
				+ ", errorMessage=" + errorMessage + "]";
	}
}
