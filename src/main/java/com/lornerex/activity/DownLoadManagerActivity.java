/*
 * Shows the stored download tasks and, when opened with an app in its intent, queues a new
 * download for that app. initView gets the shared thread manager and notification manager from
 * DownLoadManger and loads the list from the database. initDebug then checks the database and
 * storage before adding the task to all three and reloading the list. Thread callbacks copy size,
 * type and range onto the matching item in list, and an 800 ms timer plus the Handler redraw the
 * adapter on the main thread. A package-change receiver rebuilds the adapter, and onDestroy
 * unregisters it, stops the timer and detaches the listener.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.Interface.DownloadInterface;
import com.lornerex.R;
import com.lornerex.adapter.DownLoadManagerAdapter;
import com.lornerex.bean.DownloadBean;
import com.lornerex.bean.FileBean;
import com.lornerex.db.DBReq;
import com.lornerex.domain.HomeObject;
import com.lornerex.service.HListServiceImp;
import com.lornerex.thread.DownLoadThreadManger;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.AppConstants;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.DownloadNotitySimpleManager;
import com.lornerex.util.FileUtil;
import com.lornerex.util.ToastUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownLoadManagerActivity extends Activity implements View.OnClickListener,
        DownloadInterface.OnDownloadListener {
    private static final String tag = DownLoadManagerActivity.class.getSimpleName();
    private TextView tvTitle;
    private ListView listView;
    private ImageView backImg;
    private DownLoadManagerAdapter downLoadAdapter;
    private DownLoadThreadManger downLoadThreadManger;// 下载类实现
    private DownLoadManger downLoadManger;// 自主封装下载类
    private DownloadNotitySimpleManager downloadNotityManager;// 通知类
    /**
     * Backing data of the adapter, reloaded from the database. Download callbacks change its items
     * in place, so a plain notifyDataSetChanged is enough to show progress.
     */
    private ArrayList<DownloadBean> list;
    /**
     * Message code for a redraw only. The handler also reacts to codes 2 and 3, and the handler is
     * passed to the adapter.
     */
    private final int REFLASHLISTVIEW = 9;// 刷新列表的消息
    private Timer timer;
    private UpdateInstallReceiver updateReceiver;// 广播接受者，接收安装成功后的广播
    /**
     * Set only on the update path (updataFlag true), while homeObj is set only on the install
     * path, so at most one of the two is filled per launch.
     */
    private HomeObject  detailInfo; // update
    private HomeObject homeObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs before TimerReflash so the adapter exists before the first tick at 500 ms
        // calls notifyDataSetChanged on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        initView();
        TimerReflash();
        regeisterReceiver();
    }

    /**
     * 注册安装广播
     */
    public void regeisterReceiver() {
        IntentFilter inf = new IntentFilter();
        // Package broadcasts carry a package: data URI, and a filter with no data scheme matches
        // only intents without data, so without this scheme none of the three actions would be
        // delivered.
        inf.addDataScheme("package");
        inf.addAction(Intent.ACTION_PACKAGE_ADDED);
        inf.addAction(Intent.ACTION_PACKAGE_REMOVED);
        inf.addAction(Intent.ACTION_PACKAGE_INSTALL);
        updateReceiver = new UpdateInstallReceiver();
        registerReceiver(updateReceiver, inf);
    }

    /**
     * 取消安装广播
     */
    public void unRegisterReceiver() {
        // Must match the registration in onCreate; calling it without a registered receiver
        // throws.
        unregisterReceiver(updateReceiver);
    }

    private void TimerReflash() {
        // The Timer runs on its own thread, which may not touch views, so each tick only posts
        // REFLASHLISTVIEW to the main-thread handler.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(REFLASHLISTVIEW);
            }
        };
        // First tick after 500 ms, then one every 800 ms until onDestroy cancels the timer.
        timer.schedule(task, 500, 800);
    }

    private DownloadBean initDebugDownloadBean() {
        // Builds the task for the install path from homeObj, which must be non-null. For an app
        // named "Chat" the file name is "Chat.apk" and the save path is SDCARDPATH +
        // "Chat.apk.tmp".
        DownloadBean db = new DownloadBean();
        db.setDownLoadType(1);
        String fileName = homeObj.getName();
        FileBean fileb = new FileBean();
        fileb.setFileName(fileName + ".apk");
        fileb.setFileID(homeObj.getAppId());
        fileb.setFileIconUrl(AppConfigs.URL_PATH + homeObj.getImgPath());
        db.setFileBean(fileb);
        // 已是完整地址则直接使用，否则拼接服务器地址
        String downLoadUrl = null;
        if (homeObj.getAppPackagePath().contains(":")){
            downLoadUrl=homeObj.getAppPackagePath();
        }else{
            downLoadUrl = AppConfigs.URL_PATH + homeObj.getAppPackagePath();
        }
        db.setUrl(downLoadUrl);
        Log.i(tag, "地址..." + downLoadUrl);
        db.setSavePath(AppConstants.SDCARDPATH + fileb.getFileName() + ".tmp");
        return db;
    }
    /**
     * Like the install path, this one uses a full address as is and otherwise prefixes the server address.
     */
    private DownloadBean initUpdataDebugDownloadBean() {
        // Reads detailInfo, so it is reached only after initView has checked that detailInfo is
        // non-null on the update path.
        DownloadBean db = new DownloadBean();
        db.setDownLoadType(1);
        String fileName = detailInfo.getName();
        FileBean fileb = new FileBean();
        fileb.setFileName(fileName + ".apk");
        fileb.setFileID(detailInfo.getAppId());
        fileb.setFileIconUrl(AppConfigs.URL_PATH + detailInfo.getImgPath());
        db.setFileBean(fileb);
        String downLoadUrl = detailInfo.getAppPackagePath().contains(":") ? detailInfo.getAppPackagePath() : AppConfigs.URL_PATH + detailInfo.getAppPackagePath();
        db.setUrl(downLoadUrl);
        db.setSavePath(AppConstants.SDCARDPATH + fileb.getFileName() + ".tmp");
        return db;
    }

    private void initDebug(boolean updataFlag) {
        // Without a usable SD card the only result is a toast, and nothing is queued or stored.
        if (!FileUtil.IsCanUseSdCard()) {
            Toast.makeText(this, R.string.sdInvalid, Toast.LENGTH_SHORT).show();
        } else {

            DownloadBean db=null;
            if (updataFlag){
               db = initUpdataDebugDownloadBean();
                }else{
              db = initDebugDownloadBean();
                }

            // Checked by URL and app id before the URL-only branch below can delete rows, so it
            // reflects the database as it was on entry.
            boolean dbIsExistDb= DBReq.getInstence(this).CheckScheduleExist(db.getUrl(), db.getFileBean().getFileID());
            // A task with this URL that is stored and still has its file is already queued, so the
            // method stops. A stored row without a file is stale and is dropped, so the task can
            // be added again.
            if(DBReq.getInstence(this).CheckScheduleExist(db.getUrl())){
                Log.e("dz", "在数据库里");
                db.setDownLoadType(DBReq.getInstence(this).getDownloadTypeByURL(db.getUrl()));
                if(downLoadManger.scanFileExist(db)){
                    Log.e("dz", "在sd卡里");
                    Toast.makeText(this, R.string.downloadQueue, Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    Log.e("dz", " 在数据库里,不在sd卡里");
                    DBReq.getInstence(this).delectDownloadMission(db);
                }
            }else{
                // With no row for this URL, any leftover file is deleted so the download starts
                // from zero.
                Log.e("dz", " 不在数据库里,清理sd卡");
                downLoadManger.delectFile(db);
            }
            // A row with the same app id but another URL is an older version. It is removed so the
            // new task replaces it.
            if (dbIsExistDb){
                Log.e(tag,"数据库中存在之前的旧版本，删除，用新版本代替");
                DBReq.getInstence(this).delectDownloadBeanByAppId(db);
            }else{
                Log.e(tag,"updataFlag:"+updataFlag);
                Log.e(tag,"dbIsExistDb:"+dbIsExistDb);
            }

            // The task is registered with the database, the download threads and the notifications
            // in turn. The list is then reread from the database so the new row shows.
            DBReq.getInstence(this).addDownloadMission(db);
            downLoadThreadManger.addDownLoadMission(db);
            downloadNotityManager.addNotityMission(db);
            list = DBReq.getInstence(this).getStoreDownloadBean();
            downLoadAdapter.setData(list);
            downLoadAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.installList);
        backImg = (ImageView) findViewById(R.id.back_img);
        tvTitle.setText(getString(R.string.downloadmanager));
        if (FileUtil.IsCanUseSdCard()) {
            // Makes sure the download directory exists before any save path under it is used.
            FileUtil.creatFile(AppConstants.SDCARDPATH);
        } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.sd_NoHave));
        }
        downLoadManger = DownLoadManger.getInstance(this);
        downLoadThreadManger = downLoadManger.getDownLoadThreadManger();
        // The activity becomes the thread manager's listener, and onDestroy must remove it again.
        downLoadThreadManger.setOnDownloadListener(this);
        downloadNotityManager = downLoadManger.getDownloadNotitySimpleManager();
        list = DBReq.getInstence(this).getStoreDownloadBean();

        // The adapter gets the handler and the storage path, so it can post messages back to this
        // activity.
        downLoadAdapter = new DownLoadManagerAdapter(this, downLoadManger, AppConstants.SDCARDPATH, handler);
        downLoadAdapter.setData(list);
        listView.setAdapter(downLoadAdapter);
        backImg.setOnClickListener(this);

		/*
         * 获取跳转过来传过来的参数
		 */
        Intent intent = getIntent();
        // The intent carries a bundle "theApp" holding a HomeObject under "app". The boolean
        // "updataFlag" picks the update or install path. All managers above are set before this
        // point because initDebug uses them.
        Bundle bundle = intent.getBundleExtra("theApp");
        boolean flag = intent.getBooleanExtra("updataFlag",false);
        if (bundle != null) {
            if (flag) {
                detailInfo =(HomeObject) bundle.get("app");
                if (detailInfo != null) {
                    initDebug(flag);
                }
            } else {
                homeObj = (HomeObject) bundle.get("app");
                if (homeObj != null) {
                    initDebug(flag);
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        // Stops the ticks, which would otherwise keep posting redraws after the activity is gone.
        timer.cancel();
        if (!DownLoadManger.checkDownloadingExist(list)) {// 如果没有下载任务则停止服务,否则跳转的时候又重新初始化服务
            downLoadManger.destory();
        }
        downLoadThreadManger.removeDownloadListener(this);
        super.onDestroy();
    }

    // ***************************************************************
    // 下载监听
    // ***************************************************************
    private DownloadBean getCurrentDownloadBean(DownloadBean tmpDownloadBean) {
        // Linear search using the URL as the key. It returns the first match, or null when the
        // task is not in the displayed list.
        DownloadBean db = null;
        for (int i = 0; i < list.size(); i++) {
            db = list.get(i);
            if (db.getUrl().equals(tmpDownloadBean.getUrl())) {
                return db;
            }
        }
        return null;
    }

    private void setCurrentDownloadBeanData(DownloadBean tmpDownloadBean) {
        // A callback for a task missing from list changes nothing. A matched item is changed in
        // place and redrawn on the next timer tick.
        DownloadBean db = getCurrentDownloadBean(tmpDownloadBean);
        if (db != null) {
            db.setFileSize(tmpDownloadBean.getFileSize());
            db.setDownLoadType(tmpDownloadBean.getDownLoadType());
            db.setRange(tmpDownloadBean.getRange());
        }
    }

    @Override
    public void onDownloadThreadStart(DownloadBean tmpDownloadBean) {
        setCurrentDownloadBeanData(tmpDownloadBean);
    }

    @Override
    public void onFirstDownload(DownloadBean tmpDownloadBean) {
        setCurrentDownloadBeanData(tmpDownloadBean);
    }

    @Override
    public void onDownload(DownloadBean tmpDownloadBean, String progress) {
        setCurrentDownloadBeanData(tmpDownloadBean);
    }

    @Override
    public void onFinished(DownloadBean tmpDownloadBean) {
        // Besides updating the item, it broadcasts the app id with downloadNumUpdate so listeners
        // can refresh. It also reports the download count and forces an immediate redraw.
        setCurrentDownloadBeanData(tmpDownloadBean);
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.lornerex.view.DetailHearderLinearLayout.SENDUPDATE");
        broadIntent.putExtra("appId", tmpDownloadBean.getFileBean().getFileID());
        broadIntent.putExtra("downloadNumUpdate",true);
        DownApkAndUpdateNum(this,tmpDownloadBean);
        sendBroadcast(broadIntent);
        handler.sendEmptyMessage(REFLASHLISTVIEW);
    }

    /**
     *更新下载次数
     * @param mcontext
     * @param tmpDownloadBean
     */
    public void DownApkAndUpdateNum(final Context mcontext, final DownloadBean tmpDownloadBean) {
        // The service call runs on a new thread per finished download, keeping the request off the
        // main thread.
        new Thread(){
            public void run() {
                HListServiceImp imp = new HListServiceImp();
                imp.downApkUpdateNum(mcontext,tmpDownloadBean.getFileBean().getFileID(),"NAPP011");
            }
        }.start();
    }

    @Override
    public void onStop(DownloadBean tmpDownloadBean) {
        // Stop and error redraw at once instead of waiting up to 800 ms for the timer.
        setCurrentDownloadBeanData(tmpDownloadBean);
        handler.sendEmptyMessage(REFLASHLISTVIEW);
    }

    @Override
    public void OnError(DownloadBean tmpDownloadBean, String error) {
        setCurrentDownloadBeanData(tmpDownloadBean);
        handler.sendEmptyMessage(REFLASHLISTVIEW);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the back image is handled, and it closes the screen.
        switch (viewId) {
            case R.id.back_img:
                finish();
                break;
        }
    }

    public class UpdateInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(tag, "接收到广播，已安装！");
            // Any package added, removed or installed rebuilds the adapter from a fresh database
            // read, so installed items update in the list.
            if (downLoadAdapter != null) {
                // 重新加载下载列表
                list = DBReq.getInstence(DownLoadManagerActivity.this).getStoreDownloadBean();
                downLoadAdapter = new DownLoadManagerAdapter(DownLoadManagerActivity.this, downLoadManger, AppConstants.SDCARDPATH, handler);
                downLoadAdapter.setData(list);
                listView.setAdapter(downLoadAdapter);
                downLoadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created while the activity is built on the main thread, so it binds to the main looper and
     * may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFLASHLISTVIEW:
                    downLoadAdapter.notifyDataSetChanged();
                    break;
                // Shows the missing SD card message.
                case 3: // SD卡不可用
                    ToastUtil.show(getApplicationContext(), getString(R.string.sd_NoHave));
                    break;
                // Reloads the list from the database and confirms a deletion.
                case 2:
                    list = DBReq.getInstence(getApplicationContext()).getStoreDownloadBean();
                    downLoadAdapter.setData(list);
                    downLoadAdapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(), R.string.deleteSuccess);
                    break;
                default:
                    break;
            }
        }
    };
}
