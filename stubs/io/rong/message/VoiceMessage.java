package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

/** Stands for the RongCloud IM voice message (io.rong.message.VoiceMessage): where the recording lies. */
public class VoiceMessage extends RongIMClient.MessageContent {
	private final Uri uri;

	public VoiceMessage(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
