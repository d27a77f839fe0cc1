package com.dalritra.android.me.im;

/** Hears a session's message list change (the chat screen showing it). */
public interface SessionListener {
	void onMessageAdd(SessionMessage message);

	void onMessageRemove(SessionMessage message);

	void onMessageStateChange(SessionMessage message);

	void onMessageClean();
}
