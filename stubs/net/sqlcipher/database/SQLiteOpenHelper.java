package net.sqlcipher.database;

import android.content.Context;

/**
 * Stands for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper, which cannot be had here: a
 * small working replacement on Android's own android.database.sqlite.SQLiteOpenHelper (same file
 * name, version, onCreate/onUpgrade). The password is taken and not used for encryption.
 */
public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (database == null || database.db != db) {
			database = new SQLiteDatabase(db);
		}
		return database;
	}

	/** Opens (creating or upgrading) the database; password is ignored. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	/** Closes the database that getWritableDatabase handed out. */
	public synchronized void close() {
		helper.close();
		database = null;
	}
}
