package com.dalritra.android.me.app;

import android.graphics.drawable.Drawable;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.util.CacheUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A light app of the server's app list and its conversation: the app's actions and menu, its
 * messages (paged from history_app_msg) and its unread state (app_service). The server, welcome and
 * input-callback actions come from the app's own cached list entry (keys serverAction, welcomeAction,
 * inputCallback).
 */
public class LightAppSession extends AppSession {
	public static final String KEY_serverAction = "serverAction";
	public static final String KEY_welcomeAction = "welcomeAction";
	public static final String KEY_inputCallback = "inputCallback";
	private static final int PAGE_SIZE = 20;

	private AppSessionManager manager;
	private String md5;
	private String appKey;
	private String appSort;
	private String appType;
	private String appLogoMD5;
	private AppAction appAction;
	private AppAction serverAction = new AppAction();
	private AppAction welcomeAction;
	private AppAction inputCallbackAction;
	private Map<String, Object> appMenuMap = new LinkedHashMap<String, Object>();
	private Conversation conv = new Conversation();

	/**
	 * The app's conversation: its loaded messages, whether it is on screen and who shows it. A reload
	 * of the app list makes new sessions; each takes over the conversation of the one it replaces, so
	 * a conversation screen holding the old session keeps getting the app's messages.
	 */
	private static class Conversation {
		Vector<AppMessage> messages = new Vector<AppMessage>();
		boolean loaded;
		boolean linked;
		AppServiceListener listener;
	}

	public LightAppSession(AppSessionManager manager) {
		this.manager = manager;
	}

	public interface AppServiceListener {
		void onAppServiceChange();

		void onLoadMoreSuccess();
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	@Override
	public String getAppKey() {
		return appKey;
	}

	public void setAppSort(String appSort) {
		this.appSort = appSort;
	}

	public String getAppSort() {
		return appSort;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	@Override
	public String getAppType() {
		return appType;
	}

	public void setAppLogoMD5(String appLogoMD5) {
		this.appLogoMD5 = appLogoMD5;
	}

	public void setAppAction(AppAction appAction) {
		this.appAction = appAction;
	}

	@Override
	public AppAction getAppAction() {
		return appAction;
	}

	/** Never null: an app without one gets an empty action (no server bases). */
	@Override
	public AppAction getServerAction() {
		return serverAction;
	}

	@Override
	public AppAction getWelcomeAction() {
		return welcomeAction;
	}

	public boolean hasWelcomeAction() {
		return welcomeAction != null;
	}

	public AppAction getInputCallbackAction() {
		return inputCallbackAction;
	}

	public boolean hasInputCallback() {
		return inputCallbackAction != null;
	}

	@Override
	public boolean hasHomeAction() {
		return appAction != null;
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	/** Top-level menus in server order, name to AppMenu. */
	public void setAppMenuList(List<AppMenu> list) {
		appMenuMap.clear();
		for (AppMenu menu : list) {
			appMenuMap.put(menu.getName(), menu);
		}
	}

	public Map<String, Object> getAppMenuMap() {
		return appMenuMap;
	}

	public boolean hasAppMenu() {
		return !appMenuMap.isEmpty();
	}

	public void setLinked(boolean linked) {
		conv.linked = linked;
	}

	public void setAppServiceListener(AppServiceListener listener, AppActionController.AppActionListener actionListener) {
		conv.listener = listener;
	}

	/**
	 * Reads the unread count and last message of app_service and the app's extra actions, and takes
	 * over the conversation of the session of this app that the list holds now.
	 */
	@Override
	public void loadLastState() {
		LightAppSession old = manager.getAppSessionByAppKey(appKey);
		if (old != null && old != this) {
			conv = old.conv;
		}
		loadExtraActions();
		try {
			List<String[]> rows = getDb().QuerySQL("select unReadMessageCount,lastReceiveTime,lastAppDescription from "
					+ MeDbHelper.TABLE_app_service + " where appKey=?", appKey);
			if (!rows.isEmpty()) {
				setBackgroundMsgCount(Integer.parseInt(rows.get(0)[0]));
				setLastReceiveTime(rows.get(0)[1]);
				setLastMsg(rows.get(0)[2]);
			}
		} catch (Exception e) {
			DebugUtil.e(e);
		}
	}

	private void loadExtraActions() {
		String json = CacheUtil.getCacheStr(MeContants.LastLoginAccount + "_applist_" + appKey);
		if (json == null) {
			return;
		}
		try {
			JSONObject o = new JSONObject(json);
			if (!o.isNull(KEY_serverAction)) {
				AppAction a = AppAction.createAppActionFromJson(o.getJSONObject(KEY_serverAction), appKey);
				if (a != null) {
					serverAction = a;
				}
			}
			if (!o.isNull(KEY_welcomeAction)) {
				welcomeAction = AppAction.createAppActionFromJson(o.getJSONObject(KEY_welcomeAction), appKey);
			}
			if (!o.isNull(KEY_inputCallback)) {
				inputCallbackAction = AppAction.createAppActionFromJson(o.getJSONObject(KEY_inputCallback), appKey);
			}
		} catch (JSONException e) {
			DebugUtil.e(e);
		}
	}

	/** An app that has not received any message yet. */
	@Override
	public boolean isEmpty() {
		return getLastReceiveTime() == null;
	}

	@Override
	public void cleanBackgroundMsgCount() {
		setBackgroundMsgCount(0);
		try {
			getDb().ExecuteSQL("update " + MeDbHelper.TABLE_app_service + " set unReadMessageCount=0 where appKey=?", appKey);
		} catch (Exception e) {
			DebugUtil.e(e);
		}
	}

	/** Drops the app from the session list (its app_service row). */
	@Override
	public void removeFromNative() {
		getDb().removeAppSessionByAppKey(appKey);
		setBackgroundMsgCount(0);
		setLastReceiveTime(null);
		setLastMsg(null);
	}

	/** The loaded messages, oldest first; the newest page is read from history on first use. */
	public Collection<AppMessage> getAppMessageList() {
		if (!conv.loaded) {
			conv.loaded = true;
			conv.messages.addAll(0, loadHistory(null));
		}
		return conv.messages;
	}

	public AppMessage getLastAppMessage() {
		getAppMessageList();
		return conv.messages.isEmpty() ? null : conv.messages.lastElement();
	}

	/** Puts the next older page in front of the list, then tells the listener. */
	public void loadMoreMsgFromHistory() {
		getAppMessageList();
		conv.messages.addAll(0, loadHistory(conv.messages.isEmpty() ? null : conv.messages.firstElement().getMsgId()));
		if (conv.listener != null) {
			conv.listener.onLoadMoreSuccess();
		}
	}

	/**
	 * Up to PAGE_SIZE messages stored before the given one (all if null), oldest first. Rows are in
	 * the order they were stored (rowid): messages of one poll share their insert time.
	 */
	private Vector<AppMessage> loadHistory(String beforeMsgId) {
		Vector<AppMessage> page = new Vector<AppMessage>();
		String table = MeDbHelper.TABLE_history_app_msg;
		try {
			for (String[] row : getDb().QuerySQL("select msgForward,receiveTime,insertTime,json from " + table
					+ " where appKey=? and rowid<ifnull((select rowid from " + table + " where appKey=? and msgId=?),"
					+ Long.MAX_VALUE + ") order by rowid desc limit " + PAGE_SIZE, appKey, appKey, String.valueOf(beforeMsgId))) {
				try {
					AppMessage m = new AppMessage(manager);
					m.setMsgForward(row[0]);
					m.loadFromJson(row[1], row[2], new JSONObject(row[3]));
					page.add(0, m);
				} catch (JSONException e) {
					DebugUtil.e(e);
				}
			}
		} catch (Exception e) {
			DebugUtil.e(e);
		}
		return page;
	}

	/**
	 * A received message (already in history): appended to the list, counted as unread unless the
	 * conversation is in front, and shown as the last message.
	 */
	public void onReceiveMsg(AppMessage message, String type) {
		boolean known = false;
		if (conv.loaded) {
			known = removeById(message.getMsgId());
			conv.messages.add(message);
		}
		setLastReceiveTime(message.getReceiveTime());
		setLastMsg(message.getFormatMessage());
		if (!conv.linked && !known) {
			setBackgroundMsgCount(getBackgroundMsgCount() + 1);
			getDb().addunReadCountByAppKey(appKey);
		}
		notifyChange();
	}

	private boolean removeById(String msgId) {
		for (AppMessage m : conv.messages) {
			if (m.getMsgId() != null && m.getMsgId().equals(msgId)) {
				conv.messages.remove(m);
				return true;
			}
		}
		return false;
	}

	/** The user's typed text, shown as a sent message and kept in history. */
	public void addSendTextMessage(String text) throws JSONException {
		AppMessage m = AppMessage.createSendTextMessage(appKey, text, manager);
		m.setMsgState(AppMessage.MSG_STATE_COMPLETE);
		addLocalMessage(m);
	}

	/** A local notice shown as received text (e.g. a failed callback); may be called off the UI thread. */
	public void addReceiveTextMessage(String text) throws JSONException {
		addLocalMessage(AppMessage.createReceiveTextMessage(appKey, text, manager));
	}

	private void addLocalMessage(final AppMessage m) {
		getDb().addHistoryAppMsg(m);
		manager.getApp().runOnUiThread(new Runnable() {
			public void run() {
				getAppMessageList();
				removeById(m.getMsgId());
				conv.messages.add(m);
				if (conv.listener != null) {
					conv.listener.onAppServiceChange();
				}
			}
		});
	}

	/** Deletes all of the app's messages. */
	public void cleanMsg() {
		try {
			getDb().ExecuteSQL("delete from " + MeDbHelper.TABLE_history_app_msg + " where appKey=?", appKey);
		} catch (Exception e) {
			DebugUtil.e(e);
		}
		conv.messages.clear();
		notifyChange();
	}

	public void removeAppMessage(AppMessage message) {
		try {
			getDb().ExecuteSQL("delete from " + MeDbHelper.TABLE_history_app_msg + " where appKey=? and msgId=?",
					appKey, message.getMsgId());
		} catch (Exception e) {
			DebugUtil.e(e);
		}
		conv.messages.remove(message);
		notifyChange();
	}

	private void notifyChange() {
		manager.getApp().runOnUiThread(new Runnable() {
			public void run() {
				if (conv.listener != null) {
					conv.listener.onAppServiceChange();
				}
			}
		});
	}

	private MeDbReq getDb() {
		return MeDbReq.getInstence(manager.getContext());
	}
}
