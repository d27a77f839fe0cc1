/*
 * Lists the favourite app messages held by the session manager. The first set loads once the list
 * has been laid out, and pull-to-refresh loads more. A pull waits one second and then asks the
 * manager for more; the manager answers through onLoadMoreSuccess, which replaces modelList with
 * its full favourite list and, 100 ms later, moves the selection so the rows seen before the load
 * stay in view. The activity is the manager's fav listener from creation until destroy.
 */
package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;

import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.AppFavMessageAdapter;
import com.dalritra.android.widget.ListEmptyView;
import com.dalritra.android.widget.pulltorefresh.PullToRefreshBase;
import com.dalritra.android.widget.pulltorefresh.PullToRefreshListView;

import java.util.Vector;

public class ActivityAppMsgFav extends BaseActivity implements AppSessionManager.AppFavListener {

    private ListView listView;
    private View btn1, btn2;

    private Vector<AppMessage> modelList = new Vector<AppMessage>();
    private AppFavMessageAdapter adapter;
    private AppSessionManager appSessionManager;
    private EditText editText;

    /**
     * The row count just before the last load-more; onLoadMoreSuccess sets it and loadMoreData
     * reads it.
     */
    private int selectionSize;

    private ListEmptyView listEmptyView;
    private PullToRefreshListView pullView;

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        setContentView(R.layout.activity_app_fav);
        listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
        listEmptyView.setEmptyText(R.string.fav_empty_label);
        listEmptyView.setEmptyImage(R.drawable.pageicon_file);
        listEmptyView.hide();
        appSessionManager = getUltraApp().getAppSessionManager();
        appSessionManager.setAppFavListener(this);

        this.pullView = (com.dalritra.android.widget.pulltorefresh.PullToRefreshListView) findViewById(R.id.contactsList);
        this.listView = pullView.getRefreshableView();
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the next load 1000 ms later through loadRunnable.
                getUltraApp().runOnUiThreadDelay(loadRunnable, 1000);
            }
        });
        adapter = new AppFavMessageAdapter(modelList, appSessionManager, this);
        listView.setAdapter(adapter);

        pullView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so initData runs only once, after the
                // first layout pass.
                pullView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                initData();

            }
        });
    }

    private void changeToBottom() {
        // Selects the last row; with an empty list this passes -1.
        listView.setSelection(listView.getCount() - 1);
    }

    private void initData() {
        modelList.clear();
        modelList.addAll(appSessionManager.getFavMessageList());
        adapter.notifyDataSetChanged();
        changeToBottom();
        if (modelList.size() == 0) {
            this.listEmptyView.showEmpty();
        } else {
            this.listEmptyView.hide();
        }
    }

    private void loadMoreData() {
        // Here oldSize is the count after the reload; with 20 rows before and 35 after, the
        // selection is 15.
        int oldSize = modelList.size();
        listView.requestFocusFromTouch();
        // selectionSize is the row count before the older page came in, so the selection goes to
        // the row that was first before the load.
        listView.setSelection(oldSize - selectionSize);
    }

    @Override
    protected void onDestroy() {
        appSessionManager.setAppFavListener(null);
        super.onDestroy();
    }

    @Override
    public void onLoadMoreSuccess() {
        // Read before the clear below, while modelList still holds the old rows.
        selectionSize = modelList.size();
        modelList.clear();
        modelList.addAll(appSessionManager.getFavMessageList());
        pullView.onRefreshComplete();
        adapter.notifyDataSetChanged();
        // Sets the selection in loadMoreData 100 ms after notifyDataSetChanged.
        getUltraApp().runOnUiThreadDelay(selRunnable, 100);
    }

    Handler hdr = new Handler();

    Runnable selRunnable = new Runnable() {

        @Override
        public void run() {
            loadMoreData();
        }
    };

    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            appSessionManager.loadMoreMsgFromFav();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = adapter.onCreateDialog(id);
        if (d == null) {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    /** The search button of the title bar: search the app messages. */
    public void onSearchClick(View v) {
        startActivity(new Intent(this, ActivityAppMessageSearch.class));
    }

    @Override
    public void onCaBootTokenAfterTime() {
        createOneButtonDialog(this, ActivityLogin.class);
    }
}
