package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbHelper;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.EnterpriseBookManager;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.im.RongCloudAssortMessageManager;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.im.SessionManager;
import com.dalritra.android.me.provider.ContactsContentProvider;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.ReceiveableAdapter;
import com.dalritra.android.me.ui.layout.LoginReloadHelper;
import com.dalritra.android.me.ui.layout.MProgressDialog;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ListEmptyView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public class ActivityAllSession extends BaseActivity implements
        EnterpriseBookManager.IStateWatcher, SessionManager.SessionWatcher,
        AppSessionManager.AppServiceWatcher,
        RongCloudAssortMessageManager.RongConnectionSuccessListener,
        RongIM.LocationProvider, RongIM.ConversationBehaviorListener {
    public static ActivityAllSession activityAllSession;
    private ListView sessionlistView;
    private ListEmptyView listEmptyView;
    private Vector<Receivable> modelList = new Vector<Receivable>();
    private ReceiveableAdapter adapter;

    private EditText searchEditText;
    private RelativeLayout actionbar;
    private View handlerView;
    private int abHeight = -1;
    private static final int HIDE_ACTION_BAR = 1;
    private static final int SHOW_ACTION_BAR = 0;
    private HeightChangeRunnable heightChangeRunnable;
    private RongCloudAssortMessageManager rongCloudAssortMessageManager;

    private static final int DIALOG_ACTION_LONG_CLICK = 0;
    private static final int DIALOG_ACTION_DELETE_CONFIRM = 1;
    protected Receivable longClickSession;

    private LoginReloadHelper loginReload = new LoginReloadHelper();

    // Set once the IM service has connected (or at the first onRestart); from then on each
    // onRestart refreshes the session list, e.g. the unread badges after a chat was read.
    private boolean isConnectionRong = false;

    public RongIM.LocationProvider.LocationCallback mLastLocationCallback;

    @SuppressLint("NewApi")
    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_all_session);

        heightChangeRunnable = new HeightChangeRunnable();
        sessionlistView = (ListView) findViewById(R.id.contactsList);

        // 去掉list滑出到顶部时的蓝色阴影
        sessionlistView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        actionbar = (RelativeLayout) findViewById(R.id.titleBar);
        listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
        listEmptyView.showProgress();
        listEmptyView.setEmptyText(R.string.session_empty_label);
        listEmptyView.setEmptyImage(R.drawable.pageicon_empty);

        handlerView = getLayoutInflater().inflate(
                R.layout.hander_gloab_search, null);
        searchEditText = (EditText) handlerView.findViewById(R.id.et_search_keyword);
        searchEditText.setInputType(InputType.TYPE_NULL);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearch();
                }
            }
        });
        sessionlistView.addHeaderView(handlerView, null, true);
        adapter = new ReceiveableAdapter(ActivityAllSession.this, modelList);

        sessionlistView.setAdapter(adapter);

        sessionlistView.setOnItemClickListener(sessionItemClickListener);
        sessionlistView.setOnItemLongClickListener(sessionItemLongClickListener);
        getUltraApp().getEnterpriseBookManager().addStateWatcher(this);
        getUltraApp().addSessionWatcher(this);
        getUltraApp().getAppSessionManager().addServiceWatcher(this);
        loginReload.onCreate(this, R.id.login_notice);
        loginReload.setOnClickListener(onAppServiceNoticeClick);
        getUltraApp().getAppSessionManager().checkAppListFromNative();

        RongIM.getInstance();
        RongIM.setLocationProvider(this); // 设置地理位置提供者
        RongIM.setConversationBehaviorListener(this); // 设置会话界面操作的监听

        rongCloudAssortMessageManager = RongCloudAssortMessageManager
                .getInstance(getUltraApp());
        rongCloudAssortMessageManager.setOnRongConnectionSuccessListener(this);
        rongCloudAssortMessageManager.connect();
    }

    private void checkAddrbook() {
        getUltraApp().getSessionManager().loadSessionFromHistoryDb2();
        if (!MeContants.Logined_With_AddressBook) {
            getUltraApp().startLoadEnterpriseBook();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isConnectionRong) {
            isConnectionRong = true;
        } else {
            // 融云已连接时重新刷新session列表
            if (RongIM.getInstance() != null) {
                if (RongIM.getInstance().getCurrentConnectionStatus()
                        .equals(RongIM.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
                    getUltraApp().getSessionManager().updateSessionList2();
                }
            }
        }
    }

    @Override
    protected void onUltraResume() {
        if (sessionlistView != null) {
            sessionlistView.requestLayout();
            sessionlistView.requestFocus();
        }
    }

    private void showSearch() {
        searchEditText.clearFocus();
        hideActionBar();
    }

    private void hideActionBar() {
        if (abHeight == -1) {
            abHeight = actionbar.getHeight();
        }
        heightChangeRunnable.start(abHeight, 0, actionbar, HIDE_ACTION_BAR);
    }

    private void showActionBar() {
        if (abHeight == -1) {
            abHeight = actionbar.getHeight();
        }
        heightChangeRunnable.start(0, abHeight, actionbar, SHOW_ACTION_BAR);
    }

    private void loadAllSessionData() {
        if (loadAllSessionData2()) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean loadAllSessionData2() {

        modelList.clear();
        SessionManager sessionManager = getUltraApp().getSessionManager();

        Iterator<Session> lite = sessionManager.getSessionList().values()
                .iterator();
        while (lite.hasNext()) {
            Session s = lite.next();

            String sipId = s.getSipId();
            if ("1".equals(s.getConversationType())) {
                int mUnReadMsgCount = RongIM.getInstance().getUnreadCount(
                        RongIMClient.ConversationType.PRIVATE, sipId);
                s.setBackgroundMsgCount(mUnReadMsgCount);
                s.setDestName((String) rongCloudAssortMessageManager.getPrivates()
                        .get(sipId));
            } else if ("3".equals(s.getConversationType())) {
                int mUnReadMsgCount = RongIM.getInstance().getUnreadCount(
                        RongIMClient.ConversationType.GROUP, sipId);
                s.setBackgroundMsgCount(mUnReadMsgCount);
                String gName = (String) rongCloudAssortMessageManager.getGroups().get(sipId);
                if (gName == null) {
                    // 群组信息未就绪,先初始化群组
                    rongCloudAssortMessageManager.initGroup();
                    return false;
                } else {
                    s.setDestName(gName);
                }
            }

            String iconPath = getUltraApp().getConfig().getLargeHeaderUrl(
                    sipId);
            if (iconPath != null)
                s.setIconPath(iconPath);
            modelList.add(s);
        }

        ListIterator<LightAppSession> lite2 = getUltraApp()
                .getAppSessionManager().getAppServiceList().listIterator();
        while (lite2.hasNext()) {
            LightAppSession s = lite2.next();
            if (!s.isEmpty()) {
                modelList.add(s);
            }
        }

        Collections.sort(modelList);
        if (modelList.size() == 0) {
            listEmptyView.showEmpty();
        } else {
            listEmptyView.hide();
        }

        return true;
    }

    /**
     * 计算未读的应用消息和会话消息总数
     */
    private void checkUrReadAppMsgAllCount() {
        Bundle md = getMetaData();
        if (md == null)
            return;
        Integer count = getUltraApp().getAppSessionManager().getAllUnReadMessageCount();

        Iterator<Session> lite = getUltraApp().getSessionManager().getSessionList().values()
                .iterator();
        while (lite.hasNext()) {
            Session s = lite.next();
            String sipId = s.getSipId();
            if ("1".equals(s.getConversationType())) {
                int mUnReadMsgCount = RongIM.getInstance().getUnreadCount(
                        RongIMClient.ConversationType.PRIVATE, sipId);
                count += mUnReadMsgCount;
            } else if ("3".equals(s.getConversationType())) {
                int mUnReadMsgCount = RongIM.getInstance().getUnreadCount(
                        RongIMClient.ConversationType.GROUP, sipId);
                count += mUnReadMsgCount;
            }
        }
        int layoutId = -1;
        layoutId = md.getInt("layoutId", -1);
        if (layoutId != -1) {
            NoticeUtil.notice(layoutId, count);
        }
    }

    private AdapterView.OnItemClickListener sessionItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, final View view,
                                int position, long id) {
            Receivable obj = (Receivable) parent.getAdapter().getItem(position);
            if (obj instanceof Session) {
                Session session = (Session) obj;

                final String conversationType = session.getConversationType();
                if ("1".equals(conversationType)) {
                    Intent mIntent = new Intent(ActivityAllSession.this,
                            ActivityActionBarFragment.class);
                    mIntent.putExtra("sipId", session.getSipId());
                    mIntent.putExtra("sName", (String) rongCloudAssortMessageManager
                            .getPrivates().get(session.getSipId()));
                    startActivity(mIntent);
                } else if ("3".equals(conversationType)) {
                    Intent mIntent = new Intent(ActivityAllSession.this,
                            ActivityActionBarFragment3.class);
                    mIntent.putExtra("gid", session.getSipId());
                    mIntent.putExtra("gname", session.getDestName());
                    startActivity(mIntent);
                }
            } else if (obj instanceof LightAppSession) {
                LightAppSession appService = (LightAppSession) obj;
                try {
                    if ("schedule".equals(appService.getAppType())) {
                        Intent intent = new Intent(ActivityAllSession.this,
                                ActivityMeetingList.class);
                        startActivity(intent);
                    } else if ("nativeApp".equals(appService.getAppType())) {
                        AppAction appAction = appService.getAppAction();
                        if (appAction != null) {

                            // 通过action启动应用
                            Intent intent = getUltraApp().getAppSessionManager().proformAction(appService.getAppAction(), null);
                            if (intent != null) {
                                intent.setClass(ActivityAllSession.this,
                                        ActivityGetSubToken.class);
                                startActivity(intent);
                            }
                        }
                    } else {
                        Intent intent = new Intent(ActivityAllSession.this,
                                ActivityServiceIM.class);
                        intent.putExtra("appKey", appService.getAppKey());
                        startActivity(intent);
                    }
                } catch (AppActionException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener sessionItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            Receivable session = (Receivable) (parent.getAdapter()).getItem(position);
            if (session != null) {
                longClickSession = session;
                showDialog(DIALOG_ACTION_LONG_CLICK);
            }
            return true;
        }
    };

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ACTION_LONG_CLICK : {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(DIALOG_ACTION_DELETE_CONFIRM);
                    }
                };
                String[] items = new String[]{StringUtils
                        .getResString(com.lornerex.R.string.delete)};
                dialog = DialogUtil.createListDialog(this,
                        StringUtils.getResString(R.string.option), items, onClickListener);
            }
            break;

            case DIALOG_ACTION_DELETE_CONFIRM : {

                DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != longClickSession) {
                            Receivable session = longClickSession;
                            if (session.getSipId() != null) {
                                getUltraApp().getSessionManager().deleteSessionBySipId(
                                        session.getSipId());
                            } else {
                                session.removeFromNative();
                            }
                        }
                    }
                };

                DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                dialog = DialogUtil.createConformDialog(this,
                        StringUtils.getResString(R.string.prompt), StringUtils.getResString(R.string.delete_not_appear2), posListener,
                        negListener);
            }
            break;

            case 524289 : {
                dialog = new MProgressDialog(this, false, null);
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void heightChangeComplete(int flag) {
        DebugUtil.e("heightChangeComplete");
        switch (flag) {
            case HIDE_ACTION_BAR : {
                Intent intent = new Intent(this, ActivityGloabSearch.class);
                startActivityForResult(intent, 0);
            }
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0 : {
                showActionBar();
            }
            break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        getUltraApp().getEnterpriseBookManager().removeStateWatcher(this);
        getUltraApp().getSessionManager().removeSessionWatcher(this);
        getUltraApp().getAppSessionManager().removeServiceWatcher(this);
        rongCloudAssortMessageManager.setOnRongConnectionSuccessListener(null);
        loginReload.onDestory();
        super.onDestroy();
    }

    class HeightChangeRunnable implements Runnable {
        private Scroller scroller = new Scroller(ActivityAllSession.this);
        private int from;
        private int to;
        private View v;
        private int flag;

        public HeightChangeRunnable() {
            super();
        }

        void start(int from, int to, View v, int flag) {
            this.from = from;
            this.to = to;
            this.v = v;
            this.flag = flag;
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scroller.startScroll(0, from, 0, to - from);
            getHandler().post(this);
        }

        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            if (more) {
                int y = scroller.getCurrY();
                DebugUtil.e("current y=" + y);
                v.getLayoutParams().height = y;
                v.requestLayout();
                getHandler().post(this);
            } else {
                heightChangeComplete(flag);
            }
        }
    }

    @Override
    public void onAddrbookStateChange(EnterpriseBookManager.ADDRBOOK_STATE ori, EnterpriseBookManager.ADDRBOOK_STATE cur) {
        switch (cur) {
            case AS_LOCAL_RESTORE_FAILED :
            case AS_SERVER_DOWNLOADING_FAILED :
                showToast(StringUtils.getResString(R.string.fail_book));
                break;
            case AS_LOCAL_RESTORED :
            case AS_SERVER_DOWNLOADED :
                if (!getUltraApp().getSessionManager()
                        .isSessionLoadFromHistory())
                    getUltraApp().getSessionManager().loadSessionFromHistoryDb();
                if (!loginReload.isAppServiceLoaded()) {
                    proformLoadAppService();
                }
                loadAllSessionData();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onSessionChange() {
        checkUrReadAppMsgAllCount();
        loadAllSessionData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceChange() {
        checkUrReadAppMsgAllCount();
        loadAllSessionData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceLoadSuccess() {
        checkUrReadAppMsgAllCount();
        loadAllSessionData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceLoadFailed() {
        getUltraApp().getAppSessionManager().loadAppServiceListFromNative();
    }

    private void proformLoadAppService() {
        int state = getUltraApp().getAppSessionManager().getState();
        switch (state) {
            case 0 :
            case 3 :
                getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
                break;
        }
    }

    View.OnClickListener onAppServiceNoticeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int state = getUltraApp().getAppSessionManager().getState();
            if (state == 3) {
                getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
            }
        }
    };

    // 打开应用消息收藏
    public void onFavBtnClick(View v) {
        Intent intent = new Intent(ActivityAllSession.this,
                ActivityAppMsgFav.class);
        startActivity(intent);
    }

    @Override
    public void onCaBootTokenAfterTime() {
        createOneButtonDialog(ActivityAllSession.this, ActivityLogin.class);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////    融云消息      ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRongConnectionSuccess() {
        // 设置app内所有会话全部为免扰状态
        rongCloudAssortMessageManager.setNotificationFree();
        isConnectionRong = true;
        checkAddrbook();
        rongCloudAssortMessageManager.getAndSynchronousNativeGroups();
    }

    @Override
    public void onRongConnectionFail(String msg) {
        isShow();
    }

    // 账号在其他地方登录时退出并回到启动页
    @SuppressLint("NewApi")
    @Override
    public void onRongConnectionMore() {
        showToast(StringUtils.getResString(R.string.another_place));
        getUltraApp().closeApp();

        getUltraApp().getConfig().setUserPhone(null);
        MeContants.LastLoginAccount = null;

        MeDbHelper.getInstance(this).close();
        ContactsContentProvider contactsContentProvider = new ContactsContentProvider();
        contactsContentProvider.shutdown();
        Intent intent = new Intent(this, ActivityLaunch.class);
        startActivity(intent);
        finish();
    }

    private void isShow() {
        if (modelList.size() == 0) {
            listEmptyView.showEmpty();
        } else {
            listEmptyView.hide();
        }
    }

    public void onContant(View v) {
        Intent intent = new Intent(this, ActivityContacts.class);
        startActivity(intent);
    }

    public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
        return mLastLocationCallback;
    }

    public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
        this.mLastLocationCallback = lastLocationCallback;
    }

    @Override
    public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback locationCallback) {
        getInstance().setLastLocationCallback(locationCallback);
        context.startActivity(new Intent(context, ActivityLocation.class));
    }

    public static ActivityAllSession getInstance() {
        if (activityAllSession == null) {
            activityAllSession = new ActivityAllSession();
        }
        return activityAllSession;
    }


    @Override
    public boolean onClickMessage(Context context, RongIMClient.Message message) {
        Log.d("BaseActivity", "---消息---");
        return false;
    }

    @Override
    public boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo userInfo) {
        Log.d("BaseActivity", "---头像---");
        ActivityEmployeeDetail.toActivity(this, userInfo.getUserId(),
                MeDbReq.getInstence(this).getDepidByUserAccount(userInfo.getUserId()), true);
        return false;
    }
}
