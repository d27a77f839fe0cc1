/*
 * Shows three schedule lists from MeDbReq (today's meetings, the next days' meetings and notices),
 * each in its own ListView inside a scroll view, with empty sections hidden. Rows show title,
 * place, a badge for new items and the start time, prefixed with the date when the item is not
 * today. Tapping a row opens the detail screen with that ScheduleBean and closes this one; tapping
 * a notice first updates its stored state. The add button opens the meeting-room booking screen
 * and also closes this one.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalritra.android.client.util.Util;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityMeetingList extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mTodayListView;
    private ListView mNextDayListView;
    private ListView mInformListView;
    private TextView mTodayTime;
    private TextView mNextDayTime;
    private ImageButton mAddButton;
    private ScrollView mScrollView;
    private RelativeLayout mTodayRelativeLayout;
    private RelativeLayout mMeetingInformRelativeLayout;
    /**
     * Each list is shared with its adapter and indexed by row position in onItemClick.
     */
    private List<ScheduleBean> mTodayMeetingList;
    private List<ScheduleBean> mNextDaysMeetingList;
    private List<ScheduleBean> mInformList;
    /**
     * Today's date in the "yyyy-MM-dd EEE" form; the adapter checks it to decide whether a row
     * needs its date.
     */
    private String startDay;
    private MyAdapter todayAdapter;
    private MyAdapter nextAdapter;
    private MyAdapter informAdapter;
    private LinearLayout mNextdaysLayout;


    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_list);

        initView();
        initData();
    }

    private void initData() {
        mTodayMeetingList = new ArrayList<ScheduleBean>();
        mNextDaysMeetingList = new ArrayList<ScheduleBean>();
        mTodayMeetingList = MeDbReq.getInstence(this).getTodayMeetingList();
        mNextDaysMeetingList = MeDbReq.getInstence(this).getWeekMeetingList();
        mInformList = MeDbReq.getInstence(this).getInformMeetingList();

        // A section with no rows is hidden along with its header.
        if (mInformList.size() == 0) {
            mMeetingInformRelativeLayout.setVisibility(View.GONE);
        }
        if (mTodayMeetingList.size() == 0) {
            mTodayRelativeLayout.setVisibility(View.GONE);
        }
        if (mNextDaysMeetingList.size() == 0) {
            mNextdaysLayout.setVisibility(View.GONE);
        }

        // EEE gives the weekday name in the default locale.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd EEE");
        Calendar todayCalendar = Calendar.getInstance(); // 得到今日时间

        startDay = dayFormat.format(todayCalendar.getTime());
        // Calendar rolls a month or year end over, so the day after the last of a month is the 1st
        // of the next.
        todayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        String nextDay = dayFormat.format(todayCalendar.getTime());

        mTodayTime.setText(startDay);
        mNextDayTime.setText(nextDay);

        todayAdapter = new MyAdapter(mTodayMeetingList);
        mTodayListView.setAdapter(todayAdapter);
        // Each list sits inside the scroll view, so its height is set from its rows once the
        // adapter is attached.
        Util.setListViewHeightBasedOnChildren(mTodayListView);
        mTodayListView.setOnItemClickListener(this);
        // The tag tells onItemClick which list was tapped; any tag other than "today" or "next"
        // takes the notice branch.
        mTodayListView.setTag("today");

        nextAdapter = new MyAdapter(mNextDaysMeetingList);
        mNextDayListView.setAdapter(nextAdapter);
        Util.setListViewHeightBasedOnChildren(mNextDayListView);
        mNextDayListView.setOnItemClickListener(this);
        mNextDayListView.setTag("next");

        informAdapter = new MyAdapter(mInformList);
        mInformListView.setAdapter(informAdapter);
        Util.setListViewHeightBasedOnChildren(mInformListView);
        mInformListView.setOnItemClickListener(this);
        mInformListView.setTag("inform");

    }

    @Override
    protected void onStart() {
        // Only re-binds rows; the lists are not queried again here.
        todayAdapter.notifyDataSetChanged();
        nextAdapter.notifyDataSetChanged();
        informAdapter.notifyDataSetChanged();
        super.onStart();
    }

    private void initView() {
        mNextdaysLayout = (LinearLayout) findViewById(R.id.ll_nextdays);
        mTodayRelativeLayout = (RelativeLayout) findViewById(R.id.rl_today);
        mMeetingInformRelativeLayout = (RelativeLayout) findViewById(R.id.rl_meeting_info);
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        // Starts the page at the top.
        mScrollView.smoothScrollTo(0, 0);
        mTodayListView = (ListView) findViewById(R.id.meeting_today_lv);
        mNextDayListView = (ListView) findViewById(R.id.meeting_next_lv);
        mInformListView = (ListView) findViewById(R.id.meeting_info_lv);
        mTodayTime = (TextView) findViewById(R.id.meeting_tody_time_tv);
        mNextDayTime = (TextView) findViewById(R.id.meeting_nextday_time_tv);
        mAddButton = (ImageButton) findViewById(R.id.titleBar_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMeetingList.this, ActivityScheduleMeetingRoom.class);
                intent.putExtra("meetinglist", "meetinglist");
                startActivity(intent);
                // This screen closes, so it is not left under the booking screen.
                finish();
            }
        });
    }

    /**
     * Wraps the caller's list and reads it directly; getItem returns null, so callers index their
     * own lists instead.
     */
    private class MyAdapter extends BaseAdapter {

        private List<ScheduleBean> data;

        public MyAdapter(List<ScheduleBean> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ActivityMeetingList.this, R.layout.meeting_list_item, null);
                holder.subject = (TextView) convertView.findViewById(R.id.meeting_subject_tv);
                holder.address = (TextView) convertView.findViewById(R.id.meeting_address_tv);
                holder.time = (TextView) convertView.findViewById(R.id.meeting_time_tv);
                holder.flag = (TextView) convertView.findViewById(R.id.meeting_flag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A lone row gets the single background; otherwise the first is up, the last is down
            // and the rest are middle, e.g. with 3 rows: 0 up, 1 middle, 2 down.
            if (data.size() == 1) {
                convertView.setBackgroundResource(R.drawable.single_background);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.up_background);
            } else if (position == data.size() - 1) {
                convertView.setBackgroundResource(R.drawable.down_background);
            } else {
                convertView.setBackgroundResource(R.drawable.middle_background);
            }

            holder.subject.setText(data.get(position).getTitle());
            holder.address.setText(data.get(position).getPlace());
            // The badge is shown only for new items. A delete-type item shows the delete badge, any
            // other shows "NEW".
            holder.flag.setVisibility(View.GONE);
            if (data.get(position).isNew()) {
                // The type string is compared with a fixed literal; any other type takes the NEW
                // badge.
                if ("删除".equals(data.get(position).getTypeString())) {
                    holder.flag.setVisibility(View.VISIBLE);
                    holder.flag.setBackgroundResource(R.drawable.del_message);
                    holder.flag.setText(StringUtils.getResString(com.lornerex.R.string.delete));
                } else {
                    holder.flag.setVisibility(View.VISIBLE);
                    holder.flag.setBackgroundResource(R.drawable.new_message);
                    holder.flag.setText("NEW");
                }
            }

            // When today's string contains the item's start day, only the time is shown; otherwise
            // the day and time are joined with a space.
            if (startDay.contains(data.get(position).getStartDay())) {
                holder.time.setText(data.get(position).getStartTime());
            } else {
                holder.time.setText(data.get(position).getStartDay() + " " + data.get(position).getStartTime());
            }
            return convertView;
        }

    }

    /**
     * Cached in each row's tag so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView subject;
        TextView address;
        TextView time;
        TextView flag;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(ActivityMeetingList.this, ActivityScheduleMeetingDetail.class);
        // The tag chooses which list the position indexes.
        if ("today".equals(parent.getTag().toString())) {
            intent.putExtra("ScheduleBean", mTodayMeetingList.get(position));
        } else if ("next".equals(parent.getTag().toString())) {
            intent.putExtra("ScheduleBean", mNextDaysMeetingList.get(position));
        } else {
            intent.putExtra("ScheduleBean", mInformList.get(position));
            // Opening a notice removes a delete-type schedule from the database and marks any
            // other as no longer new; the unread count is then told again.
            if ("删除".equals(mInformList.get(position).getTypeString())) {
                MeDbReq.getInstence(this).delectSchedule(mInformList.get(position).getScheduleId());
            } else {
                MeDbReq.getInstence(this).updateScheduleNotNew(mInformList.get(position).getScheduleId());
            }
            // Runs only for notices, after the database change, so the count reflects it.
            getUltraApp().getCalendarManager().getAllUnReadMessageCountAndNotity();
        }

        startActivity(intent);
        // Closes this screen once the detail screen starts.
        finish();
    }

    @Override
    public void onCaBootTokenAfterTime() {
        // On token expiry a one-button dialog is built with the login activity as its target.
        createOneButtonDialog(ActivityMeetingList.this, ActivityLogin.class);
    }

}
