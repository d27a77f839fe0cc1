/*
 * query and insert wrap AsyncQueryHandler's start methods with a null cookie, and the token tells
 * requests apart. Each completion callback forwards to the listener when one is set, and drops the
 * result otherwise.
 */
package com.dalritra.android.me.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs provider queries and inserts off the main thread and hands the results to one listener
 * on the thread that created the handler.
 */
public class DBAsyncHandler extends AsyncQueryHandler {

	/**
	 * There is only one listener slot; a later set replaces the earlier listener.
	 */
	private DBAsyncHandlerListener listener;

	public interface DBAsyncHandlerListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);

		void onInsertComplete(int token, Object cookie, Uri uri);

		void onUpdateComplete(int token, Object cookie, int result);

		void onDeleteComplete(int token, Object cookie, int result);

		void onBulkInsertComplete(int token, int result);
	}

	public DBAsyncHandler(ContentResolver cr) {
		super(cr);
	}

	public void setOnDBAsyncHandlerListener(DBAsyncHandlerListener listener) {
		this.listener = listener;
	}

	public void query(int token, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		// The cookie is always null here, so onQueryComplete gets a null cookie for these
		// requests.
		startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
	}

	public void insert(int token, Uri uri, ContentValues values) {
		startInsert(token, null, uri, values);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		}
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		if (listener != null) {
			listener.onInsertComplete(token, cookie, uri);
		}
	}

	/**
	 * This class starts no updates or deletes itself, but startUpdate and startDelete are
	 * inherited and public, so calls to them arrive here.
	 */
	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		if (listener != null) {
			listener.onUpdateComplete(token, cookie, result);
		}
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		if (listener != null) {
			listener.onDeleteComplete(token, cookie, result);
		}
	}
}
