/*
 * Runs an app store home screen that lists store apps, shows a gallery pager and badges the number
 * of available updates. On creation it records every installed package as an appId/appVersion map,
 * binds views and listeners, and connects through MeOpenApiManager. Network loading waits for
 * onServiceConnected: only a non-empty IP sets AppConfigs.URL_PATH and starts the gallery,
 * first-page and update-list requests. Worker runnables post results to the main-thread handler by
 * message code, which merges them into olist, matches them against installed versions with
 * FileUtil.matchVersion and refreshes the adapter. Follow callbacks, ratings returned from the
 * detail screen and package broadcasts all edit olist entries in place.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.adapter.AppStoreHomeAdapter;
import com.lornerex.domain.HomeObject;
import com.lornerex.refresh.PullToRefreshBase;
import com.lornerex.refresh.PullToRefreshListView;
import com.lornerex.service.HListServiceImp;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FileUtil;
import com.lornerex.util.FollowLightAppManager;
import com.lornerex.view.ViewPagerFrameLayout;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalritra.android.appstore.openapi.client.MeOpenApiManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//应用商店主界面
public class AppStoreHomeActivity extends Activity implements View.OnClickListener, FollowLightAppManager.FollowListener,
        FollowLightAppManager.getUpdateListListener, MeOpenApiManager.BindConntect {
    private static final String Tag = AppStoreHomeActivity.class.getSimpleName();

    private ImageView back;
    private LinearLayout installed, update, category, load;
    private ViewPagerFrameLayout viewPagerFrameLayout;
    /**
     * Service object called from the worker threads for both gallery and paged list requests.
     */
    private HListServiceImp imp = new HListServiceImp();
    private PullToRefreshListView pullToRefreshView;
    private ListView lv_allapp;
    private AppStoreHomeAdapter adapter;
    /**
     * Backing list shared with the adapter; it is only changed on the main thread (handler cases
     * and callbacks), and item clicks read it by the position passed to onItemClick.
     */
    private List<HomeObject> olist;
    /**
     * Next page to request: the first request uses 1, case 2 sets it to 2, and each successful
     * extra page (case 3) adds one, so a failed page is requested again on the next pull.
     */
    private int pageNum = 1;
    private TextView num;
    private List<PackageInfo> packageInfoList;
    /**
     * One map per installed package with keys appId and appVersion; passed to the installed and
     * update screens and to the update-list request.
     */
    private ArrayList<HashMap<String, String>> listMap;
    /**
     * Reused in the construction loop, so afterwards it only holds the map of the last installed
     * package.
     */
    private HashMap<String, String> updatemap;
    private ProgressBar loadingBar;
    private FollowLightAppManager followLightAppManager;
    private UpdateInstallReceiver updateReceiver;
    /**
     * Starts as the no-connection text and is overwritten by each list request with the response's
     * "message" entry; shown only when the first page fails (case 10).
     */
    private String message = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_home);
        message = getResources().getString(R.string.netNoConnection);
        initImageLoader(this);

        // Connecting here leads to onServiceConnected, which is where all data loading starts.
        MeOpenApiManager meOpenApiManager = DownLoadManger.getInstance(this).getMeOpenApiManager();
        meOpenApiManager.getInstance(this);
        meOpenApiManager.setOnBindConntectListener(this);
        meOpenApiManager.conntect(this);
        olist = new ArrayList<HomeObject>();
        // 获取应用信息
        packageInfoList = getPackageManager().getInstalledPackages(0);
        // appId,应用的ID;appVersion:应用的版本号
        listMap = new ArrayList<HashMap<String, String>>();
        // versionCode is stored as text, e.g. versionCode 42 becomes "42", so every value in the
        // maps is a String.
        for (int i = 0; i < packageInfoList.size(); i++) {
            updatemap = new HashMap<String, String>();
            updatemap.put("appId", packageInfoList.get(i).packageName);
            updatemap.put("appVersion", packageInfoList.get(i).versionCode + "");
            listMap.add(updatemap);

        }
        for (HashMap<String, String> map : listMap) {
            Log.i(Tag, map.get("appId") + "::::" + map.get("appVersion"));

        }

        // Views must be found before setListeners attaches to them, and getData must set
        // followLightAppManager before the handler builds an adapter with it or onServiceConnected
        // uses it.
        findViewbyId();
        setListeners();
        getData();
        regeisterReceiver();
    }

    private void setListeners() {
        installed.setOnClickListener(this);
        update.setOnClickListener(this);
        category.setOnClickListener(this);
        load.setOnClickListener(this);
        // The clicked HomeObject is sent serialized under "app" inside the "theApp" bundle;
        // request code 1 leads back to onActivityResult with an updated rating.
        lv_allapp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent intent = new Intent(AppStoreHomeActivity.this, AppDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("app", (Serializable) olist.get(arg2));
                intent.putExtra("theApp", bundle);
                startActivityForResult(intent, 1);
            }
        });
        // Pulling down only ends the refresh animation without reloading; pulling up fetches the
        // next page on a new thread.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                pullToRefreshView.onRefreshComplete();
            }
            @Override
            public void onPullUpToRefresh() {
                // 加载下一页
                new Thread(listViewPagerun).start();
            }
        });
    }

    /**
     * Only registers this activity as follow and update-list listener; nothing is fetched here.
     */
    private void getData() {
        followLightAppManager = DownLoadManger.getInstance(this).getFollowLightAppManager();
        followLightAppManager.setFollowListener(this);
        followLightAppManager.setGetUpdateListListenerList(this);
    }

    private void findViewbyId() {
        back = (ImageView) findViewById(R.id.back);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        viewPagerFrameLayout = (ViewPagerFrameLayout) findViewById(R.id.viewPagerFrameLayout);
        /** ViewPager高度的自适应 **/
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The pager is sized to 40% of the screen width, e.g. a width of 720 gives a height of
        // 288.
        int width = wm.getDefaultDisplay().getWidth();
        android.view.ViewGroup.LayoutParams params = viewPagerFrameLayout.getLayoutParams();
        params.height = (int) (width * 0.4);
        installed = (LinearLayout) findViewById(R.id.installed);
        update = (LinearLayout) findViewById(R.id.update);
        num = (TextView) findViewById(R.id.updatenum);
        category = (LinearLayout) findViewById(R.id.category);
        load = (LinearLayout) findViewById(R.id.load);
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.lv_allapp);
        lv_allapp = pullToRefreshView.getRefreshableView();
        // The back button gets its click listener here rather than in setListeners.
        back.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.installed) {/** 已安装应用 **/
            Intent intent = new Intent(this, InstallCompleteActivity.class);
            // The installed screen receives listMap as a serializable extra; the update screen
            // below gets the same list under the same key as a parcelable list inside a Bundle.
            intent.putExtra("listmap", listMap);
            startActivity(intent);
        } else if (id == R.id.update) {/** 应用更新 **/
            Intent intent2 = new Intent(this, UpdateAllApkAcitivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("listmap", (ArrayList) listMap);
            intent2.putExtras(bundle);
            startActivity(intent2);
        } else if (id == R.id.category) {/** 应用分类 **/
            Intent intent3 = new Intent(this, CategoryAcitivity.class);
            startActivity(intent3);
        } else if (id == R.id.load) {/** 下载管理器 **/
            Intent intent4 = new Intent(this, DownLoadManagerActivity.class);
            startActivity(intent4);
        }
    }

    /** 关注应用回调接口 **/
    @Override
    public void FollowChange(boolean result, String appId, String followStatus, String oldFollowStatus) {
        // On success the new followStatus is applied; on failure the item reverts to
        // oldFollowStatus. A status of "1" maps to 17, anything else to 16, and only the first
        // item with a matching appId is changed.
        int followState;
        if (result) {
            for (int i = 0; i < olist.size(); i++) {
                if (olist.get(i).getAppId().equals(appId)) {
                    followState = followStatus.equals("1") ? 17
                            : 16;
                    olist.get(i).setIsWhat(followState);
                    break;
                }
            }
        } else {
            for (int i = 0; i < olist.size(); i++) {
                if (olist.get(i).getAppId().equals(appId)) {
                    followState = oldFollowStatus.equals("1") ? 17
                            : 16;
                    olist.get(i).setIsWhat(followState);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** 关注应用回调接口 **/
    @Override
    public void FollowStart(String appId) {
        // State 18 is set when a follow request starts and is replaced by 16 or 17 when
        // FollowChange reports the outcome.
        for (int i = 0; i < olist.size(); i++) {
            if (olist.get(i).getAppId().equals(appId)) {
                olist.get(i).setIsWhat(18);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there; worker threads post here instead of
     * touching views or olist directly.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Case 1 carries the gallery list, which fills the pager after installed
                    // versions are matched.
                    List<HomeObject> gllist = (List<HomeObject>) msg.obj;
                    // 获得已安装应用版本号、包名
                    FileUtil.matchVersion(getApplicationContext(), gllist, packageInfoList);
                    viewPagerFrameLayout.initViewPager(AppStoreHomeActivity.this, gllist);
                    break;
                case 2:
                    // Case 2 is the first page: it builds a fresh adapter, hides the loading bar
                    // and sets the next page to 2.
                    olist.addAll((List<HomeObject>) msg.obj);
                    // 获得已安装应用版本号、包名
                    FileUtil.matchVersion(getApplicationContext(), olist, packageInfoList);
                    adapter = new AppStoreHomeAdapter(AppStoreHomeActivity.this, olist, followLightAppManager);
                    lv_allapp.setAdapter(adapter);
                    loadingBar.setVisibility(View.GONE);
                    pageNum = 2;// 第一页已加载，下次从第二页请求
                    pullToRefreshView.onRefreshComplete();
                    break;
                // Case 3 appends a later page; an adapter is created here if none exists yet,
                // otherwise the existing one is refreshed.
                case 3:
                    List<HomeObject> olistTmp = (List<HomeObject>) msg.obj;
                    olist.addAll(olistTmp);
                    // 获得已安装应用版本号、包名
                    FileUtil.matchVersion(getApplicationContext(), olist, packageInfoList);
                    pullToRefreshView.onRefreshComplete();
                    if (adapter == null) {
                        adapter = new AppStoreHomeAdapter(AppStoreHomeActivity.this, olist, followLightAppManager);
                        lv_allapp.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    pageNum++;
                    break;
                // Cases 9 (gallery failed) and 11 (next page failed) only stop the refresh
                // animation; case 10 (first page failed) also hides the loading bar and shows the
                // message.
                case 9:
                    pullToRefreshView.onRefreshComplete();
                    break;
                case 10:
                    loadingBar.setVisibility(View.GONE);
                    pullToRefreshView.onRefreshComplete();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    pullToRefreshView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Requests a page of 10 items using the current pageNum, which is still 1 when this runs from
     * onServiceConnected.
     */
    private Runnable listViewFirstPagerun = new Runnable() {
        public void run() {
            Map<String, Object> map = imp.getList(getApplicationContext(), pageNum, 10);
            List<HomeObject> olistTmp = (List<HomeObject>) map.get("list");
            message = (String) map.get("message");
            if (olistTmp != null) {
                android.os.Message msg = handler.obtainMessage(2, olistTmp);
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(10);
            }
        };
    };
    /**
     * Uses whatever pageNum holds when the thread runs; the value only advances after case 3 is
     * handled on the main thread.
     */
    private Runnable listViewPagerun = new Runnable() {
        public void run() {
            Map<String, Object> map = imp.getList(getApplicationContext(), pageNum, 10);
            List<HomeObject> olistTmp = (List<HomeObject>) map.get("list");
            message = (String) map.get("message");
            if (olistTmp != null) {
                android.os.Message msg = handler.obtainMessage(3, olistTmp);
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(11);
            }
        };
    };
    /**
     * Fetches the gallery items; a null result is reported as code 9.
     */
    private Runnable galleryrun = new Runnable() {
        public void run() {
            // 获取轮询数据
            List<HomeObject> gllist = imp.getGalleryList(getApplicationContext());
            if (gllist != null) {
                android.os.Message msg = handler.obtainMessage(1, gllist);
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(9);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The adapter's own receivers exist only once an adapter was built, hence the null check.
        if (adapter != null) {
            adapter.unRegisterReceiver();
            adapter.unRegisterFollowReceiver();
        }
        unRegisterReceiver();
        viewPagerFrameLayout.onStop();
        followLightAppManager.removeFollowListener(this);
        followLightAppManager.removeGetUpdateListListener(this);
        MeOpenApiManager meOpenApiManager = DownLoadManger.getInstance(this).getMeOpenApiManager();
        meOpenApiManager.disconnect();
        super.onDestroy();
    }

    /**
     * Three loader threads at priority NORM_PRIORITY - 2 (that is 3), LIFO order so the most
     * recently requested images load first, MD5-based disk cache file names, and only one cached
     * size per image in memory.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(3).discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /** start 关注更新列表模块回调 **/
    @Override
    public void getUpdateListSuccess(ArrayList<HomeObject> list) {
        // The badge shows the update count, e.g. 3 updates show "3"; an empty list hides it.
        num.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
        num.setText(list.size() + "");
    }

    @Override
    public void getUpdateListfail() {
        num.setVisibility(View.GONE);
    }

    /** end **/
    /** 接收返回值 **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from the detail screen is handled; Integer.valueOf throws
        // NumberFormatException if averageScore is not an integer string, and only the first item
        // with a matching id is changed.
        if (resultCode == 1) {
            String averageScore = data.getStringExtra("averageScore");
            String id = data.getStringExtra("id");
            System.out.println("averageScore:" + averageScore);
            System.out.println("id:" + id);

            for (int i = 0; i < olist.size(); i++) {
                if (olist.get(i).getAppId().equals(id)) {
                    olist.get(i).setRating(Integer.valueOf(averageScore));
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** start MeOpenApi框架回调 **/
    @Override
    public void onServiceConnected(String phoneNuber) {
        // Without a usable IP nothing is requested and the screen closes.
        String IP = DownLoadManger.getInstance(this).getMeOpenApiManager().getUltraMeIp();
        if (IP == null || IP.equals("")) {
            Toast.makeText(this, R.string.getIpFail, 2000).show();
            finish();
            Log.i("qch", "获取IP地址失败,关闭此类，adapter为空");
        } else {
            AppConfigs.URL_PATH = "http://" + IP + AppConfigs.URL_PORT;
            Log.i("dz", "IP = " + AppConfigs.URL_PATH);
            new Thread(galleryrun).start();// ViewPager(轮询)请求
            new Thread(listViewFirstPagerun).start();// ListView第一页请求
            followLightAppManager.getUpdateList(this, listMap); // 请求应用是否有更新
        }

    }

    public void regeisterReceiver() {
        IntentFilter inf = new IntentFilter();
        // Package broadcasts carry package: data URIs, so the filter needs this scheme for the
        // added and removed actions to match.
        inf.addDataScheme("package");
        inf.addAction(Intent.ACTION_PACKAGE_ADDED);
        inf.addAction(Intent.ACTION_PACKAGE_REMOVED);
        inf.addAction(Intent.ACTION_PACKAGE_INSTALL);
        updateReceiver = new UpdateInstallReceiver();
        registerReceiver(updateReceiver, inf);
    }

    public void unRegisterReceiver() {
        unregisterReceiver(updateReceiver);
    }

    /**
     * On any matching package broadcast, reloads the installed package list and re-matches olist
     * so install state shown in the list follows the device; it does nothing until an adapter
     * exists, and listMap is not rebuilt.
     */
    public class UpdateInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(Tag, "接收到广播，已安装！");
            if (adapter != null) {
                packageInfoList = getPackageManager().getInstalledPackages(0);
                FileUtil.matchVersion(getApplicationContext(), olist, packageInfoList);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
