/*
 * Shows the meeting ScheduleBean passed as "ScheduleBean" and lets its owner delete it. Delete
 * runs through a confirm dialog and then a runnable on another thread, which posts the schedule id
 * to the calendar manager's delete-meeting address. The parsed reply reaches handleOtherMessage as
 * message 1, or message 5 when there is no reply. A result of "1" removes the local record,
 * broadcasts the change, opens the meeting list and finishes. Both the back button and a
 * successful delete lead to ActivityMeetingList.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 会议详情
 */
public class ActivityScheduleMeetingDetail extends BaseActivity {
	private TextView meeting_person_tv; // 发起人
	private TextView meeting_del; // 删除按钮
	private TextView meeting_place_tv; // 会议地点
	private TextView meeting_time_tv; // 会议时间
	private EditText meeting_title_et; // 会议标题
	private EditText meeting_remarks_edittext; // 会议备注

	private ImageView meeting_place_iv;
	/**
	 * Set only from the intent in initData; stays null when the extra is absent, and then the
	 * views stay empty.
	 */
	private ScheduleBean sb;

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_meeting_detail);
		// Views must be found before initData fills them and before initListener attaches to them.
		initView();
		initData();
		initListener();
	}


	/**
	 * 初始化数据
	 */
	private void initData() {
		sb = (ScheduleBean) getIntent()
				.getSerializableExtra("ScheduleBean");
		if (sb != null) {

			meeting_place_tv.setText(sb.getPlace());
			meeting_person_tv.setText(sb.getPerson());
			meeting_time_tv.setText(sb.getStartDay() + " " + sb.getStartTime()
					+ "-" + sb.getEndTime());
			meeting_title_et.setText(sb.getTitle());
			meeting_remarks_edittext.setText(sb.getRemarks());
			// The owner is compared with the configured user name. Anyone else has the delete
			// control made invisible, though it still keeps its space in the layout.
			if (!sb.getOwner().equals(getUltraApp().getConfig().getUserName(""))) {
				meeting_del.setVisibility(View.INVISIBLE);
			}
			// When opened with "isNoti", the schedule's new flag is cleared in the local database
			// and the unread count is told again.
			boolean isNoti = getIntent().getBooleanExtra("isNoti", false);
			if (isNoti) {
				MeDbReq.getInstence(this).updateScheduleNotNew(sb.getScheduleId());
				getUltraApp().getCalendarManager().getAllUnReadMessageCountAndNotity();
			}			
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		meeting_person_tv = (TextView) findViewById(R.id.meeting_person_tv);
		meeting_place_tv = (TextView) findViewById(R.id.meeting_place_tv);
		meeting_time_tv = (TextView) findViewById(R.id.meeting_time_tv);
		meeting_title_et = (EditText) findViewById(R.id.meeting_title_et);
		meeting_remarks_edittext = (EditText) findViewById(R.id.meeting_remarks_edittext);
		meeting_del = (TextView) findViewById(R.id.titleBar_del);
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		meeting_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog dialog = createTwoButtonDialog(
						StringUtils.getResString(R.string.prompt),
						StringUtils.getResString(R.string.delete_meeting), new CustomDialog.TwoBtnClickListener() {

							@Override
							public void onClickYes() {
								// The handler gets 524289 before the request starts and 524290
								// after it ends, whatever the outcome.
								getHandler().sendEmptyMessage(524289);
								// The network call runs off the UI thread; its result comes back
								// through the handler.
								runOnOtherThread(removeScheduleRun);
							}

							@Override
							public void onClickNo() {
								
							}
						});
				dialog.show(getFragmentManager(), "");
			}
		});
	}
	
	/**
	 * 从本地删除日程
	 */
	private void DelectFromSql(int _id) {
		MeDbReq.getInstence(this).delectSchedule(_id);
		// 通知列表变化
		Intent intent = new Intent("com.dalritra.android.me.SCHEDULECHANGEBROADCAST");
		sendBroadcast(intent);
		showToast(StringUtils.getResString(R.string.schedule_deleted));
		finish();
	}

	/**
	 * 从本地删除日程
	 */
	private void DelectFromSql(String scheduleId) {
		// The record is removed only if the id exists as a meeting or a mission. Otherwise nothing
		// is broadcast and the screen stays open.
		if(MeDbReq.getInstence(this).CheckScheduleMeetingExist(scheduleId) || MeDbReq.getInstence(this).CheckScheduleMissionExist(scheduleId)){
			MeDbReq.getInstence(this).delectSchedule(scheduleId);
			// 通知列表变化
			Intent intent = new Intent("com.dalritra.android.me.SCHEDULECHANGEBROADCAST");
			sendBroadcast(intent);
			showToast(StringUtils.getResString(R.string.schedule_deleted));
			Intent intent2 = new Intent(ActivityScheduleMeetingDetail.this, ActivityMeetingList.class);
			startActivity(intent2);
			finish();
		}
	}

	private Runnable removeScheduleRun = new Runnable() {
		@Override
		public void run() {
			
			Map<String, String> delectmap = new HashMap<String, String>();
			// The server takes the schedule id in the "pid" field.
			delectmap.put("pid", sb.getScheduleId());
			
			HashMap<String, String> map = null;
			try {
				map = getUltraApp().getCalendarManager().parseDelectJson(
						HttpUtil.postMsg(HttpUtil.getData(delectmap), getUltraApp()
								.getCalendarManager().getDelMeeting()));
			} catch (IOException e) {
				// After an IOException the map stays null, so message 5 follows.
				showToast(StringUtils.getResString(R.string.meeting_revoked_failure));
				e.printStackTrace();
			}
			getHandler().sendEmptyMessage(524290);
			if(map != null){
				// obtainMessage puts the map in msg.obj, where handleOtherMessage reads it.
				getHandler().sendMessage(getHandler().obtainMessage(1, map));
			}else{
				getHandler().sendEmptyMessage(5);
			}
		}
	};

	@Override
	public void handleOtherMessage(int what, Message msg) {
		// Only what == 1 is handled here; message 5 is left to the base class, if it handles it at
		// all.
		switch (what) {
		case 1:
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) msg.obj;
			// When the result is not "1", the "pid" entry of the reply is shown as the toast text.
			if (map.get("result").equals("1")) {
				DelectFromSql(map.get("pid"));
			} else {
				showToast(map.get("pid"));
			}
			break;
		}
	}
	
	@Override
	public void onBackClick(View view) {
		// Opens the meeting list before the base class handles the back action.
		Intent intent = new Intent(ActivityScheduleMeetingDetail.this,
				ActivityMeetingList.class);
		startActivity(intent);
		super.onBackClick(view);
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}

}
