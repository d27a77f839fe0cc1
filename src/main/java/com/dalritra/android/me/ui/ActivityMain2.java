/*
 * Builds the main tabbed screen: the configured mode picks an intent action from the modeKey
 * array, and this package's activities that answer it become sorted TabFaceLayout entries in the
 * radio group. Checking a button finds the tab with that layoutId and shows its embedded
 * activity's decor view in the content frame. After the first layout pass every tab activity is
 * started in the background. The tab list and radio group are static so radioCheck needs no
 * instance, but they hold nothing usable until proformCreate has run. Notices update tab badges,
 * and token expiry restarts at the launch screen.
 */
package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.TabFaceModel;
import com.dalritra.android.me.base.BaseActivityGroup;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.TabFaceLayout;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.MRadioGroup;

import dalrevo.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityMain2 extends BaseActivityGroup implements MRadioGroup.OnCheckedChangeListener,
        NoticeUtil.NoticeWatcher, TokenManager.CaBootTokenAfterTimeListener {

    // 帐号在其他地方登陆
    public final static int KICK_DIALOG = 0x800005;
    // 连接异常,密码输入有误
    public final static int PWD_ERROR = 0x800006;

    /**
     * Holds only the decor view of the selected tab's activity; it is emptied and refilled on
     * every selection.
     */
    private FrameLayout tabcontent;

    /**
     * Static so radioCheck can reach it; holds one container per TabFaceLayout, in sorted tab
     * order.
     */
    private static MRadioGroup radio_tabs;

    /**
     * Created once, then cleared and refilled on each load; its order is the sorted tab order used
     * by radioCheck and startAllActivityBackground.
     */
    private static List<TabFaceLayout> tabFaceLayoutList;

    /**
     * Intent actions indexed by the configured mode.
     */
    private String[] modeKeys;

    private final static String LOG_TAG = "MainActivity";


    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
	
        // Runs before any layout work; if a relink extra is present it finishes this activity, and
        // create still continues below.
        checkRelink();
        NoticeUtil.addWatcher(this);
        setContentView(R.layout.activity_main);
        tabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);
        radio_tabs = (MRadioGroup) findViewById(android.R.id.tabs);
        radio_tabs.setOnCheckedChangeListener(this);
        modeKeys = getResources().getStringArray(R.array.modeKey);
        // May call finish on a bad mode or when no tab activities are found.
        loadTabView();
        // Stops here when checkRelink or loadTabView finished the activity, so no tab is checked,
        // no background start is scheduled and the welcome screen is not shown.
        if (isFinishing()) return;
        // Index 0 is the first tab after sorting; its layoutId is what gets checked.
        radioCheck(0);

        tabcontent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass; removing the listener at once means
                // the background start is scheduled only once.
                tabcontent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // 启动所有Activity
                getUltraApp().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        startAllActivityBackground();
                    }
                }, 500);
            }
        });

        // The flag is cleared before the welcome screen starts, so it appears only on the first
        // run.
        if (getUltraApp().getConfig().isFirstInit(true)) {
            getUltraApp().getConfig().setFristInit(false);
            startActivity(new Intent(this, ActivityWelcome.class));
        }
    }

    /**
     * The mode must be a valid index into modeKeys, e.g. with 3 keys mode 3 gives 3 - 1 < 3, so a
     * toast is shown and the activity finishes. Otherwise all embedded activities are dropped
     * first so none from an earlier load survive, then the tabs are rebuilt.
     */
    private void loadTabView() {
        // 根据模式加载tab
        int mode = getUltraApp().getConfig().getMode();
        if (modeKeys.length - 1 < mode) {
            showToast(StringUtils.getResString(R.string.inner_error));
            finish();
        } else {
            getLocalActivityManager().removeAllActivities();
            String filterAction = modeKeys[mode];
            loadTabFace(filterAction);
            addTabView();
        }
    }

    /**
     * Re-adds every container in list order; an empty list finishes the activity, since no tab
     * could be shown.
     */
    private void addTabView() {
        radio_tabs.removeAllViews();
        int size = tabFaceLayoutList.size();
        if (size == 0) {
            finish();
        } else {
            for (int i = 0; i < size; i++) {
                TabFaceLayout tf = tabFaceLayoutList.get(i);
                radio_tabs.addView(tf.getContainer());
            }
        }
    }

    /**
     * load TabFace
     * 
     * @param filterAction
     */

    private void loadTabFace(String filterAction) {
        // Only activities in this package with the mode's action are queried; GET_META_DATA is
        // needed for the icon, order and layoutId reads below.
        final PackageManager manager = getPackageManager();
        Intent mainIntent = new Intent(filterAction, null);
        mainIntent.setPackage(getPackageName());
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
        if (apps != null) {
            final int count = apps.size();
            if (tabFaceLayoutList == null) {
                tabFaceLayoutList = new ArrayList<TabFaceLayout>(count);
            }
            tabFaceLayoutList.clear();
            List<TabFaceModel> tmpList = new ArrayList<TabFaceModel>();
            for (int i = 0; i < count; i++) {
                TabFaceModel application = new TabFaceModel();
                ResolveInfo info = apps.get(i);
                application.setLabel(info.loadLabel(manager));
                // Meta-data defaults: the settings icon, order 999 and layoutId -1.
                application.setIcon(getResources().getDrawable(
                        info.activityInfo.metaData.getInt("icon", R.drawable.xml_tab_icon_setting)));
                application.setOrder(info.activityInfo.metaData.getInt("order", 999));
                application.setLayoutId(info.activityInfo.metaData.getInt("layoutId", -1));
                application.setName(info.activityInfo.name);
                application.setActivity(new ComponentName(info.activityInfo.applicationInfo.packageName,
                        info.activityInfo.name));
                tmpList.add(application);
            }
            // TabFaceModel's own ordering decides the tab order.
            Collections.sort(tmpList);
            for (int i = 0; i < tmpList.size(); i++) {
                TabFaceModel application = tmpList.get(i);
                TabFaceLayout layout;
                // Only the third tab (index 2) uses the left layout; e.g. with five tabs, indexes
                // 0, 1, 3 and 4 use the middle layout.
                if (i == 2) {
                    layout = new TabFaceLayout(application, radio_tabs, this, R.layout.main_sub_tab_left);
                } else {
                    layout = new TabFaceLayout(application, radio_tabs, this, R.layout.main_sub_tab_middle);
                }
                tabFaceLayoutList.add(layout);
            }

        }
    }

    /**
     * Static entry point; index counts in sorted order and must be below the list size, with the
     * list already loaded.
     */
    public static void radioCheck(int index) {
        radio_tabs.check(tabFaceLayoutList.get(index).getModel().getLayoutId());
    }

    @Override
    protected void onNewIntent(Intent intent) {
      
        // Stored first so that checkRelink reads the new intent rather than the one the activity
        // was first started with.
        setIntent(intent);
        checkRelink();
        super.onNewIntent(intent);
    }

    /**
     * The relink intent is copied and stripped of every URI grant flag, then started only if it
     * resolves to an activity in this package. The activity finishes whenever the extra is
     * present, even if nothing was started.
     */
    private void checkRelink() {
        Intent relink = getIntent().getParcelableExtra("relink");
        if (relink != null) {
            Intent i = new Intent(relink);
            i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            ComponentName target = i.resolveActivity(getPackageManager());
            if (target != null && getPackageName().equals(target.getPackageName())) {
                i.setComponent(target);
                startActivity(i);
            }
            finish();
        }
    }

    /**
     * Starts each tab activity in the local manager under its name, from last to first, so index 0
     * is started last.
     */
    private void startAllActivityBackground() {
        int size = tabFaceLayoutList.size();
        for (int i = size - 1; i >= 0; i--) {
            TabFaceModel model = tabFaceLayoutList.get(i).getModel();
            getLocalActivityManager().startActivity(model.getName(), model.getIntent());
        }
    }

    /**
     * Starts the named embedded activity through the local activity manager and puts its decor
     * view in place of whatever the frame showed.
     */
    public void startViewByActivity(String name, Intent intent) {
        View v = getLocalActivityManager().startActivity(name, intent).getDecorView();
        tabcontent.removeAllViews();
        tabcontent.addView(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When isFujianMobile is false, Back sends the app home and is consumed. When it is true,
        // Back closes the app and is still passed to super.
        if (!MeContants.isFujianMobile) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Tools.switch_home(this);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes the app, then still passes the key to super.
            getUltraApp().closeApp();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unknown ids fall back to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case KICK_DIALOG:
                dialog = DialogUtil.createConformDialogNoCancelBtn(this, StringUtils.getResString(R.string.warning),
                        StringUtils.getResString(R.string.account_elsewhere), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOut();
                            }
                        });
                break;
            case PWD_ERROR:
                dialog = DialogUtil.createConformDialog(this, StringUtils.getResString(R.string.warning),
                        StringUtils.getResString(R.string.password_error_log),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOff();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOff();
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onCaBootTokenAfterTime() {
        // Posted to the UI thread so the toast, activity start and finish run there whichever
        // thread calls this.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showToast(StringUtils.getResString(R.string.expired));
                getUltraApp().closeApp();
                // Clears the stored phone and the last login account so the launch screen starts
                // without them.
                getUltraApp().getConfig().setUserPhone(null);
                com.dalritra.android.me.MeContants.LastLoginAccount = null;

                // 重新启动登录页面
                Intent i = new Intent(ActivityMain2.this, ActivityLaunch.class);
                // NEW_TASK with CLEAR_TASK empties the current task, so the launch screen becomes
                // its only activity before the process exits.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                System.exit(0);
            }
        });
    }

    /**
     * 注销当前用户
     */
    public void logOff() {
        // 发送注销消息,界面停止相关服务
        getHandler().sendEmptyMessage(524289);
        // 暂停服务
        getUltraApp().closeApp();

    }

    /**
     * Same steps as logOff, then finishes and exits the process.
     */
    public void logOut() {
        // 发送注销消息,界面停止相关服务
        getHandler().sendEmptyMessage(524289);
        // 暂停服务
        getUltraApp().closeApp();
        finish();
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoticeUtil.removeWatcher(this);
        // Resets the close state after the notice watcher added in proformCreate is removed.
        getUltraApp().setCloseState(0);
    }

  

    /**
     * checkedId is matched against each model's layoutId; only the first match is shown, and no
     * match leaves the content frame unchanged.
     */
    @Override
    public void onCheckedChanged(MRadioGroup group, int checkedId) {
        for (int i = 0; i < tabFaceLayoutList.size(); i++) {
            TabFaceModel model = tabFaceLayoutList.get(i).getModel();
            int id = model.getLayoutId();
            if (id == checkedId) {
                startViewByActivity(model.getName(), model.getIntent());
                break;
            }
        }
    }

    /**
     * Every tab whose layoutId equals the given id gets the count, not just the first.
     */
    private void setNoticeCount(int layoutId, int count) {
        for (int i = 0; i < tabFaceLayoutList.size(); i++) {
            TabFaceLayout layout = tabFaceLayoutList.get(i);
            int id = layout.getModel().getLayoutId();
            if (id == layoutId) {
                layout.setNoticeCount(count);
            }
        }
    }

 
    @Override
    public void onNoticeReceive(int id, Object data) {
        // The notice id is taken as a tab layoutId; data that is not an Integer is ignored.
        if (data instanceof Integer) {
            int count = (Integer) data;
            // tab通知
            setNoticeCount(id, count);
        }
    }

}
