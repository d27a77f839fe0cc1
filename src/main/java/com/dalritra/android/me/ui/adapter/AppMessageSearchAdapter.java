package com.dalritra.android.me.ui.adapter;

import android.app.Activity;

import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSessionManager;

import java.util.Vector;

/**
 * Message search results: app messages of any app, shown like a conversation without one session
 * (no app name or menu on long press); their action links still run.
 */
public class AppMessageSearchAdapter extends AppMessageAdapter {

	public AppMessageSearchAdapter(Vector<AppMessage> messageList, AppSessionManager manager, Activity context,
			AppActionController.AppActionListener listener) {
		super(messageList, null, manager, context, listener);
	}
}
