/*
 * Lists schedule entries for the calendar page, one row per ScheduleBean, and reuses rows through
 * a ChildHolder stored in the view tag. Each row shows a circle that is green or red depending on
 * whether the entry is past its time, plus the title and a type label with the start time.
 */
package com.dalritra.android.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;

import java.util.ArrayList;

//日程主页列表适配器
public class ScheduleCalendarListAdapter extends BaseAdapter {
	private ArrayList<ScheduleBean> childList;
	private Context context;
    public ScheduleCalendarListAdapter(Context context,ArrayList<ScheduleBean> childList) {
    	this.context=context;
    	this.childList=childList;
    }

   

	@Override
	public int getCount() {
		return childList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0, so a click handler cannot reach the bean
		// through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChildHolder childHolder;	
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_canlendar_schedule, null);
			childHolder = new ChildHolder();
			childHolder.HolderIv =(ImageView) convertView.findViewById(R.id.tv_tips);
			childHolder.HolderTimer=(TextView) convertView.findViewById(R.id.tv_time);
			childHolder.HolderPlace=(TextView) convertView.findViewById(R.id.tv_msg);
			convertView.setTag(childHolder);			
		} else {
			childHolder = (ChildHolder) convertView.getTag();		
		}
		ScheduleBean sb=childList.get(position);
		childHolder.HolderIv.setBackgroundResource(sb.isOutTime()?R.drawable.schedule_circle_green:R.drawable.schedule_circle_red);
		childHolder.HolderPlace.setText(sb.getTitle());
		// The ternary covers the whole concatenation. With mission type "X" and start "09:00" the
		// text is "X 09:00", but with no mission type only the type string shows, without a time.
		childHolder.HolderTimer.setText(sb.getMissionTypeString()==null?sb.getTypeString():sb.getMissionTypeString()+" "+sb.getStartTime());
		return convertView;
	}
	
	class ChildHolder {
		ImageView HolderIv;
		TextView HolderPlace;
		TextView HolderTimer;
	}
	

}
