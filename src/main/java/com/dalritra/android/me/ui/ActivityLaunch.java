/*
 * Launch screen that drives startup as a chain of listener callbacks. The steps are: an optional
 * version check, app init on another thread, a login check, a CA boot token request, loading the
 * app service list, and finally the main screen. The version, session and init listeners are
 * registered in beforeCreate or checkInit and removed in onDestroy. In the Fujian mobile variant,
 * the version check is skipped and the token comes from the "SubToken" intent extra. Its failures
 * finish the screen instead of opening login.
 */
package com.dalritra.android.me.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalritra.android.ca2.TokenBean;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.VersionBean;
import com.dalritra.android.me.app.VersionManager;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;


public class ActivityLaunch extends BaseActivity implements
	UltraMeApplication.InitListener,
	VersionManager.LastVersion,
	AppSessionManager.AppServiceWatcher,
	TokenManager.CaBootTokenListener{

	@Override
	protected boolean beforeCreate(Bundle savedInstanceState) {
		super.beforeCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		// Sets the system default notification sound to this app's raw resource URI.
		setMyRingtone("android.resource://com.dalritra.android.me.ry/raw/newmsg");
		if(MeContants.IS_Telecom_logo){
			findViewById(R.id.rl_layout).setBackgroundResource(R.drawable.welcomebg_telecom);
		}
		if(MeContants.IS_Liaoning_Name){
			((ImageView)findViewById(R.id.iv_portrait)).setImageResource(R.drawable.liaoning_logo);
		}
		// Registered before any token request, so both refreshBootToken and the SubToken request
		// report back here.
		getUltraApp().getTokenManager().setOnCaBootTokenListener(this);
		// The startup chain runs only for the Fujian variant or when isExist() is false. Otherwise
		// this screen closes at once.
		if (MeContants.isFujianMobile || !getUltraApp().isExist()) {
			getUltraApp().getNewMessageNotifyUtil().setNewMessageRaw(
					R.raw.newmsg);
			getUltraApp().getVersionManager().setOnLastVersion(this);
			getUltraApp().getAppSessionManager().addServiceWatcher(this);
			if (!MeContants.isFujianMobile) {
				// The version check replies through notLastVersion, isLastVersion or networkFail.
				// The last two always continue to checkInit.
				if (MeContants.exportUpdate) {
					getUltraApp().getVersionManager().checkNewVersion();
				}else {
					checkInit();
				}
			}else {
				checkInit();
			}
		}else {
			finish();
		}
		
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public boolean isExitCheck() {
		return false;
	}

	private void checkInit() {
		// If init is needed, it reports through onInitSuccess, which calls checkLogin on the UI
		// thread. Otherwise checkLogin runs directly.
		if (!getUltraApp().isInited()) {
			getUltraApp().setInitListener(this);
			proformInit();
		} else 
			checkLogin();
	}
	private void proformInit(){
		getUltraApp().runOnOtherThread(new Runnable() {
			@Override
			public void run() {
				getUltraApp().init();
			}
		});
	}
	private void checkLogin(){
		if (!MeContants.isFujianMobile) {
			// A blank stored phone goes to login. Otherwise the boot token is refreshed, and the
			// outcome arrives in onCaBootTokenSuccess or onCaBootTokenFail.
			if (StringUtils.isBlank(getUltraApp().getConfig().getUserPhone(""))) {
				showLoginActivity();
			} else {
				getUltraApp().getTokenManager()
						.refreshBootTokenFromCAOnOtherThread();
			}
		}
		else {
			Intent intent = getIntent();
			// With a null intent, nothing further happens and the screen stays open.
			if (intent != null) {
				SubToken = intent.getStringExtra("SubToken");
				if (!TextUtils.isEmpty(SubToken)) {
					getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThreadMobile("", "", SubToken);
				}
				else {
					Toast.makeText(this, "没有登录token", 1000).show();
					finish();
				}
			}
		}
	}

	@Override
	public void handleOtherMessage(int what, Message msg) {
		super.handleOtherMessage(what, msg);
	}
	
	private void showLoginActivity() {
		Intent intent = new Intent(this, ActivityLogin.class);
		startActivity(intent);
		finish();
	}

	private void showMainActivity() {
		// The init listener is cleared first, so a later init callback cannot run checkLogin
		// again.
		getUltraApp().setInitListener(null);
		getUltraApp().getAppMessagePollManager().startPollService(this,
				MeContants.MESSAGE_DELAYTIME);
		getUltraApp().getAppSessionManager().hasBootToken();
		MeContants.LastLoginAccount = getUltraApp().getConfig().getUserSipId("");
		// In mode 2, nothing is started and this screen stays open. Any other mode opens
		// ActivityMain2 and forwards the "relink" parcelable when present.
		if(getUltraApp().getConfig().getMode()==2){
			
		}else{
			Intent intent = new Intent(this, ActivityMain2.class);
			Intent relink = getIntent().getParcelableExtra("relink");
			if (relink!=null) {
				intent.putExtra("relink", relink);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity from the app-wide managers so their callbacks cannot reach it
		// after destruction.
		getUltraApp().setInitListener(null);
		getUltraApp().getVersionManager().removeListener(this);
		getUltraApp().getAppSessionManager().removeServiceWatcher(this);
		super.onDestroy();
	}
	
	@Override
	public void onInitSuccess() {
		// init runs on another thread, so the continuation is moved back to the UI thread.
		getUltraApp().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkLogin();
			}
		});
	}

	@Override
	public void onServiceChange() {
	
	}

	@Override
	public void onServiceLoadSuccess() {
		showMainActivity();
	}

	@Override
	public void onServiceLoadFailed() {
		if (!MeContants.isFujianMobile) {
			showToast(StringUtils.getResString(R.string.expired));
			showLoginActivity();
		}
		else {
			Toast.makeText(this, "登录失败", 1000).show();
			finish();
		}
	}

	@Override
	public void onCacheCleanSuccess() {
	
	}

	@Override
	public void notLastVersion(final VersionBean versionResult) {
		// The dialog cannot be cancelled, so the user must choose. Download opens the version URL
		// in a new task and finishes. Cancel continues startup unless the update is compulsory, in
		// which case the app closes.
		final AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(
						StringUtils
								.getResString(R.string.found_new_version))
				.setMessage("" + versionResult.getT())
				.setCancelable(false)
				.setPositiveButton(
						StringUtils.getResString(R.string.download),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Uri uri = Uri.parse(versionResult.getUrl());
								Intent it = new Intent(
										Intent.ACTION_VIEW, uri);
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it);
								finish();
							}
						})
				.setNegativeButton(
						StringUtils.getResString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								if (!versionResult.isCompulsory()) {
									checkInit();
								} else {
									showToast(StringUtils
											.getResString(R.string.version_expired));
									finish();
								}
							}
						
						}).create();
		ad.show();
	}

	@Override
	public void isLastVersion() {
		checkInit();
	}

	@Override
	public void networkFail(String message) {
		checkInit();
	}

	private String SubToken;
	@Override
	public void onCaBootTokenAfterTime() {
		
	}

	@Override
	public void onCaBootTokenSuccess(TokenBean bootToken) {
		// The session receives the boot token stored in config, not the bootToken argument. The
		// service list load then replies through onServiceLoadSuccess or onServiceLoadFailed.
		getUltraApp().getAppSessionManager().setBootToken(
				getUltraApp().getConfig().getCABootToken());
		getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
	}

	@Override
	public void onCaBootTokenFail(String errorMessage) {
		// Outside the Fujian variant, the error message is shown and login opens. In the Fujian
		// variant, the screen just finishes.
		if (!MeContants.isFujianMobile) {
			showToast(errorMessage);
			showLoginActivity();
		}
		else {
			showToast("登录失败");
			finish();
		}
	}
	public void setMyRingtone(String paths){  
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(paths));
    }  
}
