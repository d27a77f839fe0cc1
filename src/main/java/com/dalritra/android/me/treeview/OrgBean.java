package com.dalritra.android.me.treeview;

/**
 * One department of the org tree. TreeHelper reads its fields by name (id, pid, name, isDownLoad).
 */
public class OrgBean {

	private String id;
	private String pid;
	private int isDownLoad;
	private String name;
	private int peoplesCount;

	public OrgBean(String id, String pid, int isDownLoad, String name, int peoplesCount) {
		this.id = id;
		this.pid = pid;
		this.isDownLoad = isDownLoad;
		this.name = name;
		this.peoplesCount = peoplesCount;
	}
}
