package com.dalritra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One person of the address book as the contact selector lists, picks and hands on
 * (Parcelable: passed as the "selectedList"/"ulist" extras).
 */
public class ContactsModel implements Parcelable {

	private String userAccount;
	private String userName;
	private String pinyin;
	private String sortLetter;
	private boolean selected;

	public ContactsModel() {
	}

	public ContactsModel(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userAccount);
		dest.writeString(userName);
		dest.writeString(pinyin);
		dest.writeString(sortLetter);
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<ContactsModel> CREATOR = new Parcelable.Creator<ContactsModel>() {

		@Override
		public ContactsModel createFromParcel(Parcel in) {
			ContactsModel m = new ContactsModel(in.readString());
			m.userName = in.readString();
			m.pinyin = in.readString();
			m.sortLetter = in.readString();
			m.selected = in.readInt() == 1;
			return m;
		}

		@Override
		public ContactsModel[] newArray(int size) {
			return new ContactsModel[size];
		}
	};
}
