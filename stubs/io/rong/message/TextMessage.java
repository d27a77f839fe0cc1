package io.rong.message;

import io.rong.imlib.RongIMClient;

/** Stands for the RongCloud IM text message (io.rong.message.TextMessage): a text and an optional extra. */
public class TextMessage extends RongIMClient.MessageContent {
	private final String content;
	private final String extra;

	public TextMessage(String content, String extra) {
		this.content = content;
		this.extra = extra;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text, null);
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}
}
