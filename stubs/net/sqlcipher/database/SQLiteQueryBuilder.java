package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * Stands for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, which cannot be had here: a
 * small working replacement on Android's android.database.sqlite.SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {

	private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

	public void setTables(String inTables) {
		builder.setTables(inTables);
	}

	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder) {
		return SQLiteDatabase.wrap(builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having,
				sortOrder));
	}
}
