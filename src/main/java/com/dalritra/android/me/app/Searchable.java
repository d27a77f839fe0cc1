package com.dalritra.android.me.app;

/** An item that a search lists by a name and a line below it (an employee, for one). */
public interface Searchable extends Comparable<Searchable> {
	String getSearchName();

	String getSearchDescription();
}
