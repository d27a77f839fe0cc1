package io.rong.imkit;

import android.content.Context;

import io.rong.imlib.RongIMClient;
import io.rong.message.LocationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the RongCloud IM kit (io.rong.imkit.RongIM), which cannot be had here: a small working
 * replacement. It wraps the replacement RongIMClient (connection, relay, message store), passes
 * received messages and status changes to the app's listeners on the main thread, sends through the
 * app's send listener, and keeps the providers and listeners that the conversation view
 * (io.rong.imkit.view.ConversationView) uses.
 */
public class RongIM {

	public interface OnReceiveMessageListener {
		void onReceived(RongIMClient.Message message, int left);
	}

	public interface OnSendMessageListener {
		RongIMClient.Message onSent(RongIMClient.Message message);
	}

	public interface ConnectionStatusListener {
		void onChanged(ConnectionStatus status);

		enum ConnectionStatus {
			CONNECTED(RongIMClient.STATUS_CONNECTED, "Connected"),
			DISCONNECTED(RongIMClient.STATUS_DISCONNECTED, "Disconnected"),
			LOGIN_ON_OTHER_DEVICE(RongIMClient.STATUS_LOGIN_ON_OTHER_DEVICE, "Logged in on another device");

			private final int value;
			private final String message;

			ConnectionStatus(int value, String message) {
				this.value = value;
				this.message = message;
			}

			public int getValue() {
				return value;
			}

			public String getMessage() {
				return message;
			}

			static ConnectionStatus of(int value) {
				for (ConnectionStatus s : values())
					if (s.value == value)
						return s;
				return DISCONNECTED;
			}
		}
	}

	public interface GetGroupInfoProvider {
		RongIMClient.Group getGroupInfo(String groupId);
	}

	public interface GetUserInfoProvider {
		RongIMClient.UserInfo getUserInfo(String userId);
	}

	public interface GetFriendsProvider {
		List<RongIMClient.UserInfo> getFriends();
	}

	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback callback);

		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String message);
		}
	}

	public interface ConversationBehaviorListener {
		boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType,
				RongIMClient.UserInfo userInfo);

		boolean onClickMessage(Context context, RongIMClient.Message message);
	}

	private static RongIM instance;
	private static GetUserInfoProvider userInfoProvider;
	private static LocationProvider locationProvider;
	private static ConversationBehaviorListener behaviorListener;

	private final Context context;
	private final RongIMClient client;
	private OnReceiveMessageListener receiveListener;
	private OnSendMessageListener sendListener;
	private ConnectionStatusListener statusListener;
	private final List<Runnable> viewRefreshers = new ArrayList<Runnable>();

	private RongIM(Context context) {
		this.context = context;
		client = new RongIMClient(context);
		client.setObserver(new RongIMClient.Observer() {
			public void onReceived(RongIMClient.Message message, int left) {
				if (message != null && receiveListener != null)
					receiveListener.onReceived(message, left);
				refreshViews();
			}

			public void onStatusChanged(int status) {
				if (statusListener != null)
					statusListener.onChanged(ConnectionStatusListener.ConnectionStatus.of(status));
			}
		});
	}

	/** Once per application; a new application (as a test host makes) gets a new kit, the old one stops. */
	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance != null && instance.context != app)
			instance.client.stop();
		if (instance == null || instance.context != app)
			instance = new RongIM(app);
	}

	public static RongIM getInstance() {
		return instance;
	}

	/** Connects with the token that the server's getIMConfig issued; the callback runs on the main thread. */
	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		instance.client.connect(token, callback);
	}

	/** The replacement's conversation view takes its title from the activity, so it asks no group info. */
	public static void setGetGroupInfoProvider(GetGroupInfoProvider provider) {
	}

	public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
	}

	/** The replacement has no friend-list screen, so it asks no friends. */
	public static void setGetFriendsProvider(GetFriendsProvider provider) {
	}

	public static void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		behaviorListener = listener;
	}

	public static LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public static ConversationBehaviorListener getConversationBehaviorListener() {
		return behaviorListener;
	}

	/** The user's info from the app's provider, or one that carries only the id. */
	public static RongIMClient.UserInfo getUserInfo(String userId) {
		RongIMClient.UserInfo info = userInfoProvider == null ? null : userInfoProvider.getUserInfo(userId);
		return info != null ? info : new RongIMClient.UserInfo(userId, null, null);
	}

	public void setReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendListener = listener;
	}

	public void setConnectionStatusListener(ConnectionStatusListener listener) {
		statusListener = listener;
	}

	public RongIMClient getRongIMClient() {
		return client;
	}

	public int getUnreadCount(RongIMClient.ConversationType type, String targetId) {
		return client.getUnreadCount(type, targetId);
	}

	public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return ConnectionStatusListener.ConnectionStatus.of(client.getStatus());
	}

	public boolean clearMessages(Context context, RongIMClient.ConversationType type, String targetId) {
		boolean done = client.clearMessages(type, targetId);
		refreshViews();
		return done;
	}

	public void disconnect(boolean isReceivePush) {
		client.disconnect();
	}

	/** Sends from this user: the app's send listener sees the message first and gives the one to send (null: none). */
	public RongIMClient.Message sendMessage(RongIMClient.ConversationType type, String targetId,
			RongIMClient.MessageContent content) {
		RongIMClient.Message m = client.createMessage(type, targetId, content);
		if (sendListener != null)
			m = sendListener.onSent(m);
		if (m != null)
			client.sendMessage(m);
		refreshViews();
		return m;
	}

	/** An open conversation view refreshes through this when messages arrive or change. */
	public void addViewRefresher(Runnable refresher) {
		viewRefreshers.add(refresher);
	}

	public void removeViewRefresher(Runnable refresher) {
		viewRefreshers.remove(refresher);
	}

	private void refreshViews() {
		for (Runnable r : new ArrayList<Runnable>(viewRefreshers))
			r.run();
	}
}
