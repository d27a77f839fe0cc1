package com.dalritra.android.me.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.util.StringUtils;

/**
 * Polls mobile/getPushInfo for the user's pending app messages at start and then every DELAYTIME ms
 * (extra "DELAYTIME", default MeContants.MESSAGE_DELAYTIME) while the user is logged in. Started at
 * login and stopped at logout by AppMessagePollManager.
 */
public class PollingService extends Service {
	/** Poll type asking for every message not yet fetched (the push path asks "single" by idx). */
	public static final String TYPE_ALL = "all";

	private Handler handler = new Handler(Looper.getMainLooper());
	private int delayTime = MeContants.MESSAGE_DELAYTIME;

	private Runnable pollRunnable = new Runnable() {
		public void run() {
			poll();
			handler.postDelayed(this, delayTime);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			delayTime = intent.getIntExtra("DELAYTIME", MeContants.MESSAGE_DELAYTIME);
		}
		handler.removeCallbacks(pollRunnable);
		handler.post(pollRunnable);
		return START_STICKY;
	}

	private void poll() {
		UltraMeApplication app = (UltraMeApplication) ((UltraApplocationWapper) getApplication()).getApp();
		if (!app.isInited()) {
			return;
		}
		String uid = "mobile".equals(app.getConfig().getInforType()) ? app.getConfig().getUserPhone("")
				: app.getConfig().getUserSipId("");
		if (StringUtils.isBlank(uid)) {
			DebugUtil.e("PollingService: not logged in, no poll");
			return;
		}
		app.getAppMessagePollManager().StartGetMessageIDPollRun(TYPE_ALL, uid, "");
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
