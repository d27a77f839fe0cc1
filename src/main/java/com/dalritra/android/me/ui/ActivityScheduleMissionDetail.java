/*
 * Shows and edits one scheduled task, passed in as a serialized ScheduleBean under the
 * "ScheduleBean" extra: its start day and time, how many minutes early to remind, and a remark.
 * initView copies the bean's values into the views and into the previous* fields. Later edits
 * change mission_startday, mission_startmin, selectMin and the remark text. Leaving by the
 * title-bar back button or the system back key runs CheckChanged, which saves the task, broadcasts
 * a schedule change and sets a new alarm, but only when something differs from the previous*
 * values. Deleting cancels the alarm and removes the row, and destruction clears the new flag of a
 * task that was unread.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.ScheduleTimePopupWindow;
import com.dalritra.android.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityScheduleMissionDetail extends BaseActivity implements ScheduleTimePopupWindow.scheduleTimeSet{
	
	private TextView mission_before_time_tv;
	private TextView mission_time_tv;
	private EditText mission_remark_et;
	private ScheduleTimePopupWindow mPopupWin;

	/**
	 * Reminder lead times offered in the picker. selectMin is an index into this array, and the
	 * chosen string is parsed back to an int when saving.
	 */
	final String[] mins = { "0", "10", "20", "30", "40", "50", "60" };
	private int previousEarlier;
	private String previousStartTime;
	private String previousRemark;
	private ScheduleBean sb;
	/**
	 * Database id of the shown task, used to delete it, cancel its alarm and clear its new flag.
	 */
	private int _id;
	private int selectMin; // 选择距离的min
	/**
	 * Whether the task was still unread when opened; onDestroy checks it.
	 */
	private boolean isNew;
	/**
	 * Start time as HH:mm and start day as yyyy-MM-dd. CheckChanged joins the two and parses them
	 * with "yyyy-MM-dd HH:mm".
	 */
	private String mission_startmin;
	private String mission_startday;
	/**
	 * Year-month and day-of-month handed to the time popup, so it opens on the current pick.
	 */
	private String defaultStartMonth = "";
	private String defaultStartDay = "";
	
	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_mission_detail);
		
		initView();
		
		initListener();
	}
	
	
	//更改isnew
	@Override
	protected void onDestroy() {
		// Marks a seen task as not new, then broadcasts and recounts unread tasks so other screens
		// can refresh their counts; this runs however the screen closes.
		if( isNew ){
			MeDbReq.getInstence(this).updateScheduleNotNew(_id);
			sendBroadcast(new Intent("com.dalritra.android.me.SCHEDULECHANGEBROADCAST"));
			getUltraApp().getCalendarManager().getAllUnReadMessageCountAndNotity();
		}
		super.onDestroy();
	}


	private void initView() {

		
		// The caller must supply the bean, since sb is dereferenced at once.
		sb = (ScheduleBean)getIntent().getSerializableExtra("ScheduleBean");
		_id = sb.get_id();
		
		isNew = sb.isNew();
		
		 // 距...分钟提醒
		mission_before_time_tv = (TextView)findViewById(R.id.mission_before_time_tv);
		mission_before_time_tv.setText(sb.getMissionEarlier()+StringUtils.getResString(R.string.minutes));
		previousEarlier = sb.getMissionEarlier();
		 // 时间
		mission_time_tv = (TextView)findViewById(R.id.mission_time_tv);
		mission_time_tv.setText(sb.getStartDay()+" "+sb.getStartTime());
		previousStartTime = sb.getStartDay()+" "+sb.getStartTime();
		 // 备注
		mission_remark_et = (EditText)findViewById(R.id.mission_remark_et);
		mission_remark_et.setText(sb.getRemarks());
		previousRemark = sb.getRemarks();
		mission_startmin = sb.getStartTime();
		mission_startday = sb.getStartDay();
		// Splits the start day as yyyy-MM-dd: the first seven characters are the year and month,
		// and index 8 onward is the day after the second dash. A shorter string makes substring
		// throw.
		defaultStartMonth = mission_startday.substring(0, 7);
		defaultStartDay = mission_startday.substring(8);
		
		
		// Finds the picker index whose text matches the stored lead time, e.g. 30 gives index 3. A
		// value not in mins leaves selectMin at its default 0.
		for( int i= 0;i<mins.length; i++ ){
			if((""+previousEarlier).equals(mins[i])){
				selectMin = i;
				break;
			}
		}
		
	}

	private void initListener() {

		LinearLayout mission_time_layout = (LinearLayout)findViewById(R.id.mission_time_layout);
		mission_time_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 调用popupwindow上的日历
				showPopup(true);
			}
		});

		ImageButton delect_button = (ImageButton)findViewById(R.id.titleBar_del);
		delect_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Deleting is refused with a toast while the user's own info has no phone number
				// yet.
				if(getUltraApp().getSelfInfoManager().getSelfInfo().getStrPhone()==null){
					//如果当前selfinfo 中者phone 的值为null，需要获取信息
					showToast(StringUtils.getResString(R.string.not_acquired_information));
				}else{
					//已获取信息
		            AlertDialog ad = new AlertDialog.Builder(ActivityScheduleMissionDetail.this)
		                    .setTitle(StringUtils.getResString(R.string.prompt) )
		                    .setMessage(StringUtils.getResString(R.string.sure_delete_task) )
		                    .setPositiveButton(StringUtils.getResString(R.string.sure), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	
		                        	//删除日程中的任务 先取消相关一次性任务
		                    		getUltraApp().getCalendarManager().RemoveAlarmTime(ActivityScheduleMissionDetail.this, _id);
		                    		// 删除sql中的任务
		                    		DelectFromSql(_id);
		                        }
		                    })
		                    .setNegativeButton(StringUtils.getResString(R.string.cancel), null)
		                    .create();
		            ad.show();
				}
            
				
			}

		});
		
		 // 距...分钟提醒
		LinearLayout mission_before_time_layout = (LinearLayout)findViewById(R.id.mission_before_time_layout);
		// With NEED_CREATE_SCHEDULE off, the lead-time row is hidden, so the reminder offset can't
		// be changed from here.
		if(!MeContants.NEED_CREATE_SCHEDULE)
			mission_before_time_layout.setVisibility(View.GONE);
		mission_before_time_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScheduleMissionDetail.this);
				// The list opens with the current selectMin checked. Tapping an item updates only
				// selectMin and the label; CheckChanged saves the value later.
				Dialog dialog = builder.setTitle(StringUtils.getResString(R.string.remind_minutes)).setSingleChoiceItems(
						mins, selectMin, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selectMin = which;
								mission_before_time_tv.setText(mins[which] + StringUtils.getResString(R.string.minutes));
								dialog.dismiss();
							}
						}).create();
				dialog.show();
			}
		});
		
		
		ImageButton back = (ImageButton) findViewById(R.id.titleBar_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves any edits before closing, as onBackPressed does, so both exits keep
				// changes.
				CheckChanged();
				finish();
			}
		});
		
	}

	/**
	 * Deletes the row, notifies listeners of the schedule change and closes the screen; onDestroy
	 * still runs afterwards.
	 */
	private void DelectFromSql(int _id) {
		MeDbReq.getInstence(this).delectSchedule(_id);
		sendBroadcast(new Intent("com.dalritra.android.me.SCHEDULECHANGEBROADCAST"));
		showToast(StringUtils.getResString(R.string.task_deleted));
		finish();
	}

	/*
	 * 设置日程时间
	 */
	public void showPopup(boolean single) {

		LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.popup_time_layout, null);

		// The popup opens on the mission's day, and after a pick on the last chosen date.
		mPopupWin = new ScheduleTimePopupWindow(this, mainLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, defaultStartMonth, defaultStartDay, mission_startmin, true);
		// The only value passed here is true, which limits the popup to a start time; the end
		// values sent to onScheduleTimeSetListener go unused.
		mPopupWin.setStartTimeOnly(single);
		// 必须要设置背影才行
		mPopupWin.setBackgroundDrawable(new BitmapDrawable());
		// 设置动画
		mPopupWin.setAnimationStyle(R.style.popuAnimation);
		// 显示PopupWindow
		mPopupWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		mPopupWin.setScheduleTimeSetListener(this);
		// 刷新PopupWindow
		mPopupWin.update();

	}

	@Override
	public void onScheduleTimeSetListener(String startmonth,String startday,String startmin,String endmonth,String endday,String endmin) {
		defaultStartMonth = startmonth;
		defaultStartDay = startday;
		mission_startday = startmonth+"-"+startday;
		mission_startmin = startmin;
		mission_time_tv.setText(mission_startday+" "+amOrpm(startmin)+startmin );
	}
	
	private String amOrpm(String time){
		// Reads the hour from the first two characters, so it expects zero-padded HH:mm: "09:30"
		// gives 9 and the morning string, while "12:00" gives 12 and the afternoon string.
		int hour = Integer.parseInt(time.substring(0, 2));
		if( hour < 12  )
			return StringUtils.getResString(R.string.morning);
		else 
			return StringUtils.getResString(R.string.afternoon);
	}
	
	@Override  
    public void onBackPressed() {
        
		CheckChanged();
		super.onBackPressed();
    }
	/*
	 * 供返回调用
	 */
	private void CheckChanged(){
		// Saves only when the joined start, the picked lead time or the remark text differs from
		// the values captured in initView.
		if (!(mission_startday+" "+mission_startmin).equals(previousStartTime)
				|| !(mins[selectMin].equals(""+previousEarlier)) || !(mission_remark_et.getText().toString()).equals(previousRemark)) {
			Log.i("dz", "remark changed");
			// The remark text is stored both as the remarks and as the title.
			sb.setRemarks(mission_remark_et.getText().toString());
			String title = mission_remark_et.getText()
					.toString();
			sb.setTitle(title);
			sb.setStartDay(mission_startday);
			sb.setStartTime(mission_startmin);
			sb.setMissionEarlier(Integer.parseInt(mins[selectMin]));

			MeDbReq.getInstence(this)
					.updateScheduleMission(sb);
			
			sendBroadcast(new Intent(
					"com.dalritra.android.me.SCHEDULECHANGEBROADCAST"));
			
			showToast(StringUtils.getResString(R.string.task_modification_success));
			
			//用于设定alarm时间 首先是将选择的时间转换成calendar
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date tmpDate = (Date) sd.parse(mission_startday+" "+mission_startmin);
				Calendar c = Calendar.getInstance();
				c.setTime(tmpDate);
				c.add(Calendar.MINUTE, -Integer.parseInt(mins[selectMin]));
				//修改任务定alarm
				getUltraApp().getCalendarManager().AddAlarmTime(this,c, sb, sb.get_id());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCaBootTokenAfterTime() {
		// Answers this callback with a one-button dialog given ActivityLogin as its target class.
		createOneButtonDialog(this,ActivityLogin.class);
	}

	
	
}
