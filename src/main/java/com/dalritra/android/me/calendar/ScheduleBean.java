/*
 * Holds one schedule entry and derives time and display facts from its fields. isOutTime,
 * isOutToday and compareTo each rebuild a Date from startDay and startTime with a fresh
 * SimpleDateFormat in the default time zone, so those strings must follow the yyyy-MM-dd and HH:mm
 * patterns. getColor and getTypeString map the type code to display values. The remaining fields
 * are only stored and returned.
 */
package com.dalritra.android.me.calendar;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("serial")
public class ScheduleBean implements Comparable<ScheduleBean>, Serializable {
	private int _id;
	private String scheduleId;
	private String owner;
	private String ownerPhoneNumber;
	private String person;
	private String personPhoneNumber;
	private String title;// 消息标题
	private String remarks;// 消息备注
	/**
	 * Parsed by isOutTime, isOutToday and compareTo; a null or differently formatted value makes
	 * each of them return its default.
	 */
	private String startDay;
	private String startTime;
	private String endDay;
	private String endTime;
	private int type;// 日程类型 0 电话会议 1 当面会议 2 个人任务
	private String place;// 会议地点
	private boolean isNew;
	private boolean alertEnable;
	private int missionEarlier;
	private String missionTypeString;

	/**
	 * True only when the start lies strictly before now. For a start of 09:30 today, a check at
	 * 09:29:59 gives false and one at 09:30:01 gives true. A parse failure, including a null day
	 * or time, prints the stack trace and gives false.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean isOutTime() {
		boolean isOutTime = false;
		Date currentDate = Calendar.getInstance().getTime();
		SimpleDateFormat dateForamt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date scheduleDate = dateForamt.parse(startDay + " " + startTime);
			if (scheduleDate.before(currentDate))
				isOutTime = true;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isOutTime;
	}

	/**
	 * Compares whole days. Formatting now with the day-only pattern and parsing it back gives
	 * today's midnight, so an entry starting any time today gives false and one on an earlier day
	 * gives true. A parse failure gives false.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean isOutToday() {
		boolean isOutTime = false;
		Date currentDate = Calendar.getInstance().getTime();
		SimpleDateFormat dateForamt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date scheduleDate = dateForamt.parse(startDay);
			if (scheduleDate.before(dateForamt.parse(dateForamt
					.format(currentDate))))
				isOutTime = true;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isOutTime;
	}

	/**
	 * Types 0, 1 and 2 pick fixed values. Any other type keeps the initial value, which is the
	 * same as type 0's, so unknown types display like type 0.
	 */
	public int getColor() {
		int color = -3064258;
		switch (type) {
		case 0:
			color = -3064258;
			break;
		case 1:
			color = -16733537;
			break;
		case 2:
			color = -8471726;
			break;
		}
		return color;
	}

	/**
	 * Any type other than 0, 1 or 2 keeps the initial fallback label, which differs from all three
	 * labels.
	 */
	public String getTypeString() {
		String typeString = "删除";
		switch (type) {
		case 0:
			typeString = "电话会议";
			break;
		case 1:
			typeString = "当面会议";
			break;
		case 2:
			typeString = "个人任务";
			break;
		}
		return typeString;
	}

	public String getStartDay() {
		return startDay;
	}

	public void setStartDay(String startDay) {
		this.startDay = startDay;
	}

	public String getEndDay() {
		return endDay;
	}

	public void setEndDay(String endDay) {
		this.endDay = endDay;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sorts ascending by start. On the same day, 08:00 against 09:00 gives -1, the reverse gives
	 * 1, and equal minutes give 0. If either side fails to parse, the stack trace is printed and 0
	 * is returned, so that entry compares equal.
	 */
	@Override
	public int compareTo(ScheduleBean another) {
		SimpleDateFormat dateForamt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String startDAte = startDay + " " + startTime;
		String anotherDate = another.startDay + " " + another.startTime;
		int flag = 0;
		try {
			Date scheduleDate = dateForamt.parse(startDAte);

			Date anothscheduleDate = dateForamt.parse(anotherDate);
			if (scheduleDate.before(anothscheduleDate)) {
				flag = -1;
			} else if (scheduleDate.after(anothscheduleDate)) {
				flag = 1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return flag;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getPersonPhoneNumber() {
		return personPhoneNumber;
	}

	public void setPersonPhoneNumber(String personPhoneNumber) {
		this.personPhoneNumber = personPhoneNumber;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getOwnerPhoneNumber() {
		return ownerPhoneNumber;
	}

	public void setOwnerPhoneNumber(String ownerPhoneNumber) {
		this.ownerPhoneNumber = ownerPhoneNumber;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getMissionEarlier() {
		return missionEarlier;
	}

	public void setMissionEarlier(int missionEarlier) {
		this.missionEarlier = missionEarlier;
	}

	public boolean isAlertEnable() {
		return alertEnable;
	}

	public void setAlertEnable(boolean alertEnable) {
		this.alertEnable = alertEnable;
	}

	public String getMissionTypeString() {
		return missionTypeString;
	}

	public void setMissionTypeString(String missionTypeString) {
		this.missionTypeString = missionTypeString;
	}

}
