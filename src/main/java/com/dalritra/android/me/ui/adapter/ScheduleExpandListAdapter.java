/*
 * Drives an expandable schedule list from three parallel lists. groupList sets how many groups
 * exist, childList holds the ScheduleBean entries under each group, and groupDateList supplies
 * each group header's text. Group headers change their bottom line and background with the
 * expanded state. Child rows are striped by position and show the title, type icon, place, color
 * strip, start time and start day, and rows are reused through holders stored in the view tag.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;

import java.util.ArrayList;

//日程列表的Expend适配器
public class ScheduleExpandListAdapter extends BaseExpandableListAdapter {
	private ArrayList<String> groupList;
	/**
	 * Index i of childList and groupDateList must line up with group i of groupList, and
	 * groupDateList needs at least as many entries as groupList.
	 */
	private ArrayList<ArrayList<ScheduleBean>> childList;
	private ArrayList<String> groupDateList;
	private Context context;
    public ScheduleExpandListAdapter(Context context,
    		ArrayList<String> groupList,ArrayList<ArrayList<ScheduleBean>> childList,
    		ArrayList<String> groupDateList) {
    	this.groupList=groupList;
    	this.childList=childList;
    	this.groupDateList=groupDateList;
    	this.context=context;
    }
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolder childHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.schedule_expand_child_item, null);
			childHolder = new ChildHolder();
			childHolder.HolderIv =(ImageView) convertView.findViewById(R.id.item_iv);
			childHolder.Holdertitle=(TextView) convertView.findViewById(R.id.item_detail_tv);
			childHolder.HolderPlace=(TextView) convertView.findViewById(R.id.item_addr_tv);
			childHolder.HolderTimer=(TextView) convertView.findViewById(R.id.item_time_tv);
			childHolder.HolderDate=(TextView) convertView.findViewById(R.id.item_date_tv);
			childHolder.Holder_right_ll=(LinearLayout) convertView.findViewById(R.id.right_ll);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();		
		}
		// Odd child positions get 0xfff6f8fa and even ones white, so positions 0, 1 and 2 show
		// white, tinted, white. Both colors are set because views are reused.
		if(childPosition%2!=0){
			convertView.setBackgroundColor(0xfff6f8fa);
		}else{
			convertView.setBackgroundColor(Color.WHITE);
		}
		ScheduleBean sb=childList.get(groupPosition).get(childPosition);
		childHolder.Holdertitle.setText(sb.getTitle());
		childHolder.HolderIv.setBackgroundResource(getTypeDrawable(sb));
		// An empty place falls back to the entry's type string. getPlace must not return null,
		// since equals is called on it.
		childHolder.HolderPlace.setText(sb.getPlace().equals("")?sb.getTypeString():sb.getPlace());
		// The right strip takes the entry's own color value as an ARGB int.
		childHolder.Holder_right_ll.setBackgroundColor(sb.getColor());
		childHolder.HolderTimer.setText(sb.getStartTime());
		childHolder.HolderDate.setText(sb.getStartDay());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// getGroup returns null and both id methods return 0, with hasStableIds false, so the list
		// cannot track items by id.
		return null;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.schedule_expand_group_item, null);
			groupHolder = new GroupHolder();
			groupHolder.Holdertitle=(TextView) convertView.findViewById(R.id.item_date_tv);
			groupHolder.HolderWeek=(TextView) convertView.findViewById(R.id.item_week_tv);
			groupHolder.HolderTimer=(TextView) convertView.findViewById(R.id.item_time_tv);
			groupHolder.HolderGroupLL=(LinearLayout) convertView.findViewById(R.id.group_ll);
			groupHolder.HolderBottomline=(LinearLayout) convertView.findViewById(R.id.bottom_line);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
			
		}	
		// Expanded headers hide the bottom line and use the expand background drawable, while
		// collapsed ones show the line on a flat 0xfff4f4f4 color. Both branches set both
		// properties, so a reused header loses its old state.
		if (isExpanded) {
			groupHolder.HolderBottomline.setVisibility(View.GONE);
			groupHolder.HolderGroupLL.setBackgroundResource(R.drawable.schedule_expand_group_expand_bg);
		} else {
			groupHolder.HolderBottomline.setVisibility(View.VISIBLE);
			groupHolder.HolderGroupLL.setBackgroundColor(0xfff4f4f4);
		}
		// Only the time text is filled, from groupDateList at the same index.
		groupHolder.HolderTimer.setText(groupDateList.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Maps type 0 to the phone icon, 1 to meeting and 2 to mission; any other value keeps the
	 * phone icon set as the default.
	 */
	private int getTypeDrawable(ScheduleBean sb){
		int color=R.drawable.schedule_phone;
		switch (sb.getType()) {
		case 0:
			color=R.drawable.schedule_phone;
			break;
		case 1:
			color=R.drawable.schedule_meeting;
			break;
		case 2:
			color=R.drawable.schedule_mission;
			break;
		}
		return color;
		
	}
	class ChildHolder {
		ImageView HolderIv;
		TextView Holdertitle;
		TextView HolderPlace;
		TextView HolderTimer;
		TextView HolderDate;
		LinearLayout Holder_right_ll;	
	}
	
	class GroupHolder {
		TextView Holdertitle;
		TextView HolderWeek;
		TextView HolderTimer;
		LinearLayout HolderGroupLL;
		LinearLayout HolderBottomline;
		
	}

}
