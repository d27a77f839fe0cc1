package com.dalritra.android.appstore.openapi.client;

import android.content.Context;
import android.util.Log;

import com.dalritra.android.me.openapi.client.MeOpenApi;
import com.dalritra.android.me.openapi.client.MeOpenExctption;

/**
 * The app store's hold on the main app's open API (MeOpenService through MeOpenApi): connects,
 * hands the account to a BindConntect listener once bound, and then gives the server address and
 * the light-app list refresh. MeOpenApi.disconnect() only unbinds and keeps its state, so each
 * conntect uses a fresh MeOpenApi; calls after a disconnect go to the last one. Nothing here throws.
 */
public class MeOpenApiManager {

	private static final String TAG = "MeOpenApiManager";

	/** The account (user sip id) of the last connection; read by the store's request XML. */
	private static volatile String account;

	private Context mContext;

	private MeOpenApi meOpenApi;

	private BindConntect bindConntect;

	public interface BindConntect {
		void onServiceConnected(String phoneNuber);
	}

	/** Keeps the application context of the given one; returns this manager. */
	public MeOpenApiManager getInstance(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
		return this;
	}

	public void setOnBindConntectListener(BindConntect bindConntect) {
		this.bindConntect = bindConntect;
	}

	/** Binds MeOpenService; must run on the main thread. The listener hears of it when bound. */
	public void conntect(Context context) {
		getInstance(context);
		final MeOpenApi api = new MeOpenApi();
		api.setConntectListener(new MeOpenApi.ConntectListener() {

			@Override
			public void onServiceConnected() {
				try {
					account = api.getAccount(mContext);
				} catch (MeOpenExctption e) {
					Log.e(TAG, "getAccount", e);
				}
				if (bindConntect != null) {
					bindConntect.onServiceConnected(account);
				}
			}

			@Override
			public void onServiceDisconnected() {
				Log.i(TAG, "MeOpenService disconnected");
			}
		});
		meOpenApi = api;
		try {
			api.connect(mContext);
		} catch (MeOpenExctption e) {
			Log.e(TAG, "connect", e);
		}
	}

	public void disconnect() {
		if (meOpenApi != null) {
			try {
				meOpenApi.disconnect();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "disconnect", e);
			}
		}
	}

	/** The main app's server address, or null when not connected. */
	public String getUltraMeIp() {
		if (meOpenApi == null) {
			return null;
		}
		try {
			return meOpenApi.getUltraMeIp(mContext);
		} catch (MeOpenExctption e) {
			Log.e(TAG, "getUltraMeIp", e);
			return null;
		}
	}

	/** Asks the main app to reload its light-app list from the server. */
	public void refreshAppList(Context context) {
		if (meOpenApi == null) {
			Log.e(TAG, "refreshAppList: not connected");
			return;
		}
		try {
			meOpenApi.refreshAppList(context != null ? context : mContext);
		} catch (Exception e) {
			Log.e(TAG, "refreshAppList", e);
		}
	}

	/** The account handed over by the last connection, or null before one. */
	public static String getAccount() {
		return account;
	}
}
