package com.dalritra.android.me.im;

import com.dalritra.android.me.app.Searchable;

/** A colleague of the address book, as the global search lists one; ordered by name. */
public class Employee implements Searchable {
	private final String sipId;
	private final String name;
	private final String depart;

	public Employee(String sipId, String name, String depart) {
		this.sipId = sipId;
		this.name = name;
		this.depart = depart;
	}

	public String getSipId() {
		return sipId;
	}

	@Override
	public String getSearchName() {
		return name;
	}

	@Override
	public String getSearchDescription() {
		return depart;
	}

	@Override
	public int compareTo(Searchable another) {
		return String.valueOf(getSearchName()).compareTo(String.valueOf(another.getSearchName()));
	}
}
