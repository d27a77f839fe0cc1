/*
 * Runs contact-related server requests one at a time on the IntentService worker thread, chosen by
 * the integer code that loadService puts in the start intent. onHandleIntent builds a fresh Config
 * for each intent and then does one of three things: it fetches and Des3-decodes configuration
 * keys for handleContactsConfigs to store, downloads every user, or downloads only the caller's
 * department. For both downloads it stores the raw JSON in Config and broadcasts code 3 or 4.
 * Requests identify the user with getDesAccount, which reads mConfig, so it works only after
 * onHandleIntent has set that field.
 */
package com.dalritra.android.me.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.Config;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.Json;

import java.util.HashMap;

/**
 * 联系人服务
 */
public class ContactsService extends IntentService {
	/**
	 * Rebuilt for every handled intent; getDesAccount and handleContactsConfigs read it, so they
	 * need onHandleIntent to have run first.
	 */
	private Config mConfig;

	private static final String NAME = "com.dalritra.android.me.contactsService";
	/**
	 * Codes carried in the SERVICE_CODE_KEY extra; any other value, including the default 0,
	 * matches no case and the intent does nothing.
	 */
	public static final int GET_CONTACTS_CONFIGS = 2;
	public static final int DOWN_LOAD_ALL_CONTACTS = 3;
	public static final int DOWN_LOAD_MIN_CONTACTS = 4;
	public static final String SERVICE_CODE_KEY = "loadService";
	public static final String VALUE_KEY = NAME + "value";

	public ContactsService() {
		super(NAME);
	}

	/**
	 * Each call queues one intent; the worker thread handles queued intents strictly one after
	 * another.
	 */
	public static void loadService(Context con, int serviceCode) {
		Intent i = new Intent(con, ContactsService.class);
		i.putExtra(SERVICE_CODE_KEY, serviceCode);
		con.startService(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {// 内存不足后重新启动service.intent为空
			mConfig = new Config(getApplicationContext());
			int serviceCode = intent.getIntExtra(SERVICE_CODE_KEY, 0);
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> header = new HashMap<String, String>();
			String url = "";
			String jsd = "";
			switch (serviceCode) {
				
			case GET_CONTACTS_CONFIGS: // 获取联系人配置信息
				String  configUrl = "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/getconfig";
				// Sent with no params or headers; a failure in Des3 decoding or JSON handling is
				// printed and leaves the stored configuration as it was.
				String data = HttpUtil.post(configUrl, null, null, false);
				String datastr = "";
				try {
					datastr = Des3.decode(data);
					handleContactsConfigs(datastr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DOWN_LOAD_ALL_CONTACTS: // 获取所有
				params.clear();
				header.clear();
				// An empty deptid together with type "down" requests the full user list.
				url = getHost() + "/mobile/getuser";
				params.put("uid", getDesAccount());
				params.put("deptid", "");
				params.put("type", "down");
				header.put("random", "0");
				jsd = HttpUtil.post(url, params, header, true);//此处存备份的为json字符串
				// Stored exactly as returned, without parsing, and the broadcast is sent straight
				// after.
				mConfig.setUserContactsString(jsd);
				Intent intents = new Intent("com.dalritra.me.ActivityLogin");
				// Code 3 marks a full download so the receiver can tell it from the department
				// download (code 4).
				intents.putExtra("com.dalritra.melite", 3);
				sendBroadcast(intents);
				break;
			case DOWN_LOAD_MIN_CONTACTS: // 下载自己一级部门
				params.clear();
				header.clear();
				url = getHost() + "/mobile/getuser";
				params.put("uid", getDesAccount());
				// Uses the department id kept in Config instead of an empty one, so only that
				// department's users come back.
				String mMinimiunDeptCodes = mConfig.getMyMinimunDepartmentId();
				
				
				
				params.put("deptid", mMinimiunDeptCodes);
				params.put("type", "down");
				header.put("random", String.valueOf(0));
				jsd = HttpUtil.post(url, params, header, true);
				//此处存备份的为json字符串
				mConfig.setUserContactsString(jsd);
				Intent intents1 = new Intent("com.dalritra.me.ActivityLogin");
				intents1.putExtra("com.dalritra.melite", 4);
				sendBroadcast(intents1);
				break;
			}
		}
	}

	/**
	 * 联系人配置参数
	 *
	 */
	public HashMap<String, String> getContactsUpdataParams() {
		// Returns a new empty map on each call.
		HashMap<String, String> params = new HashMap<String, String>();
		return params;
	}

	String getHost() {
		// Same host and port as the config URL; each endpoint path is appended to this base.
		return "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen";
	}

	String getDesAccount() {
		// Returns null when Des3 encoding throws, and the uid parameter is then sent as null.
		String account = mConfig.getUserSipId("");
		String code = null;
		try {
			code = Des3.encode(account);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/*
	 * 处理联系人配置信息（头像地址、联系人数量、信息获取方式）
	 */
	public void handleContactsConfigs(String jsonString) {
		// Null or empty input stores nothing.
		if (!TextUtils.isEmpty(jsonString)) {
			Json json = new Json(jsonString);
			String result = json.getString("result");
			// Keys are read only when result is "1"; unknown keys are ignored and, for a repeated
			// key, the last value wins.
			if (result.equals("1")) {
				Json[] jsonKeys = json.getJsonArray("keys");
				for (int i = 0; i < jsonKeys.length; i++) {
					Json oj = jsonKeys[i];
					String key = oj.getString("key");
					String value = oj.getString("value");
					if (key.equals("portraiturl")) {
						mConfig.setHeaderPrefix(value);
					} else if (key.equals("usernum")) {
						mConfig.setContactsCount(value);
					} else if (key.equals("getInfoType")) {

						mConfig.setInfoType(value);

					}

				}

			}
		}

	}

}
