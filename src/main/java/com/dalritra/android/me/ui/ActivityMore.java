/*
 * Runs the app's "more" settings screen: ring and shake toggles, account switching, sign-out,
 * message cache clearing, contact resync, display-mode selection, the version check, the feedback
 * page and the about page. proformCreate binds the views and sends every row tap to onClick, which
 * mostly asks for confirmation in a two-button dialog before acting. initUI registers the screen
 * as the cache-clean listener and as a self-info watcher, and onDestroy removes both
 * registrations. Those callbacks and onUltraResume refresh the user's name, department, version
 * name and photo through setSelfInfo. The version check sends its HTTP request on a worker thread
 * and passes the result to vhandler, which compares it with the installed version code.
 */
package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalritra.android.custom.CustomDialog;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.app.AppCacheCleanUtil;
import com.dalritra.android.me.app.VersionBean;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.im.EnterpriseBookManager;
import com.dalritra.android.me.im.SelfInfoManager;
import com.dalritra.android.me.provider.ContactsContentProvider;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.DeviceUtils;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.JsonUtil;
import com.dalritra.android.util.MeContactsUtils;
import com.dalritra.android.widget.CircleImageView;
import com.dalritra.android.widget.SlipSwitch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the setting rows, as the cache-clean listener (stratClean,
 * cleanError, endClean) and as a self-info watcher (the onModify callbacks and
 * onSelfInfoLoadSuccess).
 */
public class ActivityMore extends BaseActivity implements View.OnClickListener, AppCacheCleanUtil.CacheCleanListener, SelfInfoManager.SelfInfoWatcher {
    /**
     * ACTION_DEPARTMENT and ACTION_CONTACTS hold the same action string, so receivers can tell
     * department and contact broadcasts apart only by the "flag" and TAG_KEY extras.
     */
    public static final String ACTION_DEPARTMENT = "com.dalritra.me.ContactsMenuFragment";
    public static final String ACTION_CONTACTS = "com.dalritra.me.ContactsMenuFragment";
    public static final String DEL_DEPARTMENT_VALUE = "deleteDepartment";
    public static final String DEL_CONTACT_VALUE = "deleteContacts";
    /**
     * Extra key whose value in the broadcasts is DEL_CONTACT_VALUE or DEL_DEPARTMENT_VALUE.
     */
    public static final String TAG_KEY = "ActivityMore";
    private static final int DIALOG_CLEAN_CACHE = 1;
    private static final int DIALOG_LOGOFF = 2;
    private static final int DIALOG_LOGOUT = 3;
    /**
     * Request code for ActivityModeChange; onActivityResult matches it to refresh the mode label.
     */
    private static final int ACTIVITY_CHANGE_MODE = 4;

    private static final int SYNC_CONTACTS = 5;

    private View voice_notify_setup, shake_notify_setup, change_user_setup, remove_all_setup, sync_contacts, upgrade_setup, about_setup, change_show_mode, start_appstore;
    private SlipSwitch slipSwitch1, slipSwitch2;
    private CircleImageView image;
    private TextView text1, text2, versionCode;
    private TextView show_mode;
    /**
     * Row that started the last version check, kept so vhandler can re-enable it when the result
     * arrives; the parameter v of onClick hides this field inside that method.
     */
    private View v;
    /**
     * Display-mode labels, loaded from R.array.mode on the first call to setShowMode and indexed
     * by the configured mode number.
     */
    private String[] modes;


    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // All views are looked up before listeners are attached and before initUI runs, because
        // initUI reads slipSwitch1, slipSwitch2 and show_mode.
        slipSwitch1 = (SlipSwitch) findViewById(R.id.switch1);
        slipSwitch2 = (SlipSwitch) findViewById(R.id.switch2);
        voice_notify_setup = findViewById(R.id.voice_notify_setup);
        shake_notify_setup = findViewById(R.id.shake_notify_setup);
        change_user_setup = findViewById(R.id.change_user_setup);
        sync_contacts = findViewById(R.id.sync_contacts);
        remove_all_setup = findViewById(R.id.remove_all_setup);
        change_show_mode = findViewById(R.id.change_show_mode);
        upgrade_setup = findViewById(R.id.upgrade_setup);
        about_setup = findViewById(R.id.about_setup);
        start_appstore = findViewById(R.id.start_appstore);

        image = (CircleImageView) findViewById(R.id.image);
        text1 = (TextView) findViewById(R.id.user);
        text2 = (TextView) findViewById(R.id.dept);
        versionCode = (TextView) findViewById(R.id.versionCode);
        show_mode = (TextView) findViewById(R.id.show_mode);

        voice_notify_setup.setOnClickListener(this);
        shake_notify_setup.setOnClickListener(this);
        change_user_setup.setOnClickListener(this);
        sync_contacts.setOnClickListener(this);
        remove_all_setup.setOnClickListener(this);
        upgrade_setup.setOnClickListener(this);
        about_setup.setOnClickListener(this);
        change_show_mode.setOnClickListener(this);
        start_appstore.setOnClickListener(this);

        // Each toggle writes its new state straight into the app config, so the ring and shake
        // settings are stored as soon as a switch changes.
        slipSwitch1.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

            public void onSwitched(boolean isSwitchOn) {
                getUltraApp().getConfig().setRing(isSwitchOn);
            }
        });
        slipSwitch2.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

            public void onSwitched(boolean isSwitchOn) {
                getUltraApp().getConfig().setShake(isSwitchOn);
            }
        });

        // initUI loads the saved switch states and the mode label, and registers the listener and
        // watcher that onDestroy later removes.
        initUI();

        // When MeContants.MODE_CHANGEABLE is false the row is hidden, so changeShowModeClick
        // cannot be reached from this screen.
        if (!MeContants.MODE_CHANGEABLE) {
            change_show_mode.setVisibility(View.GONE);
        }
        // Loads the large header photo for the current user's SIP id once, at creation;
        // setSelfInfo reloads it later only when ActivitySelf.isHead is set.
        String photoPath = getUltraApp().getConfig().getLargeHeaderUrl(getUltraApp().getConfig().getUserSipId(""));
        MeContactsUtils.setSelfInfo(this, photoPath, image);
    }


    private void initUI() {
        // The switch positions mirror the stored ring and shake settings each time initUI runs.
        if (getUltraApp().getConfig().isRing(true)) {
            slipSwitch1.setSwitchOn(true);
        } else {
            slipSwitch1.setSwitchOn(false);
        }

        if (getUltraApp().getConfig().isShake(true)) {
            slipSwitch2.setSwitchOn(true);
        } else {
            slipSwitch2.setSwitchOn(false);
        }

        setShowMode();

        // onDestroy undoes both registrations; without that, the app-wide util and manager would
        // keep calling back into a finished activity.
        getUltraApp().getAppCacheCleanUtil().setCacheCleanListener(this);
        getUltraApp().getSelfInfoManager().addWatcher(this);

        //保证信息已从服务器端下载回来
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the check runs only on the first layout
                // pass. Self info is shown here only when the address book was downloaded from the
                // server or restored locally. In other states the fields are filled later by
                // onSelfInfoLoadSuccess or onUltraResume.
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if ((getUltraApp().getEnterpriseBookManager().getState() == EnterpriseBookManager.ADDRBOOK_STATE.AS_SERVER_DOWNLOADED) || (getUltraApp().getEnterpriseBookManager().getState() == EnterpriseBookManager.ADDRBOOK_STATE.AS_LOCAL_RESTORED)) {
                    setSelfInfo();
                }
            }
        });
    }

    /**
     * The stored mode is used directly as an array index, so it must lie within the bounds of
     * R.array.mode; for example, mode 1 shows the second label.
     */
    private void setShowMode() {
        if (modes == null) {
            modes = getResources().getStringArray(R.array.mode);
        }
        int mode = getUltraApp().getConfig().getMode();
        String modeStr = modes[mode];

        show_mode.setText(modeStr);
    }

    /**
     * ActivitySelf.isHead acts as a one-shot flag: when it is set, the photo is reloaded and the
     * flag is cleared. Later refreshes then skip the photo and only rewrite the name, the
     * department and the version name.
     */
    private void setSelfInfo() {
        if (ActivitySelf.isHead) {
            String photoPath = getUltraApp().getConfig().getLargeHeaderUrl(getUltraApp().getConfig().getUserSipId(""));
            MeContactsUtils.setSelfInfo(this, photoPath, image);
            ActivitySelf.isHead = false;
        }
        text1.setText(getUltraApp().getConfig().getUserName(""));
        text2.setText(getUltraApp().getConfig().getUserDepart(""));
        versionCode.setText(DeviceUtils.getVersionName(this));
    }

    /**
     * 关闭业务本地db
     */
    public void closeDB() {
        // Called while switching accounts, before ActivityLaunch starts.
        MeDbHelper.getInstance(this).close();

    }

    /**
     * logOut and logOff both end in the application's closeApp; logOut is the protected entry
     * point and logOff the private one.
     */
    protected void logOut() {
        logOff();
    }

    private void reShow() {
        setShowMode();
    }

    @SuppressLint("NewApi")
    public void onSignOutClick(View view) {
        // On confirmation, logOff closes the app and this activity finishes; cancelling does
        // nothing.
        createTwoButtonDialog(
                getString(R.string.activityMore_prompt),
                getString(R.string.activityMore_Eixt_login), new CustomDialog.TwoBtnClickListener() {

                    @Override
                    public void onClickYes() {
                        logOff();
                        finish();
                    }

                    @Override
                    public void onClickNo() {
                    }
                }).show(getFragmentManager(), "");
    }

    public void onSelfInfoClick(View view) {
        Intent intent = new Intent(this, ActivitySelf.class);
        startActivity(intent);
    }

    public void onAboutClick(View view) {
        Intent intent = new Intent(this, ActivityAboutMe.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the screen is hosted inside a parent activity, the back key is reported as
        // unhandled here. When it stands alone, the key falls through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.getParent() != null) {
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void logOff() {
        getUltraApp().closeApp();
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // Every confirmation below uses the same two-button dialog: nothing happens until
        // onClickYes runs, and every onClickNo is empty.
        switch (v.getId()) {
            case R.id.voice_notify_setup:
                // Tapping anywhere on a notification row flips the matching switch.
                slipSwitch1.triggerSwittch();
                break;
            case R.id.shake_notify_setup:
                slipSwitch2.triggerSwittch();
                break;
            case R.id.change_user_setup:
                createTwoButtonDialog(
                        getString(R.string.activityMore_prompt),
                        getString(R.string.activityMore_change_login), new CustomDialog.TwoBtnClickListener() {

                            @Override
                            @SuppressLint("NewApi")
                            public void onClickYes() {
                                // Switching accounts closes the app and clears the stored phone
                                // and MeContants.LastLoginAccount. It then closes the business DB,
                                // calls shutdown on a new ContactsContentProvider instance, starts
                                // ActivityLaunch and finishes this screen.
                                logOff();
                                getUltraApp().getConfig().setUserPhone(null);
                                MeContants.LastLoginAccount = null;
                                closeDB();
                                //删除登录前加载的数据
                                ContactsContentProvider contactsContentProvider = new ContactsContentProvider();
                                contactsContentProvider.shutdown();
                                Intent intent = new Intent(ActivityMore.this, ActivityLaunch.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onClickNo() {
                            }
                        }).show(getFragmentManager(), "");
                break;
            case R.id.change_show_mode:
                changeShowModeClick();
                break;
            case R.id.remove_all_setup:
                createTwoButtonDialog(
                        getString(R.string.activityMore_caution),
                        getString(R.string.activityMore_Clear_Message), new CustomDialog.TwoBtnClickListener() {

                            @Override
                            public void onClickYes() {
                                getUltraApp().cheanCache();
                            }

                            @Override
                            public void onClickNo() {
                            }
                        }).show(getFragmentManager(), "");
                break;
            case R.id.sync_contacts:
                createTwoButtonDialog(getString(R.string.activityMore_prompt),
                        getString(R.string.activityMore_Synchronization_Contacts), new CustomDialog.TwoBtnClickListener() {
                            @Override
                            public void onClickYes() {
                                // Both deletions always run, because each is a separate statement.
                                // The reload broadcast and ActivityMain2.radioCheck(2) follow only
                                // when both report success.
                                boolean deleteContact = MeContactsUtils.deleteContact(ActivityMore.this);
                                boolean deleteDepetment = MeContactsUtils.deleteDepetment(ActivityMore.this);
                                if (deleteContact && deleteDepetment) {
                                    sendDownLoadContactsBroad();
                                    ActivityMain2.radioCheck(2);
                                }
                            }

                            @Override
                            public void onClickNo() {
                            }
                        }).show(getFragmentManager(), "");
                break;
            case R.id.upgrade_setup:
                onUpgradeClick(v);
                break;
            case R.id.start_appstore:
                // The feedback URL is built inside runOnOtherThread: meServerIp, httpServerPort
                // and the path /MeOpen/mobile/getFeedback, with the sub-token as the token query
                // parameter. If getSubToken throws, feedbackUrl stays null and no browser opens.
                // Otherwise the URL goes to ActivityBrowser as the "url" extra.
                getUltraApp().runOnOtherThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(ActivityMore.this, ActivityBrowser.class);
                        String feedbackUrl = null;
                        try {
                            feedbackUrl = "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/getFeedback?token=" + getUltraApp().getAppSessionManager().getSubToken("", "", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (feedbackUrl != null) {
                            intent.putExtra("url", feedbackUrl);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.about_setup:
                onAboutClick(v);
                break;

        }
    }

    private void onUpgradeClick(View v) {
        // showDialog here opens the same dialog code that hideDialogWithoutError closes in the
        // worker's finally block. The row stays disabled until vhandler re-enables it, which
        // blocks a second check while one is running.
        showDialog(524289);
        this.v = v;
        v.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On success, message 1 carries the VersionBean. On any exception, message 2 is
                // prepared before the return, and the finally block still sends it and hides the
                // progress dialog, so both outcomes post a message.
                Message msg = null;
                try {
                    VersionBean vb = getVersionBean();
                    msg = vhandler.obtainMessage(1, vb);
                } catch (Exception e) {
                    msg = vhandler.obtainMessage(2, null);
                    e.printStackTrace();
                    return;
                } finally {
                    vhandler.sendMessage(msg);
                    hideDialogWithoutError(524289);
                }
            }
        }).start();
    }

    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and can
     * update views that the worker thread cannot. It first re-enables the row stored in the field
     * v.
     */
    Handler vhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            v.setEnabled(true);
            switch (msg.what) {
                case 1:
                    try {
                        PackageManager pm = getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                        int versionCode = pi.versionCode;
                        // This local v hides the field v and holds the server's version bean. Its
                        // getV() is compared with the installed versionCode: a server value of 12
                        // against an installed 11 offers the download, while 11 against 11 shows
                        // the newest-version toast. Any exception, including one caused by a null
                        // bean, shows the network-failure toast.
                        VersionBean v = (VersionBean) msg.obj;
                        if (v.getV() > versionCode) {
                            downLoadNewVersion((VersionBean) msg.obj, ActivityMore.this);
                        } else {
                            showToast(getString(R.string.activityMore_Newest_version));
                        }
                    } catch (Exception e) {
                        showToast(getString(R.string.netFail));
                    }
                    break;
                default:
                    showToast(getString(R.string.netFail));
                    break;
            }
        }
    };

    /**
     * 从服务器获取版本信息
     */
    public VersionBean getVersionBean() throws IOException {
        // Posts the form field os=android to the version URL built from meServerIp and
        // httpServerPort, then maps the JSON reply onto VersionBean. Failures reach the caller,
        // where onUpgradeClick catches any exception and sends message 2.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("os", "android");
        String json = HttpUtil.postMsg(HttpUtil.getData(data), MeContants.getVersionUrl(MeContants.meServerIp + ":" + MeContants.httpServerPort));
        VersionBean vb = JsonUtil.getObject(json, VersionBean.class);
        return vb;
    }

    /**
     * 远程升级版本
     */
    public void downLoadNewVersion(final VersionBean data, final Context mContext) {
        // The message is getT() joined to an empty string, so a null value shows as the text
        // "null" instead of failing. The download button opens the bean's URL with ACTION_VIEW,
        // and FLAG_ACTIVITY_NEW_TASK lets that start work even when mContext is not an activity.
        // Cancel has no listener and only dismisses the dialog.
        AlertDialog ad = new AlertDialog.Builder(mContext).setTitle(getString(R.string.activityMore_New_version)).setMessage(data.getT() + "")
                .setPositiveButton(getString(R.string.activityMore_Download), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(data.getUrl());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(it);
                    }
                }).setNegativeButton(getString(R.string.activityMore_Cancel), null).create();
        ad.show();
    }

    private void changeShowModeClick() {
        Intent intent = new Intent(this, ActivityModeChange.class);
        // Started for a result so that onActivityResult can refresh the mode label when the user
        // returns.
        startActivityForResult(intent, ACTIVITY_CHANGE_MODE);
    }

    @Override
    public void stratClean() {
        // The start sends one handler code and both finishing paths send the other. The row stays
        // unclickable between them, so a second clean cannot begin while one is running.
        getHandler().sendEmptyMessage(524289);
        remove_all_setup.setClickable(false);
    }

    @Override
    public void cleanError() {
        // Unlike endClean, this shows the failure toast; both re-enable the row.
        getHandler().sendEmptyMessage(524290);
        showToast(getString(R.string.activityMore_Clear_Message_fail));
        remove_all_setup.setClickable(true);
    }

    @Override
    public void endClean() {
        getHandler().sendEmptyMessage(524290);
        showToast(getString(R.string.activityMore_Clear_Message_success));
        remove_all_setup.setClickable(true);
    }

    @Override
    public void onModifyPrivInforFailure() {
    }

    @Override
    public void onModifyPrivInforSuccess() {
    }

    @Override
    public void onModifyPhotoSuccess() {
        // A changed photo triggers a full refresh, but the photo itself is reloaded only if
        // ActivitySelf.isHead is set.
        setSelfInfo();

    }

    @Override
    public void onModifyPhotoFailure() {
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in initUI before the base class tears down.
        getUltraApp().getAppCacheCleanUtil().setCacheCleanListener(null);
        getUltraApp().getSelfInfoManager().removeWatcher(this);
        super.onDestroy();
    }

    @Override
    public void onSelfInfoLoadSuccess() {
        setSelfInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code from ActivityModeChange, including a cancel, triggers reShow, which
        // simply rereads the configured mode.
        switch (requestCode) {
            case ACTIVITY_CHANGE_MODE:
                reShow();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onUltraResume() {
        // Refreshes the user fields on every resume, whatever the address-book state.
        setSelfInfo();
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(Context context, String path) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification updat = new Notification(R.drawable.tubiao_icon, getString(R.string.Notification_Find_New_Version_software), System.currentTimeMillis());

        Intent updateIntent = new Intent();
        updateIntent.setAction("android.intent.action.VIEW");
        Uri content_uri_browsers = Uri.parse(path);
        updateIntent.setData(content_uri_browsers);
        PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        updat.setLatestEventInfo(context, getString(R.string.Notification_Update_Remind), getString(R.string.Notification_Service_Experience), updatePendingIntent);
        updat.flags |= Notification.FLAG_AUTO_CANCEL;
        updat.defaults |= Notification.DEFAULT_SOUND;

        notificationManager.notify(6783080, updat);
    }

    /**
     * True only when the package MeContants.APPSTORE_PKG is installed and its home activity
     * resolves.
     */
    private boolean hasAppStore() {

        if (hasAppByActivity(MeContants.APPSTORE_PKG, "com.lornerex.activity.AppStoreHomeActivity", this)) {
            return true;
        }
        return false;
    }

    /**
     * First scans every installed package for pkg; only if it finds one does it resolve an
     * explicit intent for pkg and activity. A resolved activity counts as available, except that
     * for this app's own package the class must also load by name. A missing package or an
     * unresolved activity returns false.
     */
    private static boolean hasAppByActivity(String pkg, String activity, Context context) {
        boolean presence = false;
        boolean running = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (p.applicationInfo.packageName.equals(pkg)) {
                presence = true;
            }
        }
        if (presence) {
            ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(pkg, activity));
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info != null) {
                running = true;
                if (context.getPackageName().equals(pkg)) {
                    try {
                        Class.forName(activity);
                    } catch (Exception e) {
                        running = false;
                    }
                }

            }
        }
        return running;
    }

    /**
     * Performs the same check as hasAppByActivity, but stops scanning at the first matching
     * package and, when the activity is available, starts it in a new task. Returns whether the
     * activity was started.
     */
    private boolean startAppByActivity(String pkg, String activity, Context context) {
        boolean presence = false;
        boolean running = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (p.applicationInfo.packageName.equals(pkg)) {
                presence = true;
                break;
            }
        }
        if (presence) {
            ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(pkg, activity));
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info != null) {
                running = true;
                if (context.getPackageName().equals(pkg)) {
                    try {
                        Class.forName(activity);
                    } catch (Exception e) {
                        running = false;
                    }
                }
                if (running) {
                    context.startActivity(intent);
                }
            }
        }
        return running;
    }

    @Override
    public void onCaBootTokenAfterTime() {
        // Shows a one-button dialog leading to ActivityLogin whenever this callback fires.
        createOneButtonDialog(this, ActivityLogin.class);
    }


    /**
     * Sent after a contact resync: receivers of the action
     * "com.dalritra.me.ContactsContentFragment" get flag 1 and TAG_KEY set to DEL_CONTACT_VALUE.
     */
    void sendDownLoadContactsBroad() {
        Intent intent = new Intent();
        intent.setAction("com.dalritra.me.ContactsContentFragment");
        intent.putExtra("flag", 1);
        intent.putExtra(TAG_KEY, ActivityMore.DEL_CONTACT_VALUE);
        sendBroadcast(intent);
    }

    /**
     * Department counterpart of the contact broadcast: it uses ACTION_DEPARTMENT with flag 2 and
     * DEL_DEPARTMENT_VALUE.
     */
    void sendDownLoadDepartmentBroad() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DEPARTMENT);
        intent.putExtra("flag", 2);
        intent.putExtra(TAG_KEY, ActivityMore.DEL_DEPARTMENT_VALUE);
        sendBroadcast(intent);
    }
}
