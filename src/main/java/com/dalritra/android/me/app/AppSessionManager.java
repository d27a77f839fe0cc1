/*
 * Keeps the in-memory list of light app sessions for the last signed-in account, filled either
 * from a per-account cache or from a network request that runs on another thread, and reports each
 * load outcome to registered watchers. Parsing fills two staging lists under the manager's lock; a
 * main-looper handler then copies them into appList and scheduleList and calls the watchers, so
 * list swaps and load callbacks happen on the UI thread. Incoming push messages are parsed,
 * written to history through MeDbReq, matched to a session by app key and passed to that session
 * and to message watchers. The manager also listens to AppPackage so package installs and removals
 * rebuild the list from cache, pages favourite messages for an AppFavListener, and close resets
 * everything for the next login.
 */
package com.dalritra.android.me.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalritra.android.Closeable;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.download.DownloadBean;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.util.CacheUtil;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.DeviceUtils;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * App的总管理类，可以通过此类，获得App列表，获取内存中的App对象等功能。
 *
 */
public class AppSessionManager implements Closeable,AppPackage.AppPackageWatcher {
	/**
	 * Key of the JSON array that holds the app entries in a list response; loadAppListFromJson and
	 * saveAppServiceListToNative both read it.
	 */
	public static final String Key_body = "body";
	/**
	 * These state codes are also the handler's message codes: the load runnable sends them with
	 * sendEmptyMessage and handleMessage switches on them.
	 */
	public static final int STATE_APP_DEF = 0;
	public static final int STATE_APP_LOADING = 1;
	public static final int STATE_APP_LOAD_SUCCESS = 2;
	public static final int STATE_APP_LOAD_FAILED = 3;
	/**
	 * Its handler branch copies the staging lists into the live lists without changing state or
	 * calling any watcher.
	 */
	public static final int STATE_APP_LOAD_ISOLD = 4 ;
	public static final int MSG_CALLBACKURL_SUCCESS = 4;
	public static final int MSG_CALLBACKURL_FAILED = 5;
	/**
	 * Root token handed to TokenManager whenever a sub token is derived; set by setBootToken, read
	 * from config by hasBootToken when still null, and cleared by close.
	 */
	private String bootTokenCode;
	private UltraMeApplication mApp;
	private TokenManager tokenManager;
	private AppActionController appActionController;
	/**
	 * Both watcher vectors are guarded by synchronizing on the vector itself, both when
	 * registering and when notifying.
	 */
	private Vector<AppServiceWatcher> serviceWatchers;
	private Vector<AppServiceMessageWatcher> appServiceMessageWatchers;
	/**
	 * Live list read by lookups and the UI. It is only refilled by copying tempList, either on the
	 * main thread in handleMessage or under this object's lock in checkAppListFromNative.
	 */
	private Vector<LightAppSession> appList = new Vector<LightAppSession>();
	private Vector<LightAppSession> scheduleList = new Vector<LightAppSession>();
	/**
	 * Staging lists filled by loadAppListFromJson: tempList receives every accepted entry,
	 * tempList2 only entries of type schedule.
	 */
	private List<LightAppSession> tempList = new ArrayList<LightAppSession>();
	private List<LightAppSession> tempList2 = new ArrayList<LightAppSession>();
	/**
	 * Written by the handler and by close, and read by the background runnable to skip a load that
	 * is already marked as running.
	 */
	private Integer state = STATE_APP_DEF;
	private boolean isAppListLoadedFromNet = false;
	private AppFavListener appFavListener;
	/**
	 * Favourite messages shown to the AppFavListener; later pages are inserted at the front by
	 * loadMoreMsgFromFav.
	 */
	private List<AppMessage> favMessageList = new ArrayList<AppMessage>();
	private List<AppActionPlugin> actionPluginList = new ArrayList<AppActionPlugin>();
	private Handler handler;
	/**
	 * Set by the first welcome check and cleared by close, so the check runs once per login.
	 */
	private boolean isCheckAppWelcomeFlag = false;
	
	public AppSessionManager(UltraMeApplication mApp){
		this.mApp = mApp;
		this.serviceWatchers = new Vector<AppServiceWatcher>();
		this.appServiceMessageWatchers = new Vector<AppServiceMessageWatcher>();
		this.tokenManager = mApp.getTokenManager();
		this.appActionController = new AppActionController(this);
		// Bound to the main looper so that state changes, list swaps and load callbacks always run
		// on the UI thread, whichever thread sends the message.
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case STATE_APP_LOADING:
					DebugUtil.e("appService STATE_APP_LOADING");
					state = STATE_APP_LOADING;
					break;
				case STATE_APP_LOAD_FAILED:
					DebugUtil.e("appService STATE_APP_LOAD_FAILED");
					// Emptying the live list on failure means getAppSessionByAppKey returns null
					// for every key until a later load succeeds.
					appList.clear();
					state = STATE_APP_LOAD_FAILED;
					String name = (String) msg.obj;
					notifyServiceLoadFailed();
					break;
				case STATE_APP_LOAD_SUCCESS:
					DebugUtil.e("appService STATE_APP_LOAD_SUCCESS");
					// Locks the manager because loadAppListFromJson and checkAppListFromNative are
					// synchronized on it; without the lock a parse on the worker thread could
					// clear tempList in the middle of this copy.
					synchronized (AppSessionManager.this) {
						appList.clear();
						appList.addAll(tempList);
						
						scheduleList.clear();
						scheduleList.addAll(tempList2);
					}
					
					state = STATE_APP_LOAD_SUCCESS;
					// Set before the watchers are called so that they can already read the flag
					// during onServiceLoadSuccess.
					setAppListLoadedFromNet(true);
					notifyServiceLoadSuccess();
					break;
				case STATE_APP_LOAD_ISOLD:
					DebugUtil.e("appService STATE_APP_LOAD_ISOLD");
					appList.clear();
					appList.addAll(tempList);
					
					scheduleList.clear();
					scheduleList.addAll(tempList2);
					break;
				default:
					break;
				}
			};
		};
		
		// Registers for package events so installs and removals rebuild the list;
		// loadAppServiceListFromNet registers again after close has removed it.
		AppPackage.addWatcher(this);
	}
	
	/**
	 * Delegates to the AppActionController built with this manager; both the returned Intent and
	 * any thrown exception come from that controller.
	 */
	public Intent proformAction(final AppAction action,final AppActionController.AppActionListener listener) throws AppActionException{
		return appActionController.execAction(action, listener);
	}
	
	/**
	 * Rebuilds the lists synchronously from the per-account cache and swaps them in directly,
	 * without sending a handler message, changing state or calling watchers. Returns false and
	 * leaves the live lists untouched when there is no account, no cache or the cached JSON fails
	 * to parse.
	 */
	public synchronized boolean checkAppListFromNative(){
		boolean tag = false;
		if(loadAppServiceListFromNative()){
			appList.clear();
			scheduleList.clear();
			appList.addAll(tempList);
			scheduleList.addAll(tempList2);
			tag = true;
		}
		return tag;
	}
	/**
	 * 获取AppServices列表的数据加载状态
	 * <li>STATE_APP_DEF 默认状态，未加载
	 * <li>STATE_APP_LOADING 正在加载App列表
	 * <li>STATE_APP_LOAD_FAILED 加载App列表失败
	 * <li>STATE_APP_LOAD_SUCCESS 加载App列表成功
	 * @return
	 */
	public int getState(){
		// The boxed Integer field is unboxed here; the value is one of the STATE_APP_* codes.
		return state;
	}
	
	
	
	/**
	 * Linear scan of the live list. A null key or an absent key gives null, and when keys repeat
	 * the first entry wins. The list is empty before the first successful load and after a failure
	 * or close.
	 */
	public LightAppSession getAppSessionByAppKey(final String key){
		int l = appList.size();
		LightAppSession app;
		for(int i = 0 ; i < l ; i++){
			app = appList.get(i);
			if(key != null && key.equals(app.getAppKey())){
				return app;
			}
		}
		return null;
	}
	
	/**
	 * A watcher that is already registered is ignored, so each one is called only once per event.
	 */
	public void addServiceWatcher(AppServiceWatcher serviceWatcher){
		synchronized (serviceWatchers) {
			if(!this.serviceWatchers.contains(serviceWatcher)){
				this.serviceWatchers.add(serviceWatcher);
			}
		}
	}
	
	/**
	 * Removing a watcher that was never added does nothing.
	 */
	public void removeServiceWatcher(AppServiceWatcher serviceWatcher){
		synchronized (serviceWatchers) {
			if(this.serviceWatchers.contains(serviceWatcher)){
				this.serviceWatchers.remove(serviceWatcher);
			}
		}
	}
	
	
	
	/**
	 * 添加到AppSession收到Message的监听器
	 * @param serviceWatcher
	 */
	public void addAppServiceMessageWatcher(AppServiceMessageWatcher serviceWatcher){
		synchronized (appServiceMessageWatchers) {
			if(!this.appServiceMessageWatchers.contains(serviceWatcher)){
				this.appServiceMessageWatchers.add(serviceWatcher);
			}
		}
	}
	
	public void removeAppServiceMessageWatcher(AppServiceMessageWatcher serviceWatcher){
		synchronized (appServiceMessageWatchers) {
			if(this.appServiceMessageWatchers.contains(serviceWatcher)){
				this.appServiceMessageWatchers.remove(serviceWatcher);
			}
		}
	}
	
	
	
	/**
	 * One runnable reused for every change notice; it calls onServiceChange on each watcher while
	 * holding the watcher lock, so registration from another thread waits until the loop has
	 * finished.
	 */
	private Runnable notifyServiceChangedRunnable = new Runnable() {
		public void run() {
			synchronized (serviceWatchers) {
				int h = serviceWatchers.size();
				for(int i = 0 ; i < h ; i++){
					serviceWatchers.get(i).onServiceChange();
				}
			}
		}
	};
	
	/**
	 * Posts the notice to the UI thread, so it may be called from any thread, including the
	 * incoming-message path.
	 */
	public void notifyServiceChange(){
		mApp.runOnUiThread(notifyServiceChangedRunnable);
	}
	
	/**
	 * 在调用这个方法之后，就可以使用getAppSessonByAppKey()方法了。之前可能无法获取到。
	 */
	public void notifyServiceLoadSuccess(){
		
		//延时1.5秒，检查欢迎页面
		mApp.runOnUiThreadDelay(new Runnable() {
			public void run() {
				checkAppWelcomeFlag();					
			}
		}, 1500l);
		
		
		// Watchers are called on the calling thread, which is the main thread when the handler
		// calls this; the delayed welcome check above runs 1.5 s later, after these callbacks.
		synchronized (serviceWatchers) {
			Iterator<AppServiceWatcher> ite = this.serviceWatchers.iterator();
			while(ite.hasNext()){
				ite.next().onServiceLoadSuccess();
			}
		}
	}
	/**
	 * Runs at most once per login: the flag is set on the first call and close clears it.
	 */
	private synchronized void checkAppWelcomeFlag(){
		if(!this.isCheckAppWelcomeFlag){
			this.isCheckAppWelcomeFlag = true;
		}else{
			return;
		}
		
		// On the success path this is the list the handler has just swapped in.
		Vector<LightAppSession> list  = getAllAppServiceList();
		 for(ListIterator<LightAppSession> lte = list.listIterator();lte.hasNext();){
			LightAppSession item  = lte.next();
			//检查是否有欢迎页面
			if(item.hasWelcomeAction()){
				AppAction action = item.getWelcomeAction();
				// Only welcome actions of type callbackurl are handled; a blank cacheCode is
				// replaced by the literal text "null" so that the flag lookup always has a key.
				if("callbackurl".equals(action.getActionType())){
					String url = action.getActionParam("url");
					String cacheCode = action.getActionParam("cacheCode");
					if(StringUtils.isBlank(cacheCode)){
						cacheCode = "null";
					}
					// This method only reads the per-app flag stored through MeDbReq; it never
					// sets it.
					boolean hasAppWelclmeFlag = hasAppWelcomeFlag(item.getAppKey(),cacheCode);
					if(!StringUtils.isBlank(url) && hasAppWelclmeFlag == false){
						//链接非空，并且第一次打开,才执行
						//执行链接请求
						try {
							// Runs without a listener; a failing action is logged and the loop
							// goes on with the next app.
							proformAction(action, null);
						} catch (AppActionException e) {
							
							DebugUtil.e(e);
						}
					}
				}
			}
		}
	}
	/**
	 * Called from the handler on the main thread, after the live list has already been cleared.
	 */
	public void notifyServiceLoadFailed(){
		synchronized (serviceWatchers) {
			int h = serviceWatchers.size();
			for(int i = 0 ; i < h ; i++){
				serviceWatchers.get(i).onServiceLoadFailed();
			}
		}
	}
	
	/**
	 * Looks for a callapp session in the live list whose package parameter equals pkg. If that
	 * entry has no activity, the first match decides: true when PackageManager knows the package,
	 * false when it throws NameNotFoundException, and later entries are not checked. If it has an
	 * activity, only an equal activity name returns true.
	 */
	public boolean hasNativeAppInAppList(final String pkg,final String activity){
		PackageManager manager = getContext().getPackageManager();
		Vector<LightAppSession> list = getAllAppServiceList();
		int l = list.size();
		for(int i = 0 ; i < l ; i++){
			LightAppSession session = list.get(i);
			AppAction action = session.getAppAction();
			if(action != null){
				if(!StringUtils.isBlank(action.getActionType())){
					if("callapp".equals(action.getActionType())){
						String p = action.getActionParam("package");
						String a = action.getActionParam("activity");
						if(!StringUtils.isBlank(p) && p.equals(pkg)){
							if(StringUtils.isBlank(a)){
								if(pkg != null && !"".equals(pkg)){
									
									try {
										// Only whether this call throws matters; the returned info
										// is not used.
										manager.getApplicationInfo(pkg, 8192);
										return true;
									} catch (PackageManager.NameNotFoundException e) {
										return false;
									}
								}
							}else{
								// Calls equals on the argument, so callers must pass a non-null
								// activity whenever a matching entry has one.
								if(activity.equals(a))return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Lists activities for the "com.dalritra.android.me.APP" action that are not already in the
	 * app list. The description is resolved against this app's resources.
	 */
	private synchronized List<NativeAppSession> createNativeAppList(){
		PackageManager manager = getContext().getPackageManager();
		Intent mainIntent = new Intent("com.dalritra.android.me.APP");
		// GET_META_DATA asks for meta-data with each result; below only the label, icon,
		// description resource and names are read.
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
		List<NativeAppSession> list = new ArrayList<NativeAppSession>(apps.size());
		int l = apps.size();
		ResolveInfo info;
		NativeAppSession nas ;
		String namekey;
		for(int i = 0 ; i < l ; i++){
			info = apps.get(i);
			// Skips activities the server list already covers, so the same native app is not
			// listed twice.
			if(!hasNativeAppInAppList(info.activityInfo.applicationInfo.packageName,info.activityInfo.name)){
				nas = new NativeAppSession();
				namekey = info.loadLabel(manager).toString();
				nas.setDestName(namekey);
				nas.setIcon(info.loadIcon(manager));
				nas.setDescription(getContext().getResources().getString(info.activityInfo.descriptionRes));
				nas.setAction(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				list.add(nas);
			}
		}
		return list;
	}
	
	/**
	 * Fills only the staging lists; the caller must swap them in afterwards, either directly as
	 * checkAppListFromNative does or by sending STATE_APP_LOAD_SUCCESS. Returns true only when a
	 * cache entry exists for the last login account and its JSON parses.
	 */
	public boolean loadAppServiceListFromNative(){
		boolean tag = false;
		if(isHasNativeAppServiceList()){
			String username = MeContants.LastLoginAccount;
			if(StringUtils.isBlank(username)){
				DebugUtil.e("loadAppServiceListFromNative username is blank so return!!!!!");
			}else{
				// This cache key holds the whole server response written by
				// saveAppServiceListToNative.
				String json = CacheUtil.getCacheStr(username+"_applist");
				if(json == null){
					DebugUtil.e("loadAppServiceListFromNative json == null so return!!!!! "+username);
				}else{
					try {
						loadAppListFromJson(json);
						tag = true;
					} catch (JSONException e) {
						DebugUtil.e(e);
					}
				}
			}
		}
		return tag;
	}
	
	/**
	 * Starts the load on a worker thread; the runnable itself returns early when state is already
	 * STATE_APP_LOADING.
	 */
	public void loadAppServiceListFromNet(){	
		DebugUtil.e("loadAppServiceListFromNet");
		
		if(state == AppSessionManager.STATE_APP_LOADING){
			DebugUtil.e("loadAppServiceListFromNet is loading so return!!!!!");
		}
		
		// Registers again because close removes this manager from AppPackage.
		AppPackage.addWatcher(this);
		mApp.runOnOtherThread(loadFromNetRunnable);
	}
	
	/**
	 * 关注或取消关注一个接口
	 * @param appKey
	 * @param status
	 * @throws Exception
	 */
	private void followApp(final String appKey,final int status) throws Exception{
		boolean b = true;
		if(!b){
			throw new Exception("获取跟票据失败");
		}else{
			try {
				// The sub token is derived for this app key; a blank token fails before any
				// request is sent.
				String subToken = getSubToken(appKey, "", "");
				if(StringUtils.isBlank(subToken)){
					throw new Exception("获取子票据失败");
				}else{
				// Posts the follow data built by MeContants to the follow URL on the configured
				// server; a reply with result 1 counts as success.
				String callback = HttpUtil.postMsg(
							MeContants.getFollowAppData(
									subToken,
									appKey, status),
									MeContants.getFollowAppUrl(MeContants.meServerUrl(mApp.getConfig().getMeServerIp())));
					if(StringUtils.isBlank(callback)){
						throw new Exception("网络访问失败");
					}else{
						JSONObject jo = new JSONObject(callback);
						if(!jo.has("result")){
							throw new Exception("报文错误");
						}else{
							if(jo.getInt("result") == 1){
								//关注成功
								return;
							}else{
								if(jo.has("description")){
									DebugUtil.e(jo.getString("description"));
									throw new Exception(jo.getString("description"));
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception("访问网络失败");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new Exception("报文错误");
			}catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}
		}
	}
	
	
	
	/**
	 * Whether the whole-list cache entry exists for the last login account; getSig and
	 * loadAppServiceListFromNative both check this first.
	 */
	public boolean isHasNativeAppServiceList(){
		
		boolean bl = CacheUtil.hasCache(MeContants.LastLoginAccount+"_applist");
		
		DebugUtil.e("isHasNativeAppServiceList "+bl);
		
		return bl;
	}
	
	/**
	 * Writes the whole response under the account's applist key, then each body entry that has
	 * both md5 and appKey under a key ending in that app key. The whole-list write happens before
	 * parsing, so it stays even if the JSON fails.
	 */
	public void saveAppServiceListToNative(final String s){
		
		//缓存整个应用列表
		CacheUtil.replaceStringToNative(MeContants.LastLoginAccount+"_applist", s);
		
		JSONObject o;
		try {
			o = new JSONObject(s);
			if(!o.isNull("body")){
				JSONArray ar = o.getJSONArray("body");
				JSONObject b ;
				int l =ar.length();
				
				String appKey;
				
				for(int i=0;i<l;i++){
					b = ar.getJSONObject(i);
					if(!b.isNull("md5")){
						if(!b.isNull("appKey")){
							appKey= b.getString("appKey");
							//保存APP自己的列表
							saveAppServiceToNative(b.toString(),appKey);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void saveAppServiceToNative(final String s , String appKey){
		//缓存单个应用的信息
		CacheUtil.replaceStringToNative(MeContants.LastLoginAccount+"_applist_"+appKey, s);
	}
	
	
	
	/**
	 * 内存中的全部App列表
	 * @return
	 */
	public Vector<LightAppSession> getAllAppServiceList(){
		// Returns the live vector itself, not a copy, so callers see later swaps and clears.
		return appList;
	}
	
	public Vector<LightAppSession> getAppServiceList(){
		
		// MeDbReq builds the returned vector from the live list.
		return MeDbReq.getInstence(getContext()).loadAppSessionList(appList);
	}
	
	
	
	/**
	 * Each watcher runs in its own try block so that one failing watcher does not stop the rest;
	 * callbacks run on the caller's thread.
	 */
	private void notifyAppServiceMessageReceive(final LightAppSession session,final AppMessage message){
	    
		synchronized (appServiceMessageWatchers) {
			int l = appServiceMessageWatchers.size();
			for(int i = 0 ; i < l ; i++){
				try {
					appServiceMessageWatchers.get(i).onReceiveMessage(session,message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 接收到行为网的Action的时候，执行的
	 * @param params
	 */
	public void onAppServiceMessageReceive(final Object[] params){
		// The message text is the sixth element of params. When MESSAGE_IDX is on, the text must
		// be JSON with an idx, and a single poll for that idx starts unless MeDbReq already has
		// that temp ID; the poll uses the SIP id for inforType account and the phone for mobile,
		// and any other type does nothing.
		String message = (String) params[5];
		
		if (MeContants.MESSAGE_IDX) {

			try {
				JSONObject jsonobject;

				jsonobject = new JSONObject(message);

				String indexidx = jsonobject.getString("idx");

				if (!MeDbReq.getInstence(mApp.getContext()).checkMessageTempIDExist(indexidx)) {
					if (mApp.getConfig().getInforType() != null
							&& mApp.getConfig().getInforType().equals("account")) {
						mApp.getAppMessagePollManager().StartGetMessageIDPollRun("single",
								mApp.getConfig().getUserSipId(""), jsonobject.getString("idx"));
					} else if (mApp.getConfig().getInforType() != null
							&& mApp.getConfig().getInforType().equals("mobile")) {
						mApp.getAppMessagePollManager().StartGetMessageIDPollRun("single",
								mApp.getConfig().getUserPhone(""), jsonobject.getString("idx"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise the text is processed directly, with the current time as the receive time
			// and an empty type.
			onAppServiceMessageReceive(DateUtil.getDateString(DateUtil.NOW_TIME),
					message, "");
		}
	}
	
	/**
	 * 接收到行为网的Action的时候，执行的
	 * @param receievTime
	 * @param message
	 * @param type
	 */
	public void onAppServiceMessageReceive(final String receievTime,final String message,String type){
		// Text must start with an opening brace or bracket once trimmed; anything else is ignored
		// without notifying watchers.
		try {
			String m = message.trim();
			if(m.startsWith("{") || m.startsWith("[")){
				Object result = new JSONTokener(message).nextValue();
				if(result instanceof JSONObject){
					
					JSONObject jo = (JSONObject)result;
					
					// An object is handled when its yusercode differs from this user's SIP id or
					// when it has a pid but no yusercode; the next branch also handles any object
					// without pid. Example: yusercode equal to the own id with pid 7 matches
					// neither and is dropped, while the same yusercode with no pid is handled.
					if((!jo.isNull("yusercode") && !jo.getString("yusercode").equals(mApp.getConfig().getUserSipId("")))
							||
						(!jo.isNull("pid") && jo.isNull("yusercode"))
					){
						//不是自己发出去的消息才执行本消息体
						AppMessage ami = new AppMessage(this);
						ami.loadFromJson(receievTime,""+System.currentTimeMillis(),jo);
						//设置到历史表中
						MeDbReq.getInstence(getContext()).addHistoryAppMsg(ami);
						
						LightAppSession appService = getAppSessionByAppKey(ami.getAppKey());
						if(appService == null){
							MeDbReq.getInstence(getContext()).addunReadCountByAppKey(ami.getAppKey());
							// Returning here also skips the change notice at the end of the
							// method.
							return;
						}else{
							appService.getLastMsg();
							String lastMsg;
							// Without a title, the preview text falls back to a generated sentence
							// with the insert time.
							if(StringUtils.isBlank(ami.getTitle())){
								lastMsg = "您在 " + ami.getInsertTimeStr() +"收到最新消息";
							}else{
								lastMsg = ami.getTitle();
							}
							//保存最新消息到列表中
							MeDbReq.getInstence(getContext()).setAppSessionLastState(ami.getAppKey(), receievTime, lastMsg);
							
							//回调给消息模块
							notifyAppServiceMessageReceive(appService,ami);
							
							appService.onReceiveMsg(ami,type);
						}
					}else if(jo.isNull("pid")){
						
						AppMessage ami = new AppMessage(this);
						ami.loadFromJson(receievTime,""+System.currentTimeMillis(),jo);
						//设置到历史表中
						MeDbReq.getInstence(getContext()).addHistoryAppMsg(ami);
						
						LightAppSession appService = getAppSessionByAppKey(ami.getAppKey());
						if(appService == null){
							MeDbReq.getInstence(getContext()).addunReadCountByAppKey(ami.getAppKey());
							return;
						}else{
							appService.getLastMsg();
							String lastMsg;
							if(StringUtils.isBlank(ami.getTitle())){
								lastMsg = "您在 " + ami.getInsertTimeStr() +"收到最新消息";
							}else{
								lastMsg = ami.getTitle();
							}
							//保存最新消息到列表中
							MeDbReq.getInstence(getContext()).setAppSessionLastState(ami.getAppKey(), receievTime, lastMsg);
							
							//回调给消息模块
							notifyAppServiceMessageReceive(appService,ami);
							
							appService.onReceiveMsg(ami,type);
						}
					}
				}else if(result instanceof JSONArray){
					// Each element is filtered like a single object. An unknown app key moves on
					// to the next element instead of ending the call; an element that is not an
					// object throws JSONException, which ends the loop and skips the change
					// notice.
					JSONArray ja = (JSONArray)result;
					int l = ja.length();
					for(int i = 0 ; i < l ; i++){
						JSONObject jo = ja.getJSONObject(i);
						if((!jo.isNull("yusercode") && !jo.getString("yusercode").equals(mApp.getConfig().getUserSipId("")))
								||
								(!jo.isNull("pid") && jo.isNull("yusercode"))
						){
							//不是自己发出去的消息才执行本消息体
							AppMessage ami = new AppMessage(this);
							ami.loadFromJson(receievTime,""+System.currentTimeMillis(),jo);

							//设置到历史表中
							MeDbReq.getInstence(getContext()).addHistoryAppMsg(ami);
							
							LightAppSession appService = getAppSessionByAppKey(ami.getAppKey());
							if(appService == null){
								MeDbReq.getInstence(getContext()).addunReadCountByAppKey(ami.getAppKey());
								continue;
							}else{
								appService.getLastMsg();
								String lastMsg;
								if(StringUtils.isBlank(ami.getTitle())){
									lastMsg = "您在 " + ami.getInsertTime() +" 收到最新消息";
								}else{
									lastMsg = ami.getTitle();
								}
								
								//保存最新消息到列表中
								MeDbReq.getInstence(getContext()).setAppSessionLastState(ami.getAppKey(), receievTime, lastMsg);
								
								//回调给消息模块
								appService.onReceiveMsg(ami, type);
								notifyAppServiceMessageReceive(appService,ami);
							}

						}else{
							
							// Reached for own messages; those with a pid are skipped.
							if(!jo.isNull("pid")){
								continue;
							}
							
							AppMessage ami = new AppMessage(this);
							ami.loadFromJson(receievTime,""+System.currentTimeMillis(),jo);
							//设置到历史表中
							MeDbReq.getInstence(getContext()).addHistoryAppMsg(ami);
							
							LightAppSession appService = getAppSessionByAppKey(ami.getAppKey());
							if(appService == null){
								MeDbReq.getInstence(getContext()).addunReadCountByAppKey(ami.getAppKey());
								continue;
							}else{
								appService.getLastMsg();
								String lastMsg;
								if(StringUtils.isBlank(ami.getTitle())){
									lastMsg = "您在 " + ami.getInsertTime() +" 收到最新消息";
								}else{
									lastMsg = ami.getTitle();
								}
								//保存最新消息到列表中
								MeDbReq.getInstence(getContext()).setAppSessionLastState(ami.getAppKey(), receievTime, lastMsg);
								
								//回调给消息模块
								appService.onReceiveMsg(ami,type);
								notifyAppServiceMessageReceive(appService,ami);
							
							}
						}
					}
				}
				// Runs for every parsed object or array, even when no element was handled.
				notifyServiceChange();
			}
		} catch (JSONException e) {
			DebugUtil.e(e);
			e.printStackTrace();
		}
	}

	/**
	 * Fetch flow: the first request carries the cached md5 as sig. Result "0" means a new list was
	 * sent, which is cached, parsed and announced; "1" means the cache is current, so the cached
	 * list is loaded; if that fails, or for any other result, one more request is made and only a
	 * "0" reply succeeds. Every failure path sends STATE_APP_LOAD_FAILED.
	 */
	Runnable loadFromNetRunnable = new Runnable() {
		public void run() {
			try {
				
				// Skips when an earlier load has already been marked as loading by the handler.
				if(state == STATE_APP_LOADING){
					DebugUtil.e("loadFromNetRunnable state == STATE_APP_LOADING so return ....");
					return;
				}else{
					DebugUtil.e("loadFromNetRunnable start ....");
				}
				handler.sendEmptyMessage(STATE_APP_LOADING);
				String url;
				long t1 = System.currentTimeMillis();
				// Sub token for the app key ULTRAME using the boot token; a blank one fails the
				// load before any request.
				String subToken = getSubToken("ULTRAME", "", "");
				if(StringUtils.isBlank(subToken)){
					DebugUtil.e("get subToken fail so return.");
					handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
				}else{
					// The first request goes to the MeContants server address and HTTP port, while
					// both retries use the server address from config.
					url = MeContants.getAppServiceUrl(
							MeContants.meServerIp +  ":"+MeContants.httpServerPort , 
							subToken,
							getSig(),DeviceUtils.getVersionCode(getContext()),
							DeviceUtils.getVersionName(getContext()),
							DeviceUtils.getImei(getContext()))
							;
					String s = HttpUtil.getMsg(url);
					
					
					long t2 = System.currentTimeMillis();
					DebugUtil.e("访问服务列表耗时：" + ((float)(t2-t1)/1000f)+"s");
					
					if(s == null){
						handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
						
					}else{
						JSONObject o = new JSONObject(s);
						String result = o.getString("result");
						if(result.equals("0")){
							DebugUtil.e("appService 和本地缓存版本不同");
							DebugUtil.e("appService 将不同的版本缓存到本地");
							// Caching before parsing lets later requests send this response's md5
							// as sig.
							saveAppServiceListToNative(s);
							// Parsing fills the staging lists under the manager lock; the success
							// message then copies them on the main thread.
							loadAppListFromJson(s);
							
							handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
						}else if(result.equals("1")){
							DebugUtil.e("appService 和本地缓存版本相同");
							if(loadAppServiceListFromNative()){
								handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
							}else{
								DebugUtil.e("appService 从本地读取applist失败,从网络请求最新的applist信息");
								url = MeContants.getAppServiceUrl(
										mApp.getConfig().getMeServerIp(), 
										getSubToken("ULTRAME", "", ""),
										getSig(),DeviceUtils.getVersionCode(getContext()),
										DeviceUtils.getVersionName(getContext()),
										DeviceUtils.getImei(getContext()));
								s = HttpUtil.getMsg(url);
								if(s == null){
									handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
								}else{
									o = new JSONObject(s);
									result = o.getString("result");
									if(result.equals("0")){
										DebugUtil.e("appService 和本地缓存版本不同");
										DebugUtil.e("appService 将不同的版本缓存到本地");
										saveAppServiceListToNative(s);
										loadAppListFromJson(s);
										handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
									}else{
										handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
									}
								}
							}
						}else{
							// For any result other than "0" or "1", the retry sends a null sig
							// instead of the cached md5.
							url = MeContants.getAppServiceUrl(
									mApp.getConfig().getMeServerIp(), 
									getSubToken("ULTRAME", "", ""),
									null,DeviceUtils.getVersionCode(getContext()),
									DeviceUtils.getVersionName(getContext()),
									DeviceUtils.getImei(getContext()));
							s = HttpUtil.getMsg(url);
							if(s == null){
								handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
							}else{
								o = new JSONObject(s);
								result = o.getString("result");
								if(result.equals("0")){
									DebugUtil.e("appService 和本地缓存版本不同");
									DebugUtil.e("appService 将不同的版本缓存到本地");
									saveAppServiceListToNative(s);
									loadAppListFromJson(s);
									handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
								}else{
									handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
								}
							}
						}
					}
				}
				
			} catch (IOException e) {
				// Every exception, parse errors included, is reported and turned into a failure
				// message, so watchers always receive a load result.
				DebugUtil.sendError(e, getContext());
				handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
				DebugUtil.e(e);
			} catch (JSONException e) {
				DebugUtil.sendError(e, getContext());
				handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
				DebugUtil.e(e);
			}catch (Exception e) {
				DebugUtil.sendError(e, getContext());
				handler.sendEmptyMessage(STATE_APP_LOAD_FAILED);
				DebugUtil.e(e);
			}
		};
	};
	
	@SuppressLint("NewApi")
	public String getSubToken(final String appKey,final String appName,final String systemKay) throws Exception{
		// An empty app key stays empty; a null one throws NullPointerException here.
		String s = appKey.isEmpty()?"":appKey;
		
		// Argument order differs from this method's: app key, boot token, system key, then app
		// name.
		String subToken = tokenManager.getSubTokenCode(s,  bootTokenCode, systemKay, appName);
		return subToken;
		
	}
	
	/**
	 * Returns the md5 field of the cached whole-list response, or null when there is no cache, no
	 * md5 or the JSON fails to parse; it is sent as the sig of the list request.
	 */
	public String getSig(){
		String s = null;
		if(isHasNativeAppServiceList()){
			String json = CacheUtil.getCacheStr(MeContants.LastLoginAccount+"_applist");
			
			try {
				JSONObject o = new JSONObject(json);
				if(!o.isNull("md5")){
					s = o.getString("md5");
				}
			} catch (JSONException e) {
				DebugUtil.sendError(e, getContext());
			}
		}
		
		return s;
	}
	
	public void setBootToken(final String bootTokenCode){
		DebugUtil.e("AppSessionManager setBootToken");
		// Kept in memory only; storeBootToken is the method that writes to config.
		this.bootTokenCode = bootTokenCode;
	}
	
	public void storeBootToken(final String bootTokenCode){
		// Writes to config without changing the in-memory field, which hasBootToken reads from
		// config only while it is null.
		mApp.getConfig().setCABootToken(bootTokenCode);
	}
	
	/**
	 * An entry is kept only when md5, appKey, appSort, appName and appType are all present,
	 * checked in that order. Types decide placement: schedule goes to both lists, work and
	 * lightApp to tempList, the native types to tempList when they have an action (callapp actions
	 * only if hasNativeApp finds the package), and any other type is dropped.
	 */
	private synchronized void loadAppListFromJson(final String json) throws JSONException{

		DebugUtil.e("appService start loadAppListFromJson");
		JSONObject o = new JSONObject(json);
		// Without a body the staging lists are not cleared and keep what the last parse left.
		if(!o.isNull(Key_body)){
			JSONArray baby = o.getJSONArray(Key_body);
			
			JSONObject b ;
			int size =baby.length();
			
			tempList.clear();
			tempList2.clear();
			Object jo;
			LightAppSession service;
			for(int i = 0 ; i < size ;i++){
				b=null;
				jo = baby.get(i);
				// Null and non-object elements are skipped.
				if(jo == null)continue;
				if(jo instanceof JSONObject){
					b = (JSONObject) jo;
					service = new LightAppSession(this);
					if(!b.isNull("md5")){
						service.setMd5(b.getString("md5"));
						
						if(!b.isNull("appKey")){
							service.setAppKey(b.getString("appKey"));
							if(!b.isNull("appSort")){
								service.setAppSort(b.getString("appSort"));//解析排序
								if(!b.isNull("appName")){
									service.setDestName(b.getString("appName"));
									
									if(!b.isNull("appType")){
										service.setAppType(b.getString("appType"));
										if(!b.isNull("appDescription")){
											service.setDescription(b.getString("appDescription"));	
										}
										
										if(!b.isNull("appLogo")){
											service.setIconPath(b.getString("appLogo"));
											if(!b.isNull("appLogoMD5")){
												service.setAppLogoMD5(b.getString("appLogoMD5"));
											}
										}
										if(!b.isNull("action")){
											service.setAppAction(AppAction.createAppActionFromJson(b.getJSONObject("action"), service.getAppKey()));	
										}
										
										if(!b.isNull("appMenu")){
											service.setAppMenuList(AppMenu.createAppMenuFromJson(b.getJSONArray("appMenu"), service.getAppKey()));	
										}
										
										
										// Runs for every complete entry, including ones the type
										// checks below then drop.
										service.loadLastState();
										
										String pagName = null;
										// Schedule entries go into both lists, so they also appear
										// in appList.
										if("schedule".equals(service.getAppType())){
											tempList2.add(service);
											tempList.add(service);
										}else if("callapp".equals(service.getAppType())
												|| "nativeApp".equals(service.getAppType())
												|| "nativeAppWithMsg".equals(service.getAppType())
												){
											AppAction action = service.getAppAction();
											if(action != null){
												// Only callapp actions are checked against installed
												// apps; a native-type entry with another action type
												// is added as is.
												if("callapp".equals(action.getActionType())){
													pagName = action.getActionParam("package");
													if(!StringUtils.isBlank(pagName)){
														String activityName = action.getActionParam("activity");
														if(hasNativeApp(pagName,activityName)){
															tempList.add(service);
														}
													}
												}else{
													tempList.add(service);
												}
											}
										}else if("work".equals(service.getAppType()) || "lightApp".equals(service.getAppType())){
											
											tempList.add(service);
										}
									}
								}
							}
						}
					}
				}
			}
			
			System.out.println(tempList.size());
		}
		
	}
	
	
	/**
	 * With an activity name, the package must be installed and the component must resolve, and
	 * when the package is this app's own the class must also load. Without one, the package only
	 * has to be known to getApplicationInfo. A blank activity with a null or empty package returns
	 * false. Example: own package, component resolves, class missing gives false.
	 */
	public boolean hasNativeApp(String pagName , String activityName){
		boolean isCallApp = false;
		PackageManager packageManager = getContext().getPackageManager();
		if(!StringUtils.isBlank(activityName)){
			
			// Scans every installed package without stopping early; the loop only records whether
			// the package is present.
			List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
			boolean isPresence = false;
            for(int i=0;i<pinfo.size();i++) {
                      PackageInfo pak = (PackageInfo)pinfo.get(i);
                      if (pak.applicationInfo.packageName.equals(pagName)) {
                           isPresence =true;
                     }
            }
             
			if(isPresence){
	        	Intent intent = new Intent();   
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName componentName = new ComponentName(pagName, activityName);
		        intent.setComponent(componentName);
		        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
		        if(resolveInfo == null){
		        	//应用存在，但是activity不存在
		        	return false;
		        }else{
		        	isCallApp = true;
		        }
		        if(getContext().getPackageName().equals(pagName)){
		        	//检测本包下面是否存在这个类，如果存在，允许执行
		        	
		        	try {
						// Loads through this class's class loader, so only classes of this app are
						// found.
						Class.forName(activityName);
						isCallApp = true;
					} catch (Exception e) {
						//发生错误,这个类不存在
						isCallApp = false;
					}
		        }
			}
		}else{
			if(pagName != null && !"".equals(pagName)){
				boolean flag = true ;
				try {
					packageManager.getApplicationInfo(pagName, 8192);
					flag = true ;
				} catch (PackageManager.NameNotFoundException e) {
					flag = false;
				}
				isCallApp = flag;
			}
		}
		
		return isCallApp;
	}

	
	public Context getContext(){
		return this.mApp.getContext();
	}
	
	public UltraMeApplication getApp(){
		return this.mApp;
	}
	
	
	//全部应用的未读数量之和，最多999
	public int getAllUnReadMessageCount(){
		// Sums background message counts over the live list; for example counts 600 and 500 give
		// 1100, which is capped to 999.
		int size = appList.size();
		int count = 0;
		LightAppSession app = null;
		for(int i = 0 ; i < size ; i++){
			app = this.appList.get(i);
			count +=app.getBackgroundMsgCount(); 
		}
		
		if(count > 999){
			count = 999;
		}
		return count;
	}
	
	public AppFavListener getAppFavListener() {
		return appFavListener;
	}

	public void setAppFavListener(AppFavListener appFavListener) {
		this.appFavListener = appFavListener;
		// Setting a listener loads the first page; setting null keeps the current list.
		if(appFavListener != null){
			loadFMsgFromFav();
		}
	}
	
	public void loadFMsgFromFav(){
		// The current time is the bound of the first page, and "50" is passed to MeDbReq as the
		// count; the whole list is replaced.
		List<AppMessage> tempList =getMsgFavByTime(System.currentTimeMillis()+"");
		favMessageList.clear();
		favMessageList.addAll(tempList);
		tempList.clear();
	}
	
	public List<AppMessage> getFavMessageList(){
		return favMessageList;
	}
	
	public void loadMoreMsgFromFav(){
		// The first element's insert time bounds the next page, and new items are inserted at the
		// front, so the following call uses the new first element's time. The listener is told in
		// both branches, even when nothing new came back.
		List<AppMessage> tempList =getMsgFavByTime(getTopMsgTime(favMessageList));
		if(tempList.size() == 0){
			tempList.clear();
			this.notifyAppFavLoadMoreSuccess();
		}else{
			favMessageList.addAll(0, tempList);
			tempList.clear();
			this.notifyAppFavLoadMoreSuccess();
		}
	}
	
	public String getTopMsgTime(List<AppMessage> list){
		String s = null;
		// With an empty list, the current time is the bound, the same as for the first page.
		if(list.size() == 0){
			s = System.currentTimeMillis()+ "";
		}else{
			AppMessage msg = list.get(0);
			s = msg.getInsertTime();
		}
		return s;
	}
	
	private List<AppMessage> getMsgFavByTime(final String receiveTime){
		return MeDbReq.getInstence(getContext()).loadFavAppMsgListByAppKey(receiveTime, "50", this);
	}
	
	private void notifyAppFavLoadMoreSuccess(){
		AppFavListener listener = getAppFavListener();
		if(listener != null){
			listener.onLoadMoreSuccess();
		}
	}
	
	public Vector<LightAppSession> getScheduleAppList(){
		return scheduleList;
	}

	/**
	 * Resets state, both lists and the welcome check, and unregisters from AppPackage until the
	 * next login loads the list. Service watchers and isAppListLoadedFromNet are kept.
	 */
	@Override
	public void close() {
		this.state = STATE_APP_DEF;
		isCheckAppWelcomeFlag = false;
		bootTokenCode = null;
		appList.removeAllElements();
		scheduleList.removeAllElements();
		tempList.clear();
		tempList2.clear();
		AppPackage.removeWatcher(this);
	}
	
	public void cleanWatcher(){
		// Clears only service watchers; message watchers stay registered.
		synchronized (this.serviceWatchers) {
			this.serviceWatchers.clear();
		}
	}
	
	
	/**
	 * 从列表中删除一条记录
	 * @param appKey
	 */
	public void removeSession(String appKey){
		// Removes the session from the database only; the live list keeps it until the next load.
		MeDbReq.getInstence(getContext()).removeAppSessionByAppKey(appKey);
		notifyServiceChange();
	}
	
	
	
	public boolean isAppListLoadedFromNet() {
		return isAppListLoadedFromNet;
	}

	public void setAppListLoadedFromNet(boolean isAppListLoadedFromNet) {
		DebugUtil.e("setAppListLoadedFromNet "+isAppListLoadedFromNet);
		this.isAppListLoadedFromNet = isAppListLoadedFromNet;
	}
	
	/**
	 * Reads the token from config when none is held in memory; true only when either source has
	 * one.
	 */
	public boolean hasBootToken(){
		if(this.bootTokenCode == null){
			this.bootTokenCode = mApp.getConfig().getCABootToken();
		}
		
		return this.bootTokenCode != null;
	}

	@Override
	public void onPackageAdded(String pkgName) {
		// Rebuilds from cache so callapp entries are checked again against installed packages,
		// then swaps through the success message, which also calls watchers and schedules the
		// welcome check. The message is sent even if the cache load fails, in which case the
		// staging lists keep their earlier contents.
		loadAppServiceListFromNative();
		handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
	}

	@Override
	public void onPackageRemoved(String pkgName) {
		loadAppServiceListFromNative();
		handler.sendEmptyMessage(STATE_APP_LOAD_SUCCESS);
	}

	@Override
	public void onPackageChanged(String pkgName) {
		// Changed and replaced packages only send a change notice; the list is not rebuilt.
		this.notifyServiceChange();
	}

	@Override
	public void onPackageReplaced(String pkgName) {
		this.notifyServiceChange();
	}

	@Override
	public void onPackageRestart(String pkgName) {
		
	}

	@Override
	public void onPackageInstall(String pkgName) {
	}
	
	
	
	public AppActionController getAppActionController() {
		return appActionController;
	}
	
	/**
	 * Looks up the flag by app key and cache code in the database.
	 */
	public boolean hasAppWelcomeFlag(String appKey,String cacheCode){
		
		return MeDbReq.getInstence(getContext()).hasAppWelcomeFlag(appKey,cacheCode);
		
	}
	
	public void addAppWelcomeFlag(String appKey,String cacheCode){
		
		MeDbReq.getInstence(getContext()).addAppWelcomeFlag(appKey,cacheCode);
	}

	/**
	 * 获取应用的最后几条带图片的消息
	 * @param limit
	 * @return
	 */
	public List<AppMessage> getLastAppMessageList(int limit) {
		// Walks sessions in list order and keeps last messages that have a first image URL,
		// stopping once limit is reached. With limit 0 or less the first match is still added
		// before the check.
		List<AppMessage> list = new ArrayList<AppMessage>();
		int addCount = 0;
		LightAppSession las = null;
		for(int i = 0 ; i < appList.size() ; i++){
			las = appList.get(i);
			AppMessage am = las.getLastAppMessage();
			if(am != null){
				if(!StringUtils.isBlank(am.getFirstImageUrl())){
					list.add(am);
					addCount++;
					if(addCount >= limit) break;
				}
			}
		}
		return list;
	}
	
	/**
	 * onServiceChange is posted to the UI thread; load success and failure come from the handler
	 * on the main thread, or from the caller's thread when notifyServiceLoadSuccess is called
	 * directly.
	 */
	public static interface AppServiceWatcher{
		public void onServiceChange();
		public void onServiceLoadSuccess();
		public void onServiceLoadFailed();
	}
	
	/**
	 * 获取所有后台应用消息的接口
	 *
	 */
	public static interface AppServiceMessageWatcher{

		/**
		 * Called for each handled incoming message whose app key matches a session in the live
		 * list.
		 */
		public void onReceiveMessage(final LightAppSession appService,final AppMessage appServiceMessage);

	}

	public static interface AppFavListener{
		public void onLoadMoreSuccess();
	}
	
	 /**
	  * For each array element, finds the first entry in originalList whose file name equals
	  * appName and builds a new bean: file name gets .apk appended, package comes from "parkage",
	  * URL from downloadUrl, and display name and icons are copied from the matched entry.
	  * Example: appName Mail gives Mail.apk. Elements without a match are skipped; any exception
	  * returns null instead of a partial list.
	  */
	 public ArrayList<DownloadBean> parseMeAppList(String json , ArrayList<DownloadBean> originalList){
	        try {
	                JSONArray mJSArray = new JSONArray(json);
	                ArrayList<DownloadBean> list_item = new ArrayList<DownloadBean>();
	                DownloadBean map;
	                JSONObject mJObject;
	                for (int i = 0; i < mJSArray.length(); i++) {
	                	mJObject = mJSArray.getJSONObject(i) ;
	                	String appName = mJObject.getString("appName");
	                        for(int j = 0 ; j < originalList.size() ; j++){
	                        	DownloadBean _map = originalList.get(j);
	                        	String fileName1 = _map.getFileName();
	                        	if(fileName1.equals(appName)){
	                                map = new DownloadBean();
	                                map.setFileName(appName+".apk");
	                                map.setPageName(mJObject.getString("parkage"));
	                                map.setUrl(mJObject.getString("downloadUrl"));
	                                map.setAppName(_map.getAppName());
	                                map.setDrawableInstalled(_map.getDrawableInstalled());
	                                map.setDrawableUninstalled(_map.getDrawableUninstalled());
	                                list_item.add(map);	
	                        		break ;
	                        	}
	                        }
	                }
	                return list_item ;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return null ;
	}

}
