/*
 * Builds an expandable list of the schedules held by the parent ActivityMemo, grouped as new,
 * today, tomorrow and later. Three parallel lists hold each group's date key, its label and its
 * schedules, and the adapter reads all three. Empty groups are dropped. Whenever the parent
 * reports a change, all three lists and the adapter are rebuilt. Tapping a schedule opens the
 * mission or meeting detail screen according to its type.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.ScheduleExpandListAdapter;
import com.dalritra.android.widget.ListEmptyView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日程 Expend
 */
public class ActivityScheduleExpandList extends BaseActivity implements
		ActivityMemo.onScheduleDataChangedListener {
	private ListEmptyView listEmptyView;
	private ExpandableListView expandableListView;
	private ArrayList<ScheduleBean> scheduleList; //数据
	private ScheduleExpandListAdapter adapter;
	/**
	 * Index i here matches index i in groupList and groupDateList, so adds and removes must be
	 * made to all three together.
	 */
	private ArrayList<ArrayList<ScheduleBean>> childList; 
	/**
	 * Keys are yyyy-MM-dd strings compared with each schedule's getStartDay(); the new and later
	 * groups use fixed keys.
	 */
	private ArrayList<String> groupList; //2015-12-01
	private ArrayList<String> groupDateList; //以后或者今天什么的
	
	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_expandlist);
		expandableListView = (ExpandableListView) findViewById(R.id.contactsList);
		listEmptyView = (ListEmptyView) this.findViewById(R.id.listview_empty);
		listEmptyView.hide();
		listEmptyView.setEmptyText(R.string.no_schedule);
		listEmptyView.setEmptyImage(R.drawable.pageicon_data);
		
		// This activity must be embedded in an ActivityMemo, since getParent() is cast without a
		// check.
		ActivityMemo am = (ActivityMemo) getParent();
		scheduleList = am.getScheduleList();
		am.setOnScheduleDataChangedListener(this);

		initGroupAndChildList(scheduleList);
		adapter = new ScheduleExpandListAdapter(this, groupList, childList,
				groupDateList);
		expandableListView.setAdapter(adapter);
		expand();
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ScheduleBean sb = childList.get(groupPosition).get(childPosition);
				Intent i ;
				// Type 2 opens the mission detail screen and any other type opens the meeting
				// detail screen; both read the bean back from the "ScheduleBean" extra.
				if (sb.getType() == 2) {
					i = new Intent(ActivityScheduleExpandList.this, ActivityScheduleMissionDetail.class);
				}else{
					i = new Intent(ActivityScheduleExpandList.this, ActivityScheduleMeetingDetail.class);
				}
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("ScheduleBean",sb);// 传对象
				startActivity(i);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
	
	/**
	 * 数据初始化
	 * 
	 * @param scheduleListTmp
	 */
	private void initGroupAndChildList(ArrayList<ScheduleBean> scheduleListTmp) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cToday = Calendar.getInstance();
		// Today and tomorrow are taken at each call, so a reload after midnight moves schedules
		// between groups.
		String todayString = df.format(cToday.getTime());
		// Calendar.add rolls the month and year over, so the last day of a month gives the first
		// day of the next.
		cToday.add(Calendar.DATE, 1);// 增加一天
		String tomorromString = df.format(cToday.getTime());

		groupDateList = new ArrayList<String>(); //以后啊或者今天啊什么的
		groupList = new ArrayList<String>();
		childList = new ArrayList<ArrayList<ScheduleBean>>();

		
		// The four groups are always created in this order, so indices 0 to 3 are fixed while the
		// loop below runs.
		ArrayList<ScheduleBean> newChildItemList = new ArrayList<ScheduleBean>(); //新增日程
		this.childList.add(newChildItemList);
		groupDateList.add("新增");
		groupList.add("1970-01-01");
		
		ArrayList<ScheduleBean> newChildItemList2 = new ArrayList<ScheduleBean>(); //今天的日程
		this.childList.add(newChildItemList2);
		groupDateList.add("今天");
		groupList.add(todayString);
		
		ArrayList<ScheduleBean> newChildItemList3 = new ArrayList<ScheduleBean>(); //明天的日程
		this.childList.add(newChildItemList3);
		groupDateList.add("明天");
		groupList.add(tomorromString);
		
		ArrayList<ScheduleBean> newChildItemList4 = new ArrayList<ScheduleBean>(); //以后的日程
		this.childList.add(newChildItemList4);
		groupDateList.add("以后");
		groupList.add("2113-01-01");
		
		// Each kept schedule from today on lands in exactly one date group. New ones are also added
		// to group 0, so they can be listed twice; past new ones are listed there only.
		for (int i = 0; i < scheduleListTmp.size(); i++) {
			ScheduleBean sbt = scheduleListTmp.get(i);
			if (sbt.isOutToday() && !sbt.isNew()) { // 非新增日程过期的忽略
				continue;
			}
			// A schedule that starts today or tomorrow goes to group 1 or 2. Group 0 can match
			// only a start day equal to its fixed key.
			if (this.groupList.contains(sbt.getStartDay())) { // 日期与某分组相同
				int number = this.groupList.indexOf(sbt.getStartDay());
				this.childList.get(number).add(sbt);
			} else if (!sbt.isOutToday()) {
				// While all four groups still exist, the last index is the later group.
				this.childList.get(this.childList.size() - 1).add(sbt); // 明天以后
			}
			if (sbt.isNew()) {
				this.childList.get(0).add(sbt); // 新加入等待查阅日程
			}
		}
		
		// Groups are pruned from index 3 down to 0, so each removal leaves the indices still to be
		// checked unshifted.
		if (this.childList.get(3).size() == 0) {
			this.childList.remove(3);
			this.groupList.remove(3);
			this.groupDateList.remove(3);
		}
		
		if (this.childList.get(2).size() == 0) {
			this.childList.remove(2);
			this.groupList.remove(2);
			this.groupDateList.remove(2);
		}
		
		if (this.childList.get(1).size() == 0) {
			this.childList.remove(1);
			this.groupList.remove(1);
			this.groupDateList.remove(1);
		}
		if (this.childList.get(0).size() == 0) {
			this.childList.remove(0);
			this.groupList.remove(0);
			this.groupDateList.remove(0);
		}
		
		// The empty view appears only when all four groups were dropped and
		// MeContants.NEED_CREATE_SCHEDULE is true.
		if (groupList.size() == 0 && MeContants.NEED_CREATE_SCHEDULE) {
			listEmptyView.showEmpty();
		}else{
			listEmptyView.hide();
		}
	}

	/**
	 * 当数据改变的时候
	 */
	@Override
	public void onScheduleDataChanged() {
		ActivityMemo am = (ActivityMemo) getParent();
		this.scheduleList = am.getScheduleList();
		//会议列表更新函数，数据更新后重置列表
		initGroupAndChildList(scheduleList);
		adapter = new ScheduleExpandListAdapter(this, groupList, childList,
				groupDateList);
		expandableListView.setAdapter(adapter);
		expand();
	}

	/**
	 * 默认全部展开
	 */
	private void expand() {
		// After the pruning every remaining group has children, so in practice every group is
		// expanded.
		for (int i = 0; i < childList.size(); i++) {
			if (childList.get(i).size() != 0)
				expandableListView.expandGroup(i);
		}
	}

	@Override
	protected void onUltraResume() {
		expandableListView.requestLayout();
		expandableListView.requestFocus();
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}

}
