/*
 * Exposes the running application's account and session data to bound clients through the binder
 * stub that onBind returns. Each stub method reaches the application object through getUltraApp
 * and reads its config, session manager or cache, so the service keeps no state of its own between
 * calls.
 */
package com.dalritra.android.me.openapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalritra.android.AndroidUltraApplication;
import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.util.CacheUtil;
import com.dalritra.android.util.StringUtils;

public class MeOpenService extends Service {

	/**
	 * The packageName argument each method receives is passed by the client, and no result here
	 * depends on it.
	 */
	private final MeOpenBinder.Stub mBinder = new MeOpenBinder.Stub() {

		@Override
		public String getSubToken(String packageName, String appKey)
				throws RemoteException {
			String subToken = null;
			// Any exception from the session manager is logged and becomes a null token, so a
			// caller cannot tell a failure from an absent token.
			try {
				subToken = getUltraApp().getAppSessionManager().getSubToken(appKey, "", "");
			} catch (Exception e) {
				DebugUtil.e(e);
				e.printStackTrace();
			}
			return subToken;
		}

		@Override
		public String getFollowedAppListByJson(String packageName)
				throws RemoteException {
			String sip = getUltraApp().getConfig().getUserPhone("");
			// The cache key is the user phone followed by "_applist", so phone "5550100" reads the
			// entry "5550100_applist".
			String applist = CacheUtil.getCacheStr(sip +"_applist");
			return applist;
		}

		@Override
		public String getAccount(String packageName) throws RemoteException {
			String result = getUltraApp().getConfig().getUserSipId("");
			// A blank id is reported as null, so clients have a single value to test.
			if (StringUtils.isBlank(result)) {
				result = null;
			}
			return result;
		}

		@Override
		public void refreshAppList(String packageName) throws RemoteException {
			getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
		}

		@Override
		public String getUltraMeIp(String packageName) throws RemoteException {
			// Built only from static constants as "host:port", without touching the application
			// object.
			return MeContants.meServerIp + ":" + MeContants.httpServerPort;
		}

		@Override
		public String getAccountName(String packageName) throws RemoteException {
			return getUltraApp().getConfig().getUserName("");
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private final AndroidUltraApplication getUltraApplication() {
		// Both casts require the Application to be the wrapper and its app to be an
		// UltraMeApplication; otherwise every binder call ends in ClassCastException.
		return ((UltraApplocationWapper)getApplication()).getApp();
	}
	
	private UltraMeApplication getUltraApp() {
		return (UltraMeApplication) getUltraApplication();
	}

}
