/*
 * Holds one instance of each manager (session, enterprise address book, self info, app session,
 * calendar, token, download, message poll, version), builds them in the constructor and hands them
 * out through getters. init prepares directories, platform constants and cookie sync, makes the
 * calendar manager watch the app session manager, sets the inited flag and only then tells the
 * InitListener. closeApp undoes this: it closes the managers and the shared databases, stops the
 * foreground service, drops session cookies and disconnects RongIM, leaving isInited false.
 * closeState records why the app was closed, and enterprise address book loading is started by
 * choosing a state on EnterpriseBookManager.
 */
package com.dalritra.android.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalritra.android.AndroidUltraApplication;
import com.dalritra.android.ca2.TokenManager;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.download.DownLoadManger;
import com.dalritra.android.me.app.AppCacheCleanUtil;
import com.dalritra.android.me.app.AppMessagePollManager;
import com.dalritra.android.me.app.AppPackageBroadcast;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.VersionManager;
import com.dalritra.android.me.calendar.CalendarManager;
import com.dalritra.android.me.im.EnterpriseBookManager;
import com.dalritra.android.me.im.SelfInfoManager;
import com.dalritra.android.me.im.SessionManager;
import com.dalritra.android.me.service.ForegroundService;
import com.dalritra.android.util.BaiduLocationUtil;
import com.dalritra.android.util.NewMessageNotifyUtil;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.Tools;

import io.rong.imkit.RongIM;

import java.io.File;
import java.util.Map;

public class UltraMeApplication extends AndroidUltraApplication {
	public static final int CLIENT_TYPE_ANDROID_PHONE = 2;
	private static final String TAG = "UltraMeApplication";
	private boolean isInited = false;
	private SessionManager sessionManager;
	private EnterpriseBookManager enterpriseBookManager;
	private SelfInfoManager selfInfoManager;
	private AppSessionManager appSessionManager;
	private CalendarManager calendarManager;
	private NewMessageNotifyUtil newMessageNotifyUtil;
	public static boolean isRingNewmsg = false;
	private PhoneState phoneState;
	private Config config;
	private DownLoadManger downLoadManger;
	private AppCacheCleanUtil appCacheCleanUtil;
	private AppMessagePollManager appMessagePollManager;
	
	
	/**
	 * Each manager receives this object before the constructor has finished, and
	 * MeContants.changeSet runs last, once every manager field is set.
	 */
	public UltraMeApplication(Context context) {
		super(context);
		DebugUtil.e("new UltraMeApplication!!!!");
		// cont must be assigned before the DownLoadManger is built from it below; init also uses
		// it for directories and cookie sync.
		cont  = context;
		this.enterpriseBookManager = new EnterpriseBookManager(this);
		this.selfInfoManager = new SelfInfoManager(this);
		this.setTokenManager(new TokenManager(this));
		this.sessionManager = new SessionManager(this);
		this.appSessionManager = new AppSessionManager(this);
		this.calendarManager = new CalendarManager(this);
		this.newMessageNotifyUtil = new NewMessageNotifyUtil(this);
		this.phoneState = new PhoneState();
		this.config = new Config(this.getContext());
		this.appCacheCleanUtil = new AppCacheCleanUtil(this);
		this.baiduLocationUtil = new BaiduLocationUtil(this.getContext()); 
		this.downLoadManger = new DownLoadManger(cont);
		this.appMessagePollManager = new AppMessagePollManager(this);
		this.versionManager = new VersionManager(this);
		
		MeContants.changeSet(this);
		
		
	}
	private  Context cont;
	private InitListener initListener;
	private BaiduLocationUtil baiduLocationUtil;
	private VersionManager versionManager;
	
	
	/**
	 * onInitSuccess is called at the end of init; onCacheCleanSuccess is not called from this
	 * class.
	 */
	public interface InitListener {
		void onInitSuccess();

		void onCacheCleanSuccess();
	}

	public InitListener getInitListener() {
		return initListener;
	}

	public void setInitListener(InitListener initListener) {
		this.initListener = initListener;
	}

	private boolean isBackgroundLogin = true;

	public boolean isBackgroundLogin() {
		return isBackgroundLogin;
	}

	public void setBackgroundLogin(boolean isBackgroundLogin) {
		this.isBackgroundLogin = isBackgroundLogin;
	}

	public boolean isOnline() {
		return true;
	}

	/**
	 * Creates "<internal files dir>/files/" and MeContants.SD_CACHE_URL when they are absent;
	 * mkdir makes only the last path segment, so each parent must already exist, and its result is
	 * ignored.
	 */
	private void checkCacheUrl(Context ctx) {
		String str = ctx.getFilesDir().getAbsolutePath() + "/files/";
		File tmpDir = new File(str);
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		File tmpDir1 = new File(MeContants.SD_CACHE_URL);
		if (!tmpDir1.exists()) {
			tmpDir1.mkdir();
		}
	}
	
	public AppSessionManager getAppSessionManager() {
		return appSessionManager;
	}

	public PhoneState getPhoneState() {
		return this.phoneState;
	}

	/**
	 * Read by isExist and isRelogin; any value other than the three constants below makes both
	 * return false.
	 */
	private int closeState = CLOSE_STATE_DEF;// 0:正常未close//1:切换用户close//2:long退出close

	public static final int CLOSE_STATE_DEF = 0;
	public static final int CLOSE_STATE_RELOGIN = 1;
	public static final int CLOSE_STATE_CLOSE = 2;

	// 初始化方法，启动初始化过程
	public void init() {
		DebugUtil.e("UltraMeApplication  init!!!!");

		// Asks Arrays.sort for the legacy merge sort, which on runtimes that honour this property
		// does not throw on comparators that break their contract.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		// 初始化目录和下载目录
		checkCacheUrl(cont);
		// The stored SIP id of the user, or "" when none is stored, becomes the last login
		// account.
		MeContants.LastLoginAccount = this.getConfig().getUserSipId("");

		// 如果平台是联通沃
		if (MeContants.IS_Unicom_wo) {
			// With this platform flag on, the CA server and the HTTP server share port 8053.
			MeContants.caServerPort = 8053;
			MeContants.httpServerPort = 8053;
		}

		MeContants.pkg = this.getContext().getPackageName();
		MeContants.APPSTORE_PKG = this.getContext().getPackageName();

		Log.i("dz", "MeContants.pkg = "+MeContants.pkg);
		
		// CookieSyncManager.createInstance has to run before any CookieSyncManager.getInstance
		// call elsewhere.
		CookieSyncManager.createInstance(cont);

		// The calendar manager becomes a service watcher of the app session manager; cleanWatchers
		// clears that manager's watchers again.
		getAppSessionManager().addServiceWatcher(this.getCalendarManager());
		AppPackageBroadcast.startListen(getContext());
		isInited = true;
		// isInited is already true when the listener runs, so the listener may use the managers as
		// initialized.
		InitListener temp = this.getInitListener();
		if (temp != null) {
			temp.onInitSuccess();
		}

	}

	/**
	 * 检查登录状态
	 */
	public void checkForLogin() {
		startBackgroundRegist();
	}

	/**
	 * 清除所有已经注册的listener
	 */
	public void cleanWatchers() {
		// Clears watchers on the app session, session, enterprise book and self info managers; the
		// calendar, poll and other managers keep theirs.
		getAppSessionManager().cleanWatcher();
		getSessionManager().cleanWatcher();
		getEnterpriseBookManager().cleanWatcher();
		getSelfInfoManager().cleanWatcher();
	}

	/**
	 * 增加观察着
	 * 
	 * @param watcher
	 */
	public void addAddrbookStateWatcher(EnterpriseBookManager.IStateWatcher watcher) {
		this.enterpriseBookManager.addStateWatcher(watcher);
	}

	public void addSessionWatcher(SessionManager.SessionWatcher watcher) {
		this.sessionManager.addSessionWatcher(watcher);
	}

	public void addEnterpriseBookWatcher(EnterpriseBookManager.EnterpriseBookWatcher watcher) {
		this.enterpriseBookManager.addEnterpriseBookWatcher(watcher);
	}

	public void removeEnterpriseBookWatcher(EnterpriseBookManager.EnterpriseBookWatcher watcher) {
		this.enterpriseBookManager.removeEnterpriseBookWatcher(watcher);
	}

	public void removeAddrbookStateWatcher(EnterpriseBookManager.IStateWatcher watcher) {
		this.enterpriseBookManager.removeStateWatcher(watcher);
	}

	public boolean isInited() {
		return isInited;
	}

	public EnterpriseBookManager getEnterpriseBookManager() {
		return enterpriseBookManager;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public CalendarManager getCalendarManager() {
		return calendarManager;
	}

	public Config getConfig() {
		return this.config;
	}

	public void startBackgroundRegist() {
	}

	/**
	 * Returns false only when the book already counts as loaded (see isEnterpriseBookLoaded);
	 * otherwise it sets the manager to local restoring when a local file exists for the user's
	 * phone, or to server downloading, and returns true.
	 */
	public boolean startLoadEnterpriseBook() {
		boolean result = true;
		DebugUtil.e("开始下载企业通讯录");
		if (this.isEnterpriseBookLoaded()) {
			DebugUtil.e("如果企业通讯录已经载入内存则返回");
			result = false;
		} else {
			String accout = getConfig().getUserPhone("");
			if (Tools.is_enterprise_file_exist(accout)) {
				DebugUtil.e("如果本地已经有企业通讯录则从本地加载");
				this.enterpriseBookManager
						.setState(EnterpriseBookManager.ADDRBOOK_STATE.AS_LOCAL_RESTORING);
			} else {
				DebugUtil.e("直接从服务器下载最新的地址簿信息");
				this.enterpriseBookManager
						.setState(EnterpriseBookManager.ADDRBOOK_STATE.AS_SERVER_DOWNLOADING_DIR);
			}
		}
		return result;
	}

	/**
	 * After this runs isInited is false, so init has to run again before the app counts as
	 * initialized.
	 */
	public void closeApp() {
		this.getAppSessionManager().close();
		this.getSessionManager().close();
		this.getEnterpriseBookManager().close();
		this.getCalendarManager().close();
		this.getAppMessagePollManager().close();
		this.getSelfInfoManager().close();
		// Config.db is static and shared, so it is set to null after closing and no later code
		// gets the closed handle.
		if (Config.db != null) {
			Config.db.close();
			Config.db = null;
		}
		MeDbReq.getInstence(this.getContext()).close();

		this.setInited(false);
		stopForegroundService();
		CookieManager.getInstance().removeSessionCookie();
		AppPackageBroadcast.stopListen(getContext());

		// 关闭融云连接
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().disconnect(false);
		}
	}

	public NewMessageNotifyUtil getNewMessageNotifyUtil() {
		return this.newMessageNotifyUtil;
	}

	/**
	 * An empty gid always rings and vibrates; any other gid does so only when the group's ring
	 * setting is on, with true as the default. A null gid is not equal to "", so it goes down the
	 * group branch.
	 */
	public void ringNewmsg(String gid) {
		if (!"".equals(gid)) {
			boolean setring = getConfig().isGroupRing(true, gid);
			if (setring) {
				this.newMessageNotifyUtil.ringnewmsg();
				this.newMessageNotifyUtil.shakenewmsg();
			}
		} else {
			this.newMessageNotifyUtil.ringnewmsg();
			this.newMessageNotifyUtil.shakenewmsg();
		}
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public void cheanCache() {
		this.appCacheCleanUtil.startCleanCache();
	}

	public AppCacheCleanUtil getAppCacheCleanUtil() {
		return appCacheCleanUtil;
	}

	public SelfInfoManager getSelfInfoManager() {
		return selfInfoManager;
	}

	public void checkForeground() {
		// Only the action tells ForegroundService what to do; setClass makes the intent explicit.
		Intent intent = new Intent("com.dalritra.android.me.CHECK_FOREGROUND");
		intent.setClass(this.getContext(), ForegroundService.class);
		this.getContext().startService(intent);
	}

	/**
	 * Does nothing when intent is null. Otherwise the intent travels as the "relink" extra, title
	 * and intr are added only when not blank, and icon only when not null.
	 */
	public void sendForegroundMsg(Intent intent, String title, String intr,
			Bitmap icon) {
		if (intent != null) {
			Intent notification_intent = new Intent("com.dalritra.android.me.NEW_ESG");
			notification_intent.putExtra("relink", intent);
			if (!StringUtils.isBlank(title)) {
				notification_intent.putExtra("title", title);
			}
			if (!StringUtils.isBlank(intr)) {
				notification_intent.putExtra("intr", intr);
			}
			if (icon != null) {
				notification_intent.putExtra("icon", icon);
			}
			notification_intent
					.setClass(this.getContext(), ForegroundService.class);
			this.getContext().startService(notification_intent);
		}
	}

	public void stopForegroundService() {
		// stopService stops ForegroundService whatever action the intent carries.
		Intent intent = new Intent("com.dalritra.android.me.STOP");
		intent.setClass(this.getContext(), ForegroundService.class);
		this.getContext().stopService(intent);
	}

	/**
	 * True only when the manager is SERVER_DOWNLOADED or LOCAL_RESTORED and a local file still
	 * exists for the user's phone. For example, LOCAL_RESTORED with the file deleted gives false,
	 * and startLoadEnterpriseBook then chooses a server download.
	 */
	public boolean isEnterpriseBookLoaded() {
		boolean loaded = false;
		if (this.getEnterpriseBookManager().getState() == EnterpriseBookManager.ADDRBOOK_STATE.AS_SERVER_DOWNLOADED
				|| this.getEnterpriseBookManager().getState() == EnterpriseBookManager.ADDRBOOK_STATE.AS_LOCAL_RESTORED) {
			loaded = true;
		} else {
			loaded = false;
		}
		if (loaded) {
			String accout = getConfig().getUserPhone("");
			if (Tools.is_enterprise_file_exist(accout)) {
				loaded = true;
			} else {
				loaded = false;
			}

		}
		return loaded;
	}

	/**
	 * Returns null only when baiduLocationUtil is null; exceptions from the util reach the caller.
	 */
	public Map<String, String> getLastLocation() throws BaiduLocationUtil.BaiduLocationException {
		if (baiduLocationUtil != null) {
			return baiduLocationUtil.getLastLocation();
		}
		return null;
	}

	/**
	 * 判断是否退出应用程序
	 * 
	 * @return
	 */
	public boolean isExist() {
		return closeState == CLOSE_STATE_CLOSE;
	}

	/**
	 * 判断重新登录
	 * 
	 * @return
	 */
	public boolean isRelogin() {
		return closeState == CLOSE_STATE_RELOGIN;
	}

	public int getCloseState() {
		return closeState;
	}

	public void setCloseState(int closeState) {
		this.closeState = closeState;
	}

	private TokenManager tokenManager;

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	public void setTokenManager(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	public DownLoadManger getDownLoadManger() {
		return downLoadManger;
	}

	public void setDownLoadManger(DownLoadManger downLoadManger) {
		this.downLoadManger = downLoadManger;
	}

	public AppMessagePollManager getAppMessagePollManager() {
		return appMessagePollManager;
	}

	public VersionManager getVersionManager() {
		return versionManager;
	}

	public void setVersionManager(VersionManager versionManager) {
		this.versionManager = versionManager;
	}

}
