/*
 * Holds one detail row per person: userAccount is the primary key, so a second insert for the same
 * account conflicts instead of adding a row. All other columns are free text.
 */
package com.dalritra.android.me.provider;

/**
 * Columns of meContactsDetailsTable, the cached detail of one person.
 */
public class ContactsDetailsColumnModel {

	public static final String userAccount = "userAccount";
	public static final String userName = "userName";
	public static final String departmentId = "departmentId";
	public static final String deptName = "deptName";
	public static final String mobile = "mobile";
	public static final String telephone = "telephone";
	public static final String email = "email";
	public static final String address = "address";
	public static final String note = "note";

	public static String getCreateDbSQL() {
		// "if not exists" makes the statement harmless when it runs against a database that
		// already has the table.
		return "create table if not exists meContactsDetailsTable(" + userAccount + " text primary key,"
				+ userName + " text," + departmentId + " text," + deptName + " text," + mobile + " text,"
				+ telephone + " text," + email + " text," + address + " text," + note + " text)";
	}
}
