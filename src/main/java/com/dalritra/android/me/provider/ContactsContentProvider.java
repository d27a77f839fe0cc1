/*
 * Routes content URIs defined in MeContactsUri to three tables in an SQLCipher database: contacts,
 * departments and contact details, plus a contacts and departments join for reading. Each
 * operation first calls onCreateTable, which opens the database into the shared static Config.db
 * while that is null and reuses it afterwards. The matched URI code then picks one table, and a
 * write on a matched URI notifies observers of the URI that was used. Unmatched URIs return null
 * from query and insert, and -1 from bulkInsert, delete and update.
 */
package com.dalritra.android.me.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.MeDbReq;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * 联系人表列表数据库更新的ContentProvider
 * 
 */
public class ContactsContentProvider extends ContentProvider{
	
	/**
	 * Each registered path maps to one code. A URI with extra segments, such as an insert result
	 * carrying a row id, matches none of them.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	private MeDbHelper dbHelper;
	private static boolean isCreate = false;
	private static int version = 1;
	
	static {
		//insert
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.INSERT_ONE_PATH, MeContactsUri.INSERT_ONE_CODE);
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.INSERT_MORE_PATH, MeContactsUri.INSERT_MORE_CODE);
		//delete
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.DELETE_PATH, MeContactsUri.DELETE_CODE);
		//updata
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.UPDATA_PATH, MeContactsUri.UPDATA_CODE);
		
		//query
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.QUERY_CONTACTS_PATH, MeContactsUri.QUERY_CONTACTS_CODE);
		
		//query - 表连接
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.QUERY_TABLES_PATH, MeContactsUri.QUERY_TABLES_CODE);

		//insert - 部门
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.INSERT_DEPARTMENT_PATH, MeContactsUri.INSERT_DEPARTMENT_CODE);
		//delete - 部门
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.DELETE_DEPARTMEMT_PATH, MeContactsUri.DELETE_DEPARTMEMT_CODE);
		//updata - 部门
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.UPDATA_DEPARTMEMT_PATH, MeContactsUri.UPDATA_DEPARTMEMT_CODE);
		//query - 部门
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.QUERY_DEPARTMEMT_PATH, MeContactsUri.QUERY_DEPARTMEMT_CODE);
		//bulkInsert - 部门
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.BULK_INSERT_DEPARTMENT_PATH, MeContactsUri.BULK_INSERT_DEPARTMENT_CODE);
		
		
		//insert -联系人详情	
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.INSERT_CONTACTS_DETAILS_PATH, MeContactsUri.INSERT_CONTACTS_DETAILS_CODE);
		//delete - 联系人详情	
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.DELETE_CONTACTS_DETAILS_PATH, MeContactsUri.DELETE_CONTACTS_DETAILS_CODE);
		//updata - 联系人详情
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.UPDATA_CONTACTS_DETAILS_PATH, MeContactsUri.UPDATA_CONTACTS_DETAILS_CODE);
		//query - 联系人详情
		mUriMatcher.addURI(MeContactsUri.AUTHORITY, MeContactsUri.QUERY_CONTACTS_DETAILS_PATH, MeContactsUri.QUERY_CONTACTS_DETAILS_CODE);
		
	}
	
	
	/**
	 * The database is opened lazily on the first operation instead of here, so creating the
	 * provider does no database work.
	 */
	public boolean onCreate() {
		return true;
	}
	
	public boolean onCreateTable(){
		// Returns true on every path, so the callers' isCreateTable checks always pass. The helper
		// is fetched on every call, but the database is opened only while Config.db is null.
		dbHelper = MeDbReq.getInstence(getContext()).getdbHelper();
		if (Config.db == null) {
			Config.db = dbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		boolean isCreateTable=onCreateTable();
		if(isCreateTable){
			switch (mUriMatcher.match(uri)) {
			case MeContactsUri.QUERY_CONTACTS_CODE:
				cursor = Config.db.query("meContactsTable", projection, selection, selectionArgs, null, null, sortOrder);		
				break;
			case MeContactsUri.QUERY_TABLES_CODE:{
				SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
				// With no ON clause the join pairs rows only by the caller's selection. Without a
				// selection, every contact is paired with every department.
				sqb.setTables("meContactsTable inner join meDepartmentTable");
				cursor = sqb.query(Config.db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			case MeContactsUri.QUERY_DEPARTMEMT_CODE:
				cursor = Config.db.query("meDepartmentTable", projection, selection, selectionArgs, null, null, sortOrder);		
				break;
			case MeContactsUri.QUERY_CONTACTS_DETAILS_CODE:
				cursor = Config.db.query("meContactsDetailsTable", projection, selection, selectionArgs, null, null, sortOrder);		
				break;
			default:
				break;
			}
		}
		// Null when the URI matched no query code.
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean isCreateTable=onCreateTable();
		Uri resultUri = null;
		if(isCreateTable){
			long rowId=-1;
			switch (mUriMatcher.match(uri)) {
			case MeContactsUri.INSERT_ONE_CODE:
				// replace removes a row that conflicts on a unique key and inserts the new one, so
				// a repeated key overwrites instead of failing.
				rowId = Config.db.replace("meContactsTable", null, values);
				// The new row id is appended to the constant URI, so row 42 yields
				// .../insertOne/42.
				resultUri = Uri.withAppendedPath(
						MeContactsUri.INSERT_ONE_URI, String.valueOf(rowId));
				break;
			case MeContactsUri.INSERT_DEPARTMENT_CODE:
				rowId = Config.db.replace("meDepartmentTable", null, values);
				resultUri = Uri.withAppendedPath(
						MeContactsUri.INSERT_DEPARTMENT_URI, String.valueOf(rowId));
				break;
			case MeContactsUri.INSERT_CONTACTS_DETAILS_CODE:
				rowId = Config.db.replace("meContactsDetailsTable", null, values);
				resultUri = Uri.withAppendedPath(
						MeContactsUri.INSERT_CONTACTS_DETAILS_URI, String.valueOf(rowId));
				break;
			default:
				break;
			}
			// The notification goes to the request URI itself. Observers must register on that
			// URI, or on BASE_URI with descendants enabled, to see it.
			if (rowId != -1) {
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		}
		return resultUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int len = 0;
		boolean isCreateTable=onCreateTable();
		boolean isOk = false;
		if(isCreateTable){
			Config.db.getPath();
			switch (mUriMatcher.match(uri)) {
			case MeContactsUri.BULK_INSERT_DEPARTMENT_CODE:
				try {
					// All rows share one transaction. If any replace throws, endTransaction runs
					// without setTransactionSuccessful, every row is rolled back, and the method
					// returns -1.
					Config.db.beginTransaction();
					for (ContentValues value : values) {
						// len counts rows handed to replace, so three values give 3 whatever each
						// replace returns.
						len++;
						Config.db.replace("meDepartmentTable", null, value);
					}
					isOk = true;
					Config.db.setTransactionSuccessful();

				} catch (Exception e) {
					Log.e("ContactsContentProvider", "bulkInsert meDepartmentTable failed", e);
				} finally {
					Config.db.endTransaction();					
				}
				break;
			case MeContactsUri.INSERT_MORE_CODE:
				try {
					Config.db.beginTransaction();
					for (ContentValues value : values) {
						len++;
						Config.db.replace("meContactsTable", null, value);
					}
					isOk = true;
					Config.db.setTransactionSuccessful();

				} catch (Exception e) {
					Log.e("ContactsContentProvider", "bulkInsert meContactsTable failed", e);
				} finally {
					Config.db.endTransaction();
				}
				break;
			default:
				break;
			}
			
			if (isOk) {
				getContext().getContentResolver()
						.notifyChange(uri, null, false);
			}
			// An unmatched URI also gives -1, because isOk stays false, and so does a null array,
			// whose NullPointerException is caught above.
			if (!isOk) {
				len = -1;
			}
		}
		return len;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int len = 0;
		boolean isCreateTable=onCreateTable();
		if(isCreateTable){
			// -1 marks an unmatched URI. A matched delete returns zero or more, so even deleting
			// no rows sends a change notification.
			len = -1;
			switch (mUriMatcher.match(uri)) {
			case MeContactsUri.DELETE_CODE:
				len = Config.db.delete("meContactsTable", selection, selectionArgs);
				break;
			case MeContactsUri.DELETE_DEPARTMEMT_CODE:
				len = Config.db.delete("meDepartmentTable", selection, selectionArgs);
				break;
			case MeContactsUri.DELETE_CONTACTS_DETAILS_CODE:
				len = Config.db.delete("meContactsDetailsTable", selection, selectionArgs);
				break;
			default:
				break;
			}
			
			if (len != -1) {
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		}
		return len;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int len = 0;
		boolean isCreateTable=onCreateTable();
		if(isCreateTable){
			// Same rule as delete: -1 only for an unmatched URI, and any matched update notifies,
			// even one touching no rows.
			len = -1;
			switch (mUriMatcher.match(uri)) {
			case MeContactsUri.UPDATA_CODE:
				len = Config.db.update("meContactsTable", values, selection, selectionArgs);
				break;
			case MeContactsUri.UPDATA_DEPARTMEMT_CODE:
				len = Config.db.update("meDepartmentTable", values, selection, selectionArgs);
				break;
			case MeContactsUri.UPDATA_CONTACTS_DETAILS_CODE:
				len = Config.db.update("meContactsDetailsTable", values, selection, selectionArgs);
				break;
			default:
				break;
			}
			
			if (len != -1) {
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		}
		return len;
	}

}
