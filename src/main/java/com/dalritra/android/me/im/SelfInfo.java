package com.dalritra.android.me.im;

import android.content.Context;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.UltraMeApplicationWapper;

/** The signed-in user's own name and mobile number, read from the stored profile when made. */
public class SelfInfo {
	private String strName;
	private String strPhone;

	public SelfInfo() {
		Context context = UltraMeApplicationWapper.getMcontext();
		if (context != null) {
			Config config = new Config(context);
			strName = config.getUserName(null);
			strPhone = config.getUserPhone(null);
		}
	}

	public String getStrName() {
		return strName;
	}

	public String getStrPhone() {
		return strPhone;
	}
}
