package net.sqlcipher;

/**
 * Stands for SQLCipher's net.sqlcipher.Cursor, which cannot be had here: a small working
 * replacement. It is the android.database.Cursor of the replacement database
 * (net.sqlcipher.database.SQLiteDatabase, on Android's own SQLite).
 */
public interface Cursor extends android.database.Cursor {
}
