/*
 * Keeps an in-memory list of every row of the schedule table, in ScheduleBean's natural order,
 * which the embedded list activity can read through getScheduleList. A broadcast on
 * MeContants.SCHEDULE_ACTION reloads the list and only then tells the registered listener, so the
 * listener reads fresh data. The add button opens the new-schedule form with the date of one hour
 * from now, split into month and day extras.
 */
package com.dalritra.android.me.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivityGroup;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Schedule home: holds all local schedules (meetings, notices, missions) in time order, shows them
 * grouped through the embedded ActivityScheduleExpandList, reloads on the schedule-change broadcast,
 * and opens the new-schedule form (MeContants.activityGroupNewSchedule) for today.
 */
public class ActivityMemo extends BaseActivityGroup {
	/**
	 * Cleared and refilled in place on each reload, so callers holding this reference see the new
	 * rows.
	 */
	private ArrayList<ScheduleBean> scheduleList = new ArrayList<ScheduleBean>();
	private onScheduleDataChangedListener onScheduleDataChangedListener;
	/**
	 * Lets onDestroy unregister only when registration took place.
	 */
	private boolean registered;

	public interface onScheduleDataChangedListener {
		void onScheduleDataChanged();
	}

	private BroadcastReceiver scheduleChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload first, then notify, so onScheduleDataChanged reads the new list.
			loadScheduleList();
			if (onScheduleDataChangedListener != null) {
				onScheduleDataChangedListener.onScheduleDataChanged();
			}
		}
	};

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		// Loaded before the embedded list activity is started.
		loadScheduleList();
		registerReceiver(scheduleChangeReceiver, new IntentFilter(MeContants.SCHEDULE_ACTION));
		registered = true;
		((FrameLayout) findViewById(R.id.frame)).addView(getLocalActivityManager().startActivity("list",
				new Intent(this, ActivityScheduleExpandList.class)).getDecorView());
		findViewById(R.id.titleBar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.titleBar_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar nextHour = Calendar.getInstance();
				// One hour ahead, so from 23:00 on the form defaults to the next day.
				nextHour.add(Calendar.HOUR_OF_DAY, 1);
				String today = new SimpleDateFormat("yyyy-MM-dd").format(nextHour.getTime());
				Intent intent = new Intent(ActivityMemo.this, MeContants.activityGroupNewSchedule);
				// From a "yyyy-MM-dd" string, characters 0 to 6 give yyyy-MM for the month and
				// from index 8 on gives dd for the day.
				intent.putExtra("defaultStartMonth", today.substring(0, 7));
				intent.putExtra("defaultStartDay", today.substring(8));
				startActivity(intent);
			}
		});
	}

	public ArrayList<ScheduleBean> getScheduleList() {
		return scheduleList;
	}

	public void setOnScheduleDataChangedListener(onScheduleDataChangedListener l) {
		this.onScheduleDataChangedListener = l;
	}

	/** Reads every row of the schedule table, sorted by start. */
	private void loadScheduleList() {
		// The column order here must match the r[...] indexes below; adding a column means
		// shifting them.
		ArrayList<String[]> rows = MeDbReq.getInstence(this).QuerySQL("select _id,startDay,endDay,startTime,endTime,type,title,"
				+ "remarks,place,person,personPhoneNumber,owner,missionTypeString,missionEarlier,ownerPhoneNumber,scheduleId,isNew from "
				+ MeDbHelper.TABLE_Schedule_Meeting);
		scheduleList.clear();
		for (String[] r : rows) {
			ScheduleBean sb = new ScheduleBean();
			// _id and type are parsed without a null check, so a null or non-numeric value throws
			// NumberFormatException out of the reload.
			sb.set_id(Integer.parseInt(r[0]));
			sb.setStartDay(r[1]);
			sb.setEndDay(r[2]);
			sb.setStartTime(r[3]);
			sb.setEndTime(r[4]);
			sb.setType(Integer.parseInt(r[5]));
			sb.setTitle(r[6]);
			sb.setRemarks(r[7]);
			// Only place and missionEarlier get defaults ("" and 0) for a null column; the other
			// text columns may stay null.
			sb.setPlace(r[8] == null ? "" : r[8]);
			sb.setPerson(r[9]);
			sb.setPersonPhoneNumber(r[10]);
			sb.setOwner(r[11]);
			sb.setMissionTypeString(r[12]);
			sb.setMissionEarlier(r[13] == null ? 0 : Integer.parseInt(r[13]));
			sb.setOwnerPhoneNumber(r[14]);
			sb.setScheduleId(r[15]);
			// Only the text "1" marks a schedule as new.
			sb.setNew("1".equals(r[16]));
			scheduleList.add(sb);
		}
		// Sorting relies on ScheduleBean being Comparable.
		Collections.sort(scheduleList);
	}

	@Override
	protected void onDestroy() {
		if (registered) {
			unregisterReceiver(scheduleChangeReceiver);
		}
		super.onDestroy();
	}
}
