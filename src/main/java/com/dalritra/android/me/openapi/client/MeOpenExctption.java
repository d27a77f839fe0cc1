package com.dalritra.android.me.openapi.client;

/**
 * Thrown by MeOpenApi when a call comes in the wrong state (not on the main thread, not connected,
 * already connected, no app key).
 */
public class MeOpenExctption extends Exception {

	private static final long serialVersionUID = 1L;

	public MeOpenExctption(String message) {
		super(message);
	}
}
