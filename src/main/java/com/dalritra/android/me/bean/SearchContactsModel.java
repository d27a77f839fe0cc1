/*
 * Holds one contact search row; account, name and department name come from the constructor, while
 * the department id is given separately.
 */
package com.dalritra.android.me.bean;

/**
 * One row of the contact search: account, name and the department (id and name).
 */
public class SearchContactsModel {

	private String userAccount;
	private String userName;
	private String departmentName;
	/**
	 * Not taken by the constructor; it stays null until setDepartmentId is called.
	 */
	private String departmentId;

	public SearchContactsModel(String userAccount, String userName, String departmentName) {
		this.userAccount = userAccount;
		this.userName = userName;
		this.departmentName = departmentName;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserName() {
		return userName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}
}
