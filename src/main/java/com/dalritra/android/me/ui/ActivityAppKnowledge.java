/*
 * Shows a grid of the light app sessions whose sort value is "3". The grid is rebuilt by loadData
 * from the session manager's schedule list and full service list, on creation and again whenever
 * the manager reports a service change or a successful load. The refresh gesture and the empty
 * view's reload button only ask the manager for a network reload, so the grid changes when the
 * watcher callback arrives. An item keyed "NOTICE" is taken out of the grid and starts an ad fetch
 * instead; the result is posted through a Handler to fill the banner pager. Clicking an item logs
 * the open to a server on a background thread, then opens the store, a meeting screen, a service
 * chat screen or a native app action.
 */
package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.client.util.ImageDownloader;
import com.dalritra.android.custom.ViewPagerFrameLayout;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.calendar.ScheduleBean;
import com.dalritra.android.me.im.ADBean;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.SelfInfoManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.layout.LoginReloadHelper;
import com.dalritra.android.refreshview.CustomSwipeRefreshLayout;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ListEmptyView;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Knowledge tab: grid of the light apps whose sort is "3".
 */
public class ActivityAppKnowledge extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        AppSessionManager.AppServiceWatcher, TokenManager.CaBootTokenAfterTimeListener,
        CustomSwipeRefreshLayout.OnRefreshListener, SelfInfoManager.OnAdListener {
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter keeps this same Vector by reference, so loadData's clear and refill in place is
     * what the grid shows after notifyDataSetChanged.
     */
    private Vector<Receivable> modelList = new Vector<Receivable>();
    private GridAppServiceAdapter adapter;
    private ListEmptyView listEmptyView;

    private LoginReloadHelper loginReload = new LoginReloadHelper();
    /**
     * The what code of the message sent by onAdSuccess; handleMessage does not check it.
     */
    private static final int GET_INFO_SUCCESS = 0x05;
    private GridView listView;
    private ViewPagerFrameLayout viewPager;
    @Override
    @SuppressLint("NewApi")
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_app_service_gridview);
        TextView title = (TextView) findViewById(R.id.titleBar_title);
        title.setText(StringUtils.getResString(R.string.tab_label_knowledge));
        findViewById(R.id.appstore_btn).setVisibility(View.INVISIBLE);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setRefreshMode(2);
        swipeRefreshLayout.enableTopProgressBar(true);
        swipeRefreshLayout.enableTopRefreshingHead(true);
        swipeRefreshLayout.setmReturnToOriginalTimeout(200);
        swipeRefreshLayout.setmRefreshCompleteTimeout(1000);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (GridView) findViewById(R.id.contactsList);
        viewPager = (ViewPagerFrameLayout) findViewById(io.rong.imkit.R.id.viewpager);
        listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
        // The loadData call at the end of creation replaces this progress with either the empty
        // view or a hidden state.
        listEmptyView.showProgress();
        listEmptyView.setEmptyText(R.string.app_empty_label2);
        listEmptyView.setEmptyImage(R.drawable.pageicon_file);
        listEmptyView.setOnReloadClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grid is emptied and the progress is shown; rows come back only when
                // onServiceLoadSuccess or onServiceChange calls loadData after the network reload.
                modelList.clear();
                adapter.notifyDataSetChanged();
                reloadSessionList();

                listEmptyView.showProgress();
            }
        });
        adapter = new GridAppServiceAdapter(modelList, this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        // Subscribes to onServiceChange and onServiceLoadSuccess, which rebuild the grid;
        // onDestroy removes this watcher.
        getUltraApp().getAppSessionManager().addServiceWatcher(this);
        loginReload.onCreate(this, R.id.login_notice);
        this.getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
        // Called before loadData reads the manager's lists for the first time.
        this.getUltraApp().getAppSessionManager().checkAppListFromNative();
        loadData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCaBootTokenAfterTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(StringUtils.getResString(R.string.expired));
                getUltraApp().closeApp();
                getUltraApp().getConfig().setUserPhone(null);
                MeContants.LastLoginAccount = null;
                Intent i = new Intent(ActivityAppKnowledge.this, ActivityLaunch.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only starts a network load; the grid changes later through the watcher callbacks, not here.
     */
    private void reloadSessionList() {
        getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
    }

    /**
     * Merges the schedule apps and all services, then keeps only LightAppSession entries with sort
     * "3", dropping later duplicates by equals through contains and keeping first-seen order.
     * Example: schedule [A(sort 3)] and services [A, B(sort 1), C(sort 3)] give [A, C].
     */
    private void loadData() {
        modelList.clear();
        modelList.addAll(getUltraApp().getAppSessionManager().getScheduleAppList());
        modelList.addAll(getUltraApp().getAppSessionManager().getAllAppServiceList());

        Vector<Receivable> modelListTemp = new Vector<Receivable>();
        for (Receivable re : modelList) {
            if (re instanceof LightAppSession) {
                if ("3".equals(((LightAppSession) re).getAppSort()) && !modelListTemp.contains(re)) {
                    modelListTemp.add(re);
                }
            }
        }
        modelList.clear();
        modelList.addAll(modelListTemp);
        modelListTemp.clear();
        // Every remaining item passed the instanceof check above, so this cast holds. Only the
        // first NOTICE item is handled, and the break also stops the for-each right after remove,
        // which the fail-fast Vector iterator would otherwise reject on the next step.
        for (Receivable item : modelList) {
            if ("NOTICE".equals(((LightAppSession) item).getAppKey())) {
                // A notice app is shown as the banner pager instead of a grid item
                viewPager.setVisibility(View.VISIBLE);
                // The action's "url" parameter is stored in the shared static for use by the ad
                // fetch started below.
                MeContants.noticeUrl = ((LightAppSession) item).getAppAction().getActionParam("url");
                getUltraApp().getSelfInfoManager().setAdListener(this);
                getUltraApp().getSelfInfoManager().startGetAdContent();
                modelList.remove(item);
                break;
            }
        }
        // If the NOTICE item was the only match, the empty view shows even though the banner is
        // visible.
        if (modelList.size() == 0) {
            listEmptyView.showEmpty();
        } else {
            listEmptyView.hide();
        }
    }

    @Override
    protected void onUltraResume() {
        Log.d(BaseActivity.class.getSimpleName(), "ActivityAppService onResume");
        listView.requestLayout();
        listView.requestFocus();
    }

    /**
     * Returns true only after it starts the component. The package must be among the installed
     * packages and the explicit intent must resolve. For a component inside this app, the activity
     * class must also load through Class.forName. Otherwise it returns false without starting
     * anything.
     */
    private boolean startAppByActivity(String pkg,String activity , Context context){
        boolean started = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        boolean isPresence = false;
        for (int i = 0; i < packageInfoList.size(); i++) {
            PackageInfo pak = (PackageInfo) packageInfoList.get(i);
            if(pak.applicationInfo.packageName.equals(pkg)){
                isPresence = true;
                break;
            }
        }
        if(!isPresence){
            return started;
        }

            ActivityManager systemService = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(pkg, activity));
            if (packageManager.resolveActivity(intent, 0) != null) {
                if (context.getPackageName().equals(pkg)) {
                    try {
                        // The target activity must exist in this package
                        Class.forName(activity);
                    } catch (Exception e) {
                        return started;
                    }
                }
                context.startActivity(intent);
                started = true;
            }
        return started;
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        try {
            final AppSession appService = (AppSession) ((GridView) listView).getAdapter().getItem(arg2);
            this.runOnOtherThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("loginname", getUltraApp().getConfig().getUserLoginName("\u672a\u77e5"));
                    data.put("zh_label", getUltraApp().getConfig().getUserName("\u672a\u77e5"));
                    data.put("packageName", appService.getDestName());
                    data.put("appKey", appService.getAppKey());
                    try {
                        HttpUtil.postMsg(HttpUtil.getData(data), MeContants.meServerUrl2(MeContants.meServerIp + ":" + MeContants.httpServerPort) + "trouble/mobile/loginLog/log.action");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The store item opens the store and nothing else.
            if(appService.getDestName().equals(StringUtils.getResString(R.string.application_store))){
                if(!(startAppByActivity(MeContants.APPSTORE_PKG,"com.lornerex.activity.AppStoreHomeActivity",this))){
                    showToast(StringUtils.getResString(R.string.not_installed_appstore));
                }
                return;
            }
            // Types other than nativeApp and nativeAppWithMsg open either the schedule screens
            // (type schedule) or the service chat screen keyed by appKey. The two native types run
            // the session's action, and any intent it returns is sent through ActivityGetSubToken.
            if (!"nativeApp".equals(appService.getAppType()) && !"nativeAppWithMsg".equals(appService.getAppType())) {
                if ("schedule".equals(appService.getAppType())){
                    appService.cleanBackgroundMsgCount();
                    List<ScheduleBean> TodayMeetingList = MeDbReq.getInstence(this).getTodayMeetingList();
                    List<ScheduleBean> NextDaysMeetingList = MeDbReq.getInstence(this).getWeekMeetingList();
                    List<ScheduleBean> informMeetingList = MeDbReq.getInstence(this).getInformMeetingList();
                    // The meeting list opens if any of today's, this week's or inform meetings
                    // exist; only when all three are null or empty does
                    // ActivityScheduleMeetingRoom open.
                    if ((TodayMeetingList == null || TodayMeetingList.size() == 0) &&
                        (NextDaysMeetingList == null || NextDaysMeetingList.size() == 0) &&
                        (informMeetingList == null || informMeetingList.size() == 0)) {
                        Intent intent = new Intent(this, ActivityScheduleMeetingRoom.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, ActivityMeetingList.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, ActivityServiceIM.class);
                    intent.putExtra("appKey", appService.getAppKey());
                    startActivity(intent);
                }
            } else {
                Intent intent = null;
                intent = getUltraApp().getAppSessionManager().proformAction(appService.getAppAction(), null);
                if (intent != null) {
                    // setClass replaces the intent's target component with ActivityGetSubToken and
                    // keeps the extras that the action put on it.
                    intent.setClass(this, ActivityGetSubToken.class);
                    startActivity(intent);
                }
            }
        } catch (AppActionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies grid cells from the activity's modelList reference, so the count and the items
     * follow each in-place rebuild once the data set change is announced.
     */
    public class GridAppServiceAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Vector<Receivable> modelList;
        private ImageDownloader imageDownlader;
        private Context mContext;
        private Bitmap defaultBg;

        public GridAppServiceAdapter(Vector<Receivable> modelList, Context context) {
            mInflater = LayoutInflater.from(context);
            this.modelList = modelList;
            this.mContext = context;
            // The downloader and defaultBg each decode the same default_app drawable separately.
            imageDownlader = new ImageDownloader(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_app));
            defaultBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_app);
        }

        @Override
        public int getCount() {
            return modelList.size();
        }

        @Override
        public Object getItem(int position) {
            return modelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_appservice3, null);
            }

            Receivable receive = modelList.get(position);
            if (receive != null && receive instanceof AppSession) {
                AppSession model = (AppSession) receive;

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView text1 = (TextView) convertView.findViewById(R.id.tv_name);
                TextView view = (TextView) convertView.findViewById(R.id.newnotice);
                // A session with no icon loaded fetches it from iconPath through the downloader,
                // with defaultBg passed as the fallback image.
                if (model.getIcon() == null) {
                    imageDownlader.download(model.getIconPath(), icon, defaultBg);

                } else {
                    icon.setImageDrawable(model.getIcon());
                }
                text1.setText(model.getDestName());
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When this screen is hosted inside a parent activity, Back returns false here and is not
        // handled by this child.
        if (keyCode == KeyEvent.KEYCODE_BACK &&getParent()!=null) {
           return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removes the watcher, the token listener and the ad listener that were registered during
        // creation and loading, so the managers stop calling back into a destroyed screen.
        getUltraApp().getAppSessionManager().removeServiceWatcher(this);
        getUltraApp().getTokenManager().removeOnCaBootTokenAfterTimeListener(this);
        getUltraApp().getSelfInfoManager().removeAdListener(this);
        loginReload.onDestory();
        super.onDestroy();
    }

    @Override
    public void onServiceChange() {
        loadData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceLoadSuccess() {
        loadData();
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onServiceLoadFailed() {
    }

    public void onFavBtnClick(View v) {
        Intent intent = new Intent(this, ActivityAppMsgFav.class);
        startActivity(intent);
    }

    private void checkUrReadAppMsgAllCount() {
        // A zero unread count is sent to NoticeUtil as -1. The target id comes from the "layoutId"
        // meta-data entry, and nothing is sent when the meta-data or that key is missing.
        if (getMetaData() != null) {
            Integer count = getUltraApp().getAppSessionManager().getAllUnReadMessageCount();
            if (count.intValue() == 0) {
                count = -1;
            }
            int layoutId = getMetaData().getInt("layoutId", -1);
            if (layoutId != -1) {
                NoticeUtil.notice(layoutId, count);
            }
        }
    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadSessionList();
                swipeRefreshLayout.onRefreshingComplete();
            }
        }, 3000);
    }

    /**
     * Built on the thread that creates the activity, so the banner is set up on that thread
     * whichever thread calls onAdSuccess.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewPager.initViewPager(ActivityAppKnowledge.this,(ADBean)msg.obj, ActivityBrowser.class);
            super.handleMessage(msg);
        }
    };
    @Override
    public void onAdSuccess(ADBean info) {
        handler.sendMessage(handler.obtainMessage(GET_INFO_SUCCESS, info));
    }

    @Override
    public void onAdFailure(String message) {

    }

    /**
     * Does the same store launch as the store grid item, but shows a fixed toast text instead of
     * the string resource.
     */
    public void toAppStore(View view) {
        if(!(startAppByActivity(MeContants.APPSTORE_PKG,"com.lornerex.activity.AppStoreHomeActivity",this))){
            showToast("\u672a\u5b89\u88c5appstore");
        }
    }
}
