package com.dalritra.android.me.app;

/**
 * Raised when an app action cannot be run (no action, or a plugin failed to prepare it).
 */
public class AppActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppActionException(String message) {
		super(message);
	}
}
