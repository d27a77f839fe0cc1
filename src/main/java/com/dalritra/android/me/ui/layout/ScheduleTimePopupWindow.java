/*
 * A popup date-time picker built from wheel views. It has two sets of month, day and half-hour
 * wheels, one for a start time and one for an end time, or only the start set when single mode is
 * on. The constructor stores the defaults, then initView fills the month labels for the current
 * month and the next eleven, positions every wheel from those defaults and wires the listeners.
 * Moving any start wheel re-checks the pair and snaps the end wheels to the start when the start
 * would come later. The confirm button validates the choice, passes the six selected strings to
 * the scheduleTimeSet callback and dismisses.
 */
package com.dalritra.android.me.ui.layout;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ArrayWheelAdapter;
import com.dalritra.android.widget.DayStyle;
import com.dalritra.android.widget.OnWheelChangedListener;
import com.dalritra.android.widget.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleTimePopupWindow extends PopupWindow {
	private WheelView start_month_wheel;
	private WheelView start_day;
	private WheelView start_mins;
	
	private WheelView end_month_wheel;
	private WheelView end_day;
	private WheelView end_mins;
	
	private View end_time_tv;
	private LinearLayout end_time_layout;
	
	private TextView start_time_tv;
	private CharSequence startTimeTitle;
	
	private Context mContext;
	
	private final int MONTHCOUNT = 12;
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * monthList and dayCountList are parallel: index i holds the yyyy-MM label and the day count
     * of the month i months after the current one. Month wheel indexes map straight into both.
     */
    private String[] monthList = new String[MONTHCOUNT];
    private List<Integer> dayCountList = new ArrayList<Integer>();
	/**
	 * 32 half-hour slots from 08:00 to 23:30; slot i is 8 hours plus i half-hours, so 15:00 is
	 * index 14.
	 */
	private String[] mins = new String[] { "08:00", "08:30", "09:00", "09:30",
			"10:00", "10:30", "11:00", "11:30", "12:00", "12:30", "13:00",
			"13:30", "14:00", "14:30", "15:00", "15:30", "16:00", "16:30",
			"17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00",
			"20:30", "21:00", "21:30", "22:00", "22:30", "23:00", "23:30" };
	
	/**
	 * An empty string means no default was given; non-empty values are matched against monthList,
	 * day numbers and mins entries.
	 */
	private String defaultMonth;
	private String defaultDay;
	private String defaultTime;
	
	private String defaultEndMonth;
	private String defaultEndDay;
	private String defaultEndTime;
	
	private boolean single;//设置开始时间一下取消状态
	
	private scheduleTimeSet scheduleTimeSetListener;
	/**
	 * Passes empty defaults, so the wheels fall back to the current month, today and the next
	 * whole hour.
	 */
	public ScheduleTimePopupWindow(Context context,View contentView, int w,int h, boolean focusable){
		this(context, contentView, w, h, "", "", "", focusable);
	}
	
	/**
	 * With empty end defaults the end month is index 0 and the end day is today.
	 */
	public ScheduleTimePopupWindow(Context context,View contentView, int w,int h,String defaultMonth,String defaultDay,String defaultTime, boolean focusable){
		this(context, contentView, w, h, defaultMonth, defaultDay, defaultTime, "", "", "", focusable);
	}
	public ScheduleTimePopupWindow(Context context,View contentView, int w,int h,String defaultMonth,String defaultDay,String defaultTime, String defaultEndMonth,String defaultEndDay,String defaultEndTime, boolean focusable){
		super(contentView, w, h, focusable);
		this.mContext = context;
		this.defaultMonth = defaultMonth;
		this.defaultDay = defaultDay;
		this.defaultTime = defaultTime;
		this.defaultEndMonth = defaultEndMonth;
		this.defaultEndDay = defaultEndDay;
		this.defaultEndTime = defaultEndTime;
		
		initView(contentView);
	}

	/**
	 * Runs from the constructor after the defaults are stored, since every wheel position is read
	 * from them.
	 */
	private void initView(View contentView) {
		start_day = (WheelView) contentView.findViewById(R.id.start_day);
		end_day = (WheelView) contentView.findViewById(R.id.end_day);
		
		start_month_wheel = (WheelView) contentView.findViewById(R.id.start_month);
		end_month_wheel = (WheelView) contentView.findViewById(R.id.end_month);
		
		end_time_layout = (LinearLayout) contentView.findViewById(R.id.end_time_layout);
		end_time_tv = contentView.findViewById(R.id.end_time_tv);
		
		start_time_tv = (TextView) contentView.findViewById(R.id.start_time_tv);
		// Kept so setStartTimeOnly(false) can restore this title after single mode has replaced
		// it.
		startTimeTitle = start_time_tv.getText();
		
        Calendar monthCan = Calendar.getInstance();
        SimpleDateFormat sFormat=new SimpleDateFormat("yyyy-MM");
        // Read before the loop advances monthCan, so this is today's day of the month.
        int todayDay = monthCan.get(Calendar.DATE);
        for(int i=0;i<MONTHCOUNT;i++){
        	Date currentDate = monthCan.getTime();
        	String dateString= sFormat.format(currentDate);
        	monthList[i] = dateString;
        	// Each pass records the calendar's current month, then moves it on by one month.
        	dayCountList.add(DayStyle.countDay(currentDate));
        	
        	monthCan.add(Calendar.MONTH, 1);
        }
        
        start_month_wheel.setAdapter(new ArrayWheelAdapter<String>(monthList));//为开始时间月赋值
        end_month_wheel.setAdapter(new ArrayWheelAdapter<String>(monthList));//为结束时间月赋值
        
		// A default month not found in monthList leaves index 0, the current month.
		int defaultMonthIndex = 0;
		if(!defaultMonth.equals("")){
			//循环判断把月给数组下标
			int listLength = monthList.length;
			for(int i=0;i<listLength;i++){
				if(monthList[i].equals(defaultMonth)){
					defaultMonthIndex = i;
					break;
				}
			}
		}
		//默认结束时间为0
		int defaultEndMonthIndex = 0;
		if(!defaultEndMonth.equals("")){
			//循环判断把月给数组下标
			int listLength = monthList.length;
			for(int i=0;i<listLength;i++){
				if(monthList[i].equals(defaultEndMonth)){
					defaultEndMonthIndex = i;
					break;
				}
			}
		}
		start_month_wheel.setCurrentItem(defaultMonthIndex, false);
		end_month_wheel.setCurrentItem(defaultEndMonthIndex, false);
        
		start_day.setAdapter(new ArrayWheelAdapter<String>(getDayStrings(start_month_wheel.getCurrentItem())));//为开始时间日赋值
		end_day.setAdapter(new ArrayWheelAdapter<String>(getDayStrings(end_month_wheel.getCurrentItem())));//为结束时间日赋值
		
		// Day wheels are zero-based, so day 5 maps to index 4. An empty default selects today's
		// position.
		start_day.setCurrentItem(defaultDay.equals("") ? (todayDay-1) : Integer.parseInt(defaultDay)-1, false);
		end_day.setCurrentItem(defaultEndDay.equals("") ? (todayDay-1) : Integer.parseInt(defaultEndDay)-1, false);
		
		start_mins = (WheelView) contentView.findViewById(R.id.start_mins);
		end_mins = (WheelView) contentView.findViewById(R.id.end_mins);
		
		start_mins.setVisibleItems(5);
		end_mins.setVisibleItems(5);
		
		start_mins.setAdapter(new ArrayWheelAdapter<String>(mins));
		end_mins.setAdapter(new ArrayWheelAdapter<String>(mins));
		
		// With no defaultTime both slots take the next whole hour: at 14:37 the hour becomes 15,
		// giving "15:00" at index 14. After 23:00 the result "00:00" is not in mins, so the search
		// leaves index 0.
		String starthourTmp = "";
		String endhourTmp = "";
		if(defaultTime.equals("")){
	        SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH");
	        Calendar todayhour = Calendar.getInstance();
	        todayhour.add(Calendar.HOUR_OF_DAY, 1);
			starthourTmp = hourDateFormat.format(todayhour.getTime()) + ":00";
			endhourTmp = hourDateFormat.format(todayhour.getTime()) + ":00";
			
		}else{
			starthourTmp = defaultTime;
			// defaultEndTime is only read when defaultTime is non-empty.
			endhourTmp = defaultEndTime;
		}

		// A time that matches no slot keeps index 0, the 08:00 slot.
		int start_mins_index = 0;
		int end_mins_index = 0;
		int minLength = mins.length;
		for(int i=0;i<minLength;i++){
			if(starthourTmp.equals(mins[i])){
				start_mins_index = i;
				break;
			}
		}
		for(int i=0;i<minLength;i++){
			if(endhourTmp.equals(mins[i])){
				end_mins_index = i;
				break;
			}
		}
		
		start_mins.setCurrentItem(start_mins_index, false);
		end_mins.setCurrentItem(end_mins_index, false);
		
        // The listeners are registered after the initial positioning, so the setCurrentItem calls
        // above cannot reach them.
        start_month_wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The day list is rebuilt for the new month's length and reset to the first day.
				start_day.setAdapter(new ArrayWheelAdapter<String>(getDayStrings(newValue)));
				start_day.setCurrentItem(0, false);
				SrollEndTime();
			}
		});
		
        start_day.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				SrollEndTime();
			}
		});
        start_mins.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				SrollEndTime();
			}
		});
        
        // End wheel changes do not call SrollEndTime, so the end can be moved before the start.
        // The confirm handler rejects that case outside single mode.
        end_month_wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				end_day.setAdapter(new ArrayWheelAdapter<String>(getDayStrings(newValue)));
				end_day.setCurrentItem(0, false);
			}
		});
        
        //确定按钮
        Button popup_sure = (Button) contentView.findViewById(R.id.popup_sure);
        
        popup_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					String startStr = "";
					Date startDate;
					String endStr = "";
					Date endDate;
					Date nowDate;			
					//开始时间
					startStr = monthList[start_month_wheel.getCurrentItem()]+"-"+DayStyle.FormatTime((start_day.getCurrentItem()+1))+" "+mins[start_mins.getCurrentItem()];
					startDate = dateFormat.parse(startStr);
					
					//系统当前日期
					nowDate = Calendar.getInstance().getTime();
					
					// The checks run in order. The first failure shows a toast and returns,
					// leaving the popup open.
					if(startDate.before(nowDate)){
						Toast.makeText(mContext, StringUtils.getResString(R.string.choose_start_time), 2000).show();
						return;
					}

					//结束时间
					endStr = monthList[end_month_wheel.getCurrentItem()]+"-"+DayStyle.FormatTime((end_day.getCurrentItem()+1))+" "+mins[end_mins.getCurrentItem()];
					endDate = dateFormat.parse(endStr);
					// In single mode the end wheels are hidden, so their value is not compared
					// with the start.
					if(!single && startDate.after(endDate)){
						Toast.makeText(mContext, StringUtils.getResString(R.string.choose_end_time), 2000).show();
						return;
					}
					
					//月不能大于两个月
					int monDay = end_month_wheel.getCurrentItem()-start_month_wheel.getCurrentItem();
					if(monDay>2){
						Toast.makeText(mContext, StringUtils.getResString(R.string.not_more_two), 2000).show();
						return;
					}

					// Without a listener the choice is dropped, but the popup still closes.
					if(scheduleTimeSetListener!=null){
						scheduleTimeSetListener.onScheduleTimeSetListener(
								monthList[start_month_wheel.getCurrentItem()],
								DayStyle.FormatTime(start_day.getCurrentItem() + 1), 
	        					mins[start_mins.getCurrentItem()],
	        					monthList[end_month_wheel.getCurrentItem()],
								DayStyle.FormatTime(end_day.getCurrentItem() + 1), 
	        					mins[end_mins.getCurrentItem()]);
					}
	        		dismiss();
				}catch(ParseException e){
					// A parse failure is only logged, and the popup stays open.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 滚轮点击时候触发动作判断
	 */
	private void SrollEndTime(){
		// When the start comes after the end, the end wheels copy the start indexes, so both times
		// become equal. Equal or ordered times are left alone.
		if(!single){

			//判断开始时间
			try{
				String startStr = "";
				Date startDate;
				String endStr = "";
				Date endDate;
				//开始时间
				startStr = monthList[start_month_wheel.getCurrentItem()]+"-"+DayStyle.FormatTime((start_day.getCurrentItem()+1))+" "+mins[start_mins.getCurrentItem()];
				startDate = dateFormat.parse(startStr);
				//结束时间
				endStr = monthList[end_month_wheel.getCurrentItem()]+"-"+DayStyle.FormatTime((end_day.getCurrentItem()+1))+" "+mins[end_mins.getCurrentItem()];
				endDate = dateFormat.parse(endStr);
				if(startDate.after(endDate)){

					end_month_wheel.setCurrentItem(start_month_wheel.getCurrentItem(), false);
					end_day.setCurrentItem(start_day.getCurrentItem(), false);
					end_mins.setCurrentItem(start_mins.getCurrentItem(), false);
				}
			}catch(ParseException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 *  获取每个月的天数并格式化
	 */
	private String[] getDayStrings(int currentItem) {
		
		// currentItem is a month index into the list built in initView, so it must be 0 to 11.
		int maxDay = dayCountList.get(currentItem);
    	String[] days = new String[maxDay];
    	for(int i=0;i<maxDay;i++){
    		// Each label is the formatted day number followed by the localized day suffix.
    		days[i] = DayStyle.FormatTime(i+1)+StringUtils.getResString(R.string.day);
    	}
		return days;
	}
	//设置开始时间取消状态
	public void setStartTimeOnly(boolean single){
		this.single = single;
		if(single){
			start_time_tv.setText(StringUtils.getResString(R.string.closing_time));
			end_time_tv.setVisibility(View.INVISIBLE);
			end_time_layout.setVisibility(View.GONE);
		}else{
			start_time_tv.setText(startTimeTitle);
			end_time_tv.setVisibility(View.VISIBLE);
			end_time_layout.setVisibility(View.VISIBLE);
		}
			
	}

	public scheduleTimeSet getScheduleTimeSetListener() {
		return scheduleTimeSetListener;
	}

	public void setScheduleTimeSetListener(
			scheduleTimeSet scheduleTimeSetListener) {
		this.scheduleTimeSetListener = scheduleTimeSetListener;
	}

	//接口回调
	public interface scheduleTimeSet{
		/**
		 * Receives the month label, formatted day and time slot for the start, then the same for
		 * the end. In single mode the end values still come from the hidden end wheels.
		 */
		void onScheduleTimeSetListener(String startMonth,String startDay,String startTime,String endMonth,String endDay,String endTime);
	}
}
