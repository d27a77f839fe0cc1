/*
 * Keeps download missions in one SQLite table, with url as the primary key and file_id linking
 * rows to a store app. A single instance built on the application context serves every caller.
 * Each public method is synchronized on that instance, so calls from different threads don't
 * interleave. Writes replace a whole row by url, update progress fields by url, or delete by url
 * or by app id. Reads return booleans, a type, or newly built beans.
 */
package com.lornerex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornerex.bean.DownloadBean;
import com.lornerex.bean.FileBean;
import com.lornerex.util.AppConfigs;

import java.util.ArrayList;

/**
 * The store's own database: one table of download missions keyed by url (file id = store app id,
 * file name, icon, temp path, type, size and bytes done). One instance on the application context.
 */
public class DBReq {

	private static final String DB_NAME = "appstore.db";
	private static final String TABLE = "download_mission";
	/**
	 * The order must match the indexes read in getStoreDownloadBean, 0 for url through 7 for
	 * done_size.
	 */
	private static final String[] COLUMNS = { "url", "file_id", "file_name",
			"icon_url", "save_path", "type", "file_size", "done_size" };

	private static DBReq instance;
	private final SQLiteOpenHelper helper;

	public static synchronized DBReq getInstence(Context context) {
		if (instance == null) {
			// The application context is kept so that the singleton holds no activity.
			instance = new DBReq(context.getApplicationContext());
		}
		return instance;
	}

	private DBReq(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, AppConfigs.DB_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, file_id TEXT, "
						+ "file_name TEXT, icon_url TEXT, save_path TEXT, type INTEGER, "
						+ "file_size INTEGER, done_size INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * True when at least one row matches; the cursor is closed even if moveToFirst throws.
	 */
	private boolean exists(String where, String... args) {
		Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "url" },
				where, args, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** True when a mission has this url or belongs to the same app (an older version). */
	public synchronized boolean CheckScheduleExist(String url, String fileId) {
		// String.valueOf turns a null fileId into the text "null".
		return exists("url = ? OR file_id = ?", url, String.valueOf(fileId));
	}

	public synchronized boolean CheckScheduleExist(String url) {
		return exists("url = ?", url);
	}

	/** The stored type of the mission with this url, or 0 when there is none. */
	public synchronized int getDownloadTypeByURL(String url) {
		Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "type" },
				"url = ?", new String[] { url }, null, null, null);
		try {
			// The type constants start at 1, so 0 never matches a real type.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public synchronized void delectDownloadMission(DownloadBean bean) {
		helper.getWritableDatabase().delete(TABLE, "url = ?", new String[] { bean.getUrl() });
	}

	public synchronized void delectDownloadBeanByAppId(DownloadBean bean) {
		// Removes every mission of this app whatever its url, e.g. an older version's download.
		helper.getWritableDatabase().delete(TABLE, "file_id = ?",
				new String[] { String.valueOf(bean.getFileBean().getFileID()) });
	}

	public synchronized void addDownloadMission(DownloadBean bean) {
		FileBean file = bean.getFileBean();
		ContentValues v = new ContentValues();
		v.put("url", bean.getUrl());
		v.put("file_id", file.getFileID());
		v.put("file_name", file.getFileName());
		v.put("icon_url", file.getFileIconUrl());
		v.put("save_path", bean.getSavePath());
		v.put("type", bean.getDownLoadType());
		v.put("file_size", bean.getFileSize());
		v.put("done_size", bean.getRange());
		// A row with the same url is replaced whole. SQLite does this by deleting the old row and
		// inserting a new one, so the mission gets a new rowid and sorts last in
		// getStoreDownloadBean.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores the mission's type, size and bytes done. */
	public synchronized void updateDownloadBean(DownloadBean bean) {
		ContentValues v = new ContentValues();
		v.put("type", bean.getDownLoadType());
		v.put("file_size", bean.getFileSize());
		v.put("done_size", bean.getRange());
		// Only type and progress change; url, names and paths stay as inserted, and an unknown url
		// updates nothing.
		helper.getWritableDatabase().update(TABLE, v, "url = ?", new String[] { bean.getUrl() });
	}

	/** Every stored mission, oldest first; empty, never null. */
	public synchronized ArrayList<DownloadBean> getStoreDownloadBean() {
		ArrayList<DownloadBean> list = new ArrayList<DownloadBean>();
		Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null,
				null, "rowid");
		try {
			while (c.moveToNext()) {
				DownloadBean bean = new DownloadBean();
				FileBean file = new FileBean();
				bean.setUrl(c.getString(0));
				file.setFileID(c.getString(1));
				file.setFileName(c.getString(2));
				file.setFileIconUrl(c.getString(3));
				bean.setFileBean(file);
				bean.setSavePath(c.getString(4));
				bean.setDownLoadType(c.getInt(5));
				bean.setFileSize(c.getLong(6));
				bean.setRange(c.getLong(7));
				list.add(bean);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
