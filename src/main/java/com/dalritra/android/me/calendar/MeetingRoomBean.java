package com.dalritra.android.me.calendar;

import java.io.Serializable;

/**
 * A bookable meeting room: its server id (pid), its name and the area it belongs to.
 */
@SuppressWarnings("serial")
public class MeetingRoomBean implements Serializable {
	private String pid;
	private String name;
	private String areaPid;
	private String areaName;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAreaPid() {
		return areaPid;
	}

	public void setAreaPid(String areaPid) {
		this.areaPid = areaPid;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
