package com.dalritra.android.client.util;

import android.database.Cursor;

import com.dalritra.android.me.bean.SearchContactsModel;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.DepartmentColumnModel;

import java.util.ArrayList;

/**
 * Reads the rows of a contacts cursor into search rows. With isMultistage the cursor is the join of
 * contacts and departments, so it also carries the department name.
 */
public class ContactsColumnUtils {

	public ArrayList<SearchContactsModel> selectContactsColumnList(Cursor c, boolean isMultistage) {
		ArrayList<SearchContactsModel> list = new ArrayList<SearchContactsModel>();
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			String depName = isMultistage
					? c.getString(c.getColumnIndex(DepartmentColumnModel.departmentName)) : null;
			SearchContactsModel model = new SearchContactsModel(
					c.getString(c.getColumnIndex(ContactsColumnModel.userAccount)),
					c.getString(c.getColumnIndex(ContactsColumnModel.userName)), depName);
			model.setDepartmentId(c.getString(c.getColumnIndex(ContactsColumnModel.minimumDepartmentId)));
			list.add(model);
		}
		c.close();
		return list;
	}
}
