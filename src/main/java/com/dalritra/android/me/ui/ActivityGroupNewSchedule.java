/*
 * Embeds one of two creation screens in a frame through the LocalActivityManager: a meeting form
 * when the slide switch is off, and a mission form when it is on. Both forms receive the same
 * start month, start day and remark extras. The meeting form is always started first. It is then
 * replaced by the mission form if the intent asks for it, or if the calendar manager has no
 * add-meeting value. The title bar add button calls whichever registered listener matches the
 * current switch state, and it can be faded out or in from outside.
 */
package com.dalritra.android.me.ui;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.base.BaseActivityGroup;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.ScheduleSlipSwitch;
import com.dalritra.android.util.StringUtils;

public class ActivityGroupNewSchedule extends BaseActivityGroup {
	/**
	 * Its state selects both the embedded form and the listener the add button calls: false means
	 * meeting and schedule, true means mission.
	 */
	private ScheduleSlipSwitch slipswitch_MSL;
	private FrameLayout container;
	/**
	 * Normalised to "" in initView, so every embedded form receives a non-null remark.
	 */
	private String remark;
	private Animation alpha_out;
	private Animation alpha_in;
	private ImageButton add_btn;
	
	public interface NewScheduleAddListener{
		public void onNewScheduleAdded();
	}
	public interface NewMissionAddListener{
		public void onNewMissionAdded();
	}

	/**
	 * 新建日程的添加按钮
	 */
	private NewScheduleAddListener onNewScheduleAddListener;
	public NewScheduleAddListener getOnNewScheduleAddListener() {
		return onNewScheduleAddListener;
	}

	public void setOnNewScheduleAddListener(
			NewScheduleAddListener onNewScheduleAddListener) {
		this.onNewScheduleAddListener = onNewScheduleAddListener;
	}
	
	/**
	 * 新建任务的添加按钮
	 */
	private NewMissionAddListener onNewMissionAddListener;
	public NewMissionAddListener getOnNewMissionAddListener() {
		return onNewMissionAddListener;
	}

	public void setOnNewMissionAddListener(
			NewMissionAddListener onNewMissionAddListener) {
		this.onNewMissionAddListener = onNewMissionAddListener;
	}

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_new_schedule);
		initView();
		initAnimation();
	}
	
	/** 初始化动画效果器 */
	private void initAnimation() {
		alpha_out = AnimationUtils.loadAnimation(this, com.lornerex.R.anim.alpha_out);
		// Sets INVISIBLE when the fade-out ends, so the button stays hidden after the animation.
		alpha_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				add_btn.setVisibility(View.INVISIBLE);
			}
		});
		
		alpha_in = AnimationUtils.loadAnimation(this, com.lornerex.R.anim.alpha_in);
		// Sets VISIBLE when the fade-in ends, undoing the INVISIBLE left by alpha_out.
		alpha_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				add_btn.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initView() {
		container = (FrameLayout) findViewById(R.id.frame);
		// Either extra may be null and is passed on unchanged to whichever form is started.
		final  String defaultStartMonth = getIntent().getStringExtra("defaultStartMonth");
		final  String defaultStartDay = getIntent().getStringExtra("defaultStartDay");
		boolean toMission = getIntent().getBooleanExtra("toMission", false);
		remark = getIntent().getStringExtra("remark");
		remark = remark == null ? "" : remark ;
		RelativeLayout schedule_switch_rl  = (RelativeLayout) findViewById(R.id.schedule_switch_rl);
		slipswitch_MSL = (ScheduleSlipSwitch) findViewById(R.id.slipswitch);
		// The switch starts off, matching the meeting form started below.
		slipswitch_MSL.setSwitchState(false);
		slipswitch_MSL.setOnSwitchListener(new ScheduleSlipSwitch.OnSwitchListener(){
			@Override
			public void onSwitched(boolean isSwitchOn) {
				// The ids "meeting" and "mission" are also used in the initial start and in
				// switchToMission, so every path addresses the same two records in this manager.
				LocalActivityManager manager = getLocalActivityManager();
				// The frame is cleared first, so it only ever holds the decor view of the form
				// just started.
				container.removeAllViews();
				Window subActivity; 
				if (!isSwitchOn) {
				Intent intentTmp = new Intent(ActivityGroupNewSchedule.this,
						ActivityNewMeeting.class);
				intentTmp.putExtra("defaultStartMonth", defaultStartMonth);
				intentTmp.putExtra("defaultStartDay", defaultStartDay);
				intentTmp.putExtra("remark", remark);
					subActivity = manager.startActivity("meeting",
							intentTmp);
				}
				else {
					Intent intentTmp = new Intent(ActivityGroupNewSchedule.this,
							ActivityNewMisssion.class);
					intentTmp.putExtra("defaultStartMonth", defaultStartMonth);
					intentTmp.putExtra("defaultStartDay", defaultStartDay);
					intentTmp.putExtra("remark", remark);
					subActivity = manager.startActivity("mission",
							intentTmp);	
				}
				container.addView(subActivity.getDecorView());
			}
		});
		
		// The meeting form is loaded unconditionally, so the frame has content before either
		// override below runs.
		Intent intentTmp = new Intent(this,
				ActivityNewMeeting.class);
		intentTmp.putExtra("defaultStartMonth", defaultStartMonth);
		intentTmp.putExtra("defaultStartDay", defaultStartDay);
		intentTmp.putExtra("remark", remark);
		container.addView(getLocalActivityManager().startActivity("meeting",
				intentTmp).getDecorView());
		// 新建任务启动
		if (toMission) {
			slipswitch_MSL.setSwitchState(true);
			switchToMission(defaultStartMonth, defaultStartDay);
		}	
		// A null or empty add-meeting value forces mission mode and hides the switch row. If
		// toMission was also true, switchToMission runs a second time and restarts "mission" in an
		// emptied frame.
		if(getUltraApp().getCalendarManager().getAddMeeting()==null||getUltraApp().getCalendarManager().getAddMeeting().equals("")){
			slipswitch_MSL.setSwitchState(true);
			schedule_switch_rl.setVisibility(View.GONE);
				switchToMission(defaultStartMonth, defaultStartDay);		
		}else {
			schedule_switch_rl.setVisibility(View.VISIBLE);
		}
		add_btn = (ImageButton) findViewById(R.id.titleBar_ok);
		// With no listener registered for the current state, a click does nothing. For example,
		// the switch is on and only the schedule listener is set.
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 新建日程添加按钮事件发生
				if (!slipswitch_MSL.getSwitchState()
						&& onNewScheduleAddListener != null){
					 onNewScheduleAddListener.onNewScheduleAdded();
					
				} 
				else if (slipswitch_MSL.getSwitchState() 
						&& onNewMissionAddListener != null){
					onNewMissionAddListener.onNewMissionAdded();
				}
			}
		});
	}

	/**
	 * Changes only the frame, not the switch. Callers set the switch to true first, so the add
	 * button and the displayed form agree.
	 */
	private void switchToMission(final String defaultStartMonth,
			final String defaultStartDay) {
		container.removeAllViews();
		Intent intentTmp = new Intent(ActivityGroupNewSchedule.this,
				ActivityNewMisssion.class);
		intentTmp.putExtra("defaultStartMonth", defaultStartMonth);
		intentTmp.putExtra("defaultStartDay", defaultStartDay);
		intentTmp.putExtra("remark", remark);
		container.addView(getLocalActivityManager().startActivity("mission",
				intentTmp).getDecorView());
	}
	/**
	 * 隐藏添加按钮(带有隐藏动画)
	 */
	public void dismissAddBtn() {
		// Needs initView to have run, because add_btn is null until then.
		add_btn.startAnimation(alpha_out);
	}
	/**
	 * 显示添加按钮(带有显示动画)
	 */
	public void showAddBtn() {
		add_btn.startAnimation(alpha_in);
	}
	@Override
	public void onCaBootTokenAfterTime() {
		CustomDialog dialog = new CustomDialog(this,
				1);
		dialog.setTitle(StringUtils.getResString(R.string.prompt));
		dialog.setContent(StringUtils.getResString(R.string.prompt_exception));
		dialog.setOnOneBtnClickListener(new CustomDialog.OneBtnClickListener() {
			@Override
			public void onClickBtn() {
				Intent intent = new Intent(ActivityGroupNewSchedule.this,
						ActivityLogin.class);
				startActivity(intent);
				finish();
			};
		});
		dialog.show(getFragmentManager(), "");
	}
}
