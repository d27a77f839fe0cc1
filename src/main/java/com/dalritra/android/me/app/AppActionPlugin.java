package com.dalritra.android.me.app;

import android.content.Intent;

/**
 * One kind of app action (callapp, callbackurl, newweb). The controller hands an action to the first
 * plugin whose filter accepts it.
 */
public interface AppActionPlugin {

	/**
	 * Runs the action. Returns the Intent the caller should start (its target class is set by the
	 * caller), or null when the action is already done (e.g. a callback URL called in background).
	 */
	Intent exec(AppAction appAction, AppActionController.AppActionListener listener) throws AppActionException;

	boolean filter(AppAction appAction);
}
