package com.dalritra.android.model;

/**
 * The details of one employee as the detail screen shows them (from the local cache or the server).
 */
public class EmployeDetailsModel {

	private String userName;
	private String userAccount;
	private String department;
	private String mobile;
	private String officeTel;
	private String email;
	private String address;
	private String note;

	public EmployeDetailsModel(String userName, String userAccount, String department, String mobile,
			String officeTel, String email, String address, String note) {
		this.userName = userName;
		this.userAccount = userAccount;
		this.department = department;
		this.mobile = mobile;
		this.officeTel = officeTel;
		this.email = email;
		this.address = address;
		this.note = note;
	}

	public String getMobile() {
		return mobile;
	}

	public String getOfficeTel() {
		return officeTel;
	}
}
