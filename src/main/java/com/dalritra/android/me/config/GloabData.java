/*
 * Overwrites static MeContants settings with one fixed profile: server address, ports, feature
 * flags and a default mode. It then applies that mode to the app's config and blocks mode
 * switching.
 */
package com.dalritra.android.me.config;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;

public class GloabData {

	public static void changeSet(UltraMeApplication app) {
		MeContants.meServerIp = "203.0.113.10";
		MeContants.caServerPort = 38092;
		MeContants.httpServerPort = 38092;

		MeContants.isFujianMobile = false;
		MeContants.DEF_MODE = 0;

		MeContants.exportUpdate = true;

		MeContants.IS_Liaoning_Name = true;
		MeContants.NEED_LOGIN_PASM = true;// 需不需要登陆密码
		MeContants.NEED_CREATE_SCHEDULE = false;
		MeContants.NEED_Depart_Book_permission = true;
		MeContants.TOTAL_PERSON_SINGLE_AddressBook = true;

		MeContants.Logined_With_AddressBook = false;

		// Runs after DEF_MODE is assigned, so the config receives mode 0.
		app.getConfig().setMode(MeContants.DEF_MODE);
		MeContants.MODE_CHANGEABLE = false;// 是否能切换模式
	}

}
