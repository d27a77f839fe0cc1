/*
 * Keeps the chat state of one session identified by sipId: the loaded messages, a temporary
 * message list, the unread count and the last message summary. Unread counts come from MeDbReq,
 * and history pages and the last time and text come from SessionUtil. The full constructor runs
 * loadLastState and then loadFromHistory once sipId is set. Changes reach the UI only through one
 * optional SessionListener, and reach the session list through SessionManager.notifySessionChange.
 */
package com.dalritra.android.me.im;

import android.app.Activity;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.AudioPlayer;
import dalrevo.tools.SessionUtil;
import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 定义一个会话群组
 * 
 */
public class EmpSession extends Session {

	private String sipId;// 群组号码

	private String workId;// 工作台类型

	private SessionManager sessionManager;

	/**
	 * Loaded messages, oldest at index 0; older pages are inserted at the front. getMessageList
	 * hands out this same Vector, so callers change it directly.
	 */
	private Vector<SessionMessage> messageList = new Vector<SessionMessage>();

	private Vector<SessionMessage> tmpMessageList = new Vector<SessionMessage>();// 临时消息列表

	private SessionListener sessionListener;

	/**
	 * Created on the first playMusic call with a non-blank path and reused afterwards. stopPlay
	 * does nothing while it is still null.
	 */
	private AudioPlayer audioPlayer;

	private String destMood;
	private int destOnLineState;// 在线状态

	private String msgType;

	@Override
	public String getMsgType() {
		return msgType;
	}

	@Override
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * Leaves sipId and workId null and loads nothing. Under equals, all sessions built this way
	 * are equal to each other.
	 */
	public EmpSession(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/**
	 * sipId is stored before loadLastState and loadFromHistory because both look up data by it. A
	 * null type derives workId from sipId, so sipId 1001 gives CWorkPageMessage:1001; otherwise
	 * type is used as is.
	 */
	public EmpSession(SessionManager sessionManager, String sipId,
			String pageId, String dataId, String type) {
		this.sessionManager = sessionManager;
		this.sipId = sipId;
		String workId;
		if (type == null) {
			workId = "CWorkPageMessage:" + sipId;
		} else {
			workId = type;
		}
		this.workId = workId;
		loadLastState();
		loadFromHistory();
	}

	/**
	 * Like the other notify methods, reads the listener at call time and drops the event when none
	 * is set, as after remove().
	 */
	private void notifyMessageAdd(SessionMessage message) {
		SessionListener listener = getSessionListener();
		if (listener != null) {
			listener.onMessageAdd(message);
		}
	}

	private void notifyMessageRemove(SessionMessage message) {
		SessionListener listener = getSessionListener();
		if (listener != null) {
			listener.onMessageRemove(message);
		}
	}

	private void notifyMessageStateChange(SessionMessage message) {
		SessionListener listener = getSessionListener();
		if (listener != null) {
			listener.onMessageStateChange(message);
		}
	}

	private void notifyMessageClean() {
		SessionListener listener = getSessionListener();
		if (listener != null) {
			listener.onMessageClean();
		}
	}

	public String getSipId() {
		return sipId;
	}

	/**
	 * @param sipId
	 *            the sipId to set
	 */
	public void setSipId(String sipId) {
		this.sipId = sipId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	/**
	 * The stored unread count is deleted before loadLastState runs. Because loadLastState only
	 * applies counts above zero, the in-memory count stays 0 instead of being restored. The
	 * manager is told last, so it sees the refreshed summary.
	 */
	@Override
	public void cleanBackgroundMsgCount() {
		setBackgroundMsgCount(0);
		MeDbReq.getInstence(
				sessionManager.getApp().getContext())
				.removeUnReadCountBySipId(sipId);
		loadLastState();
		sessionManager.notifySessionChange();
	}

	/**
	 * An empty list gives the current time in milliseconds as text. Otherwise the receive time of
	 * element 0, the oldest loaded message, bounds the next page.
	 */
	public String getTopMsgTime(List<SessionMessage> tempList) {
		String resultStr = "";
		if (tempList.size() == 0) {
			resultStr = System.currentTimeMillis() + "";
		} else {
			SessionMessage msg = tempList.get(0);
			resultStr = msg.getReceiveTime();
		}
		return resultStr;
	}

	/**
	 * Prepends the fetched page at index 0 to keep oldest-first order. A null or empty result
	 * leaves the list unchanged. Clearing tempList afterwards does not touch messageList, because
	 * addAll has already copied the references.
	 */
	public void loadMoreMsgFromHistory() {
		// 分页获取数据
		List<SessionMessage> tempList = getMsgHistoryByTime(getTopMsgTime(this
				.getMessageList()));// 数据库的时间格式
		if (tempList != null) {
			if (tempList.size() == 0) {
				tempList.clear();
			} else {
				this.getMessageList().addAll(0, tempList);
				tempList.clear();
			}
		}
	}

	/**
	 * Asks SessionUtil for a page of 10 messages of this sipId, with agoTimeStr as the time bound.
	 * loadFromHistory passes null for the first load.
	 */
	public List<SessionMessage> getMsgHistoryByTime(
				String agoTimeStr) {
		return SessionUtil.getEmpMessageHistoryList(sipId,
							10, agoTimeStr, this, sessionManager.getApp());
	}

	/**
	 * Replaces messageList only when the first page is non-empty, so a null or empty result keeps
	 * what was loaded. The page's last element is registered with the manager by its message id
	 * and receive time.
	 */
	private void loadFromHistory() {
		DebugUtil.e("Session loadFromHistory");
		// 从数据库获取历史消息
		List<SessionMessage> tempList = getMsgHistoryByTime(null);
		if (tempList != null && tempList.size() != 0) {
			this.messageList.clear();
			this.messageList.addAll(tempList);
			int size = this.messageList.size();
			if (size > 0) {
				SessionMessage cal = tempList.get(size - 1);
				sessionManager.checkAndAddLastHistory(sipId, cal.getMsgId(),
				cal.getReceiveTimeStr());
			}
			tempList.clear();
		} else
			DebugUtil.e("Session loadFromHistory tempList == null");
	}

	/**
	 * A zero count is never applied, so an existing in-memory count is not lowered here. From
	 * SessionUtil's result, element 0 becomes the last receive time and element 1, after
	 * getLastMsgByBody, the last message. A null result keeps the previous values.
	 */
	@Override
	public void loadLastState() {
		int count = MeDbReq.getInstence(
				sessionManager.getApp().getContext())
				.getUnReadCountBySipId(getSipId());
		if (count > 0)
			setBackgroundMsgCount(count);
		String[] res = SessionUtil.getLastTimeAndDesc(this);
		if (res != null) {
			// 处理会话的最后接收时间和最后一条消息
			setLastReceiveTime(res[0]);
			String desc = res[1];
			desc = SessionUtil.getLastMsgByBody(desc);
			setLastMsg(desc);
		}
	}

	/**
	 * Blank ids return null. The whole list is scanned and the last match wins, so ids a, b, a
	 * return the message at index 2. findTmpMessageItemByMsgId does the same over tmpMessageList.
	 */
	public SessionMessage findMessageItemByMsgId(String msgId) {
		if (!StringUtils.isBlank(msgId)) {
			int count = messageList.size();
			List<SessionMessage> items = new ArrayList<SessionMessage>();
			for (int i = 0; i < count; i++) {
				SessionMessage current = messageList.get(i);
				if (current.getMsgId().equals(msgId)) {
					items.add(current);// 加入当前的列表
				}
			}
			if (items.size() == 0) {
				return null;
			} else {
				return items.get(items.size() - 1);// 有重复时返回最后一个
			}
		} else {
			return null;
		}
	}

	public SessionMessage findTmpMessageItemByMsgId(String msgId) {
		if (!StringUtils.isBlank(msgId)) {
			int count = tmpMessageList.size();
			List<SessionMessage> items = new ArrayList<SessionMessage>();
			for (int i = 0; i < count; i++) {
				SessionMessage current = tmpMessageList.get(i);
				if (current.getMsgId().equals(msgId)) {
					items.add(current);// 加入当前的列表
				}
			}
			if (items.size() == 0) {
				return null;
			} else {
				return items.get(items.size() - 1);// 有重复时返回最后一个
			}
		} else {
			return null;
		}
	}

	@Override
	public void sendSingleTextMessage(String sendMsgStr, String messageId, boolean isResend) {

	}

	public void resendMessage(SessionMessage message) {
	}

	private void uploadFile(String path, String msgType, String messageId,
			boolean isResend) {
	}

	/**
	 * Creates nothing; it only returns a message already in tmpMessageList, or null.
	 */
	@Override
	public SessionMessage addFileMessage(String msgType, String messageId) {

		SessionMessage cl = findTmpMessageItemByMsgId(messageId);
		return cl;
	}

	/**
	 * If messageId is not in tmpMessageList, the lookup through addFileMessage also finds nothing,
	 * and the call ends without recording the path or uploading.
	 */
	@Override
	public void sendFileMessage(String filePath, String msgType,
		String messageId, boolean isResend) {
		SessionMessage cl = findTmpMessageItemByMsgId(messageId);
		if (cl == null) {
			cl = addFileMessage(msgType, messageId);
		}

		if (cl != null) {
			cl.setFilePath(filePath);

			uploadFile(filePath, msgType, messageId, isResend);
		}
	}

	public boolean downloadFile(String type, String msgType, String version,
			String fileSize) {
		return true;
	}

	@Override
	public void callVoip(Activity activity) {

	}

	private void sendScreenShotMessage(String messageId, String path,
			String msgType, String msg) {
		Tools.sendFileCommandFormat(msg, msgType);
		String toUri = sipId;
		SessionMessage cl = findTmpMessageItemByMsgId(messageId);
		if (cl != null) {
			tmpMessageList.remove(cl);
			if (messageList.contains(cl) == false) {
				messageList.add(cl);
			}
			cl.setFilePath(path);
		}
	}

 

	protected void onTransNotify(int errCode, String tag) {

	}

	private void onUploadFileFail(SessionMessage message) {
		message.setMsgState(3);
		notifyMessageStateChange(message);
	}

	private void onReceiveFileProgress(SessionMessage message, String progress) {
		String newResult = message.getProgress();
		if (progress != null && !progress.equals(newResult)) {
			message.setProgress(progress);
			message.setMsgState(1);
			notifyMessageStateChange(message);
		}
	}

	private void onSendMessageFail(SessionMessage message) {
		message.setMsgState(2);
		notifyMessageStateChange(message);
	}

	private void onSendFileProgress(SessionMessage message, String progress) {
		String newResult = message.getProgress();
		if (progress != null && !progress.equals(newResult)) {
			message.setProgress(progress);
			message.setMsgState(-1);
			notifyMessageStateChange(message);
		}
	}

	public SessionListener getSessionListener() {
		return sessionListener;
	}

	/**
	 * Passing null for both detaches the session from the UI, as remove() does.
	 */
	@Override
	public void setSessionListener(Activity activity,
			SessionListener sessionListener) {
		this.sessionListener = sessionListener;
		setActivity(activity);
	}

	public void remove() {
		messageList.clear();
		setSessionListener(null, null);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public List<SessionMessage> getMessageList() {
		return this.messageList;
	}

	public int getDestOnLineState() {
		return destOnLineState;
	}

	public String getDestMood() {
		return destMood;
	}

	@Override
	public void reloadEmpMood() {
		
	}

	@Override
	public void reloadPhotoPath() {
		
	}

	@Override
	public void reloadOnlineState() {
		
	}

	/**
	 * A blank file path does nothing. The player is built with this session, so it reports back
	 * through onPlayStart and onPlayEnd, which set the playing flag and notify the listener.
	 */
	@Override
	public void playMusic(SessionMessage cl) {
		DebugUtil.e("session playMusic " + cl.getFilePath());
		if (!StringUtils.isBlank(cl.getFilePath())) {
			if (audioPlayer == null) {
				audioPlayer = new AudioPlayer(
						sessionManager.getApp().getContext(), this);
			}
			cl.setPlaying(false);
			audioPlayer.play(cl);
		}
	}

	@Override
	public void onPlayEnd(SessionMessage cl) {
		DebugUtil.e("session onPlayEnd " + cl.getFilePath());
		cl.setPlaying(false);
		notifyMessageStateChange(cl);
	}

	@Override
	public int getType() {
		return 0;
	}
	@Override
	public void close() { 
	}

	/**
	 * Uses sipId only, matching equals, so a hash set or map holds at most one session per sipId.
	 * A null sipId hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sipId == null) ? 0 : sipId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmpSession other = (EmpSession) obj;
		if (sipId == null) {
			if (other.sipId != null)
				return false;
		} else if (!sipId.equals(other.sipId))
			return false;
		return true;
	}

	/**
	 * Clears the unread count first, which also notifies the manager. It then deletes the
	 * latest-history entry and finally drops the session from the manager by sipId.
	 */
	@Override
	public void removeFromNative() {
		cleanBackgroundMsgCount();
		SessionUtil.deleteLatestHistorySession(getSipId());
		sessionManager.removeSession(getSipId());
	}

	/**
	 * Deletes stored history before clearing memory, then resets the summary and notifies listener
	 * and manager. tmpMessageList and the unread count are left as they are.
	 */
	@Override
	public void cleanMsg() {
		SessionUtil.delSessionHistory(getSipId(), false);
		messageList.clear();
		setLastMsg(null);
		setLastReceiveTime(null);
		notifyMessageClean();
		sessionManager.notifySessionChange();
	}

	@Override
	public List<SessionMessage> getTmpMessageList() {
		return tmpMessageList;
	}

	@Override
	public void reRegistObserver() {
		
	}

	@Override
	public void onPlayStart(SessionMessage cl) {
		cl.setPlaying(true);
		notifyMessageStateChange(cl);
	}

	@Override
	public boolean isEmpty() {
		return tmpMessageList.size() == 0 && messageList.size() == 0;
	}

	@Override
	public void stopPlay() {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
	}
}
