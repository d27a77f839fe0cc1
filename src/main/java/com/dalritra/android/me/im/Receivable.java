package com.dalritra.android.me.im;

/**
 * Something that receives messages and shows as a row of the session list: a chat session or a
 * light app. Rows sort newest first by their last receive time ("yyyy-MM-dd HH:mm:ss"); rows with
 * no time go last.
 */
public abstract class Receivable implements Comparable<Receivable> {
	private String sipId;
	private String destName;
	private String iconPath;
	private String lastMsg;
	private String lastReceiveTime;
	private String description;
	private String conversationType;
	private int backgroundMsgCount;

	/** A blank filler (e.g. to pad a grid): no id, no name, never holds messages. */
	public static Receivable getEmpty() {
		return new Receivable() {
			@Override
			public void loadLastState() {
			}

			@Override
			public void removeFromNative() {
			}

			@Override
			public boolean isEmpty() {
				return true;
			}

			@Override
			public void cleanBackgroundMsgCount() {
				setBackgroundMsgCount(0);
			}
		};
	}

	public abstract void loadLastState();

	public abstract void removeFromNative();

	public abstract boolean isEmpty();

	/** Marks its messages read (the badge goes to 0), also where they are stored. */
	public abstract void cleanBackgroundMsgCount();

	public String getSipId() {
		return sipId;
	}

	public void setSipId(String sipId) {
		this.sipId = sipId;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public String getLastReceiveTime() {
		return lastReceiveTime;
	}

	public void setLastReceiveTime(String lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** "1" private chat, "3" group chat. */
	public String getConversationType() {
		return conversationType;
	}

	public void setConversationType(String conversationType) {
		this.conversationType = conversationType;
	}

	/** Unread messages, shown as the row's badge. */
	public int getBackgroundMsgCount() {
		return backgroundMsgCount;
	}

	public void setBackgroundMsgCount(int backgroundMsgCount) {
		this.backgroundMsgCount = backgroundMsgCount;
	}

	public void setUnReadCount(int count) {
		setBackgroundMsgCount(count);
	}

	@Override
	public int compareTo(Receivable another) {
		String a = getLastReceiveTime(), b = another.getLastReceiveTime();
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		return b.compareTo(a);
	}
}
