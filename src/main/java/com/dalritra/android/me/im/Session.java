package com.dalritra.android.me.im;

import android.app.Activity;

import com.dalritra.android.Closeable;

import java.util.List;

/**
 * A chat session with one person or group: its messages, its last state for the session list, and
 * the chat screen (activity and listener) showing it.
 */
public abstract class Session extends Receivable implements Closeable {
	private Activity activity;

	/** The chat screen showing this session; null when none does. */
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Kind of the last message: "0" text, "1" image, "2" voice, "3" location. */
	public abstract String getMsgType();

	public abstract void setMsgType(String msgType);

	/** 0 single, 1 group. */
	public abstract int getType();

	public abstract void sendSingleTextMessage(String text, String messageId, boolean isResend);

	public abstract SessionMessage addFileMessage(String msgType, String messageId);

	public abstract void sendFileMessage(String path, String msgType, String messageId, boolean isResend);

	public abstract void callVoip(Activity activity);

	public abstract void setSessionListener(Activity activity, SessionListener sessionListener);

	public abstract List<SessionMessage> getMessageList();

	public abstract List<SessionMessage> getTmpMessageList();

	public abstract void reloadEmpMood();

	public abstract void reloadPhotoPath();

	public abstract void reloadOnlineState();

	public abstract void playMusic(SessionMessage message);

	/** AudioPlayer's callbacks around playing a voice message. */
	public abstract void onPlayStart(SessionMessage message);

	public abstract void onPlayEnd(SessionMessage message);

	public abstract void stopPlay();

	/** Drops the loaded messages and detaches the screen. */
	public abstract void remove();

	public abstract void cleanMsg();

	public abstract void reRegistObserver();
}
