/*
 * Shows a paged list of the apps the server reports as installed on this device, with the user
 * able to follow or unfollow items. The installed packages are read into listMap, and a worker
 * thread sends listMap to appImp.getHadInstallList for pages of 10. Results go to the handler,
 * which is created on the main thread. Message 1 replaces the list and adapter, and message 2
 * appends a page. Package add and remove broadcasts re-read the packages and reload from page 1,
 * and FollowLightAppManager callbacks change each item's isWhat state and redraw the list.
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
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.adapter.AppStoreInstallCompleteAdapter;
import com.lornerex.domain.HomeObject;
import com.lornerex.refresh.PullToRefreshBase;
import com.lornerex.refresh.PullToRefreshListView;
import com.lornerex.service.AppLoadServiceImp;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FileUtil;
import com.lornerex.util.FollowLightAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstallCompleteActivity extends Activity implements FollowLightAppManager.FollowListener{
	private static final   String tag = InstallCompleteActivity.class.getSimpleName();
	private PullToRefreshListView pullToRefreshView;
	private ListView installList;
	private AppStoreInstallCompleteAdapter adapter;
	private List<HomeObject> olist;
	private FollowLightAppManager followLightAppManager;
	private TextView tvTile;
	private ImageView backImg;
	/**
	 * Next page to request: MyRunnable resets it to 1, message 1 sets it to 2, and each appended
	 * page adds one.
	 */
	private int pageNumber = 1;
	private AppLoadServiceImp appImp = new AppLoadServiceImp();
	/**
	 * Snapshot of installed packages sent with every page query; it is replaced as a whole, never
	 * edited in place.
	 */
	private ArrayList<HashMap<String, String>> listMap;
	private ProgressBar loadingBar;
	private DownLoadManger downLoadManger;
	/**
	 * Kept so FileUtil.matchVersion can compare each loaded item against the same snapshot the
	 * query used.
	 */
	private List<PackageInfo> packageInfoList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installcomplete);
		// initView must run first: setListeners uses the views it looks up, and the worker thread
		// reads the listMap it fills.
		initView();
		setListeners();
		initBroadCast();
		// The first page is fetched off the main thread; the result comes back through handler
		// message 1 or 0.
		new Thread(new MyRunnable()).start();
	}
	
	private void initView(){
		pullToRefreshView = (PullToRefreshListView)findViewById(R.id.installList);
		installList = pullToRefreshView.getRefreshableView();
		loadingBar = (ProgressBar)findViewById(R.id.loadingBarupdate);
		tvTile = (TextView)findViewById(R.id.tv_title);
		backImg = (ImageView)findViewById(R.id.back_img);
		tvTile.setText(getString(R.string.installcomplete));
		refreshCurrentNativeAppList();
		downLoadManger=DownLoadManger.getInstance(this);
		followLightAppManager=downLoadManger.getFollowLightAppManager();
		// This activity becomes the follow listener here and is removed in onDestroy, so callbacks
		// stop before it goes away.
		followLightAppManager.setFollowListener(this);
	}
	
	private void setListeners(){
		backImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		installList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent(InstallCompleteActivity.this,AppDetailActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("app", olist.get(position));
				intent.putExtra("theApp", bundle);
				startActivity(intent);
			}
		});
		
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				// Pulling down only dismisses the indicator; a full reload comes from the package
				// broadcast instead.
				pullToRefreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh() {
				// PageRun asks for page pageNumber, which message 1 or 2 has already advanced.
				new Thread(new PageRun()).start();
			}
		});
	}
	
	@Override
	public void FollowChange(boolean isSuccess, String appId,String focusStatus,String oldFollowState) {
		if(isSuccess){
		   	for(int i=0;i<olist.size();i++){
		   		if(olist.get(i).getAppId().equals(appId)){
		   			olist.get(i).setIsWhat(focusStatus.equals("1")?17:16);
		   			break;
		   		}
		   	}
		}else{
			for(int i=0;i<olist.size();i++){
		   		if(olist.get(i).getAppId().equals(appId)){
		   			olist.get(i).setIsWhat(oldFollowState.equals("1")?17:16);
		   			break;
		   		}
		   	}
		}
		adapter.notifyDataSetChanged();	
	}
	  @Override
		public void FollowStart(String appId) {
			for(int i=0;i<olist.size();i++){
				if(olist.get(i).getAppId().equals(appId)){
					olist.get(i).setIsWhat(18);
					break;
				}
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	
	@Override
	protected void onDestroy() {
		// Both the listener and the receiver registered in onCreate are released before the
		// activity is torn down.
		followLightAppManager.removeFollowListener(this);
		unregisterReceiver(ChannelDataChangeReceiver);
		super.onDestroy();
	}
	
	
	//接收安装/卸载广播，重新加载列表
	private BroadcastReceiver ChannelDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(tag, "接收到广播，InstallComplete！");
			loadingBar.setVisibility(View.VISIBLE);
			// The snapshot is rebuilt before the thread starts, so the query sees the package just
			// added or removed.
			refreshCurrentNativeAppList();
			new Thread(new MyRunnable()).start();
		}
	};
	
	private void initBroadCast() {
		// 广播用于更新安装按钮的数据情况,执行安装与卸载后均会刷新
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// PACKAGE_ADDED and PACKAGE_REMOVED carry a package: data URI, so the filter matches them
		// only when this scheme is declared.
		filter.addDataScheme("package");
		registerReceiver(ChannelDataChangeReceiver, filter);
	}
	
	/**
	 * Fills listMap with one entry per installed package: appId is the package name and appVersion
	 * is versionCode as text, e.g. 42 becomes "42". A new list is built and then replaces the old
	 * one, so a query still reading the old list is unaffected.
	 */
	private void refreshCurrentNativeAppList() {
		// 获取当前已经安装的应用列表。
		packageInfoList =	getPackageManager().getInstalledPackages(0);
		ArrayList<HashMap<String, String>> newListMap = new ArrayList<HashMap<String, String>>();
		// 遍历当前安装的应用列表，生成ids和versions
		for (int i = 0; i < packageInfoList.size(); i++) {
			HashMap<String, String> updatemap = new HashMap<String, String>();
			updatemap.put("appId", packageInfoList.get(i).packageName);
			updatemap.put("appVersion", packageInfoList.get(i).versionCode
					+ "");
			newListMap.add(updatemap);
		}
		listMap = newListMap;
	}
	
	private void initListener()
	{
	}
	
	//获取已安装应用的线程类
	private class MyRunnable implements Runnable{
		@Override
		public void run() {
			// A reload always starts from the first page, whatever page the user had scrolled to.
			pageNumber = 1;
			List<HomeObject> updatelist = appImp.getHadInstallList(InstallCompleteActivity.this, listMap, pageNumber, 10);
			System.out.println("updatelist++++++"+updatelist);
			if(updatelist!=null){
				// what 1 carries the first page; what 0 means the query returned null.
				handler.sendMessage(handler.obtainMessage(1, updatelist));
			}else{
				handler.sendMessage(handler.obtainMessage(0));
			}
		}
	}
	
	private class PageRun implements Runnable{
		@Override
		public void run() {
			List<HomeObject> olist = appImp.getHadInstallList(InstallCompleteActivity.this, listMap, pageNumber, 10);
			if(olist!=null){
				// what 2 appends the page. An empty page also sends 5, which only ends the refresh
				// indicator.
				handler.sendMessage(handler.obtainMessage(2,olist));
				if(olist.isEmpty()){
					handler.sendMessage(handler.obtainMessage(5));
				}
			}else{
				handler.sendMessage(handler.obtainMessage(0));
			}
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message, including failure, hides the loading bar shown by the broadcast
			// receiver.
			loadingBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				olist = (List<HomeObject>)msg.obj;
				// A new adapter is built around olist, so later appends to olist reach it through
				// notifyDataSetChanged.
				adapter=new AppStoreInstallCompleteAdapter(InstallCompleteActivity.this, olist,followLightAppManager);
				installList.setAdapter(adapter);
				// Page 1 is loaded, so the next pull-up requests page 2.
				pageNumber = 2;
				FileUtil.matchVersion(getApplicationContext(), olist, packageInfoList);
				break;
			case 0:
				pullToRefreshView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), R.string.downloadFail, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// A page that arrives before the first page has set olist and adapter is dropped,
				// and only the indicator is closed.
				if(olist==null||adapter==null){
					pullToRefreshView.onRefreshComplete();
					break;
				}
				olist.addAll((List<HomeObject>)msg.obj);
				adapter.notifyDataSetChanged();
				pageNumber++;
				FileUtil.matchVersion(getApplicationContext(), olist, packageInfoList);
				pullToRefreshView.onRefreshComplete();			
				break;
			case 5:
				pullToRefreshView.onRefreshComplete();
				break;	
			default:
				olist = new ArrayList<HomeObject>();
				break;
			}
		}
	};
}
