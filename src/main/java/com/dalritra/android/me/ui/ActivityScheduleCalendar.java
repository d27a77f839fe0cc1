/*
 * Shows a month calendar that opens at a day passed in by the caller and sends the chosen day
 * back. Each of the three month buttons moves the calendar and then rewrites the header from the
 * year-month string the calendar returns. Tapping a day only records it in startDay. The save
 * button returns that Date under "date" with RESULT_OK and finishes. The caller passes "date" in
 * as a String and gets it back as a serializable Date.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityScheduleCalendar extends BaseActivity {
	private TextView Top_Date = null; // 日期控件
	private Button btn_pre_month = null; // 上 一月
	private Button btn_next_month = null; // 下 一月
	private Button btn_today; // 今天

	private CalendarView calendar;
	private SimpleDateFormat format;

	private ImageButton okButton; // 保存按钮
	/**
	 * Stays null if the opening day failed to parse and no day is tapped; the result then carries
	 * null.
	 */
	private Date startDay; //记录结果

	@Override
	public void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_calendar);
		Top_Date = (TextView) findViewById(R.id.Top_Date);
		btn_pre_month = (Button) findViewById(R.id.btn_pre_month);
		btn_next_month = (Button) findViewById(R.id.btn_next_month);
		btn_today = (Button) findViewById(R.id.btn_today);

		// 初始化
		format = new SimpleDateFormat("yyyy-MM-dd");
		calendar = (CalendarView) findViewById(R.id.calendar);
		calendar.setSelectMore(false);
		try {
			// The calendar opens at the caller's day ("date", yyyy-MM-dd), else today, and that day
			// is the result until another is tapped. A parse failure is only printed, and the
			// calendar keeps whatever state it had before.
			Date date = format.parse(getIntent().getStringExtra("date")!=null?getIntent().getStringExtra("date"):format.format(new Date()));
			calendar.setCalendarData(date);
			startDay = date;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The calendar reports its month as year and month joined by a hyphen; the header shows
		// the two parts with the 年 and 月 suffixes, and each month button repeats this split.
		String[] ya = calendar.getYearAndmonth().split("-");
		Top_Date.setText(ya[0] + "年" + ya[1] + "月");

		btn_pre_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clickLeftMonth both moves the calendar and returns the new month, so the header
				// follows whatever month the calendar now shows.
				String leftYearAndmonth = calendar.clickLeftMonth();
				String[] y_m = leftYearAndmonth.split("-");
				Top_Date.setText(y_m[0] + "年" + y_m[1] + "月");
			}

		});

		btn_next_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String rightYearAndmonth = calendar.clickRightMonth();
				String[] y_m = rightYearAndmonth.split("-");
				Top_Date.setText(y_m[0] + "年" + y_m[1] + "月");
			}
		});

		btn_today.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String todayYearAndmonth = calendar.clickToday();
				String[] y_m = todayYearAndmonth.split("-");
				Top_Date.setText(y_m[0] + "年" + y_m[1] + "月");
			}

		});
		
		calendar.setOnItemClickListener(new CalendarView.OnItemClickListener(){

			@Override
			public void OnItemClick(Date selectedStartDate,
					Date selectedEndDate, Date downDate) {
				// Only the pressed day is kept; the start and end dates of a selection are
				// ignored.
				startDay = downDate;
			}
			
		});

		okButton = (ImageButton) findViewById(R.id.titleBar_ok);
		okButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				// If no day was tapped, the day the calendar opened at is returned.
				intent.putExtra("date", startDay);
				// The result is set before finish() so the caller receives it.
				setResult(RESULT_OK, intent);
				finish();
			}});
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}

}
