package com.dalritra.android.me.app;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs app actions through the plugin that accepts them (callapp, callbackurl, newweb).
 */
public class AppActionController {

	private List<AppActionPlugin> plugins = new ArrayList<AppActionPlugin>();

	public AppActionController(AppSessionManager manager) {
		plugins.add(new ActionPluginCallapp(manager));
		plugins.add(new ActionPluginCallbackUrl(manager));
		plugins.add(new ActionPluginNewweb(manager));
	}

	/**
	 * Returns the Intent of the plugin that ran the action, or null when no plugin takes its type.
	 * 
	 * @throws AppActionException
	 *             when there is no action
	 */
	public Intent execAction(AppAction action, AppActionListener listener) throws AppActionException {
		if (action == null) {
			throw new AppActionException("no action");
		}
		for (AppActionPlugin plugin : plugins) {
			if (plugin.filter(action)) {
				return plugin.exec(action, listener);
			}
		}
		return null;
	}

	/**
	 * Progress of an action. Callback URL actions report from a background thread.
	 */
	public interface AppActionListener {
		void onActionSuccess(AppAction appAction);

		void onActionLocationStart();

		void onActionLocationFail(AppAction appAction);

		void onActionFail(AppAction appAction);

		void onActionConcel();
	}
}
