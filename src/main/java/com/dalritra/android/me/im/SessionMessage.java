package com.dalritra.android.me.im;

import dalrevo.tools.SessionUtil;

/**
 * One message of a chat session. msgType: negative received, positive sent; 1 text, 2 image,
 * 3 audio, 4 video. msgState: 0 complete, 1 receiving, -1 sending, 2 send/receive failed,
 * 3 upload failed. Times are "yyyy-MM-dd HH:mm:ss", as stored in the history tables.
 */
public class SessionMessage {
	private final String fromUri;
	private final String toUri;
	private final String msgId;
	private final String timeStamp;
	private final String body;
	private final Session session;
	private int msgType;
	private int msgState;
	private String fileType;
	private String fileTypeExt;
	private String fileTypeUri;
	private String filePath;
	private String progress;
	private boolean playing;

	public SessionMessage(String fromUri, String toUri, String msgId, String timeStamp, String body,
			String fromName, String toName, Session session) {
		this.fromUri = fromUri;
		this.toUri = toUri;
		this.msgId = msgId;
		this.timeStamp = timeStamp;
		this.body = body;
		this.session = session;
	}

	public String getFromUri() {
		return fromUri;
	}

	public String getToUri() {
		return toUri;
	}

	public String getBody() {
		return body;
	}

	public Session getSession() {
		return session;
	}

	public String getMsgId() {
		return msgId;
	}

	/** The receive time, the key that history pages by. */
	public String getReceiveTime() {
		return timeStamp;
	}

	/** The receive time as the history tables keep it. */
	public String getReceiveTimeStr() {
		return timeStamp;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	/** "IMAGE", "AUDIO", "VIDEO", or null for text. */
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileTypeExt() {
		return fileTypeExt;
	}

	public void setFileTypeExt(String fileTypeExt) {
		this.fileTypeExt = fileTypeExt;
	}

	public String getFileTypeUri() {
		return fileTypeUri;
	}

	public void setFileTypeUri(String fileTypeUri) {
		this.fileTypeUri = fileTypeUri;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/** Re-reads whether the attachment is on disk (sets the file path and state). */
	public void reloadAttState() {
		SessionUtil.checkAttachState(this);
	}
}
