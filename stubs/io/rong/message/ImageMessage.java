package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

/** Stands for the RongCloud IM image message (io.rong.message.ImageMessage): where the picture lies. */
public class ImageMessage extends RongIMClient.MessageContent {
	private final Uri remoteUri;

	public ImageMessage(Uri remoteUri) {
		this.remoteUri = remoteUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}
}
