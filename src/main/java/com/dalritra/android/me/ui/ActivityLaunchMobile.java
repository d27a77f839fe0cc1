/*
 * Runs the launch screen. It brands the layout, registers itself with the application's token,
 * version and service managers, and then drives startup as a chain of callbacks. If needed, ME
 * initialization runs on a background thread first. The screen then reads a SubToken extra from
 * the launching intent and requests a CA boot token with it. A successful token is stored in the
 * session manager and starts loading the app service list, and success there opens the main
 * screen; token or service failures open the login screen instead.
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


/**
 * 欢迎界面，第一个加载页面。
 */
public class ActivityLaunchMobile extends BaseActivity implements UltraMeApplication.InitListener,
        VersionManager.LastVersion, AppSessionManager.AppServiceWatcher, TokenManager.CaBootTokenListener {

    /**
     * Holds the SubToken extra last read by checkLogin; it is only used to request the boot token.
     */
    private String SubToken;

    @Override
    protected boolean beforeCreate(Bundle savedInstanceState) {
        super.beforeCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The path points at the newmsg raw resource, the same sound registered below as the
        // new-message notification file.
        setMyRingtone("android.resource://com.dalritra.android.me.ry/raw/newmsg");

        if (MeContants.IS_Telecom_logo) {
            findViewById(R.id.rl_layout).setBackgroundResource(R.drawable.welcomebg_telecom);
        }

        if (MeContants.IS_Liaoning_Name){
            ((ImageView)findViewById(R.id.iv_portrait)).setImageResource(R.drawable.liaoning_logo);
        }

        // 注册token监听者
        getUltraApp().getTokenManager().setOnCaBootTokenListener(this);
        // 添加新消息通知文件
        getUltraApp().getNewMessageNotifyUtil().setNewMessageRaw(R.raw.newmsg);
        // 检查版本
        getUltraApp().getVersionManager().setOnLastVersion(this);
        // 注册服务监听
        getUltraApp().getAppSessionManager().addServiceWatcher(this);
        // Starts the startup chain at once; the version listener registered above may call
        // checkInit again when a version result arrives.
        checkInit();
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

    /**
     * 检查是否初始化
     */
    private void checkInit() {
        if (!getUltraApp().isInited()) {
            // The listener is set before init starts, so onInitSuccess is not missed if init
            // finishes quickly on the other thread.
            getUltraApp().setInitListener(this);
            proformInit();
        } else {
            // The application is already initialized, so the init step is skipped and login starts
            // directly.
            checkLogin();
        }
    }

    /**
     * 执行ME初始化
     */
    private void proformInit() {
        getUltraApp().runOnOtherThread(new Runnable() {
            @Override
            public void run() {
                getUltraApp().init();
            }
        });
    }

    /**
     * 检查登录
     */
    private void checkLogin() {
        Intent intent = getIntent();
        // With a null intent nothing happens and the screen stays open with no next step.
        if (intent != null) {
            SubToken = intent.getStringExtra("SubToken");
            if (!TextUtils.isEmpty(SubToken)) {
                // The token request runs off the UI thread and reports back through
                // onCaBootTokenSuccess or onCaBootTokenFail on this activity.
                getUltraApp().getTokenManager().getBootTokenFromCAOnOtherThreadMobile("", "", SubToken);
            } else {
                Toast.makeText(this, "没有登录token", 1 * 1000).show();
                // Without a SubToken the launch ends here; no login screen is opened.
                finish();
            }
        }
    }

    @Override
    public void handleOtherMessage(int whatId, Message msg) {
        super.handleOtherMessage(whatId, msg);
    }

    /**
     * 跳转到登录面板
     */
    private void showLoginActivity() {
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到主面板
     */
    private void showMainActivity() {
        // Clears the init listener first so a later init completion no longer calls checkLogin on
        // this finishing activity.
        getUltraApp().setInitListener(null);
        getUltraApp().getAppMessagePollManager().startPollService(this, MeContants.MESSAGE_DELAYTIME);
        getUltraApp().getAppSessionManager().hasBootToken();
        MeContants.LastLoginAccount = getUltraApp().getConfig().getUserSipId("");
        // When the config mode equals 2, no activity is started and this screen is not finished.
        if (getUltraApp().getConfig().getMode() != 2) {
            Intent intent = new Intent(this, ActivityMain2.class);

            // A relink Intent passed to the launcher is forwarded so the main screen receives it
            // as the same extra.
            Intent chatItent = (Intent) getIntent().getParcelableExtra("relink");
            if (chatItent != null) {
                intent.putExtra("relink", chatItent);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the init listener, version listener and service watcher so the application
        // stops calling back into this destroyed activity.
        getUltraApp().setInitListener(null);
        getUltraApp().getVersionManager().removeListener(this);
        getUltraApp().getAppSessionManager().removeServiceWatcher(this);
        super.onDestroy();
    }

    @Override
    public void onInitSuccess() {
        // Init completes on a background thread, so checkLogin, which reads the intent and shows
        // toasts, is posted to the UI thread.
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
        // Reached after the boot token has been set and the service list loaded from the network.
        showMainActivity();
    }

    @Override
    public void onServiceLoadFailed() {
        showToast(StringUtils.getResString(R.string.expired));
        showLoginActivity();
    }

    @Override
    public void onCacheCleanSuccess() {

    }

    @Override
    public void notLastVersion(final VersionBean versionResult) {
        // The dialog cannot be dismissed by Back or an outside tap, so the user must choose
        // download or cancel.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(StringUtils.getResString(R.string.found_new_version))
                .setMessage("" + versionResult.getT())
                .setCancelable(false)
                .setPositiveButton(StringUtils.getResString(R.string.download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(versionResult.getUrl());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK is set so the viewer opens in its own task while this activity
                        // finishes.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                        finish();
                    }
                }).setNegativeButton(StringUtils.getResString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling a non-compulsory update continues startup through checkInit;
                        // a compulsory one shows the expired-version notice and closes this
                        // screen.
                        if (!versionResult.isCompulsory()) {
                            checkInit();
                        } else {
                            showToast(StringUtils.getResString(R.string.version_expired));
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
        // A failed version check does not block startup; it proceeds the same way as a current
        // version.
        checkInit();
    }

    @Override
    public void onCaBootTokenAfterTime() {
    }

    @Override
    public void onCaBootTokenSuccess(TokenBean bootToken) {
        // The session manager receives the CA boot token stored in config; loading the service
        // list then leads to onServiceLoadSuccess or onServiceLoadFailed.
        getUltraApp().getAppSessionManager().setBootToken(getUltraApp().getConfig().getCABootToken());
        getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
    }

    @Override
    public void onCaBootTokenFail(String errorMessage) {
        showToast(errorMessage);
        // Token failures show the error text and fall back to the manual login screen.
        showLoginActivity();
    }

    /**
     * Makes the sound at the given resource URI the default notification sound. This runs on
     * every launch.
     */
    public void setMyRingtone(String path) {
        // Writes the system-wide default notification sound setting, so the change is not limited
        // to this app's notifications.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(path));
    }


}
