/*
 * Manages a SQLCipher database whose file is chosen by server and account, named serverIp + "_" +
 * account + "_me.db", so server "s" and account "a" give s_a_me.db. The constructor writes
 * version, context, account and server into static fields, and getInstance builds the file name
 * from those statics. A constructor must therefore have run with the wanted account and server
 * before getInstance opens the right file. getInstance replaces the cached helper whenever that
 * computed name differs from the cached one, which is how a change of account or server moves to
 * another file.
 */
package com.dalritra.android.me;

import android.content.Context;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.ContactsDetailsColumnModel;
import com.dalritra.android.me.provider.DepartmentColumnModel;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MeDbHelper extends SQLiteOpenHelper {

	final static public String TABLE_favourite_app_msg = "favourite_app_msg";
	private static final String name = "_me.db";
	/**
	 * These statics are shared by every instance and overwritten by each constructor call;
	 * getInstance reads account and serverIp from here.
	 */
	private static int version;
	private static Context mContext;
	private static String account;
	private static String serverIp;
	/**
	 * Kept per instance, unlike the statics; getInstance compares it with the name built from the
	 * current statics to decide whether the cached helper still matches.
	 */
	private final String dbName;
    /**
     * getInstance always opens at CURRENT_VERSION, and onCreate replays upgrades starting at
     * START_VERSION, so a new file ends with the same columns as an upgraded one.
     */
    private static final int START_VERSION = 1;

    private static final int CURRENT_VERSION = 2;

	final static public String TABLE_Schedule_Meeting = "Schedule_Meeting";

	final public static String TABLE_history_app_msg = "history_app_msg";

	final static public String TABLE_SYS_NOTIFY = "SYS_NOTIFY";

	final static public String TABLE_ENTERPRISE_BULLETIN = "ENTERPRISE_BULLETIN";

	final static public String TABLE_HISTORY_IMS = "HISTORY_IMS";

	final static public String TABLE_LATEST_HISTORY_IMS = "LATEST_HISTORY_IMS";

	final static public String TABLE_common_session = "commonsession";

	final static public String TABLE_recv_files = "recv_files";

	final static public String TABLE_app_session = "app_session";

	public final static String TABLE_v_call_log = "v_call_log";

	final static public String TABLE_app_service = "app_service";

	final static public String TABLE_app_welcome_flag = "app_welcome_flag";

	final static public String TABLE_Schedule_Meeting_Room = "Schedule_Meeting_Room";

	final static public String TABLE_App_Message_Temp_IDs = "app_message_temp_IDs";

	// 最近联系人
	final static public String TABLE_history_employee = "history_employee";

	// 最近会话组
	final static public String TABLE_history_group = "history_group";

	public MeDbHelper(Context context, int version, String account,
			String serverIp) {
		// The name passed to super and dbName are built the same way; if they differed,
		// getInstance would build a new helper on every call.
		super(context, serverIp + "_" + account + name, null, version);
		this.dbName = serverIp + "_" + account + name;

		this.version = version;
		this.mContext = context;
		this.account = account;
		MeDbHelper.serverIp = serverIp;
	}

    public static synchronized MeDbHelper getInstance(Context context) {
		// Before any constructor has run, account and serverIp are null and this name becomes
		// null_null_me.db.
		String currentName = serverIp + "_" + account + name;
		if (DatabaseHelperHolder.mInstance == null
				|| !DatabaseHelperHolder.mInstance.dbName.equals(currentName)) {
			// Keeps the application context rather than the caller's, so the long-lived static
			// helper does not hold an activity; a null argument falls back to the context stored
			// by the last constructor.
			Context appContext = context != null ? context.getApplicationContext() : mContext;
			DatabaseHelperHolder.mInstance = new MeDbHelper(appContext, CURRENT_VERSION, account, serverIp);
		}
		return DatabaseHelperHolder.mInstance;
	}

    private static class DatabaseHelperHolder {
        private static MeDbHelper mInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Every statement uses if not exists, so tables already in the file are skipped instead of
        // failing. Here the key (appKey, msgId) allows each message id once per app.
        db.execSQL("create table if not exists " + TABLE_history_app_msg
                + "(appKey varchar(32) not null," + "msgId varchar(32) not null,"
                + "receiveTime varchar(32) not null,"
                + "insertTime varchar(32) not null,"
                + "msgForward varchar(32) not null," + "json text not null,"
                + "primary key(appKey,msgId)" + ")");

        db.execSQL("create table if not exists " + TABLE_favourite_app_msg
                + "(appKey varchar(32) not null," + "msgId varchar(32) not null,"
                + "receiveTime varchar(32) not null,"
                + "logTime varchar(32) not null,"
                + "insertTime varchar(32) not null,"
                + "msgForward varchar(32) not null," + "json text not null,"
                + "primary key(appKey,msgId)" + ")");

        db.execSQL("create table if not exists " + TABLE_app_service
                + "(appKey varchar(32) not null,"
                + "unReadMessageCount integer not null default 0,"
                + "lastReceiveTime varchar(32)," + "lastAppDescription text,"
                + "primary key(appKey)" + ")");

        db.execSQL("create table if not exists " + TABLE_app_session
                + "(sipId varchar(32) not null,"
                + "unReadMessageCount integer not null default 0,"
                + "primary key(sipId)" + ")");


        db.execSQL("create table if not exists " + TABLE_Schedule_Meeting
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "startDay varchar(30) not null,"
                + "endDay varchar(30)," + "startTime varchar(30) not null,"
                + "endTime varchar(30)," + "type integer not null default 0,"
                + "title text," + "remarks text," + "place text,"
                + "person text," + "personPhoneNumber text,"
                + "owner text,"
                + "missionTypeString text,"
                + "missionEarlier integer,"
                + "ownerPhoneNumber text," + "scheduleId text,"
                + "isNew integer not null default 0"
                + ")");
        db.execSQL(ContactsColumnModel.getCreateDbSQL());
        db.execSQL(DepartmentColumnModel.getCreateDbSQL());
        db.execSQL(ContactsDetailsColumnModel.getCreateDbSQL());

        // This table has no primary key, so the schema alone does not stop duplicate rows for one
        // senderId.
        db.execSQL("create table if not exists " + TABLE_common_session
                + "(senderId varchar(32) not null,"
                + "lastReceiveTime varchar(32)," + "msgType varchar(4)," // 消息类型，默认是(户)；1(组)；3(app)；2(通知)；2020(广播)
                + "lastMsg text" + ")");// 最后一条消息的内容

        db.execSQL("create table if not exists " + TABLE_App_Message_Temp_IDs
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appMessageID text not null)");

        // The cacheCode default is the text 'null', not SQL NULL, so it takes part in the primary
        // key like any other value.
        db.execSQL("create table if not exists "
                + MeDbHelper.TABLE_app_welcome_flag
                + "(appKey varchar(32) not null,"
                + "cacheCode varchar(32) not null default 'null',"
                + "primary key(appKey,cacheCode)" + ")");

        db.execSQL("create table if not exists "
                + TABLE_Schedule_Meeting_Room + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "roomid text not null," + "roomname text not null,"
                + "item_name text," + "item_value text)");

        db.execSQL("create table if not exists "
                + TABLE_history_employee
                + "(sipId varchar(32) not null,"
                + "empName varchar(32) not null,"
                + "photoPath varchar(32) not null,"
                + "mobilePhone varchar(32) not null,"
                + "officeTel varchar(32),"
                + "mood text,"
                + "email varchar(32),"
                + "address text,"
                + "depart varchar(32)," + "primary key(sipId)" + ")");

        db.execSQL("create table if not exists " + TABLE_history_group
                + "(sipId varchar(32) not null,"
                + "groupName varchar(32) not null,"
                + "bulleftn varchar(32) not null,"
                + "creator varchar(32) not null,"
                + "groupNumber varchar(32)," + "memberCount text,"
                + "primary key(sipId)" + ")");
        // Runs the upgrade steps on a new file too, so the columns ver9 adds exist whether the
        // file was created now or upgraded from version 1.
        onUpgrade(db, START_VERSION, CURRENT_VERSION);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion is read: version 1 runs ver9, any other old version changes nothing, and
        // newVersion is not used.
        switch (oldVersion) {
            case 1:
                ver9(db);
                break;
            default:
                break;
        }
    }

    private void ver9(SQLiteDatabase db) {
        // Both alters share one try, so if the first fails, for example because the column already
        // exists, the second is skipped; the error is only logged.
        try {
            db.execSQL("alter table meContactsTable add departmentType text");
            db.execSQL("alter table commonsession add conversationType varchar(2)");
        } catch (Exception e) {
            DebugUtil.e(e);
        }
    }
}
