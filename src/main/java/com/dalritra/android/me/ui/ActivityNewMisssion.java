/*
 * Fills in a reminder ("mission") with a start day and time, a lead time in minutes and a remark,
 * then saves it locally and sets an alarm. The start defaults to the next whole hour, or to a day
 * passed in through intent extras, and the time popup replaces it through
 * onScheduleTimeSetListener. The screen must be hosted by ActivityGroupNewSchedule, which calls
 * onNewMissionAdded. That method rejects a reminder moment already past, stores the bean,
 * schedules the alarm with the new row id, broadcasts a schedule change and finishes.
 */
package com.dalritra.android.me.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.im.SelfInfo;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.ScheduleTimePopupWindow;
import com.dalritra.android.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityNewMisssion extends BaseActivity implements ScheduleTimePopupWindow.scheduleTimeSet,ActivityGroupNewSchedule.NewMissionAddListener{
	private TextView mission_time_tv,mission_before_time_tv;
	private EditText mission_remark_et;
	private String mission_startday;
	private String mission_startmin;
	private ScheduleTimePopupWindow mPopupWin;

	private String defaultStartMonth = "";
	private String defaultStartDay = "";
	/**
	 * Lead-time choices in minutes; selectMin indexes this array, so its default of 0 means no
	 * lead time.
	 */
	final String[] mins = new String[]{"0","10","20","30","40","50","60"};
	private int selectMin;
	 
	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);

		setContentView(R.layout.activity_new_mission);
		initView();
		initListener();
	}
	

	/**
	 * 初始化所有view
	 */
	private void initView() {
		// The cast assumes the schedule group is the parent; any other parent throws
		// ClassCastException here.
		ActivityGroupNewSchedule acGroup = (ActivityGroupNewSchedule) getParent();
		acGroup.setOnNewMissionAddListener(this);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar today = Calendar.getInstance();
		// Using the next hour's date keeps day and hour in step: at 23:30 the default becomes the
		// next day at "00:00".
		today.add(Calendar.HOUR_OF_DAY, 1);
		String tmpDay = df.format(today.getTime());
		SimpleDateFormat simpledateformat = new SimpleDateFormat("HH");
		Calendar todayhour = Calendar.getInstance();
		todayhour.add(Calendar.HOUR_OF_DAY, 1);
		String nowhour = simpledateformat.format(todayhour.getTime())+":00";
		mission_startmin = nowhour;
		mission_startday = tmpDay;
		// From a "yyyy-MM-dd" string, substring(0, 7) yields "yyyy-MM" and substring(8) the
		// two-digit day.
		defaultStartMonth = getIntent().getStringExtra("defaultStartMonth")!=null?getIntent().getStringExtra("defaultStartMonth"):tmpDay.substring(0, 7);
		defaultStartDay = getIntent().getStringExtra("defaultStartDay")!=null?getIntent().getStringExtra("defaultStartDay"):tmpDay.substring(8);
		// This replaces today's date. defaultStartMonth must carry year and month so the joined
		// day parses as yyyy-MM-dd. Missing extras keep the month and day of the next whole hour.
		mission_startday = defaultStartMonth+"-"+defaultStartDay;
		mission_time_tv = (TextView) findViewById(R.id.mission_time_tv);
		mission_before_time_tv = (TextView) findViewById(R.id.mission_before_time_tv);
		mission_remark_et = (EditText) findViewById(R.id.mission_remark_et);
		mission_remark_et.setText(getIntent().getStringExtra("remark"));
		// The shown text is the day, a space, the morning or afternoon label and then the time,
		// with no space before the time.
		mission_time_tv.setText(mission_startday+" "+amOrpm(mission_startmin) + mission_startmin);
	}

	private void initListener() {
		LinearLayout mission_time_layout = (LinearLayout) findViewById(R.id.mission_time_layout);
		mission_time_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// true asks the popup for a start time only, since a reminder has no end.
				showPopup(true);
			}
		});
	
		LinearLayout mission_before_time_layout = (LinearLayout) findViewById(R.id.mission_before_time_layout);
		mission_before_time_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Dialog alertDialog = null ;
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewMisssion.this);
				alertDialog = builder.setTitle(StringUtils.getResString(R.string.remind_minutes))
				.setSingleChoiceItems(mins, selectMin, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectMin = which;
						mission_before_time_tv.setText(mins[which] + StringUtils.getResString(R.string.minutes));
						dialog.dismiss();
					}
				}).create();
				alertDialog.show();
			}
		});
	}

	/**
	 * 显示选择时间对话框
	 */
	public void showPopup(boolean single) {
		// A new popup is built on each tap from the current month, day and time, so it opens on
		// the last chosen value.
		LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_time_layout, null);
		mPopupWin = new ScheduleTimePopupWindow(this, mainLayout, LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT,defaultStartMonth,defaultStartDay,mission_startmin,true);
		mPopupWin.setStartTimeOnly(single);
		mPopupWin.setBackgroundDrawable(new BitmapDrawable());
		mPopupWin.setAnimationStyle(R.style.popuAnimation);
		mPopupWin.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mPopupWin.setScheduleTimeSetListener(this);
		mPopupWin.update();
	}
	
	@Override
	public void onScheduleTimeSetListener(String startmonth, String startday,
				String startmin, String endmonth, String endday, String endmin) {
		defaultStartMonth = startmonth;
		defaultStartDay = startday;
		mission_startday =  startmonth + "-" + startday;
		mission_startmin =startmin;
		mission_time_tv.setText(mission_startday+" "+amOrpm(startmin) + startmin);
	}
	
	private String amOrpm(String time){
		// Takes the first two characters as the hour: "09:00" gives 9 and the morning label,
		// "13:00" the afternoon label; a one-digit hour such as "9:00" throws
		// NumberFormatException.
		int starthour = Integer.parseInt(time.substring(0, 2));
		return starthour < 12?StringUtils.getResString(R.string.morning):StringUtils.getResString(R.string.afternoon);
	}

	@Override
	public void onNewMissionAdded(){
		try {
			SimpleDateFormat sdate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startFinalDate = sdate.parse(mission_startday+" "+mission_startmin);
			Calendar c=Calendar.getInstance();
			c.setTime(startFinalDate);
			c.add(Calendar.MINUTE, -Integer.parseInt(mins[selectMin]));
			if(c.getTime().before(Calendar.getInstance().getTime())){
				showToast(StringUtils.getResString(R.string.choose_start_time));
				return;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			showToast(StringUtils.getResString(R.string.choose_start_time));
			return;
		}
		
		final SelfInfo selfInfo = getUltraApp().getSelfInfoManager().getSelfInfo();
		ScheduleBean sb = new ScheduleBean();
		sb.setStartDay(mission_startday);
		sb.setStartTime(mission_startmin);
		sb.setEndDay("");
		sb.setEndTime("");
		sb.setType(2);		
		// The remark text is used for both title and remarks.
		final String title = mission_remark_et.getText().toString();
		sb.setTitle(title);
		sb.setRemarks(mission_remark_et.getText().toString());
		sb.setPlace("");
		sb.setPerson("");
		sb.setOwner(selfInfo.getStrName());
		sb.setOwnerPhoneNumber(selfInfo.getStrPhone());
		sb.setNew(false);
		sb.setMissionEarlier(Integer.parseInt(mins[selectMin]));
		sb.setMissionTypeString(sb.getTypeString());
		// The new row's id is read back as the last schedule, so it must be taken right after the
		// insert; it becomes the bean's id and the alarm's id.
		MeDbReq.getInstence(ActivityNewMisssion.this).addSchedule(sb);
		int _idLast = MeDbReq.getInstence(ActivityNewMisssion.this).getLastSchedule();
		sb.set_id(_idLast);
		
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// Recomputes the same reminder moment that passed the check above and registers the
			// alarm at it.
			Date tmpDate= sd.parse(mission_startday+" "+mission_startmin);
			Calendar c=Calendar.getInstance();
			c.setTime(tmpDate);
			c.add(Calendar.MINUTE, -Integer.parseInt(mins[selectMin]));
			getUltraApp().getCalendarManager().AddAlarmTime(ActivityNewMisssion.this,c,sb,_idLast);
		} catch (ParseException e) {
			Log.i("dz",  "ParseException e! e = " + e.getMessage());
			e.printStackTrace();
		}
		// Notifies receivers of this action that the stored schedules changed, before the toast
		// and finish.
		sendBroadcast(new Intent("com.dalritra.android.me.SCHEDULECHANGEBROADCAST"));
		showToast(StringUtils.getResString(R.string.add_schedule_success));
		finish();
	}

	@Override
	public void onCaBootTokenAfterTime(){
		createOneButtonDialog(this, ActivityLogin.class);
	}
}
