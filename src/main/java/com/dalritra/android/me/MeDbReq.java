/*
 * Keeps one handle on the current user's encrypted SQLCipher database and wraps the reads and
 * writes the app needs: contacts, app messages and favourites, app unread counters, chat sessions
 * and schedules. getInstence checks the account and server address on every call and replaces the
 * instance when either has changed. The database opens lazily in db() on the first query. Typed
 * helpers build on QuerySQL and ExecuteSQL, which both hold the instance lock, and map result rows
 * into beans by column position, so a select list and its index mapping must change together.
 */
package com.dalritra.android.me;

import android.content.ContentValues;
import android.content.Context;

import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppMessageIDPollBean;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.calendar.MeetingRoomBean;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.util.DateUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The signed-in user's local database: one MeDbHelper per server address and account
 * ("serverIp_account_me.db"), opened with MeContants.DB_PASSWOR. A call with a null context
 * reuses the open instance. When the account or the server address changes, the old one is
 * closed and the next call opens the new user's database.
 */
public class MeDbReq {

	/**
	 * The one live instance; getInstence replaces it and close clears it.
	 */
	private static MeDbReq instance;

	private Context mContext;
	/**
	 * The user SIP id from Config at construction; getInstence compares it on every call.
	 */
	private String account;
	/**
	 * Taken from the static MeContants.meServerIp at construction, so a later change of that
	 * static makes the next getInstence switch databases.
	 */
	private String serverIp;
	private MeDbHelper dbHelper;
	/**
	 * Null until the first query and again after close, which makes the next db() call reopen
	 * through the helper.
	 */
	private SQLiteDatabase db;

	/**
	 * Builds the helper at version 2 but opens nothing; the file is opened on first use by db().
	 */
	private MeDbReq(Context context, String account) {
		this.mContext = context;
		this.account = account;
		this.serverIp = MeContants.meServerIp;
		this.dbHelper = new MeDbHelper(context, 2, account, serverIp);
	}

	public static synchronized MeDbReq getInstence(Context context) {
		// A given context is reduced to its application context; with null, the open instance's
		// context is reused, or the application wrapper's static context when none is open.
		Context ctx = context != null ? context.getApplicationContext()
				: instance != null ? instance.mContext : UltraMeApplicationWapper.mContext;
		String account = new Config(ctx).getUserSipId("");
		// close() also sets instance to null (instance == this), which lets the null check below
		// build a fresh instance for the new account or server. Example: A is open and B signs in,
		// so A is closed and B's database is used.
		if (instance != null && (!account.equals(instance.account) || !MeContants.meServerIp.equals(instance.serverIp))) {
			instance.close();
		}
		if (instance == null) {
			instance = new MeDbReq(ctx, account);
		}
		return instance;
	}

	public MeDbHelper getdbHelper() {
		return dbHelper;
	}

	private synchronized SQLiteDatabase db() {
		// The instance lock makes concurrent first callers open the database only once; the
		// create-if-not-exists statements then run after every reopen and leave existing tables
		// untouched.
		if (db == null) {
			db = dbHelper.getWritableDatabase(MeContants.DB_PASSWOR);
			// The older chat history tables that MeDbHelper names but does not create.
			db.execSQL("create table if not exists " + MeDbHelper.TABLE_HISTORY_IMS
					+ "(from_uri varchar(32),to_uri varchar(32),time_stamp varchar(32),msg_type varchar(8),"
					+ "msg_body text,msg_body_type varchar(16),msg_id varchar(64),msg_report varchar(8))");
			db.execSQL("create table if not exists " + MeDbHelper.TABLE_LATEST_HISTORY_IMS
					+ "(other_uri varchar(32) primary key,time_stamp varchar(32),msg_id varchar(64))");
			db.execSQL("create table if not exists " + MeDbHelper.TABLE_recv_files
					+ "(md5_code varchar(64) primary key,path text)");
		}
		return db;
	}

	/**
	 * Closes the database (the provider's Config.db shares it); the next getInstence opens it again.
	 */
	public void close() {
		// The class lock comes before the instance lock, matching getInstence (class) then a query
		// (instance), so close cannot run during a swap or in the middle of a synchronized query.
		synchronized (MeDbReq.class) {
			synchronized (this) {
				dbHelper.close();
				db = null;
				Config.db = null;
				// A stale instance someone still holds can be closed without discarding a newer
				// live one.
				if (instance == this) {
					instance = null;
				}
			}
		}
	}

	/**
	 * Empties the message history: app messages with their list rows, and the chat history.
	 * Favourites, schedules, rooms, contacts and welcome flags stay.
	 */
	public void clean() {
		String[] tables = { MeDbHelper.TABLE_history_app_msg, MeDbHelper.TABLE_app_service,
				MeDbHelper.TABLE_app_session, MeDbHelper.TABLE_HISTORY_IMS,
				MeDbHelper.TABLE_LATEST_HISTORY_IMS, MeDbHelper.TABLE_recv_files };
		for (String table : tables) {
			// A null where clause removes every row but keeps the table.
			db().delete(table, null, null);
		}
	}

	/**
	 * Every row as the selected columns' text; never null.
	 */
	public synchronized ArrayList<String[]> QuerySQL(String sql, String... args) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		Cursor c = db().rawQuery(sql, args);
		try {
			// getString returns numbers as text and SQL NULL as Java null, which callers turn into
			// 0 with toInt; the finally closes the cursor even if reading fails.
			int n = c.getColumnCount();
			while (c.moveToNext()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = c.getString(i);
				}
				list.add(row);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void ExecuteSQL(String sql, Object... args) {
		db().execSQL(sql, args);
	}

	private String queryOne(String sql, String... args) {
		ArrayList<String[]> rows = QuerySQL(sql, args);
		// Also null for an aggregate over no rows, such as sum or max, whose single row holds
		// NULL.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	private int toInt(String s) {
		// Null becomes 0; any other text must be a plain integer, or parseInt throws
		// NumberFormatException.
		return s == null ? 0 : Integer.parseInt(s);
	}

	// ---- contacts

	public String getDepidByUserAccount(String userAccount) {
		return queryOne("select minimumDepartmentId from meContactsTable where userAccount = ?", userAccount);
	}

	// ---- app messages

	public void addHistoryAppMsg(AppMessage msg) {
		ContentValues v = new ContentValues();
		v.put("appKey", msg.getAppKey());
		v.put("msgId", msg.getMsgId());
		v.put("receiveTime", msg.getReceiveTime());
		v.put("insertTime", msg.getInsertTime());
		v.put("msgForward", msg.getMsgForward());
		v.put("json", msg.getJson());
		// replace overwrites a row that collides on a unique constraint instead of failing.
		db().replace(MeDbHelper.TABLE_history_app_msg, null, v);
	}

	/**
	 * History messages whose JSON contains the key, newest first.
	 */
	public List<AppMessage> loadHistoryAppMessageListBySearch(String key, AppSessionManager manager) {
		// The key matches as a substring of the raw JSON text, field names included; % or _ in the
		// key act as wildcards.
		return toAppMessages(QuerySQL("select receiveTime, insertTime, msgForward, json from "
				+ MeDbHelper.TABLE_history_app_msg + " where json like ? order by insertTime desc",
				"%" + key + "%"), manager);
	}

	public void addFavAppMsg(AppMessage msg) {
		ContentValues v = new ContentValues();
		v.put("appKey", msg.getAppKey());
		v.put("msgId", msg.getMsgId());
		v.put("receiveTime", msg.getReceiveTime());
		v.put("logTime", DateUtil.getDateString(DateUtil.NOW_TIME));
		// Milliseconds as text, the paging key of loadFavAppMsgListByAppKey; logTime only holds a
		// formatted date.
		v.put("insertTime", System.currentTimeMillis() + "");
		v.put("msgForward", msg.getMsgForward());
		v.put("json", msg.getJson());
		db().replace(MeDbHelper.TABLE_favourite_app_msg, null, v);
	}

	public void removeFavAppMsg(AppMessage msg) {
		db().delete(MeDbHelper.TABLE_favourite_app_msg, "appKey = ? and msgId = ?",
				new String[] { msg.getAppKey(), msg.getMsgId() });
	}

	/**
	 * The newest favourites saved before the given time (ms), at most limit of them, oldest
	 * first, so that the first one is where the next page starts.
	 */
	public List<AppMessage> loadFavAppMsgListByAppKey(String beforeInsertTime, String limit, AppSessionManager manager) {
		// The casts compare the millisecond strings as numbers. Example: favourites saved at 1000,
		// 2000 and 3000 with before "3500" and limit "2" return 3000 and 2000 from the query and
		// 2000, 3000 after the reverse, so the next page is asked with before "2000".
		List<AppMessage> list = toAppMessages(QuerySQL("select receiveTime, insertTime, msgForward, json from "
				+ MeDbHelper.TABLE_favourite_app_msg + " where cast(insertTime as integer) < cast(? as integer)"
				+ " order by cast(insertTime as integer) desc limit ?", beforeInsertTime, limit), manager);
		Collections.reverse(list);
		return list;
	}

	private List<AppMessage> toAppMessages(List<String[]> rows, AppSessionManager manager) {
		List<AppMessage> list = new ArrayList<AppMessage>();
		for (String[] row : rows) {
			try {
				AppMessage m = new AppMessage(manager);
				// The row order must match the select lists: receiveTime, insertTime, msgForward,
				// json. A row whose JSON fails to parse is logged and skipped, so the result can
				// be shorter than the query.
				m.loadFromJson(row[0], row[1], new JSONObject(row[3]));
				m.setMsgForward(row[2]);
				list.add(m);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public void addunReadCountByAppKey(String appKey) {
		// The insert or ignore gives a first-seen app a row for the update to increment; without
		// it the update would change nothing.
		ExecuteSQL("insert or ignore into app_service(appKey) values(?)", appKey);
		ExecuteSQL("update app_service set unReadMessageCount = unReadMessageCount + 1 where appKey = ?", appKey);
	}

	public void setAppSessionLastState(String appKey, String receiveTime, String lastMsg) {
		ExecuteSQL("insert or ignore into app_service(appKey) values(?)", appKey);
		ExecuteSQL("update app_service set lastReceiveTime = ?, lastAppDescription = ? where appKey = ?",
				receiveTime, lastMsg, appKey);
	}

	public void removeAppSessionByAppKey(String appKey) {
		ExecuteSQL("delete from app_service where appKey = ?", appKey);
	}

	/**
	 * The apps of the given list that have a row in app_service, latest message first.
	 */
	public Vector<LightAppSession> loadAppSessionList(Vector<LightAppSession> appList) {
		Vector<LightAppSession> result = new Vector<LightAppSession>();
		// The order follows app_service sorted by lastReceiveTime as text; each row takes the
		// first app in appList with that key, and keys missing from appList are skipped.
		for (String[] row : QuerySQL("select appKey from app_service order by lastReceiveTime desc")) {
			for (LightAppSession s : appList) {
				if (row[0].equals(s.getAppKey())) {
					result.add(s);
					break;
				}
			}
		}
		return result;
	}

	public boolean hasAppWelcomeFlag(String appKey, String cacheCode) {
		// True only for this exact pair, so a new cacheCode for the same app counts as not yet
		// welcomed.
		return queryOne("select appKey from app_welcome_flag where appKey = ? and cacheCode = ?", appKey,
				cacheCode) != null;
	}

	public void addAppWelcomeFlag(String appKey, String cacheCode) {
		ExecuteSQL("insert or ignore into app_welcome_flag(appKey, cacheCode) values(?, ?)", appKey, cacheCode);
	}

	public void saveMessageTempID(AppMessageIDPollBean bean) {
		if (!checkMessageTempIDExist(bean.getId())) {
			ExecuteSQL("insert into app_message_temp_IDs(appMessageID) values(?)", bean.getId());
		}
	}

	public boolean checkMessageTempIDExist(String idx) {
		return queryOne("select _id from app_message_temp_IDs where appMessageID = ?", idx) != null;
	}

	// ---- sessions

	public void saveCommonSession(Session s) {
		// Adds a row on every call; updateCommonSession is the path that changes an existing
		// sender's row.
		ExecuteSQL("insert into commonsession(senderId, lastReceiveTime, msgType, lastMsg, conversationType)"
				+ " values(?, ?, ?, ?, ?)", s.getSipId(), s.getLastReceiveTime(), s.getMsgType(), s.getLastMsg(),
				s.getConversationType());
	}

	public void updateCommonSession(Session s) {
		ExecuteSQL("update commonsession set lastReceiveTime = ?, msgType = ?, lastMsg = ?, conversationType = ?"
				+ " where senderId = ?", s.getLastReceiveTime(), s.getMsgType(), s.getLastMsg(),
				s.getConversationType(), s.getSipId());
	}

	public void deleteCommonSession(String sipId) {
		ExecuteSQL("delete from commonsession where senderId = ?", sipId);
	}

	public int getSessionUnReadCount() {
		// Sums all rows; an empty table gives NULL, so 0.
		return toInt(queryOne("select sum(unReadMessageCount) from app_session"));
	}

	public int getUnReadCountBySipId(String sipId) {
		return toInt(queryOne("select unReadMessageCount from app_session where sipId = ?", sipId));
	}

	public void removeUnReadCountBySipId(String sipId) {
		ExecuteSQL("delete from app_session where sipId = ?", sipId);
	}

	/**
	 * Records msgId at timeStamp as the latest message with otherUri.
	 */
	public void checkAndAddLastHistory(String otherUri, String msgId, String timeStamp) {
		// other_uri is the primary key of this table, so each peer keeps one row that every call
		// overwrites, whatever the timestamp.
		ExecuteSQL("insert or replace into LATEST_HISTORY_IMS(other_uri, time_stamp, msg_id) values(?, ?, ?)",
				otherUri, timeStamp, msgId);
	}

	// ---- schedules (startDay yyyy-MM-dd; type 0/1 meetings, 2 missions, other = cancel notice)

	private static final String SCHEDULE_COLUMNS = "_id, scheduleId, owner, ownerPhoneNumber, person,"
			+ " personPhoneNumber, title, remarks, startDay, startTime, endDay, endTime, type, place, isNew,"
			+ " missionEarlier, missionTypeString";

	private List<ScheduleBean> querySchedules(String where, String... args) {
		List<ScheduleBean> list = new ArrayList<ScheduleBean>();
		// where follows the where keyword and may carry its own order by; r indexes follow
		// SCHEDULE_COLUMNS, and isNew is true only for 1.
		for (String[] r : QuerySQL("select " + SCHEDULE_COLUMNS + " from Schedule_Meeting where " + where, args)) {
			ScheduleBean sb = new ScheduleBean();
			sb.set_id(toInt(r[0]));
			sb.setScheduleId(r[1]);
			sb.setOwner(r[2]);
			sb.setOwnerPhoneNumber(r[3]);
			sb.setPerson(r[4]);
			sb.setPersonPhoneNumber(r[5]);
			sb.setTitle(r[6]);
			sb.setRemarks(r[7]);
			sb.setStartDay(r[8]);
			sb.setStartTime(r[9]);
			sb.setEndDay(r[10]);
			sb.setEndTime(r[11]);
			sb.setType(toInt(r[12]));
			sb.setPlace(r[13]);
			sb.setNew(toInt(r[14]) == 1);
			sb.setMissionEarlier(toInt(r[15]));
			sb.setMissionTypeString(r[16]);
			list.add(sb);
		}
		return list;
	}

	private String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Calendar.add rolls over month and year ends; zero-padded yyyy-MM-dd text sorts in date
		// order, which the range query below relies on.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	public void addSchedule(ScheduleBean sb) {
		ContentValues v = new ContentValues();
		v.put("scheduleId", sb.getScheduleId());
		v.put("owner", sb.getOwner());
		v.put("ownerPhoneNumber", sb.getOwnerPhoneNumber());
		v.put("person", sb.getPerson());
		v.put("personPhoneNumber", sb.getPersonPhoneNumber());
		v.put("title", sb.getTitle());
		v.put("remarks", sb.getRemarks());
		v.put("startDay", sb.getStartDay());
		v.put("startTime", sb.getStartTime());
		v.put("endDay", sb.getEndDay());
		v.put("endTime", sb.getEndTime());
		v.put("type", sb.getType());
		v.put("place", sb.getPlace());
		v.put("isNew", sb.isNew() ? 1 : 0);
		v.put("missionEarlier", sb.getMissionEarlier());
		v.put("missionTypeString", sb.getMissionTypeString());
		db().insert(MeDbHelper.TABLE_Schedule_Meeting, null, v);
	}

	public int getLastSchedule() {
		return toInt(queryOne("select max(_id) from Schedule_Meeting"));
	}

	/** Today's meetings by start time. */
	public List<ScheduleBean> getTodayMeetingList() {
		return querySchedules("type in (0, 1) and startDay = ? order by startTime", day(0));
	}

	/** The meetings of the next seven days, by start. */
	public List<ScheduleBean> getWeekMeetingList() {
		// The string range covers the days after today through today plus seven and leaves today
		// out.
		return querySchedules("type in (0, 1) and startDay > ? and startDay <= ? order by startDay, startTime",
				day(0), day(7));
	}

	/** Unread meeting notices (invitations and cancellations), newest first. */
	public List<ScheduleBean> getInformMeetingList() {
		return querySchedules("isNew = 1 and type <> 2 order by _id desc");
	}

	/**
	 * By scheduleId every row carrying that id changes; the int overloads target one row by _id.
	 */
	public void updateScheduleNotNew(String scheduleId) {
		ExecuteSQL("update Schedule_Meeting set isNew = 0 where scheduleId = ?", scheduleId);
	}

	public void updateScheduleNotNew(int _id) {
		ExecuteSQL("update Schedule_Meeting set isNew = 0 where _id = ?", _id);
	}

	public void delectSchedule(String scheduleId) {
		ExecuteSQL("delete from Schedule_Meeting where scheduleId = ?", scheduleId);
	}

	public void delectSchedule(int _id) {
		ExecuteSQL("delete from Schedule_Meeting where _id = ?", _id);
	}

	public void updateScheduleMission(ScheduleBean sb) {
		// Only these five columns change, matched by _id; the others keep their values.
		ExecuteSQL("update Schedule_Meeting set title = ?, remarks = ?, startDay = ?, startTime = ?,"
				+ " missionEarlier = ? where _id = ?", sb.getTitle(), sb.getRemarks(), sb.getStartDay(),
				sb.getStartTime(), sb.getMissionEarlier(), sb.get_id());
	}

	public boolean CheckScheduleMeetingExist(String scheduleId) {
		return !querySchedules("scheduleId = ? and type in (0, 1)", scheduleId).isEmpty();
	}

	public boolean CheckScheduleMissionExist(String scheduleId) {
		return !querySchedules("scheduleId = ? and type = 2", scheduleId).isEmpty();
	}

	/**
	 * The stored rooms in the order they were saved: roomid = pid, roomname = name,
	 * item_name = area name, item_value = area pid.
	 */
	public ArrayList<MeetingRoomBean> getAllMeetingRoom() {
		ArrayList<MeetingRoomBean> list = new ArrayList<MeetingRoomBean>();
		for (String[] r : QuerySQL("select roomid, roomname, item_name, item_value from Schedule_Meeting_Room order by _id")) {
			MeetingRoomBean room = new MeetingRoomBean();
			room.setPid(r[0]);
			room.setName(r[1]);
			room.setAreaName(r[2]);
			room.setAreaPid(r[3]);
			list.add(room);
		}
		return list;
	}
}
