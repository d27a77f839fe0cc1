package com.dalritra.android.me.im;

/**
 * A group of the enterprise group list (gid, name, member count), or one member of a group
 * (with the group's creator and the member's account and name). The two-argument form is the
 * blank "+" cell of the member grid.
 */
public class GroupBean {
	private final String gid;
	private final String gname;
	private final String count;
	private final String creator;
	private final String account;
	private final String username;

	public GroupBean(String gid, String gname) {
		this(gid, gname, "", "", "", "");
	}

	public GroupBean(String gid, String gname, String count) {
		this(gid, gname, count, "", "", "");
	}

	public GroupBean(String gid, String gname, String count, String creator, String account, String username) {
		this.gid = gid;
		this.gname = gname == null ? "" : gname;
		this.count = count;
		this.creator = creator;
		this.account = account;
		this.username = username;
	}

	public String getGid() {
		return gid;
	}

	public String getGname() {
		return gname;
	}

	public String getCount() {
		return count;
	}

	public String getCreator() {
		return creator;
	}

	public String getAccount() {
		return account;
	}

	public String getUsername() {
		return username;
	}
}
