/*
 * Application entry point that, on creation, keeps the application context in a static field,
 * loads the SQLCipher native libraries, configures the global ImageLoader, installs the crash
 * handler, creates the network task and registers itself as RongIM's user info and friends
 * provider. createAndroidUltraApplication supplies UltraMeApplication as the app object.
 * getUserInfo answers RongIM by looking up the user's name in the contacts provider and the header
 * URL in Config.
 */
package com.dalritra.android.me;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalritra.android.AndroidUltraApplication;
import com.dalritra.android.UltraApplocationWapper;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.debug.CrashHandler;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.List;

public class UltraMeApplicationWapper extends UltraApplocationWapper implements RongIM.GetUserInfoProvider,RongIM.GetFriendsProvider{

	private String TAG = UltraMeApplicationWapper.class.getSimpleName();
	public static Context mContext;
	private NetWorkTask mNetWorkTask;
	private CrashHandler crashHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// The SQLCipher libraries have to be loaded before any encrypted database is opened.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(this.getApplicationContext());
		initImageLoader(getApplicationContext());
		//接管异常处理
		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		//网络检测
		mNetWorkTask = new NetWorkTask(getApplicationContext());

		//初始化融云
		RongIM.setGetUserInfoProvider(this, true);
		RongIM.setGetFriendsProvider(this);
	}

	@Override
	public synchronized AndroidUltraApplication createAndroidUltraApplication() {
		AndroidUltraApplication u = new UltraMeApplication(this);
		return u;
	}

	// create global configuration and initialize ImageLoader with this configuration
	public static void initImageLoader(Context context){

		// Threads run at NORM_PRIORITY - 2, which is 3. The disk cache holds 50 × 1024 × 1024 =
		// 52,428,800 bytes or up to 10000 files, named by MD5, and tasks run first in first out.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.FIFO);
		config.diskCacheFileCount(10000); 
		//用于测试显示日志信息
		config.writeDebugLogs();
		ImageLoader.getInstance().init(config.build());

	}

	@Override
	public List<RongIMClient.UserInfo> getFriends() {
		return null;
	}

	@Override
	public RongIMClient.UserInfo getUserInfo(String userId) {
		ContentResolver cr = getContentResolver();
		Uri searchUri = MeContactsUri.QUERY_CONTACTS_URI;
		String selection = ContactsColumnModel.userAccount +" = ?";
		Cursor cu = cr.query(searchUri, null, selection, new String[]{userId}, null);
		String userName = null;
		// When several rows match the account, the last row's name wins; with no match the name
		// stays null.
		while (cu.moveToNext()) {
			userName = cu.getString(cu.getColumnIndex("userName"));
		}
		cu.close();
		// Each call builds a new Config to read the header URL, once for the log and once for the
		// result.
		Log.d(TAG,"---用户头像---"+new Config(this).getLargeHeaderUrl(userId));
		return new RongIMClient.UserInfo(userId, userName, new Config(this).getLargeHeaderUrl(userId));
	}
	
	public static Context getMcontext(){
		return mContext;
	}
}
