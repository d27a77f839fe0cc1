/*
 * Static helpers that read and change the contacts, contact-details and department tables through
 * the ContentResolver, plus two image-loader helpers for a profile picture. Each call is built
 * from a MeContactsUri address, a where clause with ? placeholders and its argument array. Methods
 * that return a Cursor leave closing it to the caller, while the existence checks close their
 * cursor themselves and only report whether a row matched. Success tests differ: some return true
 * only when rows changed (> 0), others whenever the provider did not report -1, which includes
 * zero rows.
 */
package com.dalritra.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.ContactsDetailsColumnModel;
import com.dalritra.android.me.provider.DepartmentColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;

import java.util.ArrayList;

public class MeContactsUtils {

	/**
	 * Built on the first setSelfInfo call and reused afterwards: disk caching on, RGB_565 bitmaps,
	 * which use two bytes per pixel instead of four.
	 */
	static DisplayImageOptions op;

	public static void setSelfInfo(Context mContext, String photoPath,
			ImageView img_shower) {
		if (op == null) {
			op = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		// A blank path skips loading, so the view keeps whatever image it already shows.
		if (!StringUtils.isBlank(photoPath)) {
			ImageLoader.getInstance().displayImage(photoPath, img_shower, op);
		}
	}

	public static void cleanImageLoad() {
		// Only the loader's disk cache is cleared; its memory cache is left as is.
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * 根据用户名修改个人信息
	 * 
	 * @param c
	 * @param values
	 * @param userName
	 * @return 是否修改成功
	 */
	public static boolean updataContactsWithUserName(Context c,
			ContentValues values, String userName) {
		Uri uri = MeContactsUri.UPDATA_URI;
		String where = ContactsColumnModel.userName + " = ?";
		String[] selectionArgs = new String[] { userName };
		int updata = c.getContentResolver().update(uri, values, where,
				selectionArgs);
		// update returns the number of changed rows, so this is true even when no row matched the
		// user name; only a -1 from the provider gives false.
		return updata != -1;
	}

	/**
	 * 判断个人信息表中是否有某一个用户的个人信息
	 * 
	 * @param c
	 * @param userAccount
	 * @return
	 */
	public static boolean isHaveContactWithUserAccount(Context c,
			String userAccount) {
		Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
		String selection = ContactsColumnModel.userAccount + " = ?";
		String[] selectionArg = new String[] { userAccount };
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		// Only the row count is used; the cursor is closed on both paths so the check never hands
		// it out.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

	/**
	 * 判断个人信息表中是否有某一个用户的个人信息
	 * 
	 * @param c
	 * @param userName
	 * @return
	 */
	public static boolean isHaveContactWithUserName(Context c,
			String userName) {
		Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
		String selection = ContactsColumnModel.userName + " = ?";
		String[] selectionArg = new String[] { userName };
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

	/**
	 * 删除个人信息表中某个用户的个人信息
	 * 
	 * @param c
	 * @param userAccount
	 * @return
	 */
	public static boolean deleteContactWithUserAccount(Context c,
			String userAccount) {
		Uri uri = MeContactsUri.DELETE_URI;
		String selection = ContactsColumnModel.userAccount + " = ?";
		String[] selectionArg = new String[] { userAccount };
		int delete = c.getContentResolver().delete(uri, selection, selectionArg);
		// True only when at least one row was removed; an unknown account gives false.
		return delete > 0;
	}

	/**
	 * 删除个人信息表中某个用户的某个部门的信息
	 * 
	 * @param c
	 * @param userAccount
	 * @param dptID
	 * @return
	 */
	public static boolean deleteContactWithUserAccountDptID(Context c,
			String userAccount, String dptID) {
		Uri uri = MeContactsUri.DELETE_URI;
		// Both conditions must match, so only the account's row whose minimumDepartmentId equals
		// dptID is removed; rows of the same account with other department ids stay.
		String selection = ContactsColumnModel.userAccount + " = ? and "
				+ ContactsColumnModel.minimumDepartmentId + " = ?";
		String[] selectionArg = new String[] { userAccount, dptID };
		int delete = c.getContentResolver().delete(uri, selection, selectionArg);
		return delete > 0;
	}

	/**
	 * 删除个人详细信息表中某个用户的个人详细信息
	 * 
	 * @param c
	 * @param userAccount
	 * @return
	 */
	public static boolean deleteContactDetailWithUserAccount(Context c,
			String userAccount) {
		Uri uri = MeContactsUri.DELETE_CONTACTS_DETAILS_URI;
		String selection = ContactsDetailsColumnModel.userAccount + " = ?";
		String[] selectionArg = new String[] { userAccount };
		int delete = c.getContentResolver().delete(uri, selection, selectionArg);
		return delete > 0;
	}

	/**
	 * 删除个人详细信息表中某个用户，某个部门的个人详细信息
	 * 
	 * @param c
	 * @param userAccount
	 * @param dptId
	 * @return
	 */
	public static boolean deleteContactDetailWithUserAccountDptId(
			Context c, String userAccount, String dptId) {
		Uri uri = MeContactsUri.DELETE_CONTACTS_DETAILS_URI;
		// Here the department column is departmentId of the details table, unlike the contacts
		// delete above, which matches minimumDepartmentId.
		String selection = ContactsDetailsColumnModel.userAccount + " = ? and "
				+ ContactsDetailsColumnModel.departmentId + " = ?";
		String[] selectionArg = new String[] { userAccount,dptId };
		int delete = c.getContentResolver().delete(uri, selection, selectionArg);
		return delete > 0;
	}

	/**
	 * 批量插入个人信息
	 * 
	 * @param c
	 * @param values
	 * @return
	 */
	public static boolean bulkInsertContacts(Context c,
			ContentValues[] values) {
		Uri uri = MeContactsUri.INSERT_MORE_URI;
		int bulkInsert = c.getContentResolver().bulkInsert(uri, values);
		// bulkInsert returns how many rows were inserted, so an empty array still counts as
		// success here; bulkInsertDep below uses > 0 instead.
		return bulkInsert != -1;
	}

	/**
	 * 查询所有个人信息
	 * 
	 * @param c
	 * @return
	 */
	public static Cursor queryAllContacts(Context c) {
		Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
		// Null selection and arguments return every contact row; the caller must close the cursor.
		String selection = null;
		String[] selectionArg = null;
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		return cursor;
	}
	public static Cursor queryContact(Context c,String id) {
		Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
		// The id parameter is matched against the account column, not a row id.
		String selection = ContactsColumnModel.userAccount+"=?";
		String[] selectionArg = new String[]{id};
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		return cursor;
	}
	
	/**
	 * 根据用户名删除个人信息
	 * 
	 * @param c
	 * @param userName
	 * @return
	 */
	public static boolean deleteContactWithUserName(Context c,
			String userName) {
		Uri uri = MeContactsUri.DELETE_URI;
		String selection = ContactsColumnModel.userName + " = ?";
		String[] selectionArg = new String[] { userName };
		int delete = c.getContentResolver().delete(uri, selection, selectionArg);
		// Unlike most deletes here, this returns true even when no row matched; only -1 gives
		// false.
		return delete != -1;
	}

	/**
	 * 根据部门ID删除部门
	 * 
	 * 
	 * @param c
	 * @param depID
	 * @return
	 */
	public static boolean deleteDepWithDepId(Context c, String depID) {
		Uri url = MeContactsUri.DELETE_DEPARTMEMT_URI;
		String selection = DepartmentColumnModel.departmentId + " = ? ";
		String[] selectionArgs = new String[] { depID };
		int delete = c.getContentResolver().delete(url, selection,
				selectionArgs);
		return delete > 0;
	}

	/**
	 * 根据部门名称删除部门
	 * 
	 * @param c
	 * @param depName
	 * @return
	 */
	public static boolean deleteDepWithDepName(Context c, String depName) {
		Uri url = MeContactsUri.DELETE_DEPARTMEMT_URI;
		String selection = DepartmentColumnModel.departmentName + " = ? ";
		String[] selectionArgs = new String[] { depName };
		int delete = c.getContentResolver().delete(url, selection,
				selectionArgs);
		return delete > 0;
	}

	/**
	 * 根据ID判断部门表是否有该部门
	 * 
	 * @param c
	 * @param depID
	 * @return
	 */
	public static boolean isHaveDepWithDepId(Context c, String depID) {
		// Reuses getDepCursorWithDepId and closes its cursor here, so callers never see it.
		Cursor cursor = getDepCursorWithDepId(c, depID);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

	/**
	 * 根据部门名称判断部门表是否有该部门
	 * 
	 * @param c
	 * @param depName
	 * @return
	 */
	public static boolean isHaveDepWithDepName(Context c, String depName) {
		Cursor cursor = getDepCursorWithDepName(c, depName);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

	/**
	 * 获得部门查询cursor
	 * 
	 * @param c
	 * @param depName
	 * @return
	 */
	public static Cursor getDepCursorWithDepName(Context c, String depName) {
		Uri uri = MeContactsUri.QUERY_DEPARTMEMT_URI;
		// The name must match exactly; the caller closes the returned cursor.
		String selection = DepartmentColumnModel.departmentName + " = ?";
		String[] selectionArg = new String[] { depName };
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		return cursor;
	}

	/**
	 * 根据ID 修改部门信息
	 * 
	 * @param c
	 * @param values
	 * @param depID
	 * @return
	 */
	public static boolean updateDepWithId(Context c,
			ContentValues values, String depID) {
		Uri uri = MeContactsUri.UPDATA_DEPARTMEMT_URI;
		String selection = DepartmentColumnModel.departmentId + " = ? ";
		String[] selectionArgs = new String[] { depID };
		int update = c.getContentResolver().update(uri, values, selection,
				selectionArgs);
		// True only when a department with that id was changed.
		return update > 0;
	}

	/**
	 * 根据部门名称修改部门信息
	 * 
	 */
	public static boolean updataDepWithDepName(Context c,
			ContentValues values, String DepName) {
		Uri uri = MeContactsUri.UPDATA_DEPARTMEMT_URI;
		// Every department with that exact name is updated, and the result is true if any was.
		String selection = DepartmentColumnModel.departmentName + " = ? ";
		String[] selectionArgs = new String[] { DepName };
		int update = c.getContentResolver().update(uri, values, selection,
				selectionArgs);
		return update > 0;
	}

	public static boolean bulkInsertDep(Context c, ContentValues[] values) {
		Uri uri = MeContactsUri.BULK_INSERT_DEPARTMENT_URI;
		int bulkInsert = c.getContentResolver().bulkInsert(uri, values);
		// An empty array inserts nothing, so the result is false.
		return bulkInsert > 0;
	}

	/**
	 * 根据部门id获得部门查询cursor
	 * 
	 * @param c
	 * @param depId
	 * @return
	 */
	public static Cursor getDepCursorWithDepId(Context c, String depId) {
		Uri uri = MeContactsUri.QUERY_DEPARTMEMT_URI;
		String selection = DepartmentColumnModel.departmentId + " = ?";
		String[] selectionArg = new String[] { depId };
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		return cursor;
	}

	public static Cursor queryAllDep(Context c) {
		Uri uri = MeContactsUri.QUERY_DEPARTMEMT_URI;
		String selection = null;
		String[] selectionArg = null;
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		return cursor;
	}

	public static Cursor queryContactsWithDepId(Context c, String depId) {
		// The selection names both the contacts and department tables, so each result row combines
		// a contact with its department.
		Uri uri = MeContactsUri.QUERY_TABLES_URI;
		// The selection joins the contacts and department tables on department id and keeps the
		// departments whose path (ids joined by '.') holds depId as a whole id: 1 does not take 12.
		String selection = "meContactsTable." + ContactsColumnModel.minimumDepartmentId + " = meDepartmentTable." + DepartmentColumnModel.departmentId + " and ('.' || meDepartmentTable." + DepartmentColumnModel.departmentIdPath + " || '.' like ?)";
		// Example: depId 3 gives the pattern %.3.%; a department with path 1.3.7 is compared as
		// .1.3.7. and matches, while 1.33 becomes .1.33. and does not.
		Cursor cursor = c.getContentResolver().query(uri, null, selection, new String[] { "%." + depId + ".%" }, null);
		return cursor;
	}

	/**
	 * 把集合ArrayList<ContentValues>转化成ContentValues[]
	 * 
	 * @param list
	 * @return
	 */
	public static ContentValues[] getUpdataContentValuesArr(
			ArrayList<ContentValues> list) {
		ContentValues[] valuses = null;
		// A null or empty list gives null rather than an empty array, so callers passing the
		// result on must handle null.
		if (list != null && list.size() > 0) {
			valuses = new ContentValues[list.size()];
			for (int i = 0; i < list.size(); i++) {
				valuses[i] = list.get(i);
			}
			return valuses;
		}
		return valuses;
	}

	/**
	 * 修改部门下载标识
	 * 
	 * @param c
	 * @param depid
	 * @return
	 */
	public static boolean upDataDepFlag(Context c, String depid) {
		String[] prejections = new String[] { DepartmentColumnModel.departmentIdPath };
		String selectionArg1 = null;
		String[] updateArgs = null;
		String selection = null;
		String[] selectionArg = null;
		// For department 1 the where clause and arguments stay null, so the update below flags
		// every department row.
		if (!"1".equals(depid)) {
			selectionArg = new String[] { depid };
			selection = DepartmentColumnModel.departmentId + " = ?";
			Cursor cursor = c.getContentResolver().query(
					MeContactsUri.QUERY_DEPARTMEMT_URI, prejections,
					selection, selectionArg, null);
			String path = null;
			if (cursor != null) {
				// If several rows share the id, the loop keeps the path of the last one.
				while (cursor.moveToNext()) {
					path = cursor.getString(cursor
							.getColumnIndex(DepartmentColumnModel.departmentIdPath));
				}
				cursor.close();
			}
			// Despite their names, selectionArg1 is the where clause and updateArgs holds its
			// arguments. It flags the department (its own path) and its sub-departments (paths
			// under it). If no row was found, the path is "null" and no row matches.
			selectionArg1 = DepartmentColumnModel.departmentIdPath + " = ? or "
					+ DepartmentColumnModel.departmentIdPath + " like ?";
			// Example: path 1.4 gives the arguments 1.4 and 1.4.%, which match 1.4 and 1.4.9 but
			// not 1.45.
			updateArgs = new String[] { String.valueOf(path), path + ".%" };
		}
		ContentValues value = new ContentValues();
		value.put(DepartmentColumnModel.isDownLoadFlag, 1);
		Uri uri = MeContactsUri.UPDATA_DEPARTMEMT_URI;

		int update = c.getContentResolver()
				.update(uri, value, selectionArg1, updateArgs);
		// True when at least one department was flagged.
		return update > 0;

	}

	/**
	 * 判断用户表中是否有某一个个人用户所属于的部分
	 * 
	 * @param c
	 * @param userName
	 * @param DeptId
	 * @return
	 */
	public static boolean selectUserTableDpt(Context c, String userName,
			String DeptId) {
		Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
		String selection = ContactsColumnModel.userAccount + " = ? and "
				+ ContactsColumnModel.minimumDepartmentId + " = ?";
		// The userName parameter is matched against the account column, not the user name column.
		String[] selectionArg = new String[] { userName, DeptId };
		Cursor cursor = c.getContentResolver().query(uri, null, selection,
				selectionArg, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}
	
	
	/**
	 * 删除联系人表数据
	 * @param c
	 * @return
	 */
	public static boolean deleteContact(Context c){
		Uri uri = MeContactsUri.DELETE_URI;
		// A null where clause deletes every contact row; the result is true even when the table
		// was already empty.
		return c.getContentResolver().delete(uri, null, null) != -1;
	}
	
	/**
	 * 删除部门表
	 * @param c
	 * @return
	 */
	public static boolean deleteDepetment(Context c){
		Uri uri = MeContactsUri.DELETE_DEPARTMEMT_URI;
		// Same as deleteContact, for every department row.
		return c.getContentResolver().delete(uri, null, null) != -1;
	}

}
