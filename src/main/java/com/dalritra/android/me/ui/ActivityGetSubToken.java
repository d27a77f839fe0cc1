/*
 * Fetches a sub token off the main thread, adds it to the parameter map passed in the Intent,
 * launches another app with that map, and then closes itself. The success and failure runnables
 * are posted back to the UI thread. Both finish the activity; the failure one does so without
 * launching anything.
 */
package com.dalritra.android.me.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.me.app.ActionPluginCallapp;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;

import java.util.Map;

public class ActivityGetSubToken extends BaseActivity {
	private Map<String, String> params;
	private TokenManager tokenManager;
	
	/**
	 * Runs on another thread; getSubToken is called there, and its result or its failure is handed
	 * to the UI thread.
	 */
	private Runnable subTokenRun = new Runnable() {

		@Override
		public void run() {
			try {
				String subToken = getUltraApp().getAppSessionManager().getSubToken("", "", "");
				runOnUiThread(new SubTokenSuccess(subToken));
				Log.e("dz", "subToken obtained");
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new SubTokenFail());
			}
		}
	};
	
	private class SubTokenSuccess implements Runnable {
		private String subToken;
		public SubTokenSuccess(String subToken) {
			this.subToken = subToken;
		}

		@Override
		public void run() {
			params.put("subToken", subToken);
			if(!linkToOtherApp(params.get("package"),ActivityGetSubToken.this, params)){
				showToast(StringUtils.getResString(R.string.notInstall));
			}
			finish();
		}
		
	}
	
	private class SubTokenFail implements Runnable {

		@Override
		public void run() {
			finish();
		}
		
	} 

	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_getsubtoken);
		initView();
	}

	private void initView() {
		// params must be set before the background run starts, since the success runnable writes
		// the token into it.
		params = (Map<String, String>) getIntent().getSerializableExtra("params");
		// 获取subToken
		runOnOtherThread(subTokenRun);
	}
	
	/**
	 * A blank "activity" entry starts the app by package alone; otherwise the named activity is
	 * started. params is passed along in both cases, and a false result makes the caller show the
	 * not-installed toast.
	 */
	public boolean linkToOtherApp(String apkPackageName, Context context,
			Map<String, String> params) {
		boolean start;
		if(StringUtils.isBlank(params.get("activity"))){
			start = ActionPluginCallapp.startAppByPackage(apkPackageName, context, params);
		}else{
			start = ActionPluginCallapp.startAppByActivity(apkPackageName, params.get("activity"), context, params);
		}
		return start;
	}
	

	@Override
	public void onCaBootTokenAfterTime() {
    	createOneButtonDialog(this, ActivityLogin.class);
	}

}
