package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.calendar.CalendarManager;
import com.dalritra.android.me.im.Receivable;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.AppMessageAdapter;
import com.dalritra.android.me.ui.adapter.GridAppServiceAdapter;
import com.dalritra.android.util.NoticeUtil;
import com.dalritra.android.widget.ListEmptyView;

import java.util.Vector;

/***
 * 全部应用界面
 *
 */
public class ActivityAllApp extends BaseActivity implements AdapterView.OnItemClickListener,CalendarManager.ScheduleAddListener,
		AppSessionManager.AppServiceWatcher {
	private static final String TAG = "ActivityAllApp";
	private GridView listView;
	private GridAppServiceAdapter adapter;
	/**
	 * The adapter shares this Vector. Every change to it is followed by notifyDataSetChanged.
	 */
	private Vector<Receivable> modelList = new Vector<Receivable>();
	private ListEmptyView listEmptyView;
	private int unReadCount;
	
	@Override
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_all_app);
		listView = (GridView) findViewById(R.id.contactsList);
		listEmptyView = (ListEmptyView)findViewById(R.id.listview_empty);
		listEmptyView.setEmptyText(R.string.app_empty_label);
		listEmptyView.setEmptyImage(R.drawable.pageicon_empty);
		listEmptyView.showProgress();
		listEmptyView.setOnReloadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Reload empties the grid. New data arrives through onServiceLoadSuccess, which
				// refills it with loadData.
				modelList.clear();
				adapter.notifyDataSetChanged();
				reloadSessionList();
				listEmptyView.showProgress();
			}
		});
		
		adapter = new GridAppServiceAdapter(modelList,this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		// Both listeners registered here are removed in onDestroy.
		getUltraApp().getAppSessionManager().addServiceWatcher(this);
		getUltraApp().getCalendarManager().setOnScheduleAddListener(this);
		
		unReadCount = getUltraApp().getCalendarManager().getAllUnReadMessageCount();
		runOnUiThread(notityUnReadCountRun);
		loadData();
		// This runs after loadData, so the schedule sessions are already in modelList to receive
		// the count.
		checkUnReadSchedule(unReadCount);
		adapter.notifyDataSetChanged();
	}
	
	private void reloadSessionList(){
		getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
	}
	
	private void loadData() {
		modelList.clear();
		modelList.addAll(getUltraApp().getAppSessionManager().getScheduleAppList());
		for (Receivable app : getUltraApp().getAppSessionManager().getAllAppServiceList()) {
			// schedule apps are in both lists
			if (!modelList.contains(app)) modelList.add(app);
		}
		if(modelList.size()==0){
			listEmptyView.showEmpty();
		}else{
			int size = modelList.size();
			// Pads the list with empty entries to a multiple of 3. For example, 7 items leave m =
			// 1, so 2 blanks are added and the list holds 9.
			int m = size % 3;
			if(m!=0){
				int n = 3 - m;
				for(int i=0;i<n;i++){
					modelList.add(Receivable.getEmpty());
				}
			}
			listEmptyView.hide();
		}
	}
	
	@Override
	protected void onUltraResume() {
		Log.d(TAG, "ActivityAppService onResume");
		listView.requestLayout();
		listView.requestFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Only AppSession items respond to clicks; every other entry is ignored.
		if (listView.getAdapter().getItem(position) instanceof AppSession) {
			com.dalritra.android.me.app.AppSession appService = (com.dalritra.android.me.app.AppSession) listView
					.getAdapter().getItem(position);
			Log.e("xxx", appService.toString());
			try {
				// callapp and schedule apps run their action directly. Other apps run it only for
				// newweb or callapp actions; otherwise ActivityServiceIM opens with the appKey.
				if("callapp".equals(appService.getAppType())){
					startAction(appService.getAppAction());
				}else if ("schedule".equals(appService.getAppType())) {
					startAction(appService.getAppAction());
				}else{
					AppAction action = appService.getAppAction();
					if (action!=null&&("newweb".equals(action.getActionType()) || "callapp".equals(action.getActionType()))) {
						startAction(action);
					} else {
					Intent intent = new Intent(this,ActivityServiceIM.class);
					intent.putExtra("appKey", appService.getAppKey());
					startActivity(intent);
					}
				}
			} catch (AppActionException e) {
				e.printStackTrace();
			}
		}
	}

	private void startAction(AppAction action) throws AppActionException {
		AppMessageAdapter.startActionIntent(this, action, getUltraApp().getAppSessionManager().proformAction(action, null));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getUltraApp().getAppSessionManager().removeServiceWatcher(this);
		getUltraApp().getCalendarManager().removeScheduleAddListener(this);
	}
	//显示总未读数
	private Runnable notityUnReadCountRun = new Runnable() {
		public void run() {
			if (getMetaData() != null) {
				// A layoutId of -1, the default when the key is absent, means there is no badge to
				// update.
				int layoutId = getMetaData().getInt("layoutId", -1);
				if (layoutId != -1) {
					NoticeUtil.notice(layoutId, unReadCount);
				}
			}
			checkUnReadSchedule(unReadCount);
		}
	};

	@Override
	public void onScheduleAdd(int unReadCount) {
		this.unReadCount = unReadCount;
		// Posted through runOnUiThread so NoticeUtil runs on the UI thread whatever thread calls
		// this.
		runOnUiThread(notityUnReadCountRun);
	}
	
	private void checkUnReadSchedule(int count){
		for(Receivable model : modelList){
			if(model instanceof AppSession){
				if ("schedule".equals(((AppSession)model).getAppType())) {
					model.setUnReadCount(count);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceChange() {
		// A reload resets padding and placeholders, but the schedule unread count is applied only
		// in proformCreate and when CalendarManager tells a new count.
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

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this,ActivityLogin.class);
		
	}
}
