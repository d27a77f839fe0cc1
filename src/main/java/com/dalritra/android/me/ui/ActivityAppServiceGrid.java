/*
 * Shows the user's light apps as an icon grid, with an optional notice banner pager above it, and
 * opens the matching screen when an icon is tapped. proformCreate finds the views and registers
 * this activity with the app session manager and the token manager. loadData then fills the shared
 * modelList, which GridAppServiceAdapter reads directly. Pull-to-refresh and the empty-view reload
 * button ask the session manager to reload from the network, and its change and load-success
 * callbacks rerun loadData and notifyDataSetChanged. An ad listener started by loadData passes
 * banner data through handler to the pager, and onDestroy removes all three registrations.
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

public class ActivityAppServiceGrid extends BaseActivity  implements AdapterView.OnItemClickListener,
        View.OnClickListener, AppSessionManager.AppServiceWatcher, TokenManager.CaBootTokenAfterTimeListener
        , CustomSwipeRefreshLayout.OnRefreshListener, SelfInfoManager.OnAdListener
{
    private GridAppServiceAdapter adapter;
    private GridView listView;
    private ListEmptyView listEmptyView;
    /**
     * Single list shared by reference with the adapter; loadData rewrites it in place, so the
     * adapter sees each rebuild after notifyDataSetChanged.
     */
    private Vector<Receivable> modelList = new Vector<Receivable>();
    private LoginReloadHelper loginReload = new LoginReloadHelper();
    private ViewPagerFrameLayout viewPager;
    /**
     * The what code used by onAdSuccess; handleMessage does not check it and treats every message
     * as a banner update.
     */
    private static final int GET_INFO_SUCCESS = 5;
    private CustomSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Bound to the looper of the thread that constructs the activity, so onAdSuccess can hand the
     * ad over from any thread and initViewPager runs on that looper's thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj must be an ADBean; onAdSuccess is the only sender shown.
            viewPager.initViewPager(ActivityAppServiceGrid.this, (ADBean) msg.obj, ActivityBrowser.class);


            super.handleMessage(msg);
        }
    };
    @SuppressLint("NewApi")
	@Override
    protected void proformCreate(Bundle savedInstanceState)
    {
        super.proformCreate(savedInstanceState);

        setContentView(R.layout.activity_app_service_gridview);
        TextView title = (TextView) findViewById(R.id.titleBar_title);
        title.setText(StringUtils.getResString(R.string.tab_label_weihu));

        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        // 下拉刷新mode
        swipeRefreshLayout.setRefreshMode(2);
        // 顶部进度条
        swipeRefreshLayout.enableTopProgressBar(true);
        // 设置头部
        swipeRefreshLayout.enableTopRefreshingHead(true);
        // 回滚到顶部时间
        swipeRefreshLayout.setmReturnToOriginalTimeout(200);
        // 刷新完成后显示时间
        swipeRefreshLayout.setmRefreshCompleteTimeout(1000);
        // OnRefreshListener 刷新
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (GridView) findViewById(R.id.contactsList);

        // loadData sets this pager visible only when it finds a NOTICE entry.
        viewPager = (ViewPagerFrameLayout) findViewById(io.rong.imkit.R.id.viewpager);
        listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
        // The progress indicator stays until loadData either shows the empty state or hides this
        // view.
        listEmptyView.showProgress();
        listEmptyView.setEmptyText(R.string.app_empty_label2);
        listEmptyView.setEmptyImage(R.drawable.pageicon_file);
        listEmptyView.setOnReloadClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Clearing first leaves an empty grid under the progress view; rows return through
                // loadData when a watcher callback fires.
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

        // Paired with removeServiceWatcher in onDestroy; from here on, onServiceChange and
        // onServiceLoadSuccess rebuild the grid.
        getUltraApp().getAppSessionManager().addServiceWatcher(this);
        loginReload.onCreate(this, R.id.login_notice);
        getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
        getUltraApp().getAppSessionManager().checkAppListFromNative();
        // Needs viewPager and listEmptyView found above, because loadData may show the pager and
        // always switches the empty view.
        loadData();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCaBootTokenAfterTime() {
        // Posting to the UI thread lets the toast and the activity start run there, whatever
        // thread reports the expiry.
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				   showToast(StringUtils.getResString(R.string.expired));
	               getUltraApp().closeApp();
	               getUltraApp().getConfig().setUserPhone(null);
	               MeContants.LastLoginAccount = null;
	               // With NEW_TASK|CLEAR_TASK, ActivityLaunch starts in a fresh task and every
	               // activity already in the task is dropped, after the stored phone and last
	               // login account are cleared.
	               Intent i = new Intent(ActivityAppServiceGrid.this, ActivityLaunch.class);
	               i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	               startActivity(i);
	               finish();
			}
		});
    }

    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        // A result code of 1 closes this screen, whatever request produced it; other codes are
        // ignored.
        switch (resCode)
        {
            case 1:
            {
                this.finish();
                break;
            }
        }
    }

    private void reloadSessionList()
    {
        // 重新获得Sesssion
        getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
    }

    /**
     * Rebuilds the list in this order: schedule apps, then all app services. Only LightAppSession
     * entries with app sort "2" are kept, once each (schedule apps are in both lists), in their
     * original order.
     */
    private void loadData()
    {
        modelList.clear();
        modelList.addAll(getUltraApp().getAppSessionManager().getScheduleAppList());
        modelList.addAll(getUltraApp().getAppSessionManager().getAllAppServiceList());
        Vector<Receivable> modelListTemp = new Vector<Receivable>();
        for (Receivable re : modelList)
        {
            // contains uses equals, so an entry found in both lists keeps its schedule-list
            // position; e.g. schedule [A] plus all [B, A] gives [A, B].
            if (re instanceof LightAppSession && "2".equals(((LightAppSession) re).getAppSort()) && !modelListTemp.contains(re)) {
                modelListTemp.add(re);
            }
        }
        modelList.clear();
        modelList.addAll(modelListTemp);

        modelListTemp.clear();
        // After the filter every item is a LightAppSession, so the casts below hold; only the
        // first NOTICE entry is handled.
        for (Receivable item : modelList)
        {
            if (!"NOTICE".equals((((LightAppSession) item).getAppKey()))) continue;
            viewPager.setVisibility(View.VISIBLE);
            // The NOTICE action's url parameter is stored globally for the banner, and the ad
            // request answers through onAdSuccess or onAdFailure.
            MeContants.noticeUrl = ((LightAppSession) item).getAppAction().getActionParam("url");
            getUltraApp().getSelfInfoManager().setAdListener(this);
            getUltraApp().getSelfInfoManager().startGetAdContent();
            // break follows the removal at once, so the for-each never advances past the changed
            // list; the notice entry then appears as the banner, not as a grid icon.
            modelList.remove(item);
            break;
        }
        // Counted after the notice entry is removed, so a list holding only NOTICE shows the empty
        // state while the banner is visible.
        if (modelList.size() == 0)
        {
            listEmptyView.showEmpty();
        }
        else
        {
            listEmptyView.hide();
        }
    }

    @Override
    protected void onUltraResume()
    {
        Log.d("BaseActivity", "ActivityAppService onResume");
        listView.requestLayout();
        listView.requestFocus();
    }
    /**
     * Returns true only once the activity has been started; false when pkg is not installed, the
     * component does not resolve, or, for this app's own package, the class name cannot be loaded.
     */
    private boolean startAppByActivity(final String pkg,final String activity, final Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        boolean isPresence=false;
        // Linear scan of every installed package, comparing package names.
        for (int i = 0; i < packageInfoList.size(); i++) {  
            PackageInfo pak = packageInfoList.get(i);  
            if (pak.applicationInfo.packageName.equals(pkg)) {  
            	isPresence=true;
                break;
            }  
        }  
        if(isPresence){
        	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			Intent intent = new Intent();  
	        // NEW_TASK lets the start work even when the given context is not an activity.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        intent.setComponent(new ComponentName(pkg, activity));  
	        if(packageManager.resolveActivity(intent, 0) == null)  {
	            return false;  
	        } else {  
	            // For this app's own package the class is also loaded by name; any exception there
	            // turns into false.
	            if (context.getPackageName().equals(pkg)) {  
	                try {  
	                    Class.forName(activity);  
	                } catch (Exception e) {  
	                    return false;  
	                }  
	            }  
	            context.startActivity(intent);  
	            return true;  
	        }  
        }else{
        	return false;
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {

            // getItem returns a Receivable; the cast assumes each grid item is an AppSession.
            final AppSession appService = (AppSession) listView.getAdapter().getItem(position);
            // The launch log is posted off the UI thread and its failures are only printed, so the
            // navigation below goes ahead whatever the post does.
            runOnOtherThread(new Runnable()
            {
                @Override
                public void run()
                {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("loginname", getUltraApp().getConfig().getUserLoginName("未知"));
                    data.put("zh_label", getUltraApp().getConfig().getUserName("未知"));
                    data.put("packageName", appService.getDestName());
                    data.put("appKey", appService.getAppKey());
                    try
                    {
                        HttpUtil.postMsg(HttpUtil.getData(data),
                                MeContants.meServerUrl2(MeContants.meServerIp + ":" + MeContants.httpServerPort) + "trouble/mobile/loginLog/log.action");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The app store entry is recognised by its display name matching a string resource; a
            // failed launch shows a toast, and this branch never falls through to the type checks.
            if (appService.getDestName().equals(StringUtils.getResString(R.string.application_store)))
            {
            	if(!startAppByActivity(MeContants.APPSTORE_PKG, "com.lornerex.activity.AppStoreHomeActivity", this)){
            		showToast(StringUtils.getResString(R.string.not_installed_appstore));
            	}
            	return;
            }
            if ("nativeApp".equals(appService.getAppType()) || "nativeAppWithMsg".equals(appService.getAppType()))
            {
                // proformAction may throw AppActionException, caught below; a null intent means
                // nothing is opened.
                Intent intent = getUltraApp().getAppSessionManager().proformAction(appService.getAppAction(), null);
                if (intent != null)
                {
                    // setClass replaces only the target component with ActivityGetSubToken,
                    // keeping whatever data and extras proformAction put in the intent.
                    intent.setClass(this, ActivityGetSubToken.class);
                    startActivity(intent);
                }
            }
            else if ("schedule".equals(appService.getAppType()))
            {
                appService.cleanBackgroundMsgCount();
                List<ScheduleBean> TodayMeetingList = MeDbReq.getInstence(this).getTodayMeetingList();
                List<ScheduleBean> NextDaysMeetingList = MeDbReq.getInstence(this).getWeekMeetingList();
                List<ScheduleBean> informMeetingList = MeDbReq.getInstence(this).getInformMeetingList();
                // The meeting list opens when any of today's, this week's or inform lists is
                // non-empty, a null list counting as empty; with all three empty the meeting room
                // screen opens instead.
                if (((TodayMeetingList != null && TodayMeetingList.size() != 0) || (NextDaysMeetingList != null && NextDaysMeetingList.size() != 0) || (informMeetingList != null && informMeetingList.size() != 0)))
                {
                    Intent intent = new Intent(this, ActivityMeetingList.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(this, ActivityScheduleMeetingRoom.class);
                    startActivity(intent);
                }
            }
            else
            {
                // Every other app type opens the message screen keyed by appKey.
                Intent intent = new Intent(this, ActivityServiceIM.class);
                intent.putExtra("appKey", appService.getAppKey());
                startActivity(intent);
            }

        }
        catch (AppActionException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Inside a parent activity, returning false leaves back handling to the parent instead
            // of closing this child.
            if (getParent() != null)
            {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registrations made in proformCreate and loadData, so the managers stop
        // calling into this activity.
        getUltraApp().getAppSessionManager().removeServiceWatcher(this);
        getUltraApp().getTokenManager().removeOnCaBootTokenAfterTimeListener(this);
        getUltraApp().getSelfInfoManager().removeAdListener(this);
        loginReload.onDestory();
        super.onDestroy();
    }

    @Override
    public void onServiceChange()
    {
        loadData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceLoadSuccess()
    {
        loadData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceLoadFailed()
    {

    }

    /**
     * Reads the activity's modelList by reference and never copies it, so every change needs
     * notifyDataSetChanged on the UI thread.
     */
    public class GridAppServiceAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Context mContext;
        private Vector<Receivable> modelList;
        private ImageDownloader imageDownlader;
        private Bitmap defaultBg;

        public GridAppServiceAdapter(Vector<Receivable> modelList, Context context)
        {
            this.mInflater = LayoutInflater.from(context);
            this.modelList = modelList;
            this.mContext = context;
            // The downloader and defaultBg each decode default_app separately; defaultBg is the
            // placeholder passed to every download call.
            imageDownlader = new ImageDownloader(mContext,
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_app));
            defaultBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_app);
        }

        @Override
        public int getCount()
        {
            return modelList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return modelList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views are reused as they are; an item that is not an AppSession leaves the
            // recycled icon and name unchanged.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.list_appservice3, null);
            }

            Receivable receive = modelList.get(position);
            if (receive != null && receive instanceof AppSession)
            {
                AppSession model = (AppSession) receive;
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView text1 = (TextView) convertView.findViewById(R.id.tv_name);
                TextView view = (TextView) convertView.findViewById(R.id.newnotice);
                // A session without a ready drawable has its icon fetched from getIconPath, with
                // defaultBg shown meanwhile.
                if (model.getIcon() == null)
                {
                    imageDownlader.download(model.getIconPath(), icon, defaultBg);
                }
                else
                {
                    icon.setImageDrawable(model.getIcon());
                }
                text1.setText(model.getDestName());
            }

            return convertView;
        }
    }

    public void onFavBtnClick(View v){
        Intent intent = new Intent(this, ActivityAppMsgFav.class);
        startActivity(intent);
    }

    /**
     * Pushes the unread total to the layout named by the activity's layoutId metadata; zero is
     * sent as -1, e.g. 0 unread gives notice(layoutId, -1) and 4 gives 4. Without metadata or a
     * layoutId nothing is sent.
     */
    private void checkUrReadAppMsgAllCount(){
        if(this.getMetaData() != null){
            Integer count = this.getUltraApp().getAppSessionManager().getAllUnReadMessageCount();
            if (count == 0) {
            	count=-1;
			}
            int layoutId = this.getMetaData().getInt("layoutId", -1);
            if(layoutId!=-1){
                NoticeUtil.notice(layoutId, count);
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // 刷新逻辑
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 数据请求
                reloadSessionList();
                swipeRefreshLayout.onRefreshingComplete();
            }
        }, 3000);
    }

    @Override
    public void onAdSuccess(ADBean info)
    {
        // Hands the ad to handler, whose handleMessage sets up the pager.
        handler.sendMessage(handler.obtainMessage(GET_INFO_SUCCESS, info));
    }

    @Override
    public void onAdFailure(String message)
    {

    }

    public void toAppStore(View view){
    	// Same launch as the app store branch of onItemClick, but with a literal toast text.
    	if(!startAppByActivity(MeContants.APPSTORE_PKG, "com.lornerex.activity.AppStoreHomeActivity", this)){
    		showToast("未安装appstore");
    	}
    }
}
