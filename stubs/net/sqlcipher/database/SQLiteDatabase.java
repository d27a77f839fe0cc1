package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Stands for SQLCipher's encrypted net.sqlcipher.database.SQLiteDatabase, which cannot be had here:
 * a small working replacement that hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase. The database is not encrypted; the password given to
 * SQLiteOpenHelper.getWritableDatabase is taken and not used.
 */
public class SQLiteDatabase {

	/** Creates the cursors of queries; only null (the default cursor) is passed in this app. */
	public interface CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; Android's SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	static Cursor wrap(android.database.Cursor c) {
		return c == null ? null : new CipherCursor(c);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return wrap(db.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		return db.replace(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public String getPath() {
		return db.getPath();
	}

	public void close() {
		db.close();
	}

	private static class CipherCursor extends CursorWrapper implements Cursor {
		CipherCursor(android.database.Cursor c) {
			super(c);
		}
	}
}
