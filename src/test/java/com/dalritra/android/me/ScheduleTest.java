/*
 * Drives the app through UserDriver against the stub server, one whole user flow per test, and
 * then checks what the screen, the notification and alarm shadows, the local database or the
 * server hold. Setup moves the default time zone so the local clock reads 10:15, and teardown puts
 * the old zone back; every date string the test builds is formatted in that moved zone. Private
 * helpers turn grid rows and columns into views and read their colours. Others tap a day on the
 * calendar by position, build dates and epoch times, and poll with a bound until a condition
 * holds. Server state is set or read with form POSTs that go around the app, as another client
 * would.
 */
package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityAddrbookSeletor;
import com.dalritra.android.me.ui.ActivityGroupNewSchedule;
import com.dalritra.android.me.ui.ActivityMeetingList;
import com.dalritra.android.me.ui.ActivityMemo;
import com.dalritra.android.me.ui.ActivityNewMeeting;
import com.dalritra.android.me.ui.ActivityScheduleCalendar;
import com.dalritra.android.me.ui.ActivityScheduleMeetingDetail;
import com.dalritra.android.me.ui.ActivityScheduleMeetingRoom;
import com.dalritra.android.me.ui.ActivityScheduleMissionDetail;
import com.dalritra.android.me.ui.layout.CalendarView;
import com.dalritra.android.me.ui.layout.DoubleLinkView;
import com.dalritra.android.me.ui.layout.ScheduleTimePopupWindow;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Meetings, rooms and missions, from the program's start (launcher, login, the schedule app in
 * the work grid or the all-apps grid) against the stub server, then the rules they rest on. The device
 * clock reads about 10:15 (a time zone is chosen so): today's slots up to 10:00 are past, 10:30 on ahead;
 * its screen is tall enough for the lists to show every row. The contact picker's query answers through
 * the looper, as on a device (ShadowAsyncQueryPosted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAsyncQueryPosted.class, qualifiers = "w360dp-h1000dp")
public class ScheduleTest {
    /**
     * ARGB values matched against the ColorDrawable behind each grid cell; FREE is opaque white.
     */
    static final int FREE = 0xFFFFFFFF, BOOKED = 0xFFFE6E00, CHOSEN = 0xFF12C700, EXPIRED = 0xFFAAAAAA;
    /**
     * The default zone from before the test, put back in teardown so later classes see the real
     * clock zone.
     */
    private TimeZone zone;
    /**
     * A fresh driver per test, built after the zone has moved.
     */
    private UserDriver u;

    @Before
    public void quarterPastTen() {
        zone = TimeZone.getDefault();
        // Touching the static field loads DateUtil now, before the default zone changes below.
        DateUtil.NOW_TIME.getTimeZone(); // a static format outlives this class: it keeps the real zone
        // Finds the offset that puts UTC minutes-of-day on 615 (10:15). At UTC 23:00 (1380),
        // floorMod(615 - 1380, 1440) = 675, giving GMT+11:15, and 1380 + 675 wraps to 615.
        int min = (int) Math.floorMod(615 - System.currentTimeMillis() / 60000L, 1440L);
        // Offsets of twelve hours or more are moved to the negative side, keeping the zone within
        // -12:00..+11:59. At UTC 12:00, 1335 becomes -105, giving GMT-01:45.
        if (min >= 720) min -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60)));
        u = new UserDriver();
        // The database stays open in a static field from one test's app to the next: each test starts afresh.
        MeDbReq.getInstence(app()).close();
    }

    @After
    public void restoreZone() {
        // Runs even when the test fails, so a broken test does not leave the shifted zone for the
        // next one.
        TimeZone.setDefault(zone);
    }

    /** A room booked on the grid shows in the meeting list and as booked on the grid; its owner revokes it. */
    @Test
    public void bookedMeetingShowsInListAndGridAndIsRevoked() throws Exception {
        u.login(0);
        openFromWorkGrid();
        u.waitFor("101会议室", 10000);
        assertEquals(day(0), text(R.id.Top_Date));
        // The arrow moves the grid to tomorrow. gridOf(1) then waits for tomorrow's bookings to
        // load before any cell is read.
        u.click(R.id.next_btn);
        gridOf(1);
        // Rows are half hours from 08:00, so row 2 is 09:00 and row 4 is 10:00; the two clicks
        // give the range 09:00-10:00 in the first room column.
        cell(2, 0).performClick();
        cell(4, 0).performClick();
        assertEquals("101会议室", text(R.id.select_room_name_tv));
        assertEquals("09:00-10:00", text(R.id.select_room_time_tv));
        u.click(R.id.titleBar_ok);
        u.next(ActivityAddrbookSeletor.class, 5000);
        u.waitFor("王五", 20000); // (nobody here logs in as him to read his invitations)
        u.tap("王五");
        u.click(R.id.titleBar_ok);
        u.next(ActivityNewMeeting.class, 5000);
        assertEquals(day(1) + " 09:00-10:00", text(R.id.meeting_time_tv));
        assertEquals("101会议室", text(R.id.meeting_place_tv));
        assertEquals("王五", text(R.id.meeting_person_tv));
        u.type(R.id.meeting_title_et, "周会");
        u.type(R.id.meeting_remarks_edittext, "带上周报");
        u.click(R.id.titleBar_ok);
        u.next(ActivityMeetingList.class, 10000);
        u.waitFor(s(R.string.meeting_success), 5000);
        assertEquals("周会 | 101会议室 | " + day(1) + " 09:00", UserDriver.texts(u.row("周会")));
        // The server, not only the app's list, must hold the booking for that room and those
        // times.
        assertTrue(bookings(day(1)).contains("R101 09:00-10:00"));

        u.click(R.id.titleBar_add);
        u.next(ActivityScheduleMeetingRoom.class, 5000);
        u.waitFor("101会议室", 10000);
        u.click(R.id.next_btn);
        gridOf(1);
        // The booking fills rows 2 and 3. Row 4, where it ends, stays free, and so does the same
        // hour in the next room.
        assertEquals(BOOKED, color(cell(2, 0)));
        assertEquals(BOOKED, color(cell(3, 0)));
        assertEquals(FREE, color(cell(4, 0)));
        assertEquals(FREE, color(cell(2, 1)));
        // A booked cell only answers with a notice and starts no range.
        cell(2, 0).performClick();
        u.waitFor(s(R.string.scheduled), 2000);

        u.click(R.id.titleBar_back);
        u.next(ActivityMeetingList.class, 5000);
        u.tap("周会");
        u.next(ActivityScheduleMeetingDetail.class, 5000);
        assertEquals(day(1) + " 09:00-10:00", text(R.id.meeting_time_tv));
        assertEquals("带上周报", text(R.id.meeting_remarks_edittext));
        // The delete button is visible because the signed-in user made this meeting.
        assertEquals(View.VISIBLE, u.view(R.id.titleBar_del).getVisibility());
        u.click(R.id.titleBar_del);
        u.click(R.id.yes);
        u.next(ActivityMeetingList.class, 10000);
        u.waitFor(s(R.string.schedule_deleted), 5000);
        assertFalse(u.shows("周会"));
        // Deleting from the detail also frees the room on the server.
        assertFalse(bookings(day(1)).contains("R101"));
    }

    /** A booking's refusal, after the place was changed through the grid opened from the form. */
    @Test
    public void refusedBookingShowsTheServerMessage() throws Exception {
        u.login(0);
        openFromWorkGrid();
        u.waitFor("305会议室", 10000);
        u.click(R.id.next_btn);
        gridOf(1);
        // Column 2 is the room whose name the form shows below; rows 5 and 6 are 10:30 and 11:00.
        cell(5, 2).performClick();
        cell(6, 2).performClick();
        u.click(R.id.titleBar_ok);
        u.next(ActivityAddrbookSeletor.class, 5000);
        u.click(R.id.titleBar_ok);
        u.next(ActivityNewMeeting.class, 5000);
        assertEquals("305会议室", text(R.id.meeting_place_tv));
        // Tapping the place on the form reopens the grid. Confirming there returns straight to the
        // same form, without the contact picker, keeping the title and person slots to fill.
        u.click(R.id.meeting_place_layout);
        u.next(ActivityScheduleMeetingRoom.class, 5000);
        gridOf(1);
        cell(5, 1).performClick();
        cell(6, 1).performClick();
        u.click(R.id.titleBar_ok);
        assertTrue(u.current() instanceof ActivityNewMeeting);
        assertEquals("102会议室", text(R.id.meeting_place_tv));
        assertEquals(day(1) + " 10:30-11:00", text(R.id.meeting_time_tv));
        u.click(R.id.meeting_person_layout);
        u.next(ActivityAddrbookSeletor.class, 5000);
        u.waitFor("李四", 20000);
        u.tap("李四");
        u.click(R.id.titleBar_ok);
        assertEquals("李四", text(R.id.meeting_person_tv));
        u.type(R.id.meeting_title_et, "评审");
        // Someone else takes the room meanwhile.
        post("/MeOpen/mobile/addMeeting", "yusercode", "lisi", "roomid", "R102", "roomname", "102会议室", "meetingday", day(1),
                "starttime", "10:30", "endtime", "11:00", "title", "抢先");
        // The server already holds the POST above for R102 10:30-11:00, so this submission is
        // refused. The list opens with the server's own message, and the new title is not shown.
        u.click(R.id.titleBar_ok);
        u.next(ActivityMeetingList.class, 10000);
        u.waitFor("该会议室在此时段已被预定", 5000);
        assertFalse(u.shows("评审"));
    }

    /** The booking's day and area pickers, and the grid's rules: past cells, booked cells, a range that would span a booking. */
    @Test
    public void roomGridMarksPastBookedAndChosenCells() throws Exception {
        // The server is started before login because the day-2 booking must exist before the app
        // first loads the grid.
        UserDriver.startServer();
        post("/MeOpen/mobile/addMeeting", "yusercode", "lisi", "roomid", "R201", "roomname", "东区一号厅", "meetingday", day(2),
                "starttime", "09:00", "endtime", "09:30", "title", "晨会");
        u.login(0);
        openFromWorkGrid();
        u.waitFor("101会议室", 10000);
        // At 10:15, rows 0 to 4 (08:00 to 10:00) have started and show as expired; row 5 (10:30)
        // is still ahead.
        assertEquals(EXPIRED, color(cell(0, 0)));
        assertEquals(EXPIRED, color(cell(4, 0)));
        assertEquals(FREE, color(cell(5, 0)));
        cell(0, 0).performClick();
        u.waitFor(s(R.string.time_expired), 2000);

        // The title opens the area chooser; picking another area swaps the grid's room columns and
        // the title text.
        u.click(R.id.title_ll);
        u.tap("东区园区");
        u.waitFor("东区一号厅", 10000);
        assertEquals("东区园区", text(R.id.titleBar_title));
        assertFalse(u.shows("101会议室"));
        u.click(R.id.Top_Date);
        u.next(ActivityScheduleCalendar.class, 5000);
        pickDay(2);
        u.click(R.id.titleBar_ok);
        shows(2, 0, BOOKED); // the picked day has no spinner: its booking shows when it has loaded
        assertEquals(day(2), text(R.id.Top_Date));
        // The 09:00-09:30 booking covers row 2 only, so the rows beside it and the same row in the
        // second room are free.
        assertEquals(FREE, color(cell(1, 0)));
        assertEquals(FREE, color(cell(3, 0)));
        assertEquals(FREE, color(cell(2, 1)));
        // The day before has no booking at 09:00, so the picked day's booking does not leak into
        // other days.
        u.click(R.id.pre_btn);
        gridOf(1);
        assertEquals(FREE, color(cell(2, 0)));
        u.click(R.id.Top_Date);
        u.next(ActivityScheduleCalendar.class, 5000);
        pickDay(2);
        u.click(R.id.titleBar_ok);
        shows(2, 0, BOOKED);

        // A first click starts a range and shows only its start time.
        cell(1, 0).performClick();
        assertEquals("08:30-", text(R.id.select_room_time_tv));
        cell(4, 0).performClick(); // the booking at 09:00 lies between: a new start, not an end
        assertEquals("10:00-", text(R.id.select_room_time_tv));
        // The abandoned start at 08:30 is no longer marked.
        assertEquals(FREE, color(cell(1, 0)));
        // Row 5 closes the range at 10:30, and both picked rows then show as chosen.
        cell(5, 0).performClick();
        assertEquals("东区一号厅", text(R.id.select_room_name_tv));
        assertEquals("10:00-10:30", text(R.id.select_room_time_tv));
        assertEquals(CHOSEN, color(cell(4, 0)));
        assertEquals(CHOSEN, color(cell(5, 0)));
        u.click(R.id.titleBar_ok);
        u.next(ActivityAddrbookSeletor.class, 5000);
    }

    /** Schedule messages from the IM and from the poll become notices with an unread count; a cancellation follows. */
    @Test
    public void incomingMeetingsBecomeNoticesWithCount() throws Exception {
        UserDriver.startServer();
        // The server's answer carries the meeting's pid, which the cancellation at the end needs.
        String pid = new JSONObject(post("/MeOpen/mobile/addMeeting", "username", "张三", "yusercode", "zhangsan", "mobile", "13800000001",
                "roomid", "R305", "roomname", "305会议室", "meetingday", day(1), "endday", day(1), "starttime", "14:00", "endtime", "15:00",
                "corpmancode", "lisi", "corpman", "李四", "meetingtype", "1", "title", "季度计划", "memo", "")).getString("pid");
        String training = new JSONObject().put("action", "add").put("pid", "P-77").put("username", "王五").put("yusercode", "wangwu")
                .put("roomname", "东区二号厅").put("meetingday", day(2)).put("starttime", "16:00").put("endtime", "17:00")
                .put("title", "培训").put("corpman", "李四").put("corpmancode", "lisi").toString();
        // The second invitation arrives as an IM app message rather than through the meeting poll.
        post("/stub/pushAppMessage", "account", "lisi", "lightApp", "false", "message", training);
        u.login(1);
        u.click(R.id.main_tab_apps);
        // The count before the app name in the apps grid is the number of unread schedule notices.
        until("2 notices counted", new Callable<Boolean>() {
            public Boolean call() {
                return UserDriver.texts(u.row("日程")).equals("2 | 日程");
            }
        });
        u.click(R.id.main_tab_work);
        u.waitFor("日程", 10000);
        u.tap("日程");
        u.next(ActivityMeetingList.class, 5000);
        // NEW marks a notice not yet opened.
        assertEquals("季度计划 | 305会议室 | " + day(1) + " 14:00 | NEW", UserDriver.texts(u.row("季度计划")));
        assertEquals("培训 | 东区二号厅 | " + day(2) + " 16:00 | NEW", UserDriver.texts(u.row("培训")));
        u.tap("季度计划");
        u.next(ActivityScheduleMeetingDetail.class, 5000);
        assertEquals("李四", text(R.id.meeting_person_tv));
        // This user did not create the meeting, so the delete button stays hidden.
        assertEquals(View.INVISIBLE, u.view(R.id.titleBar_del).getVisibility());
        u.click(R.id.titleBar_back);
        u.next(ActivityMeetingList.class, 5000);
        // Opening the detail marked it read, so NEW is gone.
        assertEquals("季度计划 | 305会议室 | " + day(1) + " 14:00", UserDriver.texts(u.row("季度计划")));
        u.click(R.id.titleBar_back);
        u.click(R.id.main_tab_apps);
        assertEquals("1 | 日程", UserDriver.texts(u.row("日程"))); // one notice left unread
        u.click(R.id.main_tab_work);

        // The owner cancels on the server; the app has to learn it and post a notification with
        // the cancelled title.
        post("/MeOpen/mobile/delMeeting", "pid", pid);
        until("the cancellation notified", new Callable<Boolean>() {
            public Boolean call() {
                return notice(s(R.string.schedule_meeting_cancelled)) != null;
            }
        });
        u.tap("日程");
        u.next(ActivityMeetingList.class, 5000);
        String cancelled = UserDriver.texts(u.row("季度计划"));
        // A cancelled meeting stays in the list, marked with the delete string as its last field.
        assertTrue(cancelled, cancelled.endsWith(" | " + s(com.lornerex.R.string.delete)));
        u.tap("季度计划");
        u.next(ActivityScheduleMeetingDetail.class, 5000);
        u.click(R.id.titleBar_back);
        u.next(ActivityMeetingList.class, 5000);
        // Once the cancelled meeting has been viewed it leaves the list, while the other
        // invitation stays.
        assertFalse(u.shows("季度计划"));
        assertTrue(u.shows("培训"));
        // The other invitation's notification opens its detail, which reads it: no unread notice is left.
        u.launch(ActivityScheduleMeetingDetail.class, shadowOf(notice("培训").contentIntent).getSavedIntent());
        assertEquals("东区二号厅", text(R.id.meeting_place_tv));
        u.back();
        u.back();
        u.click(R.id.main_tab_apps);
        // No count prefix means no unread notice remains.
        assertEquals("日程", UserDriver.texts(u.row("日程")));
    }

    /** The grouping rule: new, today, tomorrow, later; past items only while new. */
    @Test
    public void memoGroupsNewTodayTomorrowLater() throws Exception {
        u.login(0);
        // Entries go straight into the local database, bypassing the server.
        MeDbReq db = MeDbReq.getInstence(app());
        // Each bean is title, days from today, type and new flag, at 09:00-10:00.
        db.addSchedule(bean("旧会", -1, 1, false));
        db.addSchedule(bean("旧通知", -1, 1, true));
        db.addSchedule(bean("今天任务", 0, 2, false));
        db.addSchedule(bean("明天会", 1, 1, true));
        db.addSchedule(bean("下周会", 5, 0, false));
        db.addSchedule(bean("后天任务", 2, 2, false));
        // The entry is inserted out of date order to show the list sorts it.
        openMemo();
        String t = UserDriver.texts(u.current());
        assertFalse(t.contains("旧会"));
        // The first and last index are equal only when the title appears once.
        assertEquals("a past notice only under new: " + t, t.indexOf("旧通知"), t.lastIndexOf("旧通知"));
        // 明天会 is both new and tomorrow, so it appears twice. Under later, 后天任务 (day 2) comes
        // before 下周会 (day 5), though it was inserted after it.
        assertInOrder(t, "新增", "旧通知", "明天会", "今天", "今天任务", "明天", "明天会", "以后", "后天任务", "下周会");
        // A type-2 entry opens the mission detail.
        u.tap("今天任务");
        u.next(ActivityScheduleMissionDetail.class, 5000);
        u.back();
        // A type-0 entry opens the meeting detail.
        u.tap("下周会");
        u.next(ActivityScheduleMeetingDetail.class, 5000);
        assertEquals(day(5) + " 09:00-10:00", text(R.id.meeting_time_tv));
    }

    /** The new-schedule host, a mission with its reminder, then changed and deleted in its detail. */
    @Test
    public void missionWithReminderIsChangedAndDeleted() throws Exception {
        u.login(0);
        openMemo();
        u.click(R.id.titleBar_add);
        u.next(ActivityGroupNewSchedule.class, 5000);
        u.type(R.id.meeting_title_et, "周会");
        u.click(R.id.titleBar_ok); // the meeting form inside the host, without a time yet
        u.waitFor(s(R.string.choose_time), 2000);
        // The switch turns the host from the meeting form to the mission form, whose time starts
        // at 11:00 today.
        u.click(R.id.slipswitch);
        assertEquals(day(0) + " 上午11:00", text(R.id.mission_time_tv));
        u.click(R.id.mission_time_layout);
        // The minute wheel runs in half hours from 08:00: item 2 is 09:00 and item 6 is 11:00.
        wheel(R.id.start_mins).setCurrentItem(2, false); // 09:00 today has passed
        u.click(R.id.popup_sure);
        u.waitFor(s(R.string.choose_start_time), 2000);
        wheel(R.id.start_mins).setCurrentItem(6, false);
        u.click(R.id.popup_sure);
        u.click(R.id.mission_before_time_layout);
        // Sixty minutes before 11:00 is 10:00, already behind the 10:15 clock, so saving is
        // refused.
        u.tap("60");
        u.type(R.id.mission_remark_et, "打电话");
        // Earlier toasts are cleared because one with the same text was already shown above.
        ShadowToast.reset();
        u.click(R.id.titleBar_ok); // reminder at 10:00: past
        u.waitFor(s(R.string.choose_start_time), 2000);
        u.click(R.id.mission_before_time_layout);
        u.tap("30");
        u.click(R.id.titleBar_ok);
        u.waitFor(s(R.string.add_schedule_success), 2000);
        assertTrue(u.current() instanceof ActivityMemo);
        assertInOrder(UserDriver.texts(u.current()), "今天", "打电话", "11:00", day(0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // One alarm is set, 30 minutes before 11:00 today.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at(0, "10:30"), alarms.peekNextScheduledAlarm().triggerAtTime);
        // Firing the alarm posts a notification; the newest one must carry the mission reminder
        // title.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        u.idle(200);
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(s(R.string.schedule_mission_remind), shadowOf(shown.get(shown.size() - 1)).getContentTitle());

        u.tap("打电话");
        u.next(ActivityScheduleMissionDetail.class, 5000);
        assertEquals(day(0) + " 11:00", text(R.id.mission_time_tv));
        u.click(R.id.mission_time_layout);
        // Item 0 of the month wheel is this month, so item 1 is needed only when tomorrow falls in
        // the next month.
        wheel(R.id.start_month).setCurrentItem(day(1).startsWith(day(0).substring(0, 7)) ? 0 : 1, false);
        // Day items start at day 1, so the index is tomorrow's day of month minus one.
        wheel(R.id.start_day).setCurrentItem(Integer.parseInt(day(1).substring(8)) - 1, false);
        wheel(R.id.start_mins).setCurrentItem(2, false);
        u.click(R.id.popup_sure);
        u.type(R.id.mission_remark_et, "回电话");
        // Leaving the detail saves the changes and shows the modified notice.
        u.click(R.id.titleBar_back);
        u.waitFor(s(R.string.task_modification_success), 2000);
        assertInOrder(UserDriver.texts(u.current()), "明天", "回电话", "09:00", day(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Still one alarm, moved with the mission: 30 minutes before 09:00 tomorrow.
        assertEquals(at(1, "08:30"), alarms.peekNextScheduledAlarm().triggerAtTime);

        u.tap("回电话");
        u.next(ActivityScheduleMissionDetail.class, 5000);
        u.click(R.id.titleBar_del);
        u.tap(s(R.string.sure));
        u.waitFor(s(R.string.task_deleted), 2000);
        assertFalse(u.shows("回电话"));
        // Deleting the mission also cancels its alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** The time popup's checks: a start already past, an end before the start, more than two months apart. */
    @Test
    public void timePopupChecks() throws Exception {
        // A bare activity is enough to host the popup window.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View content = LayoutInflater.from(a).inflate(R.layout.popup_time_layout, null);
        final String[] got = new String[1];
        ScheduleTimePopupWindow p = new ScheduleTimePopupWindow(a, content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, day(0).substring(0, 7), day(0).substring(8), "09:00", true);
        p.setScheduleTimeSetListener(new ScheduleTimePopupWindow.scheduleTimeSet() {
            public void onScheduleTimeSetListener(String sm, String sd, String st, String em, String ed, String et) {
                got[0] = sm + "-" + sd + " " + st + " / " + em + "-" + ed + " " + et;
            }
        });
        p.showAtLocation(a.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        View sure = content.findViewById(R.id.popup_sure);
        // The start given was 09:00 today, already past at 10:15, so confirming is refused.
        sure.performClick();
        assertEquals(s(R.string.choose_start_time), String.valueOf(ShadowToast.getTextOfLatestToast()));
        wheel(content, R.id.start_mins).setCurrentItem(6, false); // 11:00; the end follows a start that passes it
        // Moving the start past the end carries the end wheel along to the same item.
        assertEquals(6, wheel(content, R.id.end_mins).getCurrentItem());
        // Item 4 is 10:00, before the 11:00 start.
        wheel(content, R.id.end_mins).setCurrentItem(4, false);
        sure.performClick();
        assertEquals(s(R.string.choose_end_time), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // months[i] is the yyyy-MM i months from now, the labels the month wheel shows.
        String[] months = monthsAhead(3);
        // End month item 3 is three months ahead, beyond the two-month limit; the popup stays
        // open.
        wheel(content, R.id.end_month).setCurrentItem(3, false);
        sure.performClick();
        assertEquals(s(R.string.not_more_two), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(p.isShowing());
        // Two months ahead is accepted. The listener gets both ends, the end day reading 01 after
        // the month change, and the popup closes.
        wheel(content, R.id.end_month).setCurrentItem(2, false);
        sure.performClick();
        assertEquals(day(0) + " 11:00 / " + months[2] + "-01 10:00", got[0]);
        assertFalse(p.isShowing());
    }

    // ---- the steps a user takes, and what the test reads off the screen or the server

    private void openFromWorkGrid() {
        // From the work tab, the schedule entry opens the room grid; from the apps tab it opens
        // the memo list.
        u.click(R.id.main_tab_work);
        u.waitFor("日程", 10000);
        u.tap("日程");
        u.next(ActivityScheduleMeetingRoom.class, 5000);
    }

    private void openMemo() {
        u.click(R.id.main_tab_apps);
        u.waitFor("日程", 10000);
        u.tap("日程");
        u.next(ActivityMemo.class, 5000);
    }

    /** Waits until the room grid shows today + plus and its loading spinner has closed. */
    private void gridOf(int plus) throws Exception {
        // The day text appears before the bookings load, so the check also waits for the latest
        // dialog to be gone or closed.
        u.waitFor(day(plus), 10000);
        until("the grid loaded", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d == null || !d.isShowing();
            }
        });
    }

    /** Waits until the grid cell has the colour. */
    private void shows(final int row, final int column, final int colour) throws Exception {
        until("cell " + row + "/" + column + " coloured " + Integer.toHexString(colour), new Callable<Boolean>() {
            public Boolean call() {
                // The colour is read again on each poll, since the cell's view can change as the
                // list rebinds.
                return color(cell(row, column)) == colour;
            }
        });
    }

    /** The grid cell of a half hour (0 = 08:00) and a room column of the shown area. */
    private View cell(int row, int column) {
        // getChildAt counts only visible rows, so the row is offset by the first visible position.
        ListView rows = ((DoubleLinkView) u.view(R.id.doubleLinkView)).getBodyListView();
        return ((LinearLayout) rows.getChildAt(row - rows.getFirstVisiblePosition()).findViewById(R.id.item_center_ll)).getChildAt(column);
    }

    private static int color(View v) {
        // Assumes every grid cell's background is a ColorDrawable; anything else throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Taps today + plus on the day picker's month (turning to the next month when needed). */
    private void pickDay(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        if (c.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) u.click(R.id.btn_next_month);
        CalendarView v = (CalendarView) u.view(R.id.calendar);
        Calendar first = (Calendar) c.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index is the first day's weekday offset from Sunday plus the day's offset in the
        // month. For the 10th of a month starting on a Wednesday: 3 + 9 = 12, giving column 5, row
        // 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + c.get(Calendar.DAY_OF_MONTH) - 1;
        // The view is split into seven columns and seven rows with the first row left above the
        // days. The example taps at 5.5·w/7 and 2.5·h/7.
        float x = (cell % 7 + 0.5f) * v.getWidth() / 7f, y = (cell / 7 + 1.5f) * v.getHeight() / 7f;
        long t = SystemClock.uptimeMillis();
        // A down and then an up at the same point 50 ms later makes one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private WheelView wheel(int id) {
        return (WheelView) u.view(id);
    }

    private static WheelView wheel(View root, int id) {
        return (WheelView) root.findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) u.view(id)).getText());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String s(int id) {
        return app().getString(id);
    }

    /** Today + plus days, yyyy-MM-dd on the device's clock. */
    private static String day(int plus) {
        // Calendar.getInstance uses the default zone set in setup, so the date agrees with the
        // app's clock.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static long at(int plus, String time) throws Exception {
        // Parsed in the same default zone, this gives the epoch milliseconds the alarm shadow
        // reports.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day(plus) + " " + time).getTime();
    }

    private static String[] monthsAhead(int n) {
        String[] out = new String[n];
        Calendar c = Calendar.getInstance();
        // Each pass formats the month and then adds one, so out[0] is this month.
        for (int i = 0; i < n; i++, c.add(Calendar.MONTH, 1)) out[i] = new SimpleDateFormat("yyyy-MM").format(c.getTime());
        return out;
    }

    /** A notification whose title is, or whose text holds, the words; null if none. */
    private static Notification notice(String words) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Notifications are scanned in the shadow's order, and the first whose title equals
            // the words or whose text contains them is returned.
            if (words.equals(String.valueOf(shadowOf(n).getContentTitle())) || String.valueOf(shadowOf(n).getContentText()).contains(words)) return n;
        }
        return null;
    }

    private static ScheduleBean bean(String title, int plus, int type, boolean isNew) {
        ScheduleBean sb = new ScheduleBean();
        sb.setTitle(title);
        sb.setStartDay(day(plus));
        sb.setEndDay(day(plus));
        sb.setStartTime("09:00");
        sb.setEndTime("10:00");
        sb.setType(type);
        sb.setPlace("");
        sb.setOwner("张三");
        // The id is built from the title, so each title in a test needs to be distinct.
        sb.setScheduleId("S-" + title);
        sb.setNew(isNew);
        return sb;
    }

    private static void assertInOrder(String texts, String... parts) {
        int at = 0;
        for (String p : parts) {
            // Each search starts past the previous match, so a repeated part needs a second
            // occurrence. In "a b a", parts "a","a" match at 0 and then at 4.
            int i = texts.indexOf(p, at);
            assertTrue("\"" + p + "\" after position " + at + " in: " + texts, i >= 0);
            at = i + p.length();
        }
    }

    private void until(String what, Callable<Boolean> done) throws Exception {
        // The bound is 20 seconds of wall time, while each pass lets the app's looper run 100 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("not seen: " + what, System.currentTimeMillis() < end);
            // Idling between checks lets posted work and server answers arrive.
            u.idle(100);
        }
    }

    /** The bookings the stub server holds for a day: "room start-end" each. */
    private static String bookings(String day) throws Exception {
        // The day is sent as curtime with empty mobile and md5 fields; the answer's bookings array
        // is read.
        JSONArray all = new JSONObject(post("/MeOpen/mobile/getMeetingInfo", "curtime", day, "mobile", "", "md5", "")).getJSONArray("bookings");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            // Every entry ends with ", ", so a room and time can be tested with contains.
            out.append(b.getString("roomid")).append(' ').append(b.getString("starttime")).append('-').append(b.getString("endtime")).append(", ");
        }
        return out.toString();
    }

    /** A form POST to the stub server, as another client would send it. */
    private static String post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Arguments alternate key, value; only values are encoded, and no "&" goes before the
            // first pair.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(ImTest.enc(form[i + 1]));
        }
        return ImTest.post(path, body.toString());
    }
}
