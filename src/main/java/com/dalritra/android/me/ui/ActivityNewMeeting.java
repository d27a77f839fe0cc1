/*
 * Collects a meeting's title, remarks, day and time span, room and attendees, then posts them to
 * the server on a background thread and passes the reply and a matching ScheduleBean to the
 * calendar manager. The day, times and room come from the launch intent or the room picker
 * (request code 2), and the attendees from the address-book selector (request code 1). These
 * UI-thread fields are read later by updataScheduleRun. The inputs are disabled before that
 * runnable starts. Saving starts from either the title-bar OK button or the parent group's add
 * callback. Each outcome path shown (IOException, updateScheduleSuccess, updateScheduleFail) shows
 * a toast, opens the meeting list and finishes this screen.
 */
package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.CalendarManager;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.im.SelfInfo;
import com.dalritra.android.me.provider.ContactsDetailsColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.ScheduleTimePopupWindow;
import com.dalritra.android.model.ContactsModel;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityNewMeeting extends BaseActivity implements CalendarManager.updateSchedule,ActivityGroupNewSchedule.NewScheduleAddListener{
	private EditText meeting_remarks_edittext;
	private LinearLayout meeting_time_layout,meeting_place_layout,meeting_person_layout,meeting_time_layout2;
	private TextView meeting_time_tv,meeting_person_tv,meeting_place_tv;
	private ImageView meeting_place_iv;
	private EditText meeting_title_et;
	private ScheduleTimePopupWindow mPopupWin;
	private int meeting_type;
	private String startday;
	private String startmin;
	private String roomName;
	/**
	 * Creation time in milliseconds as text; it is sent as the interim id and also serves as
	 * placeRoomId until a room is chosen.
	 */
	private String TEMPORARYID;
	private String placeRoomId;
	private String endday;
	private String endmin;
	private String defaultStartMonth = "";
	private String defaultStartDay = "";
	private String defaultEndMonth = "";
	private String defaultEndDay = "";
	private ImageButton meeting_ok;
	/**
	 * Comma-joined accounts of all chosen attendees; it stays empty until a selection arrives and
	 * is sent as both the attendee code and the bean's person phone field.
	 */
	private String userAccounts = "";
	/**
	 * Registered as this activity's update listener in initView and unregistered in onDestroy.
	 */
	private CalendarManager mCalendarManager;

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_new_meeting);
		initView();
		// Must run after initView, because it writes into the text views found there and, when the
		// room picker's extras are present, overwrites the default times and placeRoomId.
		setData();
		initListener();
	}
	
	/**
	 * Runs only when the launch intent carries startDay, for example when the room picker opens
	 * this screen with a slot already chosen; otherwise the fields keep the defaults set in
	 * initView.
	 */
	private void setData() {
		Intent data = getIntent();
		if (data!=null&&data.getStringExtra("startDay")!=null){
			startmin = data.getStringExtra("startTime");
			endmin = data.getStringExtra("endTime");
			startday = data.getStringExtra("startDay");
			roomName = data.getStringExtra("RoomName");
			placeRoomId = data.getStringExtra("RoomPid");
			// The picker returns a single day, so the meeting ends on the day it starts.
			endday = startday;
			ArrayList<ContactsModel> chooseEmployees = data.getParcelableArrayListExtra("selectedList");
			meeting_time_tv.setText(startday+" "+startmin+"-"+endmin);
			meeting_place_tv.setText(roomName);
			this.setSelectedEmplyeesData(chooseEmployees);
		}
	}
	/**
	 * 初始化所有view
	 */
	@SuppressLint("SimpleDateFormat")
	private void initView() {
		mCalendarManager = getUltraApp().getCalendarManager();
		mCalendarManager.setOnUpdateScheduleListener(this);
		// The group listener is attached only when the parent is the schedule group, so the
		// activity still works when started on its own.
		if(getParent() instanceof ActivityGroupNewSchedule)
			((ActivityGroupNewSchedule) getParent()).setOnNewScheduleAddListener(this);
		SimpleDateFormat simpledateformat = new SimpleDateFormat("HH");
		Calendar todayhour = Calendar.getInstance();
		// Default start and end time is the next whole hour: at 14:37 both become "15:00", and at
		// 23:10 they become "00:00". startday is left null, so a day must still come from extras
		// or the picker before saving.
		todayhour.add(Calendar.HOUR_OF_DAY, 1);
		String nowhour = simpledateformat.format(todayhour.getTime())+":00";
		Calendar today = Calendar.getInstance();
		startmin = endmin = nowhour;
		TEMPORARYID = ""+today.getTimeInMillis();
		placeRoomId = TEMPORARYID;
		meeting_place_iv = (ImageView) findViewById(R.id.meeting_place_iv);
		meeting_person_tv = (TextView) findViewById(R.id.meeting_person_tv);
		meeting_place_tv = (TextView) findViewById(R.id.meeting_place_tv);
		meeting_time_tv = (TextView) findViewById(R.id.meeting_time_tv);
		meeting_place_layout = (LinearLayout) findViewById(R.id.meeting_place_layout);
		meeting_time_layout = (LinearLayout) findViewById(R.id.meeting_time_layout); 
		meeting_title_et = (EditText) findViewById(R.id.meeting_title_et);
		meeting_remarks_edittext = (EditText) findViewById(R.id.meeting_remarks_edittext);
		meeting_remarks_edittext.setText(getIntent().getStringExtra("remark"));
		meeting_ok = (ImageButton) findViewById(R.id.titleBar_ok);
	}
	
	private void initListener() {
		// This finds the same row as meeting_time_layout; tapping the time row opens the room
		// picker with the same extras and request code as the place row, since time and room come
		// back together.
		meeting_time_layout2 = (LinearLayout) findViewById(R.id.meeting_time_layout);
		meeting_time_layout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivityNewMeeting.this, ActivityScheduleMeetingRoom.class);
				intent.putExtra("startday", startday);
				intent.putExtra("type", "place");
				startActivityForResult(intent, 2);
			}
		});
		
		meeting_place_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivityNewMeeting.this, ActivityScheduleMeetingRoom.class);
				intent.putExtra("startday", startday);
				intent.putExtra("type", "place");
				startActivityForResult(intent, 2);
			}
		});
		
		meeting_person_layout = (LinearLayout) findViewById(R.id.meeting_person_layout);
		meeting_person_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent i = new Intent(ActivityNewMeeting.this, ActivityAddrbookSeletor.class);
				// The selector gets the current attendee accounts and the user's own name to
				// exclude; its result comes back under request code 1.
				i.putExtra("userAccount", userAccounts);
				i.putExtra("excludeAccount", getUltraApp().getSelfInfoManager().getSelfInfo().getStrName());
				i.putExtra("type", "person");
				startActivityForResult(i, 1);
			}
		});
		
		meeting_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNewScheduleAdded();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    if (data!=null){
		    switch(requestCode){
			    case 1:
			    	List<ContactsModel> selectedList = data.getParcelableArrayListExtra("selectedList");
			    	this.setSelectedEmplyeesData(selectedList); 
			    	break;
			    case 2:
			    	// Day, times, room name, room id and the shown time text are all replaced
			    	// together, so they always describe the same slot.
			    	startday = data.getStringExtra("startDay");
			    	startmin = data.getStringExtra("startTime");
			    	endday = startday;
			    	endmin = data.getStringExtra("endTime");
			    	roomName = data.getStringExtra("RoomName");
			    	meeting_place_tv.setText(roomName);
			    	placeRoomId = data.getStringExtra("RoomPid");
			    	meeting_time_tv.setText(startday+" "+startmin+"-"+endmin);
			    	break;
		    }
	    }
	}

	@Override
	public void handleOtherMessage(int what, Message msg) {
		switch(what){
		case 1:
			@SuppressWarnings("unchecked")
			final ArrayList<HashMap<String, String>> placeList = (ArrayList<HashMap<String, String>>) msg.obj;
			int size = placeList.size();
			final String[] MeetingType = new String[size];
			for (int i = 0; i < size; i++) {
				MeetingType[i] = placeList.get(i).get("roomname");
			}
			Dialog alertDialog = null ;
			// Any exception while building or showing the dialog is printed and no dialog appears;
			// the place text and id stay as they were.
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				alertDialog = builder.setTitle(StringUtils.getResString(R.string.meeting_place))
				.setSingleChoiceItems(MeetingType, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						meeting_place_tv.setText(MeetingType[which]);
						placeRoomId = placeList.get(which).get("pid");
						dialog.dismiss();
					}
				}).create();
				alertDialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * 添加完会议
	 */
	public void onNewScheduleAdded(){
		// Checks run in order: an empty title is rejected first, then a missing day; a title of
		// only spaces is not empty and passes.
		if (meeting_title_et.getText().toString().equals("")) {
			showToast(StringUtils.getResString(R.string.conference_title_empty));
			return;
		}
		
		if (startday == null){
			showToast(StringUtils.getResString(R.string.choose_time));
			return;
		}
		
		// The background runnable reads these widgets and fields, so they are frozen to stop edits
		// and a second submit while the request runs.
		meeting_ok.setEnabled(false);
		meeting_time_layout.setEnabled(false);
		meeting_place_layout.setEnabled(false);
		meeting_person_layout.setEnabled(false);
		meeting_title_et.setEnabled(false);
		meeting_remarks_edittext.setEnabled(false);
		
		// This message goes to the handler before the work starts; every completion path seen here
		// later sends 524290.
		getHandler().sendEmptyMessage(524289);
		runOnOtherThread(updataScheduleRun);
	}

	/**
	 * Builds the form map for the server and a ScheduleBean of type 1 from the same fields. It
	 * posts the encoded map to the calendar manager's add-meeting address and hands the reply and
	 * bean to parseUpdateSchedule. This activity is registered with that manager as its update
	 * listener.
	 */
	private Runnable updataScheduleRun = new Runnable(){
		@Override
		public void run(){
			Map<String,String> map = new HashMap<String, String>();
			SelfInfo selfInfo = getUltraApp().getSelfInfoManager().getSelfInfo();
			map.put("type",  "0");
			map.put("interimid", TEMPORARYID);
			map.put("username", selfInfo.getStrName());
			map.put("roomid", placeRoomId);
			map.put("roomname", roomName);
			map.put("meetingday", startday);
			map.put("starttime", startmin);
			map.put("endtime", endmin);
			map.put("mobile", getUltraApp().getConfig().getUserPhone(""));
			map.put("yusercode",  getUltraApp().getConfig().getUserSipId(""));
			map.put("corpmancode",  userAccounts);
			map.put("meetingtype", "1");
			map.put("endday", endday);
			map.put("title",meeting_title_et.getText().toString());
			map.put("corpman",meeting_person_tv.getText().toString());
			map.put("memo",meeting_remarks_edittext.getText().toString());
			
			ScheduleBean sb = new ScheduleBean();
			sb.setStartDay(startday);
			sb.setStartTime(startmin);
			sb.setEndDay(endday);
			sb.setEndTime(endmin);
			sb.setType(1);		
			sb.setTitle(meeting_title_et.getText().toString());
			sb.setRemarks(meeting_remarks_edittext.getText().toString());
			sb.setPlace(meeting_place_tv.getText().toString());
			sb.setPerson(meeting_person_tv.getText().toString());
			// The attendee account string is stored in the phone-number field as is.
			sb.setPersonPhoneNumber(userAccounts);
			sb.setOwner(getUltraApp().getConfig().getUserName(""));
			sb.setOwnerPhoneNumber(getUltraApp().getConfig().getUserPhone(""));
			sb.setNew(false);
			
			try {
				String maps = HttpUtil.getData(map);
				String data = HttpUtil.postMsg(maps,getUltraApp().getCalendarManager().getAddMeeting());
				mCalendarManager.parseUpdateSchedule(data,sb);
			} catch (IOException e) {
				getHandler().sendEmptyMessage(524290);
				showToast(StringUtils.getResString(R.string.meeting_failure));
				e.printStackTrace();
				Intent intent = new Intent(ActivityNewMeeting.this, ActivityMeetingList.class);
				startActivity(intent);
				finish();
			}
		}
	};
	
	@Override
	public void updateScheduleSuccess(ScheduleBean sb) {
		getHandler().sendEmptyMessage(524290);
		showToast(StringUtils.getResString(R.string.meeting_success));
		Intent intent = new Intent(this, ActivityMeetingList.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void updateScheduleFail(String errorMsg) {
		getHandler().sendEmptyMessage(524290);
		showToast(errorMsg);
		Intent intent = new Intent(this, ActivityMeetingList.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the shared calendar manager from calling back into a destroyed
		// activity.
		if (mCalendarManager != null) {
			mCalendarManager.setOnUpdateScheduleListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onCaBootTokenAfterTime(){
		createOneButtonDialog(this, ActivityLogin.class);
	}
	
	/**
	 * 获取用户的电话号码
	 */
	private String getUserTelephone(String userAccount){
		Cursor cursor = this.getContentResolver().query(MeContactsUri.QUERY_CONTACT_DETAILS_URI, new String[]{ContactsDetailsColumnModel.telephone}, 
				ContactsDetailsColumnModel.userAccount+" =? ", new String[]{userAccount}, null);
		String telephoneNumber = null;
		if(cursor.moveToFirst()){
			telephoneNumber = cursor.getString(cursor.getColumnIndex(ContactsDetailsColumnModel.telephone));
		}
		return telephoneNumber;
	}
	
	/**
	 * 在选择与会人员后填写与会人员的姓名和账号
	 * @param selectedList
	 */
	private void setSelectedEmplyeesData(List<ContactsModel> selectedList){
		if(null!=selectedList){
			int size = selectedList.size();
			StringBuilder sb = new StringBuilder();
			StringBuilder sbAccount = new StringBuilder();
			for(int i=0;i<size;i++){
				sbAccount.append(selectedList.get(i).getUserAccount()+",");
			}
			// Drops the trailing comma left by the loop; the check keeps an empty builder from
			// failing.
			if(sbAccount.length()>0){
				sbAccount.deleteCharAt(sbAccount.length()-1);
			}
			final int maxPersionSize = 10;
			for(int i=0;i<size&&i<maxPersionSize;i++){
				sb.append(selectedList.get(i).getUserName()+",");
			}
			
			if(sb.length()>0){
				sb.deleteCharAt(sb.length()-1);
			}
			
			if(maxPersionSize<size){
				sb.append(StringUtils.getResString(R.string.etc)+size+StringUtils.getResString(R.string.people));
			}
			meeting_person_tv.setText(sb.toString());
			userAccounts = sbAccount.toString();
		}
	}
	
}
