package com.dalritra.android.me.provider;

/**
 * Columns of meContactsTable, one row per person and department. departmentType is not created
 * here: MeDbHelper's upgrade adds it.
 */
public class ContactsColumnModel {

	public static final String userAccount = "userAccount";
	public static final String userName = "userName";
	public static final String minimumDepartmentId = "minimumDepartmentId";
	public static final String pinyin = "pinyin";
	public static final String userNameJianPin = "userNameJianPin";
	public static final String mobile = "mobile";
	public static final String createTime = "createTime";

	public static String getCreateDbSQL() {
		return "create table if not exists meContactsTable(" + userAccount + " text not null,"
				+ userName + " text," + minimumDepartmentId + " text," + pinyin + " text,"
				+ userNameJianPin + " text," + mobile + " text," + createTime + " text,"
				+ "primary key(" + userAccount + "," + minimumDepartmentId + "))";
	}
}
