package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.im.EnterpriseBookManager;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.im.SessionManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.SessionAdapter;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ListEmptyView;

import dalrevo.tools.Tools;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Session list screen. It shows non-empty sessions under a search header, hides the title bar with
 * an animation before opening global search, and shows the bar again when that search returns.
 */
public class ActivitySession extends BaseActivity implements SessionManager.SessionWatcher {

    private EditText searchEditText;
    private View handlerView;
    private Vector<Session> modelList = new Vector<Session>();
    private SessionAdapter sessionAdapter;
    private ListView sessionlistView;
    private RelativeLayout actionbar;
    /**
     * Cached title bar height. -1 means it has not been measured yet.
     */
    private int abHeight = -1;
    private ListEmptyView listEmptyView;
    protected Session longClickSession;

    private static final int DIALOG_ACTION_LONG_CLICK = 0;
    private static final int DIALOG_ACTION_DELETE_CONFIRM = 1;

    private static final int SHOW_ACTION_BAR = 0;
    private static final int HIDE_ACTION_BAR = 1;

    private HeightChangeRunnable heightChangeRunnable;

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        DebugUtil.e("ActivitySession proformCreate ");
        super.proformCreate(savedInstanceState);
        // This runs before loadSessionData, so here it sums over the list as it stands now.
        checkUrReadAppMsgAllCount();
        setContentView(R.layout.activity_session);
        heightChangeRunnable = new HeightChangeRunnable();
        getUltraApp().addSessionWatcher(this);

        sessionlistView = (ListView) findViewById(R.id.contactsList);
        actionbar = (RelativeLayout) findViewById(R.id.titleBar);
        
        this.listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
        this.listEmptyView.hide();
        this.listEmptyView.setEmptyText(R.string.session_empty_label);
 
        handlerView = getLayoutInflater().inflate(R.layout.hander_gloab_search, null);
        searchEditText = (EditText) handlerView.findViewById(R.id.et_search_keyword);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearch();
                }
            }
        });
        // The header takes list position 0. parent.getAdapter() then wraps the adapter, and
        // getItem(0) returns the null data passed here.
        sessionlistView.addHeaderView(handlerView, null, true);
        //初始化list集合  
        sessionAdapter = new SessionAdapter(modelList, this);
        sessionlistView.setAdapter(sessionAdapter);
        sessionlistView.setOnItemClickListener(sessionItemClickListener);
        sessionlistView.setOnItemLongClickListener(sessionItemLongClickListener);

        getUltraApp().addAddrbookStateWatcher(enterpriseBookStateWatcher);
        
        // Loading from the history database waits for the first layout pass. The listener removes
        // itself first so the load happens only once.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                checkAddrbook();
            }
        });
    }

    // 从历史数据库加载会话
    private void checkAddrbook() {
            getUltraApp().getSessionManager().loadSessionFromHistoryDb();
    }
    
    public void onContactBtnClick(View view) {
        
    }

    /**
     * Sessions may have changed while this screen was hidden, so the list is rebuilt on every
     * resume.
     */
    @Override
    protected void onUltraResume() {
        sessionlistView.requestLayout();
        sessionlistView.requestFocus();
        loadSessionData();
        sessionAdapter.notifyDataSetChanged();
    }

    /** 点击search事件 */
    private void showSearch() {
        Tools.hide_softkey(this, searchEditText);
        searchEditText.clearFocus();
        hideActionBar();
    }

    /** 隐藏header的方法 */
    private void hideActionBar() {
        // The height is read only once, while the bar is still at full size. After a hide it lays
        // out at 0, so a fresh read would restore nothing.
        if (abHeight == -1) {
            abHeight = actionbar.getHeight();
        }
        heightChangeRunnable.start(abHeight, 0, actionbar, HIDE_ACTION_BAR);
    }

    /** 显示actionbar布局 */
    private void showActionBar() {
        if (abHeight == -1) {
            abHeight = actionbar.getHeight();
        }
        heightChangeRunnable.start(0, abHeight, actionbar, SHOW_ACTION_BAR);
    }

    /**
     * Rebuilds modelList in place, because the adapter holds this same Vector. Empty sessions are
     * skipped, and the rest take Session's natural order.
     */
    private void loadSessionData() {
        modelList.clear();
        Iterator<Session> lite = getUltraApp().getSessionManager().getSessionList().values().iterator();
        while (lite.hasNext()) {
            Session s = lite.next();
            if (!s.isEmpty()) {
                modelList.add(s);
            }
        }
        Collections.sort(modelList);
        
        if (modelList.size() == 0) {
            this.listEmptyView.showEmpty();
        } else {
            this.listEmptyView.hide();
        }
    }

    // check session message count
    private void checkUrReadAppMsgAllCount() {
        if (getMetaData() != null) {
            int allCount = 0;
            for (Session s : modelList) {
                allCount += s.getBackgroundMsgCount();
            }
            // A total of 0 is sent as -1, which means no badge.
            if (allCount == 0) {
                allCount = -1;// no notice
            }
            // Without a "layoutId" meta-data entry (-1) no notice is sent.
            int layoutId = getMetaData().getInt("layoutId", -1);
            if (layoutId != -1) {
                NoticeUtil.notice(layoutId, allCount);
            }
        }
    }

    private AdapterView.OnItemClickListener sessionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Session session = (Session) parent.getAdapter().getItem(position);
            Intent intent = new Intent(ActivitySession.this, ActivityIM.class);
            intent.putExtra("sipId", session.getSipId());
            int type = session.getType();
            // Type 1 opens the IM screen in group mode.
            if (type == 1) {
                intent.putExtra("isGroup", true);
            }
            startActivity(intent);
        }
    };

    /** 长按弹出dialog */
    private AdapterView.OnItemLongClickListener sessionItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Session session = (Session) parent.getAdapter().getItem(position);
            // Long-pressing the search header yields null, so no dialog is shown for it.
            if (session != null) {
                // The session is kept in a field rather than captured by the dialog. showDialog
                // builds each id's dialog only once, so the confirm handler must read the latest
                // long-pressed session.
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
        case DIALOG_ACTION_LONG_CLICK:
            dialog = DialogUtil.createListDialog(this, StringUtils.getResString(R.string.option),
                    new String[] { StringUtils.getResString(com.lornerex.R.string.delete) }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(DIALOG_ACTION_DELETE_CONFIRM);
                        }
                    });
            break;
        case DIALOG_ACTION_DELETE_CONFIRM:
            dialog = DialogUtil.createConformDialog(this, StringUtils.getResString(R.string.prompt),
                    StringUtils.getResString(R.string.delete_not_appear2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (longClickSession != null) {
                                longClickSession.removeFromNative();
                            }
                        }

                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // When embedded in a parent activity, returning false leaves back-key handling to the
        // parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.getParent() != null) {
            return false;// 嵌入父activity时不处理返回键
        }
        return super.onKeyDown(keyCode, event);
    };

    /** 搜索框弹开的变换 监听 */
    private void heightChangeComplete(int flag) {
        DebugUtil.e("heightChangeComplete");
        // Only the hide animation leads on. It opens global search with request code 0, which
        // onActivityResult answers by showing the bar again.
        switch (flag) {
        case HIDE_ACTION_BAR:
            Intent intent = new Intent(this, ActivityGloabSearch.class);
            startActivityForResult(intent, 0);
            break;
        default:
            break;
        }

    }

    /** 重写activity result */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request code 0 is global search. The bar comes back whatever the result code.
        case 0:
            showActionBar();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }

    }

    @Override
    protected void onDestroy() {
        getUltraApp().getEnterpriseBookManager().removeStateWatcher(enterpriseBookStateWatcher);
        super.onDestroy();
    }

    @Override
    public void onSessionChange() {
        checkUrReadAppMsgAllCount();
        loadSessionData();
        sessionAdapter.notifyDataSetChanged();
    }

    /** 收起和弹出搜索框runnable. */
    class HeightChangeRunnable implements Runnable {
        private Scroller scroller = new Scroller(ActivitySession.this); // scroller主要用来为runnable做数值及时间推算
        private int from;
        private int to;
        private View v;
        private int flag;

        public HeightChangeRunnable() {
        }

        void start(int from, int to, View v, int flag) {
            this.from = from;
            this.to = to;
            this.v = v;
            this.flag = flag;
            // A new start cancels any animation still running, so the last call wins.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            // Height is driven as the y offset. For example, from 48 to 0 gives dy = -48, and y
            // falls from 48 toward 0.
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
                // It keeps reposting itself until the scroller finishes, then reports the flag
                // once.
                getHandler().post(this);
            } else {
                // 结束动画
                heightChangeComplete(flag);
            }
        }
    }

    /*** 通信录监听实现 */
    EnterpriseBookManager.IStateWatcher enterpriseBookStateWatcher = new EnterpriseBookManager.IStateWatcher() {
        @Override
        public void onAddrbookStateChange(EnterpriseBookManager.ADDRBOOK_STATE ori, EnterpriseBookManager.ADDRBOOK_STATE cur) {
            // A restored or downloaded address book means session names can be resolved, so
            // sessions are reloaded. Failures show a toast, and other states are ignored.
            switch (cur) {
            case AS_LOCAL_RESTORED:
            case AS_SERVER_DOWNLOADED:
                getUltraApp().getSessionManager().loadSessionFromHistoryDb();
                break;
            case AS_LOCAL_RESTORE_FAILED:
            case AS_SERVER_DOWNLOADING_FAILED:
                showToast(StringUtils.getResString(R.string.fail_book));
                break;
            }
        }
    };

    @Override
    public void onCaBootTokenAfterTime() {
        this.createOneButtonDialog(this, ActivityLogin.class);
    }

}
