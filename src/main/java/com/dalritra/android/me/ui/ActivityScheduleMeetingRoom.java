/*
 * Shows a grid of half-hour slots, 08:00 to 23:30, against the meeting rooms of one area, and lets
 * the user pick a room with a start and end slot for a chosen day. placeBookedRun posts the day
 * and phone to the server off the main thread, and the CalendarManager parse calls this activity's
 * listener methods. Those methods fill allRoomList and pidList, then deliver the booking-state
 * grid as handler message 1. handleOtherMessage then filters rooms and states for the current area
 * into currentRoomList and currentBookList, which the adapter and cell click logic read and
 * mutate. A day change is rolled back to the last day that loaded when the server returns an error
 * text.
 */
package com.dalritra.android.me.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.CalendarManager;
import com.dalritra.android.me.calendar.CalendarManager.TotalMeetingRoomListener;
import com.dalritra.android.me.calendar.MeetingRoomBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.DoubleLinkAdapter;
import com.dalritra.android.me.ui.layout.DoubleLinkView;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the CalendarManager listener, so the parse started in placeBookedRun reports room lists
 * and booking states back here.
 */
public class ActivityScheduleMeetingRoom extends BaseActivity implements TotalMeetingRoomListener{
	private static final int UNSELECTED=0;
	private DoubleLinkView doubleLinkView;
	private mydoubleLinkAdapter doubleadapter;
	/**
	 * Stays true until the first initCurrentData call, which then replaces the area index with the
	 * area saved in config by onDestroy.
	 */
	private boolean firstLoad=true;

	private CalendarManager mCalendarManager;
	private ArrayList<MeetingRoomBean>allRoomList;//一次性取回所有的会议室列表
	private ArrayList<String>pidList;//pid，返回给listener触发取预定状态接口用

	private ArrayList<String>areaNameList;
	private ArrayList<String>areaPidList;
	/**
	 * Row i belongs to allRoomList.get(i): initCurrentData copies both lists with the same index,
	 * so their order must match pidList.
	 */
	private ArrayList<ArrayList<Integer>>bookList;//一次性取回所有的会议室预定状态，二维数组，第一维是每个会议室，第二维是半个小时时间格的状态
	private ArrayList<ArrayList<Integer>>currentBookList;//当前区域会议室的预定状态
	private ArrayList<MeetingRoomBean>currentRoomList;
	private int currentAreaIndex;//当前会议区域的下标

	private int selectRoomIndex;//目前已经选择的房间
	private boolean hasRoomSelected;//是否已经选择了房间
	private int startTimeIndex;//选择的起始时间
	private int endTimeIndex;//选择的终止时间

	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	private Calendar currentCalendar;//当前自然日，用于获取该自然日可用会议室
	/**
	 * Holds the last day whose states loaded; case 1 of handleOtherMessage updates it, and case 0
	 * restores currentCalendar from it.
	 */
	private Calendar beforeFailedCalendar;//回滚用变量
	private String selfPhone;

	private TextView Top_Date;//顶部日期信息
	private TextView title_tv;
	private TextView pre_btn;
	private TextView next_btn;
	private TextView select_room_name_tv;
	private TextView select_room_time_tv;

	/**
	 * Row labels, one per grid row; startTimeIndex and endTimeIndex index into this array, so 32
	 * rows give indices 0 to 31.
	 */
	private String[] mins = new String[] {
			"08:00", "08:30", "09:00", "09:30", "10:00", "10:30",
			"11:00", "11:30", "12:00", "12:30", "13:00", "13:30",
			"14:00", "14:30", "15:00", "15:30", "16:00", "16:30",
			"17:00", "17:30", "18:00", "18:30", "19:00", "19:30",
			"20:00", "20:30", "21:00", "21:30", "22:00", "22:30",
			"23:00", "23:30"
	};
	/**
	 * Sends the selected day, the user phone and the stored md5 to the meeting-info URL and parses
	 * the reply. A null result, from an IOException or from the parser, sends message 5, which
	 * ends in the default case and closes the activity.
	 */
	private Runnable placeBookedRun = new Runnable() {
	    @Override
	    public void run() {
	    	String message=null;
			try {
				Map<String,String> map =new HashMap<String, String>();
				map.put("curtime", sdf.format(currentCalendar.getTime()));
				map.put("mobile", selfPhone);

				String md5=getUltraApp().getConfig().getMeetingRoomMD5();
				map.put("md5", md5);
				message = mCalendarManager.parsePlaceBookMD5Json(md5,
						HttpUtil.postMsg(
								HttpUtil.getDataWithoutEncoder(map),
								mCalendarManager.getGetMeetingInfo()),mins,sdf.format(currentCalendar.getTime()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(message!=null){				
				getHandler().sendMessage(getHandler().obtainMessage(0, message));	
			}else{
				getHandler().sendEmptyMessage(5);	
			}
	    }
	};


	/**
	 * Case 0 carries the parser's text, case 1 the booking grid from onFinalBookingRoomSuccess,
	 * and case 2 an area switch; any other code is treated as a network failure.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handleOtherMessage(int what, Message msg) {
		switch(msg.what){
	    case 0:
			String message=(String) msg.obj;
			// An empty string is ignored here; a non-empty one is shown and the date goes back to
			// beforeFailedCalendar.
			if(!message.equals("")){
				showToast(message);	
				getHandler().sendEmptyMessage(524290);	
				currentCalendar.setTime(beforeFailedCalendar .getTime());
				resetTopDateString();
			}
	    	break;
	    // The day is committed as good before the area data is rebuilt; the adapter is created on
	    // first load and only refreshed afterwards.
	    case 1://批量预定状态查询成功
	    	beforeFailedCalendar.setTime(currentCalendar .getTime());
	    	bookList=(ArrayList<ArrayList<Integer>>) msg.obj;
	    	initCurrentData();
	    	if(doubleadapter==null){
		    	doubleadapter=new mydoubleLinkAdapter(ActivityScheduleMeetingRoom.this);
		    	doubleLinkView.setAdapter(doubleadapter);
		    	title_tv.setText(areaNameList.get(currentAreaIndex));
	    	}else{
		    	doubleadapter.notifyDataSetChanged();
	    	}
	    	getHandler().sendEmptyMessage(524290);	    	
	    	break;
	    // Reuses the booking grid already held in bookList, so switching area does not query the
	    // server again.
	    case 2://分组切换成功
	    	initCurrentData();
	    	doubleadapter=new mydoubleLinkAdapter(ActivityScheduleMeetingRoom.this);
	    	doubleLinkView.setAdapter(doubleadapter);	    	
	    	title_tv.setText(areaNameList.get(currentAreaIndex));	    	
	    	getHandler().sendEmptyMessage(524290);	    	
	    	break;
	    default:
	    	getHandler().sendEmptyMessage(524290);
	    	showToast(StringUtils.getResString(R.string.net_request_failure));
	    	finish();
	    	break;
	    }
	}

	/**
	 * Clears any selection and rebuilds the current area's rooms and states from allRoomList and
	 * bookList. It needs initTotalRoomData to have run first, because that method creates
	 * currentBookList and currentRoomList.
	 */
	private void initCurrentData(){
		this.selectRoomIndex=0;
		this.endTimeIndex=0;
		this.startTimeIndex=0;	
		hasRoomSelected=false;
		reSetTitleTextView();
		
		currentBookList.clear();
		currentRoomList.clear();
		if(areaPidList.size()!=0){
	    	String currentAreaPid=areaPidList.get(currentAreaIndex);	    	
	    	// The saved area pid is looked up among the loaded areas; if none matches, the index
	    	// kept so far is used.
	    	if(firstLoad){
	    		String defaultAreaPid=getUltraApp().getConfig().getMeetingRoomDefaultAreaPid();
	    		for(int i=0;i<areaPidList.size();i++){
	    			if(defaultAreaPid.equals(areaPidList.get(i))){
	    				currentAreaIndex=i;
	    				currentAreaPid=defaultAreaPid;
	    				break;
	    			}
	    		}
	    		firstLoad=false;
	    	}
	    	// Keeps allRoomList order, so currentRoomList.get(c) and currentBookList.get(c)
	    	// describe the same room column c.
	    	for(int i=0;i<allRoomList.size();i++){
	    		if(allRoomList.get(i).getAreaPid().equals(currentAreaPid)){
	    			currentRoomList.add(allRoomList.get(i));
	    			currentBookList.add(bookList.get(i));
	    		}
	    	}
	    	doubleLinkView.setPerVisityItemCount(0);
		}
	}
	/**
	 * Wires up the date bar, the confirm, previous and next day buttons and the area picker, then
	 * starts the first fetch.
	 */
	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);	
		setContentView(R.layout.activity_schedule_meeting_room_layout);

		mCalendarManager = getUltraApp().getCalendarManager();
		mCalendarManager.setOnTotalMeetingRoomListener(this);
		doubleLinkView = (DoubleLinkView) findViewById(R.id.doubleLinkView);

		this.selfPhone=getUltraApp().getConfig().getUserPhone("");
		Top_Date=(TextView) findViewById(R.id.Top_Date);
		select_room_time_tv=(TextView) findViewById(R.id.select_room_time_tv);
		select_room_name_tv=(TextView) findViewById(R.id.select_room_name_tv);
		
		currentCalendar=Calendar.getInstance();		
		beforeFailedCalendar=Calendar.getInstance();		
		java.util.Date currentDate=currentCalendar.getTime();
		SimpleDateFormat minFormat=new SimpleDateFormat("HH:mm");
		String currentHour=minFormat.format(currentCalendar.getTime());
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		// Takes the "startday" extra or today, then adds the current HH:mm. For "2020-01-02" at
		// 14:05 the result is 2020-01-02 14:05. If parsing fails, currentDate keeps today's time.
		String startDay = getIntent().getStringExtra("startday")!=null?getIntent().getStringExtra("startday"):dateFormat.format(currentCalendar
				.getTime());
		SimpleDateFormat dateFormat2=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			currentDate=dateFormat2.parse(startDay+" "+currentHour);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		currentCalendar.setTime(currentDate);
		beforeFailedCalendar.setTime(currentDate);

		Top_Date.setText(startDay);
		Top_Date.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent =new Intent(ActivityScheduleMeetingRoom.this,ActivityScheduleCalendar.class);
				intent.putExtra("date", Top_Date.getText().toString());
				startActivityForResult(intent, 0);
			}
		});
		// Creates the MProgressDialog from onCreateDialog while loading.
		this.showDialog(524289);	 
		ImageButton ok_btn = (ImageButton) findViewById(R.id.titleBar_ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// endTimeIndex is set only when an end cell is chosen, and an end always lies
				// below its start, so 0 means no complete range.
				if(endTimeIndex>0){
					// With type "place" the range is returned to the caller. Otherwise it is
					// passed to ActivityAddrbookSeletor and this activity closes.
					if("place".equals(getIntent().getStringExtra("type"))){
						Intent i=new Intent();
						i.putExtra("RoomName", currentRoomList.get(selectRoomIndex).getName());
						i.putExtra("RoomPid", currentRoomList.get(selectRoomIndex).getPid());
						i.putExtra("startTime", mins[startTimeIndex]);
						i.putExtra("endTime", mins[endTimeIndex]);
						i.putExtra("startDay", Top_Date.getText().toString());


						setResult(Activity.RESULT_OK, i);
						finish();
					}else{
						showToast(currentRoomList.get(selectRoomIndex).getName()+"  "+mins[startTimeIndex]+" - "+mins[endTimeIndex]);
						Intent i=new Intent(ActivityScheduleMeetingRoom.this, ActivityAddrbookSeletor.class);
						i.putExtra("RoomName", currentRoomList.get(selectRoomIndex).getName());
						i.putExtra("RoomPid", currentRoomList.get(selectRoomIndex).getPid());
						i.putExtra("startTime", mins[startTimeIndex]);
						i.putExtra("endTime", mins[endTimeIndex]);
						i.putExtra("startDay", Top_Date.getText().toString());

						startActivity(i);

						finish();
					}
				}else{
					showToast(StringUtils.getResString(R.string.choose_time));
				}
			}
		});
		pre_btn=(TextView) findViewById(R.id.pre_btn);
		pre_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The day changes before the fetch, so placeBookedRun reads the new date; if the
				// server answers with an error text, case 0 restores the earlier day.
				showDialog(524289);
				currentCalendar.add(Calendar.DATE,-1);				
				String nowStr=sdf.format(currentCalendar.getTime());
				Top_Date.setText(nowStr);
			    runOnOtherThread(placeBookedRun);
			}
		});
		next_btn=(TextView) findViewById(R.id.next_btn);		
		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View arg0) {
				showDialog(524289);
				currentCalendar.add(Calendar.DATE,+1);	
				String nowStr=sdf.format(currentCalendar.getTime());
				Top_Date.setText(nowStr);

				runOnOtherThread(placeBookedRun);
			}
		});
		LinearLayout title_ll=(LinearLayout) findViewById(R.id.title_ll);
		title_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				// areaNameList is null until the listener has received the room list, so taps
				// before the first load are ignored.
				if(areaNameList==null){
					return;
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityScheduleMeetingRoom.this);
				int size=areaNameList.size();
				String[] areaNameZu=new String[size];
				for(int i=0;i<size;i++){
					areaNameZu[i]=areaNameList.get(i);
				}
				Dialog dialog=builder.setTitle(StringUtils.getResString(R.string.select_conference_area))					
						.setSingleChoiceItems(areaNameZu, currentAreaIndex, new DialogInterface.OnClickListener() {
							

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The new index takes effect when message 2 rebuilds the area's
								// data and adapter.
								currentAreaIndex=which;
								dialog.dismiss();
								showDialog(524289);
								getHandler().sendEmptyMessage(2);	
							}
						})		
						.create();
				dialog.show();
				
			
			}
		});
		// Must be set before the fetch starts, because message 1 writes the area name into
		// title_tv.
		title_tv=(TextView) findViewById(R.id.titleBar_title);
		runOnOtherThread(placeBookedRun);

	}

	@Override
	protected void onDestroy() {
		// Saves the shown area so firstLoad can restore it next time.
		if(areaPidList!=null&&areaPidList.size()!=0){
			getUltraApp().getConfig().setMeetingRoomDefaultAreaPid(areaPidList.get(currentAreaIndex));
		}	
	
		super.onDestroy();
	}

	/**
	 * Start only shows as "09:00-", a full range as "09:00-10:30", and no selection shows empty
	 * texts.
	 */
	private void reSetTitleTextView(){
		select_room_name_tv.setText(hasRoomSelected?currentRoomList.get(selectRoomIndex).getName():"");
		select_room_time_tv.setText((hasRoomSelected?(mins[startTimeIndex]+"-"):"")+(endTimeIndex==0?"":mins[endTimeIndex]));
	}

	/**
	 * Acts only on a column that holds a start cell (2). It then turns every cell that is not
	 * booked (1) or expired (5) back to free (0), which removes start, in-range and end marks
	 * together.
	 */
	private void reSetSingleBookData(ArrayList<Integer> listTmp){
		if(listTmp.contains(2)){
			int timeSize=listTmp.size();				
			for(int i=0;i<timeSize;i++){
				if(listTmp.get(i)!=1&&listTmp.get(i)!=5){
					listTmp.set(i, 0);
				}
			}	
		}
	}
	/**
	 * Repaints only the rows the list currently shows; list child k is row firstVisible + k, and
	 * its cell column inside item_center_ll is the room column.
	 */
	private void reLoadCurrentColumnCell(int column){//重新显示整列的显示
		doubleLinkView.setPerVisityItemCount(0);	
		for (int i = doubleLinkView.getBodyListView().getFirstVisiblePosition(); i <= doubleLinkView.getBodyListView().getLastVisiblePosition(); i++) {
			LinearLayout item_center_ll=(LinearLayout) doubleLinkView.getBodyListView().getChildAt(i - doubleLinkView.getBodyListView().getFirstVisiblePosition()).findViewById(R.id.item_center_ll);
			setCellView(item_center_ll.getChildAt(column),currentBookList.get(column).get(i));					
		}		
		reSetTitleTextView();
	}	
	/**
	 * Types 0 to 5 follow the per-case notes; any other value leaves the cell view unchanged.
	 */
	private void setCellView(View  itemCellView,int currentType){
		TextView tv=(TextView) itemCellView.findViewById(R.id.item_cell_tv);
		switch (currentType){					
		case 0:
			//未预定的格子
			itemCellView.setBackgroundColor(0xFFFFFFFF);
			tv.setVisibility(View.INVISIBLE);
			break;
		case 1:
			//已预定的格子
			itemCellView.setBackgroundColor(0xFFFE6E00);
			tv.setVisibility(View.INVISIBLE);
			break;
		case 2:
			//开始时间的格子
			itemCellView.setBackgroundColor(0xFF12C700);
			tv.setText(StringUtils.getResString(R.string.start_time));
			tv.setVisibility(View.VISIBLE);
			break;
		case 3:
			//选择的格子
			itemCellView.setBackgroundColor(0xFF9BF89A);
			tv.setVisibility(View.INVISIBLE);
			break;
		case 4:
			//结束时间的格子
			itemCellView.setBackgroundColor(0xFF12C700);
			tv.setText(StringUtils.getResString(R.string.end_time));

			tv.setVisibility(View.VISIBLE);
			break;	
		case 5:
			//超时时间的格子
			itemCellView.setBackgroundColor(0xFFAAAAAA);
			tv.setVisibility(View.INVISIBLE);
			break;	
		}		
	}

	/**
	 * Rows are the time slots in mins and right-hand columns are the rooms of currentRoomList; the
	 * left column shows the time label.
	 */
	public class mydoubleLinkAdapter extends DoubleLinkAdapter{
		Context context;
		public mydoubleLinkAdapter(Context context){
			super(context);
			this.context=context;
		}
		@Override
		public int getCount() {
			return mins.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public int getRightItemCount() {					
			return currentRoomList.size();
		}
		@Override
		public int getRightItemWidth(int column) {
			return LayoutParams.WRAP_CONTENT;
		}
		@Override
		public View getHeadRightItemView(int column) {
			LinearLayout ll=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.doublelink_head_item_cell, null);
			TextView tv=(TextView) ll.findViewById(R.id.item_cell_tv);
			tv.setText(currentRoomList.get(column).getName());
			return ll;
		}

		@Override
		public View getHeadLeftItemView() {
			LinearLayout ll=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.room_item_header_cell, null);
			ll.setBackgroundColor(0xFFFFFFFF);
			ll.setBackgroundResource(R.drawable.xiegang);
			TextView tv=(TextView) ll.findViewById(R.id.item_cell_tv);
			tv.setTextColor(0xFF000000);
			tv.setText(mins[0]);
			tv.setVisibility(View.INVISIBLE);
			return ll;
		}

		@Override
		public View getItemRightItemView(int postion,int column) {
			LinearLayout ll=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.room_item_cell, null);		
			return ll;
		}
		@Override
		public View getItemLeftItemView(int postion) {
			LinearLayout ll=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.room_item_cell, null);
			return ll;
		}
		@Override
		public int getLeftWidth() {
			return LayoutParams.WRAP_CONTENT;
		}

		@Override
		public void setItemLeftItemViewData(int position, View itemView) {
			TextView tv=(TextView) itemView.findViewById(R.id.item_cell_tv);
			itemView.setBackgroundColor(0xFFFFFFFF);
			tv.setTextColor(0xFF000000);

			tv.setText(mins[position]);			
		}
		/**
		 * The cell's state is read again inside the click listener, so a click sees changes made
		 * after this cell was bound.
		 */
		@Override
		public void setItemRightItemViewData(int position, int column,
				View itemView) {
			if(!currentBookList.isEmpty()){
				int currentType=currentBookList.get(column).get(position);
				setCellView(itemView,currentType);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int currentType=currentBookList.get(column).get(position);
						if(currentType==5){
							showToast(StringUtils.getResString(R.string.time_expired));
						}else if(currentType==1){
							showToast(StringUtils.getResString(R.string.scheduled));
						}else{
						// A tap on the start cell clears the selection in this column.
						if(currentType==2){
							
								reSetSingleBookData(currentBookList.get(column));									
								selectRoomIndex=0;							
								endTimeIndex=0;
								startTimeIndex=0;
								hasRoomSelected=false;
								reLoadCurrentColumnCell(column);

							
						}else{	
							ArrayList<Integer> listTmp=currentBookList.get(column);
							// Looks upward from the tapped row for this column's start. Start at
							// row 2 and a tap on row 5 gives rows 3 and 4 state 3 and row 5 state
							// 4, so the range is 09:00 to 10:30. A booked cell on the way stops
							// the search.
							for(int i=position;i>=0;i--){
								if(listTmp.get(i)==2){
									reSetSingleBookData(listTmp);

									listTmp.set(i, 2);
									for(int j=position;j>i;j--){										
										listTmp.set(j, 3);										
									}									
									listTmp.set(position, 4);	
									endTimeIndex=position;
									reLoadCurrentColumnCell(column);

									return;
								}else if(listTmp.get(i)==1){
									break;
								}
								
							}
							// Clears the marks in the previously selected column before a new
							// start is placed, so only one column holds a selection at a time.
							reSetSingleBookData(currentBookList.get(selectRoomIndex));	
							reLoadCurrentColumnCell(selectRoomIndex);
							selectRoomIndex=column;
							hasRoomSelected=true;
							endTimeIndex=0;
							startTimeIndex=position;
							listTmp.set(position, 2);
							reLoadCurrentColumnCell(column);

						}
						}
					}
				});

			}
		}		
	}

	/**
	 * Both callbacks rebuild area and pid lists from the room list and return pids in allRoomList
	 * order; the booking grid later returned must use that same order.
	 */
	@Override
	public ArrayList<String> onMeetingRoomNotChanged() {
		allRoomList=MeDbReq.getInstence(this).getAllMeetingRoom();			
		initTotalRoomData();
		return pidList;
	}
	@Override
	public ArrayList<String> onNewTotalMeetingRoom(ArrayList<MeetingRoomBean>allRoomList) {				
		this.allRoomList=allRoomList;
		initTotalRoomData();
		return pidList;
	}
	/**
	 * A null or empty grid means no rooms, so the user is told and the activity closes.
	 */
	@Override
	public void onFinalBookingRoomSuccess(ArrayList<ArrayList<Integer>> bookList) {
		if(bookList!=null&&bookList.size()!=0){			
			getHandler().sendMessage(getHandler().obtainMessage(1, bookList));
		}else{
			showToast(StringUtils.getResString(R.string.not_query_room));
			finish();
		}
	}
	/**
	 * Collects one pid per room, keeping duplicates, and each area pid and name once, in
	 * first-seen order.
	 */
	private void initTotalRoomData() {
		pidList=new ArrayList<String>();
		areaNameList=new ArrayList<String>();
		areaPidList=new ArrayList<String>();
		currentBookList=new ArrayList<ArrayList<Integer>>();	
		currentRoomList=new ArrayList<MeetingRoomBean>();			
		int size=allRoomList.size();
		for(int i=0;i<size;i++){
			MeetingRoomBean mb=allRoomList.get(i);

			pidList.add(mb.getPid());
			if(!areaPidList.contains(mb.getAreaPid())){	
				areaPidList.add(mb.getAreaPid());
				areaNameList.add(mb.getAreaName());
			}						
		}	
	}



	private void resetTopDateString(){
		String nowStr=sdf.format(currentCalendar.getTime());
		Top_Date.setText(nowStr);		
	}
	/**
	 * 524289 creates the MProgressDialog shown during loading; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 524289:
			dialog = new MProgressDialog(this, false, null);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;

	}

	@Override
	public void onBackClick(View view) {
		// Opens the meeting list first when the "meetinglist" extra carries that same word, then
		// runs the normal back handling.
		if("meetinglist".equals(getIntent().getStringExtra("meetinglist"))){
			Intent intent = new Intent(this, ActivityMeetingList.class);
			startActivity(intent);
		}
		super.onBackClick(view);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) {
		// The calendar screen returns a Date under "date"; the new day is loaded at once. A null
		// intent, as on cancel, changes nothing.
		if(data!=null){
			java.util.Date currentDate=(java.util.Date) data.getSerializableExtra("date");
			currentCalendar.setTime(currentDate);
			String nowStr=sdf.format(currentCalendar.getTime());
			Top_Date.setText(nowStr);
			runOnOtherThread(placeBookedRun);
		}
	}
	/**
	 * Responds by opening a one-button dialog aimed at ActivityLogin.
	 */
	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
	
	
}
