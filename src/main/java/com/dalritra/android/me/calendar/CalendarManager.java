package com.dalritra.android.me.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meetings and missions: the server calls for rooms and bookings, new meetings and their revocation
 * (all under /MeOpen/mobile/ on the ME server), the schedule messages pushed by the server (they
 * become local meetings and notices with an unread count and a notification), and the mission
 * reminders set with AlarmManager.
 */
public class CalendarManager implements AppSessionManager.AppServiceWatcher {
	private UltraMeApplication mApp;
	private TotalMeetingRoomListener totalMeetingRoomListener;
	private updateSchedule updateScheduleListener;
	private final List<ScheduleAddListener> scheduleAddListeners = new ArrayList<ScheduleAddListener>();

	/** The room screen: the room list (stored or new) and then the booking state of every room. */
	public interface TotalMeetingRoomListener {
		/** The stored rooms are still current; returns their pids in stored order. */
		ArrayList<String> onMeetingRoomNotChanged();

		/** The server sent a new room list (already stored); returns its pids in order. */
		ArrayList<String> onNewTotalMeetingRoom(ArrayList<MeetingRoomBean> allRoomList);

		/** One list per pid, one state per half-hour slot: 0 free, 1 booked, 5 already past. */
		void onFinalBookingRoomSuccess(ArrayList<ArrayList<Integer>> bookList);
	}

	/** Outcome of the add-meeting call. */
	public interface updateSchedule {
		void updateScheduleSuccess(ScheduleBean sb);

		void updateScheduleFail(String errorMsg);
	}

	/** Told the number of unread schedule notices whenever it may have changed. */
	public interface ScheduleAddListener {
		void onScheduleAdd(int unReadCount);
	}

	public CalendarManager(UltraMeApplication app) {
		this.mApp = app;
	}

	private Context getContext() {
		return mApp.getContext();
	}

	private String url(String name) {
		return "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/" + name;
	}

	public String getGetMeetingInfo() {
		return url("getMeetingInfo");
	}

	public String getAddMeeting() {
		return url("addMeeting");
	}

	public String getDelMeeting() {
		return url("delMeeting");
	}

	public void setOnTotalMeetingRoomListener(TotalMeetingRoomListener l) {
		this.totalMeetingRoomListener = l;
	}

	public void setOnUpdateScheduleListener(updateSchedule l) {
		this.updateScheduleListener = l;
	}

	/**
	 * Reads the meeting-info reply: {"result":"1","md5":..,"rooms":[{pid,name,areaPid,areaName}],
	 * "bookings":[{roomid,starttime,endtime}]} (bookings of the asked day), or {"result":"0",
	 * "message":..}. Returns "" once the listener has the states, or the server's message.
	 */
	public String parsePlaceBookMD5Json(String md5, String json, String[] mins, String day) throws IOException {
		if (json == null) {
			throw new IOException("no reply");
		}
		try {
			JSONObject jo = new JSONObject(json);
			if (!"1".equals(jo.optString("result"))) {
				return jo.optString("message", StringUtils.getResString(R.string.net_request_failure));
			}
			String newMd5 = jo.optString("md5");
			ArrayList<String> pidList = null;
			if (newMd5.equals(md5)) {
				pidList = totalMeetingRoomListener.onMeetingRoomNotChanged();
			}
			// A changed list, or a stored list that is gone (e.g. another user's database), is
			// taken from the reply.
			if (pidList == null || pidList.isEmpty()) {
				ArrayList<MeetingRoomBean> rooms = new ArrayList<MeetingRoomBean>();
				JSONArray ja = jo.optJSONArray("rooms");
				for (int i = 0; ja != null && i < ja.length(); i++) {
					JSONObject r = ja.getJSONObject(i);
					MeetingRoomBean mb = new MeetingRoomBean();
					mb.setPid(r.getString("pid"));
					mb.setName(r.getString("name"));
					mb.setAreaPid(r.optString("areaPid"));
					mb.setAreaName(r.optString("areaName"));
					rooms.add(mb);
				}
				saveMeetingRooms(rooms);
				mApp.getConfig().setMeetingRoomMD5(newMd5);
				pidList = totalMeetingRoomListener.onNewTotalMeetingRoom(rooms);
			}
			JSONArray bookings = jo.optJSONArray("bookings");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date now = new Date();
			ArrayList<ArrayList<Integer>> bookList = new ArrayList<ArrayList<Integer>>();
			for (String pid : pidList) {
				ArrayList<Integer> states = new ArrayList<Integer>();
				for (String min : mins) {
					int state = format.parse(day + " " + min).before(now) ? 5 : 0;
					for (int i = 0; bookings != null && i < bookings.length(); i++) {
						JSONObject b = bookings.getJSONObject(i);
						// A booking holds the slots from its start up to, not including, its end.
						if (pid.equals(b.optString("roomid")) && min.compareTo(b.optString("starttime")) >= 0
								&& min.compareTo(b.optString("endtime")) < 0) {
							state = 1;
						}
					}
					states.add(state);
				}
				bookList.add(states);
			}
			totalMeetingRoomListener.onFinalBookingRoomSuccess(bookList);
			return "";
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} catch (ParseException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Replaces the stored room list, in the server's order (roomid, roomname, area name and pid). */
	private void saveMeetingRooms(ArrayList<MeetingRoomBean> rooms) {
		MeDbReq req = MeDbReq.getInstence(getContext());
		req.ExecuteSQL("delete from " + MeDbHelper.TABLE_Schedule_Meeting_Room);
		for (MeetingRoomBean mb : rooms) {
			req.ExecuteSQL("insert into " + MeDbHelper.TABLE_Schedule_Meeting_Room + "(roomid, roomname, item_name, item_value)"
					+ " values(?, ?, ?, ?)", mb.getPid(), mb.getName(), mb.getAreaName(), mb.getAreaPid());
		}
	}

	/**
	 * Reads the add-meeting reply: {"result":"1","pid":<meeting id>} stores the meeting, or
	 * {"result":"0","message":..}.
	 */
	public void parseUpdateSchedule(String json, ScheduleBean sb) throws IOException {
		if (json == null) {
			throw new IOException("no reply");
		}
		String message = StringUtils.getResString(R.string.meeting_failure);
		try {
			JSONObject jo = new JSONObject(json);
			if ("1".equals(jo.optString("result"))) {
				sb.setScheduleId(jo.getString("pid"));
				MeDbReq.getInstence(getContext()).addSchedule(sb);
				getContext().sendBroadcast(new Intent(MeContants.SCHEDULE_ACTION));
				updateScheduleListener.updateScheduleSuccess(sb);
				return;
			}
			message = jo.optString("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateScheduleListener.updateScheduleFail(message);
	}

	/**
	 * Reads the delete-meeting reply into "result" ("1" = revoked) and "pid": the meeting id when
	 * revoked, otherwise the text to show.
	 */
	public HashMap<String, String> parseDelectJson(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("result", "0");
		map.put("pid", StringUtils.getResString(R.string.meeting_revoked_failure));
		try {
			JSONObject jo = new JSONObject(json == null ? "" : json);
			map.put("result", jo.optString("result", "0"));
			map.put("pid", "1".equals(map.get("result")) ? jo.getString("pid") : jo.optString("message", map.get("pid")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/** A schedule message from the IM (sender sip:ultrapoweroa): the text is element 5, or 6 in the long layout. */
	public void onAppServiceMessageReceive(Object[] params) {
		onAppServiceMessageReceive((String) params[params.length > 6 ? 6 : 5]);
	}

	/**
	 * A schedule message: {"action":"add"|"cancel","pid","yusercode","username","mobile","roomname",
	 * "meetingday","starttime","endtime","title","memo","corpman","corpmancode","meetingtype"}. It
	 * becomes an unread meeting (or a cancel notice) with a notification; the organiser's own
	 * messages and repeated invitations are skipped, other texts are ignored.
	 */
	public void onAppServiceMessageReceive(String text) {
		try {
			JSONObject jo = new JSONObject(text);
			String pid = jo.getString("pid");
			boolean cancel = "cancel".equals(jo.optString("action"));
			MeDbReq db = MeDbReq.getInstence(getContext());
			if (jo.optString("yusercode").equals(mApp.getConfig().getUserSipId("")) || (!cancel && db.CheckScheduleMeetingExist(pid))) {
				return;
			}
			ScheduleBean sb = new ScheduleBean();
			sb.setScheduleId(pid);
			sb.setType(cancel ? 3 : jo.optInt("meetingtype", 1));
			sb.setStartDay(jo.getString("meetingday"));
			sb.setEndDay(jo.optString("endday", sb.getStartDay()));
			sb.setStartTime(jo.getString("starttime"));
			sb.setEndTime(jo.optString("endtime"));
			sb.setTitle(jo.optString("title"));
			sb.setRemarks(jo.optString("memo"));
			sb.setPlace(jo.optString("roomname"));
			sb.setPerson(jo.optString("corpman"));
			sb.setPersonPhoneNumber(jo.optString("corpmancode"));
			sb.setOwner(jo.optString("username"));
			sb.setOwnerPhoneNumber(jo.optString("mobile"));
			sb.setNew(true);
			db.addSchedule(sb);
			getContext().sendBroadcast(new Intent(MeContants.SCHEDULE_ACTION));
			getAllUnReadMessageCountAndNotity();
			Intent open = new Intent(getContext(), MeContants.activityScheduleMeetingDetail);
			open.putExtra("isNoti", true);
			showNotice(getContext(), pid.hashCode(), StringUtils.getResString(cancel ? R.string.schedule_meeting_cancelled
					: R.string.schedule_new_meeting), sb, open);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A notification showing the schedule's time and title; a tap starts open with the schedule. */
	private static void showNotice(Context context, int id, String title, ScheduleBean sb, Intent open) {
		open.putExtra("ScheduleBean", sb);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification n = new Notification.Builder(context).setSmallIcon(MeContants.notifyIconRes).setContentTitle(title)
				.setContentText(sb.getStartDay() + " " + sb.getStartTime() + " " + sb.getTitle()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	/** Sets (or moves) the reminder of mission _id to when. */
	public void AddAlarmTime(Context c, Calendar when, ScheduleBean sb, int _id) {
		Intent intent = new Intent(c, AlarmReceiver.class);
		intent.putExtra("ScheduleBean", sb);
		((AlarmManager) c.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
				PendingIntent.getBroadcast(c, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void RemoveAlarmTime(Context c, int _id) {
		((AlarmManager) c.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(
				PendingIntent.getBroadcast(c, _id, new Intent(c, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** Shows a mission's reminder; a tap opens the mission detail. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ScheduleBean sb = (ScheduleBean) intent.getSerializableExtra("ScheduleBean");
			if (sb != null) {
				showNotice(context, sb.get_id(), context.getString(R.string.schedule_mission_remind), sb,
						new Intent(context, MeContants.activityScheduleMissionDetail));
			}
		}
	}

	public int getAllUnReadMessageCount() {
		ArrayList<String[]> rows = MeDbReq.getInstence(getContext()).QuerySQL(
				"select count(*) from " + MeDbHelper.TABLE_Schedule_Meeting + " where isNew=1");
		return rows == null || rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
	}

	public void getAllUnReadMessageCountAndNotity() {
		int count = getAllUnReadMessageCount();
		synchronized (scheduleAddListeners) {
			for (ScheduleAddListener l : new ArrayList<ScheduleAddListener>(scheduleAddListeners)) {
				l.onScheduleAdd(count);
			}
		}
	}

	public void setOnScheduleAddListener(ScheduleAddListener l) {
		synchronized (scheduleAddListeners) {
			if (!scheduleAddListeners.contains(l)) {
				scheduleAddListeners.add(l);
			}
		}
	}

	public void removeScheduleAddListener(ScheduleAddListener l) {
		synchronized (scheduleAddListeners) {
			scheduleAddListeners.remove(l);
		}
	}

	/** The app list arrived or changed: the schedule app's badge gets the unread count again. */
	@Override
	public void onServiceChange() {
		getAllUnReadMessageCountAndNotity();
	}

	@Override
	public void onServiceLoadSuccess() {
		getAllUnReadMessageCountAndNotity();
	}

	@Override
	public void onServiceLoadFailed() {
	}

	public void close() {
		synchronized (scheduleAddListeners) {
			scheduleAddListeners.clear();
		}
		totalMeetingRoomListener = null;
		updateScheduleListener = null;
	}
}
