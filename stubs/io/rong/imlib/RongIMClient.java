/*
 * Network calls run on their own threads. Connect, each send and disconnect each start one, and a
 * daemon thread long-polls for as long as it is still the current poller, so stopPolling ends it
 * by clearing that field and interrupting it. Listener and callback calls are posted to the main
 * looper. The message and unread maps are guarded by the client's lock, and save() rewrites the
 * whole store file from them.
 */
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands for the RongCloud IM client library (io.rong.imlib.RongIMClient), which cannot be had here:
 * a small working replacement over the stub server's IM relay (stubserver.ImApi). The token that
 * the server's getIMConfig issues reads "secret@host:port"; connect shows it to the relay, which
 * answers with the user id. Messages are sent to the relay, which hands them to the private peer or
 * the group's members, and received by long-polling it. Each conversation's messages and unread
 * count are kept per user in a file of the app's files dir.
 */
public class RongIMClient {

	/** Conversation kinds; the app stores getValue() and compares with "1" and "3". */
	public enum ConversationType {
		/**
		 * Only two kinds are defined in this stub, while the library also has others, such as
		 * discussion and chatroom. Private and group keep the library's values 1 and 3.
		 */
		PRIVATE(1), GROUP(3);

		private final int value;

		ConversationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Supertype of the io.rong.message contents. */
	public static abstract class MessageContent {
	}

	public static class Message {
		private ConversationType conversationType;
		private String targetId;
		private String senderUserId;
		private MessageContent content;
		private long sentTime;
		private long receivedTime;
		private boolean sendFailed;

		Message(ConversationType conversationType, String targetId, String senderUserId,
				MessageContent content, long sentTime, long receivedTime) {
			this.conversationType = conversationType;
			this.targetId = targetId;
			this.senderUserId = senderUserId;
			this.content = content;
			this.sentTime = sentTime;
			this.receivedTime = receivedTime;
		}

		/** The peer for a private conversation, the group id for a group one. */
		public String getTargetId() {
			return targetId;
		}

		public String getSenderUserId() {
			return senderUserId;
		}

		public ConversationType getConversationType() {
			return conversationType;
		}

		public MessageContent getContent() {
			return content;
		}

		public long getSentTime() {
			return sentTime;
		}

		public long getReceivedTime() {
			return receivedTime;
		}

		/** True when the relay did not take this sent message. */
		public boolean isSendFailed() {
			return sendFailed;
		}
	}

	public static class Group {
		private String id;
		private String name;
		private String portraitUri;

		public Group(String id, String name, String portraitUri) {
			this.id = id;
			this.name = name;
			this.portraitUri = portraitUri;
		}

		public String getName() {
			return name;
		}
	}

	public static class UserInfo {
		private String userId;
		private String name;
		private String portraitUri;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
			this.portraitUri = portraitUri;
		}

		public String getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}

		public String getPortraitUri() {
			return portraitUri;
		}
	}

	public static abstract class ConnectCallback {
		public enum ErrorCode {
			TOKEN_INCORRECT, NETWORK_UNAVAILABLE
		}

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class SetConversationNotificationQuietHoursCallback {
		public enum ErrorCode {
			NOT_CONNECTED
		}

		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	/** What the kit layer hears: received messages and status changes (ConnectionStatus values). */
	public interface Observer {
		void onReceived(Message message, int left);

		void onStatusChanged(int status);
	}

	public static final int STATUS_CONNECTED = 0;
	public static final int STATUS_DISCONNECTED = 1;
	public static final int STATUS_LOGIN_ON_OTHER_DEVICE = 6;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Observer observer;
	private String token;
	private String base;
	private String userId;
	private String conn;
	private volatile int status = STATUS_DISCONNECTED;
	private volatile Thread poller;
	private String openKey;
	/** conversation key ("type:targetId") to its messages, oldest first */
	private final Map<String, List<Message>> messages = new HashMap<String, List<Message>>();
	private final Map<String, Integer> unread = new HashMap<String, Integer>();

	public RongIMClient(Context context) {
		this.context = context;
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	public String getCurrentUserId() {
		return userId;
	}

	public int getStatus() {
		return status;
	}

	/** Validates the token with the relay, loads this user's store, starts polling, answers on the main thread. */
	public void connect(final String token, final ConnectCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				ConnectCallback.ErrorCode error = null;
				try {
					int at = token == null ? -1 : token.lastIndexOf('@');
					if (at < 0) {
						error = ConnectCallback.ErrorCode.TOKEN_INCORRECT;
					} else {
						String b = "http://" + token.substring(at + 1) + "/imrelay/";
						JSONObject r = post(b + "connect", "token=" + URLEncoder.encode(token, "UTF-8"));
						if (r.optInt("code", -1) != 0) {
							error = ConnectCallback.ErrorCode.TOKEN_INCORRECT;
						} else {
							stopPolling();
							synchronized (RongIMClient.this) {
								RongIMClient.this.token = token;
								base = b;
								userId = r.getString("userId");
								conn = r.getString("conn");
								load();
							}
							status = STATUS_CONNECTED;
							startPolling();
						}
					}
				} catch (Exception e) {
					error = ConnectCallback.ErrorCode.NETWORK_UNAVAILABLE;
				}
				final ConnectCallback.ErrorCode e = error;
				main.post(new Runnable() {
					public void run() {
						if (callback == null)
							return;
						if (e == null)
							callback.onSuccess(userId);
						else
							callback.onError(e);
					}
				});
			}
		}).start();
	}

	/** Stops polling, with no word to the listeners. */
	public void stop() {
		stopPolling();
		status = STATUS_DISCONNECTED;
	}

	/** Stops polling and tells the relay this connection is gone. */
	public void disconnect() {
		final String b = base, t = token, c = conn;
		stopPolling();
		if (b != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						post(b + "disconnect", "token=" + URLEncoder.encode(t, "UTF-8") + "&conn=" + c);
					} catch (Exception e) {
						// the relay drops a stale connection on the next connect anyway
					}
				}
			}).start();
		}
		setStatus(STATUS_DISCONNECTED);
	}

	/** A message from this user, not yet sent. */
	public Message createMessage(ConversationType type, String targetId, MessageContent content) {
		long now = System.currentTimeMillis();
		return new Message(type, targetId, userId, content, now, now);
	}

	/** Stores the message as sent and hands it to the relay off the main thread. */
	public void sendMessage(final Message m) {
		add(m, false);
		final String b = base, t = token;
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject r = post(b + "send", "token=" + URLEncoder.encode(t, "UTF-8")
							+ "&message=" + URLEncoder.encode(toJson(m).toString(), "UTF-8"));
					m.sendFailed = r.optInt("code", -1) != 0;
				} catch (Exception e) {
					m.sendFailed = true;
				}
				if (m.sendFailed) {
					save();
					notifyObserver(null, 0);
				}
			}
		}).start();
	}

	public synchronized int getUnreadCount(ConversationType type, String targetId) {
		Integer n = unread.get(key(type, targetId));
		return n == null ? 0 : n;
	}

	public synchronized void clearMessagesUnreadStatus(ConversationType type, String targetId) {
		if (unread.remove(key(type, targetId)) != null)
			save();
	}

	public synchronized boolean clearMessages(ConversationType type, String targetId) {
		String k = key(type, targetId);
		messages.remove(k);
		unread.remove(k);
		save();
		return true;
	}

	/** The conversation's messages, oldest first (a copy). */
	public synchronized List<Message> getMessages(ConversationType type, String targetId) {
		List<Message> l = messages.get(key(type, targetId));
		return l == null ? new ArrayList<Message>() : new ArrayList<Message>(l);
	}

	/** Up to count messages, newest first. */
	public List<Message> getLatestMessages(ConversationType type, String targetId, int count) {
		List<Message> l = getMessages(type, targetId);
		Collections.reverse(l);
		return l.size() > count ? new ArrayList<Message>(l.subList(0, count)) : l;
	}

	/** Messages of the open conversation arrive read; null when none is open. */
	public synchronized void setOpenConversation(ConversationType type, String targetId) {
		openKey = type == null ? null : key(type, targetId);
	}

	/** This replacement posts no notifications of its own, so there is nothing to mute: it only answers. */
	public void setConversationNotificationQuietHours(String startTime, int spanMinutes,
			SetConversationNotificationQuietHoursCallback callback) {
		// Both time arguments are ignored, and onSuccess runs on the caller's thread before this
		// method returns. The library's call goes to its service and answers later.
		if (callback != null)
			callback.onSuccess();
	}

	private static String key(ConversationType type, String targetId) {
		return type.getValue() + ":" + targetId;
	}

	private synchronized void add(Message m, boolean received) {
		String k = key(m.getConversationType(), m.getTargetId());
		List<Message> l = messages.get(k);
		if (l == null) {
			l = new ArrayList<Message>();
			messages.put(k, l);
		}
		l.add(m);
		if (received && !k.equals(openKey))
			unread.put(k, getUnreadCount(m.getConversationType(), m.getTargetId()) + 1);
		save();
	}

	private void startPolling() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				poll(Thread.currentThread());
			}
		}, "im-poll");
		t.setDaemon(true);
		poller = t;
		t.start();
	}

	private void stopPolling() {
		Thread t = poller;
		poller = null;
		if (t != null)
			t.interrupt();
	}

	private void poll(Thread self) {
		boolean lost = false;
		while (poller == self) {
			try {
				JSONObject r = post(base + "poll", "token=" + URLEncoder.encode(token, "UTF-8") + "&conn=" + conn + "&wait=20");
				if (poller != self)
					return;
				int code = r.optInt("code", -1);
				if (code == STATUS_LOGIN_ON_OTHER_DEVICE) {
					poller = null;
					setStatus(STATUS_LOGIN_ON_OTHER_DEVICE);
					return;
				}
				if (code != 0)
					throw new IllegalStateException("relay refused the poll: " + code);
				if (lost) {
					lost = false;
					setStatus(STATUS_CONNECTED);
				}
				JSONArray a = r.optJSONArray("messages");
				for (int i = 0; a != null && i < a.length(); i++) {
					Message m = fromJson(a.getJSONObject(i));
					if (m == null)
						continue;
					m.receivedTime = System.currentTimeMillis();
					add(m, true);
					notifyObserver(m, a.length() - 1 - i);
				}
			} catch (Exception e) {
				if (poller != self)
					return;
				if (!lost) {
					lost = true;
					setStatus(STATUS_DISCONNECTED);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private void setStatus(final int s) {
		status = s;
		main.post(new Runnable() {
			public void run() {
				if (observer != null)
					observer.onStatusChanged(s);
			}
		});
	}

	/** A null message only refreshes the views (a send failed). */
	private void notifyObserver(final Message m, final int left) {
		main.post(new Runnable() {
			public void run() {
				if (observer != null)
					observer.onReceived(m, left);
			}
		});
	}

	static JSONObject post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(40000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		try {
			return new JSONObject(read(c.getInputStream()));
		} finally {
			c.disconnect();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		return new String(buf.toByteArray(), "UTF-8");
	}

	/** The one JSON form of a message, for the relay and for the store file. */
	static JSONObject toJson(Message m) throws Exception {
		JSONObject o = new JSONObject();
		o.put("type", m.getConversationType().getValue());
		o.put("targetId", m.getTargetId());
		o.put("sender", m.getSenderUserId());
		o.put("time", m.getSentTime());
		o.put("received", m.getReceivedTime());
		o.put("failed", m.sendFailed);
		MessageContent c = m.getContent();
		if (c instanceof TextMessage) {
			o.put("kind", "text");
			o.put("content", ((TextMessage) c).getContent());
			o.put("extra", ((TextMessage) c).getExtra());
		} else if (c instanceof LocationMessage) {
			LocationMessage l = (LocationMessage) c;
			o.put("kind", "location");
			o.put("lat", l.getLat());
			o.put("lng", l.getLng());
			o.put("content", l.getPoi());
		} else if (c instanceof ImageMessage) {
			o.put("kind", "image");
			o.put("content", String.valueOf(((ImageMessage) c).getRemoteUri()));
		} else if (c instanceof VoiceMessage) {
			o.put("kind", "voice");
			o.put("content", String.valueOf(((VoiceMessage) c).getUri()));
		}
		return o;
	}

	static Message fromJson(JSONObject o) {
		String kind = o.optString("kind");
		MessageContent c;
		if ("text".equals(kind))
			c = new TextMessage(o.optString("content"), o.isNull("extra") ? null : o.optString("extra"));
		else if ("location".equals(kind))
			c = LocationMessage.obtain(o.optDouble("lat"), o.optDouble("lng"), o.optString("content"));
		else if ("image".equals(kind))
			c = new ImageMessage(android.net.Uri.parse(o.optString("content")));
		else if ("voice".equals(kind))
			c = new VoiceMessage(android.net.Uri.parse(o.optString("content")));
		else
			return null;
		ConversationType t = o.optInt("type") == 3 ? ConversationType.GROUP : ConversationType.PRIVATE;
		Message m = new Message(t, o.optString("targetId"), o.optString("sender"), c, o.optLong("time"),
				o.optLong("received", o.optLong("time")));
		m.sendFailed = o.optBoolean("failed");
		return m;
	}

	private File storeFile() {
		// Messages persist as one JSON file per user id, which each save rewrites whole. The
		// library keeps them in its own local database.
		return new File(context.getFilesDir(), "im-" + userId + ".json");
	}

	private synchronized void load() {
		messages.clear();
		unread.clear();
		File f = storeFile();
		if (!f.exists())
			return;
		try {
			JSONObject all = new JSONObject(read(new FileInputStream(f)));
			for (Iterator<String> it = all.keys(); it.hasNext();) {
				String k = it.next();
				JSONObject conv = all.getJSONObject(k);
				List<Message> l = new ArrayList<Message>();
				JSONArray a = conv.getJSONArray("messages");
				for (int i = 0; i < a.length(); i++) {
					Message m = fromJson(a.getJSONObject(i));
					if (m != null)
						l.add(m);
				}
				messages.put(k, l);
				if (conv.optInt("unread") > 0)
					unread.put(k, conv.optInt("unread"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void save() {
		if (userId == null)
			return;
		try {
			JSONObject all = new JSONObject();
			for (Map.Entry<String, List<Message>> e : messages.entrySet()) {
				JSONArray a = new JSONArray();
				for (Message m : e.getValue())
					a.put(toJson(m));
				JSONObject conv = new JSONObject();
				conv.put("messages", a);
				conv.put("unread", unread.containsKey(e.getKey()) ? unread.get(e.getKey()) : 0);
				all.put(e.getKey(), conv);
			}
			FileOutputStream out = new FileOutputStream(storeFile());
			out.write(all.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
