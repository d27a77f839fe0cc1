/*
 * Shows a paged list of apps for the category passed in the "catvalue" extra. initData starts a
 * background fetch of the first page of 10. Pulling up fetches the next page, while pulling down
 * only ends the refresh indicator. Both fetches post a message code to the main-thread handler,
 * which appends to olist and checks it against the installed-package snapshot with
 * FileUtil.matchVersion. The handler then creates or refreshes the adapter and advances pageNum.
 * Follow callbacks from FollowLightAppManager change the status of the matching item and redraw
 * the list, and onDestroy removes the listener and the adapter's receivers.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.adapter.AppStoreHomeAdapter;
import com.lornerex.domain.HomeObject;
import com.lornerex.refresh.PullToRefreshBase;
import com.lornerex.refresh.PullToRefreshListView;
import com.lornerex.service.HListServiceImp;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FileUtil;
import com.lornerex.util.FollowLightAppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分类详情信息界面(使用ListView)
 * 
 */
public class CatDetailActivity extends Activity implements FollowLightAppManager.FollowListener {
	private PullToRefreshListView pullToRefreshView;
	private ListView lv;
	/**
	 * Page the next request asks for, read by both runnables; the handler sets it to 2 after the
	 * first page and adds 1 after each later page.
	 */
	private int pageNum = 1;
	/**
	 * Single list behind the adapter; item clicks index into it by position, so its order must
	 * match the rows.
	 */
	private List<HomeObject> olist;
	private AppStoreHomeAdapter adapter;
	private HListServiceImp imp = new HListServiceImp();
	private ProgressBar loadingBar;
	/**
	 * Written by the fetch thread from the service result and shown as a toast only for code 10.
	 */
	private String message = null;
	private FollowLightAppManager followLightAppManager;
	private ImageView back;
	/**
	 * Taken once in onCreate and passed to matchVersion after every page, so packages installed
	 * later are not seen.
	 */
	private List<PackageInfo> packageInfoList;
	private String catvalue = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catdetail);
		olist = new ArrayList<HomeObject>();
		packageInfoList = getPackageManager().getInstalledPackages(0);
		findviewbyid();
		setListeners();
		// initData runs last because its fetch thread reports to the handler, which needs olist,
		// packageInfoList and the views set up above.
		initData();
	}

	private void findviewbyid() {
		back = (ImageView) findViewById(R.id.backcat);
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.lv_catdetail);
		// The inner ListView of the pull-to-refresh widget; the adapter and item-click listener
		// are attached to it, not to the wrapper.
		lv = pullToRefreshView.getRefreshableView();
		loadingBar = (ProgressBar) findViewById(R.id.loadingBarcat);
	}

	private void setListeners() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CatDetailActivity.this.finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 当点击ListView的item实现跳转
				Intent intent = new Intent(CatDetailActivity.this,
						AppDetailActivity.class);
				Bundle bundle = new Bundle();
				// The clicked item is wrapped in a Bundle under "app", and that Bundle travels
				// under "theApp".
				bundle.putSerializable("app", (Serializable) olist.get(position));
				intent.putExtra("theApp", bundle);
				startActivity(intent);
			}
		});

		// 设置上拉、下拉事件
		pullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

					@Override
					public void onPullDownToRefresh() {

						// No reload happens here; ending the refresh keeps the indicator from
						// staying in the refreshing state.
						pullToRefreshView.onRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh() {

						// Each pull-up starts a new thread; its result returns as code 3, or 11
						// when the list is null.
						new Thread(listViewPagerun).start();
					}
				});
	}

	private void initData() {
		followLightAppManager = DownLoadManger.getInstance(this)
				.getFollowLightAppManager();
		// Registered so FollowStart and FollowChange receive events; onDestroy removes it again.
		followLightAppManager.setFollowListener(this);
		catvalue = getIntent().getStringExtra("catvalue");

		new Thread(listViewFirstPagerun).start();
	}

	/**
	 * 用于请求第一页ListView的数据
	 */
	private Runnable listViewFirstPagerun = new Runnable() {

		@Override
		public void run() {
			// Requests page pageNum with size 10; the map carries "list" and "message", and a null
			// list becomes code 10 so the handler hides the loading bar and shows the message.
			Map<String, Object> map = imp.getCatList(getApplicationContext(),
					pageNum, 10, catvalue);
			List<HomeObject> olistTmp = (List<HomeObject>) map.get("list");
			message = (String) map.get("message");
			if (olistTmp != null) {
				Message msg = handler.obtainMessage(2, olistTmp);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(10);
			}
		}
	};

	/**
	 * 用于请求下一页ListView的数据
	 */
	private Runnable listViewPagerun = new Runnable() {

		@Override
		public void run() {
			Map<String, Object> map = imp.getCatList(getApplicationContext(),
					pageNum, 10, catvalue);
			List<HomeObject> olistTmp = (List<HomeObject>) map.get("list");
			message = (String) map.get("message");
			if (olistTmp != null) {
				Message msg = handler.obtainMessage(3, olistTmp);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(11);
			}
		}
	};

	/**
	 * Created on the main thread during field setup, so handleMessage runs on the UI thread and
	 * every change to olist and the views happens here.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				olist.addAll((List<HomeObject>) msg.obj);
				// matchVersion runs over the whole of olist, not only the new items.
				FileUtil.matchVersion(getApplicationContext(), olist,
						packageInfoList);
				adapter = new AppStoreHomeAdapter(CatDetailActivity.this,
						olist, followLightAppManager);
				lv.setAdapter(adapter);
				loadingBar.setVisibility(View.GONE);
				// Example: the first page fills 10 rows, so pageNum becomes 2 and the first
				// pull-up fetches rows 11 to 20, after which pageNum is 3.
				pageNum = 2;
				pullToRefreshView.onRefreshComplete();
				break;
			case 3:
				List<HomeObject> olistTmp = (List<HomeObject>) msg.obj;
				olist.addAll(olistTmp);
				FileUtil.matchVersion(getApplicationContext(), olist,
						packageInfoList);
				pullToRefreshView.onRefreshComplete();
				// The adapter can still be null when the first page failed with code 10 and the
				// user then pulled up, so it is created here.
				if (adapter == null) {
					adapter = new AppStoreHomeAdapter(CatDetailActivity.this,
							olist, followLightAppManager);
					lv.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				pageNum++;
				break;
			case 10:
				loadingBar.setVisibility(View.GONE);
				pullToRefreshView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				break;
			// A failed next page only stops the indicator; pageNum is unchanged, so the next
			// pull-up asks for the same page.
			case 11:
				pullToRefreshView.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The adapter's receivers are unregistered only when a page ever arrived and created it.
		if (adapter != null) {
			adapter.unRegisterReceiver();
			adapter.unRegisterFollowReceiver();
		}
		followLightAppManager.removeFollowListener(this);
		super.onDestroy();
	}

	@Override
	public void FollowChange(boolean isSuccess, String appId,
			String focusStatus, String oldFollowState) {
		// On success the item takes the new focusStatus, and on failure it goes back to
		// oldFollowState; "1" gives status 17, and any other value gives 16.
		if (isSuccess == true) {
			for (int index = 0; index < olist.size(); index++) {
				// Only the first item with this appId is changed, and each item needs a non-null
				// app id for the comparison.
				if ((olist.get(index).getAppId()).equals(appId)) {
					boolean currFollowState = false;
					currFollowState = (focusStatus.equals("1")) ? true : false;
					olist.get(index)
							.setIsWhat(
									currFollowState ? 17
											: 16);
					break;
				}
			}
		} else {
			for (int index = 0; index < olist.size(); index++) {
				if ((olist.get(index).getAppId()).equals(appId)) {
					boolean currFollowState = false;
					currFollowState = (oldFollowState.equals("1")) ? true
							: false;
					olist.get(index)
							.setIsWhat(
									currFollowState ? 17
											: 16);
					break;
				}
			}
		}
		// Without an adapter the change is kept in olist and shows up once the adapter is built.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void FollowStart(String appId) {
		// Sets status 18 on the first item with this appId and redraws the list if an adapter
		// exists.
		for (int i = 0; i < olist.size(); i++) {
			if (olist.get(i).getAppId().equals(appId)) {
				olist.get(i)
						.setIsWhat(18);
				break;
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
