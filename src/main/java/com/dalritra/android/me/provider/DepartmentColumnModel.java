/*
 * Keeps one row per department, keyed by departmentId. isDownLoadFlag is not null with a default
 * of 0, so a row inserted without it reads as 0, and depPeoplesCount is the only other integer
 * column.
 */
package com.dalritra.android.me.provider;

/**
 * Columns of meDepartmentTable. departmentIdPath holds the ids from the top down, joined by '.'.
 */
public class DepartmentColumnModel {

	public static final String departmentId = "departmentId";
	public static final String departmentName = "departmentName";
	/**
	 * Department 120 under 12 under 1, for example, would have the path "1.12.120".
	 */
	public static final String departmentIdPath = "departmentIdPath";
	public static final String parentId = "parentId";
	public static final String depPeoplesCount = "depPeoplesCount";
	public static final String isDownLoadFlag = "isDownLoadFlag";
	public static final String createTime = "createTime";

	public static String getCreateDbSQL() {
		return "create table if not exists meDepartmentTable(" + departmentId + " text primary key,"
				+ departmentName + " text," + departmentIdPath + " text," + parentId + " text,"
				+ depPeoplesCount + " integer,"
				+ isDownLoadFlag + " integer not null default 0," + createTime + " text)";
	}
}
