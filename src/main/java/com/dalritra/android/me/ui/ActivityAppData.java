/*
 * Shows a grid of light apps and opens the chosen one. On create it registers as service watcher,
 * token-expiry listener and later ad listener, asks the session manager for the local list and
 * builds the grid with loadData. The activity and its adapter share one Vector, modelList:
 * loadData rewrites it and callers then call notifyDataSetChanged. Watcher callbacks and the
 * reload button rebuild the list, and an entry keyed NOTICE is taken out of the grid to drive an
 * ad banner instead. Each click is logged on a background thread and routed by app type; onDestroy
 * removes every listener registered here.
 */
package com.dalritra.android.me.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
 * 应用服务列表页
 */
public class ActivityAppData extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AppSessionManager.AppServiceWatcher, TokenManager.CaBootTokenAfterTimeListener,
		CustomSwipeRefreshLayout.OnRefreshListener, SelfInfoManager.OnAdListener {
	// 消息列表
	private Vector<Receivable> modelList = new Vector<Receivable>();

	/**
	 * Binds each AppSession in the shared list to one grid cell with its icon and name.
	 */
	public class GridAppServiceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Assigned the very Vector the activity passes in, so changes made by loadData show up
		 * here after notifyDataSetChanged.
		 */
		private Vector<Receivable> modelList;
		private Context mContext;
		// 图片下载类
		private ImageDownloader imageDownlader;
		/**
		 * Fallback bitmap passed on each download; the same resource is also given to the
		 * downloader's constructor.
		 */
		private Bitmap defaultBg;

		public GridAppServiceAdapter(Vector<Receivable> modelList,
				Context context) {
			mInflater = LayoutInflater.from(context);
			this.modelList = modelList;
			mContext = context;
			// 初始化下载工具
			imageDownlader = new ImageDownloader(mContext,
					BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.default_app));
			defaultBg = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.default_app);
		}

		public int getCount() {

			return this.modelList.size();
		}

		public Object getItem(int i) {
			return modelList.get(i);
		}

		public long getItemId(int i) {
			// The position doubles as the id, so ids are not stable across reloads.
			return i;
		}

		/**
		 * Reuses the recycled cell when given one; otherwise inflates list_appservice3 with no
		 * parent.
		 */
		public View getView(int i, View view, ViewGroup arg2) {
			if (null == view) {
				view = mInflater.inflate(
						com.dalritra.android.me.ry.R.layout.list_appservice3,
						null);
			}
			Receivable receive = modelList.get(i);
			// Anything that is not an AppSession gets the cell back without binding, so it keeps
			// whatever the inflated or recycled view already holds.
			if (receive == null || !(receive instanceof AppSession))
				return view;

			AppSession model = (AppSession) receive;
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView text1 = (TextView) view.findViewById(R.id.tv_name);
			TextView view1 = (TextView) view.findViewById(R.id.newnotice);
			// A drawable already held by the session wins; without one the icon is fetched from
			// iconPath with defaultBg as the placeholder.
			if (model.getIcon() == null) {
				imageDownlader.download(model.getIconPath(), icon, defaultBg);
			} else {
				icon.setImageDrawable(model.getIcon());
			}
			text1.setText(model.getDestName());
			return view;
		}
	}

	private GridAppServiceAdapter adapter;
	private GridView listView;
	private ListEmptyView listEmptyView;
	private CustomSwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * What code the ad result is posted under; the handler below does not check it and treats
	 * every message as an ad result.
	 */
	private static final int GET_INFO_SUCCESS=5;
	private ViewPagerFrameLayout viewPager;
	private LoginReloadHelper loginReload = new LoginReloadHelper();

	@Override
	@SuppressLint("NewApi")
	protected void proformCreate(Bundle savedInstanceState) {
		super.proformCreate(savedInstanceState);
		setContentView(R.layout.activity_app_service_gridview);
		TextView title = (TextView) findViewById(R.id.titleBar_title);
		title.setText(StringUtils.getResString(R.string.tab_label_data));
		findViewById(R.id.appstore_btn).setVisibility(View.INVISIBLE);
		swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setRefreshMode(2);
		swipeRefreshLayout.enableTopProgressBar(true);
		swipeRefreshLayout.enableTopRefreshingHead(true);
		swipeRefreshLayout.setmReturnToOriginalTimeout(200);
		swipeRefreshLayout.setmRefreshCompleteTimeout(1000);
		swipeRefreshLayout.setOnRefreshListener(this);
		listView = (GridView) findViewById(R.id.contactsList);
		viewPager= (ViewPagerFrameLayout) findViewById(io.rong.imkit.R.id.viewpager);
		listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
		// Progress stays on screen until loadData switches the view to empty or hides it.
		listEmptyView.showProgress();
		listEmptyView
				.setEmptyText(com.dalritra.android.me.ry.R.string.app_empty_label2);
		listEmptyView.setEmptyImage(R.drawable.pageicon_file);
		listEmptyView.setOnReloadClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload clears the grid and only asks for a network load; the list is filled
				// again when loadData next runs, as from onServiceLoadSuccess.
				modelList.clear();
				adapter.notifyDataSetChanged();
				reloadSessionList();
				listEmptyView.showProgress();
			}
		});
		// Passes modelList itself, not a copy, which is what makes loadData's edits visible in the
		// grid.
		adapter = new GridAppServiceAdapter(modelList, this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// 安装服务监听器
		getUltraApp().getAppSessionManager().addServiceWatcher(this);
		// 安装重新登录
		loginReload.onCreate(this, R.id.login_notice);
		// 设置TOKEN过期监听
		getUltraApp().getTokenManager().setOnCaBootTokenAfterTimeListener(this);
		// 1.先尝试从本地获取
		getUltraApp().getAppSessionManager().checkAppListFromNative();
		// 2.加载
		loadData();
		adapter.notifyDataSetChanged();
	}

	/**
	 * May be called off the UI thread, so all work is posted to it: clears the stored phone and
	 * last login account, then opens ActivityLaunch.
	 */
	public void onCaBootTokenAfterTime() {
		runOnUiThread(new Runnable() {
			public void run() {
				showToast(StringUtils.getResString(R.string.expired));
				getUltraApp().closeApp();
				getUltraApp().getConfig().setUserPhone(null);
				MeContants.LastLoginAccount = null;
				Intent i = new Intent(ActivityAppData.this,
						ActivityLaunch.class);
				// NEW_TASK with CLEAR_TASK drops the existing task, so back cannot return to this
				// screen after expiry.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				ActivityAppData.this.finish();			
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode: a result of 1 from any activity started here
		// finishes this one.
		switch (resultCode) {
		case 1:
			finish();
			break;
		}
	}

	private void reloadSessionList() {
		getUltraApp().getAppSessionManager().loadAppServiceListFromNet();
	}

	/**
	 * Builds the grid from the schedule list plus the full service list, keeps only
	 * LightAppSession entries with appSort "4", and pulls out the first one keyed NOTICE. Example:
	 * schedule [A(4), B(2)] and all [A(4), C(4, NOTICE)] give temp [A, C]; C starts the banner and
	 * is removed, leaving [A].
	 */
	private void loadData() {
		modelList.clear();
		modelList.addAll(getUltraApp().getAppSessionManager()
				.getScheduleAppList());
		modelList.addAll(getUltraApp().getAppSessionManager()
				.getAllAppServiceList());
		Vector<Receivable> modelListTemp = new Vector<Receivable>();
		for (Receivable re : modelList) {
			if (re instanceof LightAppSession) {
				// contains uses equals, so an app that appears in both source lists is kept once.
				if("4".equals(((LightAppSession)re).getAppSort()) && !modelListTemp.contains(re)){
					modelListTemp.add(re);
				}
			}
		}
		// 只保留 appSort 为 4 的轻应用
		modelList.clear();
		modelList.addAll(modelListTemp);
		modelListTemp.clear();
		// The cast cannot fail, since only LightAppSession entries survived the filter above.
		for(Receivable item:modelList){
			if("NOTICE".equals(((LightAppSession) item).getAppKey())){
				viewPager.setVisibility(View.VISIBLE);
				// The notice URL comes from the entry's action parameter "url" and is kept in a
				// static field.
				MeContants.noticeUrl=((LightAppSession) item).getAppAction().getActionParam("url");
				getUltraApp().getSelfInfoManager().setAdListener(this);
				getUltraApp().getSelfInfoManager().startGetAdContent();
				// Removing while iterating is followed at once by break, so the iterator is never
				// advanced again; only the first NOTICE entry is removed.
				modelList.remove(item);
				break;
			}
		}
		// Empty view decides on the filtered list, so a list made only of a NOTICE entry shows as
		// empty.
		if (modelList.size() == 0)
			listEmptyView.showEmpty();
		else
			listEmptyView.hide();
	}

	protected void onUltraResume() {
		Log.d("BaseActivity", "ActivityAppService onResume");
		// On resume the grid only asks for layout and focus again; data is not reloaded here.
		listView.requestLayout();
		listView.requestFocus();
	}

	/***
	 * 根据包名启动对应的包程序
	 * 
	 * @param pkg
	 *            包名
	 * @param activity
	 *            类名
	 * @param context
	 * @return
	 */

	private boolean startAppByActivity(String pkg, String activity,
			Context context) {
		// Returns true only if the package is installed, the component resolves and, for this
		// app's own package, the class loads; only then is the activity started in a new task.
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfoList = packageManager
				.getInstalledPackages(0);
		boolean isPresence = false;
		for (int i = 0; i < packageInfoList.size(); i++) {
			PackageInfo pak = (PackageInfo) packageInfoList.get(i);
			if (pak.applicationInfo.packageName.equals(pkg)) {
				isPresence = true;
				break;
			}
		}
		if (!isPresence) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 指定包名和类名
		intent.setComponent(new ComponentName(pkg, activity));
		// A null result means no activity matches that package and class name.
		ResolveInfo listIntent = packageManager.resolveActivity(intent, 0);
		if (listIntent == null)
			return false;
		if (context.getPackageName().equals(pkg)) {
			try {
				// For this app's own package the class must also load; any exception counts as not
				// launchable.
				Class.forName(activity);
			} catch (Exception e) {
				return false;
			}
		}
		context.startActivity(intent);
		return true;
	}

	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		try {
			// Final so the logging runnable can read it; the log is sent for every click, before
			// any branch below.
			final AppSession appService = (AppSession) listView
					.getAdapter().getItem(position);
			runOnOtherThread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					// "未知" is the default value when the user's login name or display name is
					// missing.
					data.put("loginname", getUltraApp().getConfig()
							.getUserLoginName("未知"));
					data.put("zh_label", getUltraApp().getConfig()
							.getUserName("未知"));
					data.put("packageName", appService.getDestName());
					data.put("appKey", appService.getAppKey());
					try {
						// Send failures are only printed; they never stop the app from opening.
						HttpUtil.postMsg(
								HttpUtil.getData(data),
								MeContants.meServerUrl2(MeContants.meServerIp + ":" + MeContants.httpServerPort) + "trouble/mobile/loginLog/log.action");
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
					
			// The store tile is recognised by its display name matching the localized string, not
			// by app key or type.
			if (appService.getDestName().equals(
					StringUtils.getResString(R.string.application_store))) {
				if (!startAppByActivity(MeContants.APPSTORE_PKG,
						"com.lornerex.activity.AppStoreHomeActivity", this)) {
					showToast(StringUtils
							.getResString(R.string.not_installed_appstore));
				}
				return;
			}

			if ("nativeApp".equals(appService.getAppType())
					|| "nativeAppWithMsg".equals(appService.getAppType())) {
				Intent intent = getUltraApp().getAppSessionManager()
						.proformAction(appService.getAppAction(), null);
				if (intent == null)
					return;
				// setClass sends the Intent that proformAction built to ActivityGetSubToken
				// instead of its original target, while keeping its extras.
				intent.setClass(this, ActivityGetSubToken.class);
				startActivity(intent);
			} else if ("schedule".equals(appService.getAppType())) {
				// Opening the schedule clears its background message count, then picks the screen
				// by whether any meetings exist.
				appService.cleanBackgroundMsgCount();
				List<ScheduleBean> TodayMeetingList = MeDbReq
						.getInstence(this).getTodayMeetingList();
				List<ScheduleBean> NextDaysMeetingList = MeDbReq
						.getInstence(this).getWeekMeetingList();
				List<ScheduleBean> informMeetingList = MeDbReq
						.getInstence(this).getInformMeetingList();
				// Only when today's, this week's and notification meeting lists are all null or
				// empty does it open the room-booking screen.
				if ((TodayMeetingList == null || TodayMeetingList.size() == 0)
						&& (NextDaysMeetingList == null || NextDaysMeetingList
								.size() == 0)
						&& (informMeetingList == null || informMeetingList
								.size() == 0)) {
					Intent intent = new Intent(this,
							ActivityScheduleMeetingRoom.class);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(this, ActivityMeetingList.class);
				startActivity(intent);
			} else {
				// Any other type opens the message screen for that app key.
				Intent intent = new Intent(this, ActivityServiceIM.class);
				intent.putExtra("appKey", appService.getAppKey());
				startActivity(intent);				
			}
		} catch (AppActionException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, back is reported as not handled and never reaches
		// super, so this child does not finish itself.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& this.getParent() != null) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 资源销毁方法
	 */
	@Override
	protected void onDestroy() {
		getUltraApp().getAppSessionManager().removeServiceWatcher(this);
		getUltraApp().getTokenManager().removeOnCaBootTokenAfterTimeListener(this);
		getUltraApp().getSelfInfoManager().removeAdListener(this);
		// Drops any queued ad message, so handleMessage cannot touch viewPager after the activity
		// is gone.
		handler.removeCallbacksAndMessages(null);
		loginReload.onDestory();
		super.onDestroy();
	}

	public void onServiceChange() {
		// Each service change rebuilds the whole list through loadData, then refreshes the grid.
		loadData();
		adapter.notifyDataSetChanged();
	}

	public void onServiceLoadSuccess() {
		loadData();
		adapter.notifyDataSetChanged();
	}

	public void onServiceLoadFailed() {

	}

	/*
	 * 收藏按钮被点击
	 */
	public void onFavBtnClick(View v) {
		Intent intent = new Intent(this, ActivityAppMsgFav.class);
		startActivity(intent);
	}

	private void checkUrReadAppMsgAllCount() {
		if (this.getMetaData() != null) {
			Integer count = this.getUltraApp().getAppSessionManager()
					.getAllUnReadMessageCount();
			if (count == 0) {
				count = -1;
			}
			int layoutId = this.getMetaData().getInt("layoutId", -1);
			if (layoutId != -1)
				NoticeUtil.notice(layoutId, count);
		}
	}

	@Override
	public void onRefresh() {
		// Waits 3000 ms, then asks for a network reload and ends the spinner right after the
		// request is made, not when data arrives.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadSessionList();
				swipeRefreshLayout.onRefreshingComplete();
			}
		}, 3000);
	}
	
	@Override
	public void onAdSuccess(ADBean info) {
		// Ad results are sent to the handler so the banner is built on the thread that owns it.
		handler.sendMessage(handler.obtainMessage(GET_INFO_SUCCESS, info));
		
	}

	@Override
	public void onAdFailure(String message) {
		
	}
	/**
	 * Created with no Looper argument, so it runs on the thread that built the activity.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			viewPager.initViewPager(ActivityAppData.this, (ADBean)msg.obj, ActivityBrowser.class);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Same launch as the store tile in onItemClick, but shows a fixed message when it fails.
	 */
	public void toAppStore(View view) {
		if (!startAppByActivity(MeContants.APPSTORE_PKG,
				"com.lornerex.activity.AppStoreHomeActivity", this)) {
			showToast("未安装appstore");
		}
	}
}
