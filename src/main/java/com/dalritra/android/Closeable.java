package com.dalritra.android;

/**
 * A manager or session that releases what it holds when the application closes or the user logs out.
 */
public interface Closeable {

	void close();
}
