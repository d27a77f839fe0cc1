/*
 * While attached, the view registers a refresher with RongIM and marks its conversation as open,
 * and it removes both on detach. Each refresh rebuilds the whole list from RongIMClient's copy,
 * clears the unread count and scrolls to the newest row. Sender names come from RongIM.getUserInfo
 * once per sender id and are kept in the map for the view's life.
 */
package io.rong.imkit.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.utils.Util;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the RongCloud IM kit's conversation screen (its conversation fragment): placed in a
 * layout, it reads the hosting activity's data URI
 * (rong://.../conversation/{private|group}?targetId=...&title=...), lists that conversation's
 * messages, marks them read while shown, and sends typed text (and a location through the app's
 * LocationProvider) through RongIM, which calls the app's send listener. Portrait and message taps
 * go to the app's ConversationBehaviorListener.
 */
public class ConversationView extends LinearLayout {
	private RongIMClient.ConversationType type = RongIMClient.ConversationType.PRIVATE;
	private String targetId;
	private final List<RongIMClient.Message> items = new ArrayList<RongIMClient.Message>();
	private final Map<String, RongIMClient.UserInfo> users = new HashMap<String, RongIMClient.UserInfo>();
	private final MessageAdapter adapter = new MessageAdapter();
	private final ListView list;
	private final EditText input;
	private final Runnable refresher = new Runnable() {
		public void run() {
			refresh();
		}
	};

	public ConversationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.rc_view_conversation, this, true);
		Activity activity = activity(context);
		Uri data = activity == null ? null : activity.getIntent().getData();
		if (data != null) {
			if (data.getPathSegments().contains("group"))
				type = RongIMClient.ConversationType.GROUP;
			targetId = data.getQueryParameter("targetId");
		}
		list = (ListView) findViewById(R.id.rc_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
				if (l != null)
					l.onClickMessage(getContext(), items.get(position));
			}
		});
		input = (EditText) findViewById(R.id.rc_input);
		findViewById(R.id.rc_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = input.getText().toString();
				if (text.trim().length() > 0 && send(TextMessage.obtain(text)))
					input.setText("");
			}
		});
		findViewById(R.id.rc_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RongIM.LocationProvider p = RongIM.getLocationProvider();
				if (p != null)
					p.onStartLocation(getContext(), new RongIM.LocationProvider.LocationCallback() {
						public void onSuccess(LocationMessage message) {
							send(message);
						}

						public void onFailure(String message) {
							Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
			}
		});
		refresh();
	}

	private static Activity activity(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	private boolean send(RongIMClient.MessageContent content) {
		if (RongIM.getInstance() == null || targetId == null)
			return false;
		RongIM.getInstance().sendMessage(type, targetId, content);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().addViewRefresher(refresher);
			RongIM.getInstance().getRongIMClient().setOpenConversation(type, targetId);
		}
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().removeViewRefresher(refresher);
			RongIM.getInstance().getRongIMClient().setOpenConversation(null, null);
		}
		super.onDetachedFromWindow();
	}

	/** Reloads the messages and marks them read. */
	private void refresh() {
		items.clear();
		if (RongIM.getInstance() != null && targetId != null) {
			RongIMClient client = RongIM.getInstance().getRongIMClient();
			items.addAll(client.getMessages(type, targetId));
			client.clearMessagesUnreadStatus(type, targetId);
		}
		adapter.notifyDataSetChanged();
		if (!items.isEmpty())
			list.setSelection(items.size() - 1);
	}

	private CharSequence text(RongIMClient.Message m) {
		RongIMClient.MessageContent c = m.getContent();
		CharSequence s;
		// Image and voice messages show only a text label here, unlike the IM kit's conversation
		// screen, which draws images and plays voice.
		if (c instanceof TextMessage)
			s = Util.highLightLink(((TextMessage) c).getContent());
		else if (c instanceof LocationMessage)
			s = getResources().getString(R.string.location) + " " + ((LocationMessage) c).getPoi();
		else if (c instanceof ImageMessage)
			s = getResources().getString(R.string.picture);
		else if (c instanceof VoiceMessage)
			s = getResources().getString(R.string.voice);
		else
			s = "";
		return m.isSendFailed() ? getResources().getString(R.string.rc_send_failed) + " " + s : s;
	}

	private class MessageAdapter extends BaseAdapter {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View row, ViewGroup parent) {
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.rc_item_message, parent, false);
			final RongIMClient.Message m = items.get(position);
			RongIMClient.UserInfo info = users.get(m.getSenderUserId());
			if (info == null) {
				info = RongIM.getUserInfo(m.getSenderUserId());
				users.put(m.getSenderUserId(), info);
			}
			final RongIMClient.UserInfo sender = info;
			((TextView) row.findViewById(R.id.rc_name)).setText(
					sender.getName() != null ? sender.getName() : m.getSenderUserId());
			((TextView) row.findViewById(R.id.rc_content)).setText(text(m));
			row.findViewById(R.id.rc_portrait).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					if (l != null)
						l.onClickUserPortrait(getContext(), type, sender);
				}
			});
			return row;
		}
	}
}
