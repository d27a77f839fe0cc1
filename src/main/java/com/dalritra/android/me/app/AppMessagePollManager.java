/*
 * Polls the server for pushed messages and sends each result on to the app's handlers. It also
 * starts and stops PollingService when MeContants.MESSAGE_IDX is set. StartGetMessageIDPollRun
 * runs a request task on mApp.runOnOtherThread that posts a signed form to "mobile/getPushInfo"
 * and parses the reply into an AppMessageIDPollResponse. That task then posts
 * GetMessageIDPollSuccess through runOnUiThread. For each returned bean, GetMessageIDPollSuccess
 * decodes the text with Des3, passes it to the session manager, and for beans that are not
 * light-app messages passes it to the calendar manager too. It then saves the bean through
 * MeDbReq. close only stops the service.
 */
package com.dalritra.android.me.app;

import android.content.Context;
import android.content.Intent;

import com.dalritra.android.Closeable;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.service.PollingService;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.HttpUtil2;
import com.dalritra.android.util.JsonUtil;

import java.util.HashMap;

public class AppMessagePollManager implements Closeable {
	private UltraMeApplication mApp;

	public AppMessagePollManager(UltraMeApplication app) {
		this.mApp = app;
	}

	// 开始信令轮询
	public void StartGetMessageIDPollRun(String type, String uid, String idx) {
		mApp.runOnOtherThread(new GetMessageIDPollRun(type, uid, idx));
	}

	/**
	 * The delay is passed to the service under the extra key "DELAYTIME". When MESSAGE_IDX is
	 * false, neither this method nor stopPollService does anything.
	 */
	public void startPollService(Context context, int DELAYTIME) {
		if (MeContants.MESSAGE_IDX) {
			Intent intent = new Intent(context, PollingService.class);
			intent.putExtra("DELAYTIME", DELAYTIME);
			context.startService(intent);
		}
	}

	@Override
	public void close() {
		stopPollService(mApp.getContext());
	}

	public void stopPollService(Context context) {
		if (MeContants.MESSAGE_IDX) {
			Intent intent = new Intent(context, PollingService.class);
			context.stopService(intent);
		}
	}

	// 无日程消息监视
	public interface NoScheduleMessageWatcher {
		void onNoScheduleMessage();
	}

	private class GetMessageIDPollRun implements Runnable {
		private String type;
		private String uid;
		private String idx;

		public GetMessageIDPollRun(String type, String uid, String idx) {
			this.type = type;
			this.uid = uid;
			this.idx = idx;
		}

		@Override
		public void run() {
			AppMessageIDPollResponse response = null;
			try {
				// The current millisecond is sent both as the "random" form field and as a
				// separate argument to postMsg.
				String random = "" + System.currentTimeMillis();
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("type", type); // 推送类型
				data.put("uid", uid);
				data.put("idx", idx);
				data.put("random", random);
				// The signature is computed over the map as it stands at this point: type, uid,
				// idx and random. The "sig" entry itself is added afterwards.
				data.put("sig", HttpUtil2.getSign(data));
				String form = HttpUtil2.getData(data);
				String url = MeContants.meServerUrl(MeContants.meServerIp + ":" + MeContants.httpServerPort);
				url += "mobile/getPushInfo";
				String json = HttpUtil2.postMsg(form, url, random);
				response = JsonUtil.getObject(json, AppMessageIDPollResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This call is outside the try, so the UI-side step always runs. response stays null
			// if building the form, posting it or parsing the reply threw.
			mApp.runOnUiThread(new GetMessageIDPollSuccess(response, type));
		}
	}

	// 轮询信令数据
	private class GetMessageIDPollSuccess implements Runnable {

		private AppMessageIDPollResponse response;
		private String type;

		public GetMessageIDPollSuccess(AppMessageIDPollResponse response, String type) {
			super();
			this.response = response;
			this.type = type;
		}

		@Override
		public void run() {
			if (response != null) {
				if (response.isSuccess()) {
					for (AppMessageIDPollBean bean : response.getBody()) {
						// Each bean has its own try. If decoding or dispatch fails for one bean,
						// its remaining steps, including the save, are skipped, but the loop moves
						// on to the next bean.
						try {
							mApp.getAppSessionManager().onAppServiceMessageReceive(
									DateUtil.getDateString(DateUtil.NOW_TIME), Des3.decode(bean.getText()), type);
							// 非轻应用消息交给日程管理处理
							if (!bean.isLightAppMessage()) {
								mApp.getCalendarManager().onAppServiceMessageReceive(Des3.decode(bean.getText()));
							}
							// 保存消息至数据库
							MeDbReq.getInstence(mApp.getContext()).saveMessageTempID(bean);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					DebugUtil.e("poll Success");
				} else {
					DebugUtil.e(response.getDescription());
				}
			} else {
				DebugUtil.e("response = null");
			}
		}
	}

	private NoScheduleMessageWatcher noScheduleMessageWatcher;

	public void setNoScheduleMessageWatcher(NoScheduleMessageWatcher noScheduleMessageWatcher) {
		this.noScheduleMessageWatcher = noScheduleMessageWatcher;
	}
}
