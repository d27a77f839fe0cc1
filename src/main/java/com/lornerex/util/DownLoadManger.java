/*
 * Central download controller, kept as a lazily created singleton. It builds the thread manager,
 * open-API client, simple notification manager and light-app follower, registers the simple
 * notification manager as the thread manager's download listener, and configures the image loader
 * and database helper. Its file helpers map a download's type to a path under
 * AppConstants.SDCARDPATH: type 2 means the finished file, and any other type means its .tmp
 * partial file. Static helpers build an APK install intent, detect a running download (type 1) in
 * a list, and cut a file name out of a URL.
 */
package com.lornerex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lornerex.bean.DownloadBean;
import com.lornerex.db.DBReq;
import com.lornerex.thread.DownLoadThreadManger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalritra.android.appstore.openapi.client.MeOpenApiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @description 下载管理类(总控制部分)
 */
public class DownLoadManger {

	private static DownLoadManger instance;
	private Context mContext;
	private DownloadNotityManager downloadNotityManager;
	private DownloadNotitySimpleManager downloadNotitySimpleManager;
	private DownLoadThreadManger downLoadThreadManger;
	private MeOpenApiManager meOpenApiManager;                  //opnapi实例
	private FollowLightAppManager followLightAppManager;

	/**
	 * The context passed on the first call is the one kept; contexts passed on later calls are
	 * ignored.
	 */
	public static DownLoadManger getInstance(Context context) {
		if (instance == null)
			instance = new DownLoadManger(context);
		return instance;
	}

	private DownLoadManger(Context context) {
		mContext = context;
		downLoadThreadManger = new DownLoadThreadManger(context);
		meOpenApiManager = new MeOpenApiManager();
		downloadNotitySimpleManager = new DownloadNotitySimpleManager(context);
		followLightAppManager = new FollowLightAppManager(context);
		// Download thread events go to the simple notification manager. downloadNotityManager is
		// not created here and stays null until its setter is called.
		downLoadThreadManger
				.setOnDownloadListener(downloadNotitySimpleManager);
		initImageLoader(context);
		// The returned helper is not kept; getDownloadTypeByURL fetches it again through the same
		// call.
		DBReq.getInstence(context);		
	}

	/***
	 * @description：检查下载完成的文件或临时文件是否存在，这个函数没有存储读写权限检查
	 * @return
	 */
	public boolean scanFileExist(DownloadBean downloadBean) {
		// Starts true and is cleared when the expected file is missing. For example, a type 1 bean
		// named a.apk checks appStore/a.apk.tmp.
		boolean fileExit = true;
		if (downloadBean.getDownLoadType() == 2) {
			File file = new File(AppConstants.SDCARDPATH
					+ downloadBean.getFileBean().getFileName());
			if (!file.exists()) {
				fileExit = false;
			}
		} else {
			File file = new File(AppConstants.SDCARDPATH
					+ downloadBean.getFileBean().getFileName() + ".tmp");
			if (!file.exists()) {
				fileExit = false;
			}
		}
		return fileExit;
	}

	/**
	 * @description 检查本地数据库标定为下载完毕的文件是否存在
	 * @param downloadBean
	 * @return
	 */
	public boolean scanFileExistDbDownloaded(DownloadBean downloadBean) {
		// Only a type 2 bean can give true; any other type returns false without touching the file
		// system.
		boolean fileExit = false;
		if (downloadBean.getDownLoadType() == 2) {
			File file = new File(AppConstants.SDCARDPATH
					+ downloadBean.getFileBean().getFileName());
			if (file.exists()) {
				fileExit = true;
			}
		}
		return fileExit;
	}
	
	/**
	 * Deletes whichever file scanFileExist would check for this bean; a missing file is skipped
	 * and the delete result is ignored.
	 */
	public void delectFile(DownloadBean downloadBean) {
		if (downloadBean.getDownLoadType() == 2) {
			File file = new File(AppConstants.SDCARDPATH
					+ downloadBean.getFileBean().getFileName());
			if (file.exists()) {
				file.delete();
			}
		} else {
			File file = new File(AppConstants.SDCARDPATH
					+ downloadBean.getFileBean().getFileName() + ".tmp");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Gives false both when storage is not mounted and when the state query throws.
	 */
	public static boolean IsCanUseSdCard() {
		try {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-activity context; the file Uri
	 * points the package viewer at the APK path.
	 */
	public static Intent getApkFileIntent(String filePath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}


	/**
	 * Stops at the first bean with type 1; an empty list gives false.
	 */
	public static boolean checkDownloadingExist(
			ArrayList<DownloadBean> downloadBeanList) {
		boolean downloading = false;
		for (int i = 0; i < downloadBeanList.size(); i++) {
			if (downloadBeanList.get(i).getDownLoadType() == 1) {
				downloading = true;
				break;
			}
		}
		return downloading;
	}

	public static String getFileNameFromUrl(String pictureurl) {
		String regstr = "(http:|https:)\\/\\/[\\S\\.:/]*\\/(\\S*)\\.(\\S*)";
		String ext = "";
		String filename = "";
		Pattern patternForImg = Pattern.compile(regstr,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = patternForImg.matcher(pictureurl);
		if (matcher.find()) {
			filename = matcher.group(2);
			ext = matcher.group(3);
		}
		// With no match, both parts stay empty and the result is just ".".
		return filename + "." + ext;
	}

	public int getDownloadTypeByURL(String url) {

		return DBReq.getInstence(mContext).getDownloadTypeByURL(url);
	}

	public void destory() {
		 
	}

	public DownLoadThreadManger getDownLoadThreadManger() {
		return downLoadThreadManger;
	}

	public void setDownLoadThreadManger(
			DownLoadThreadManger downLoadThreadManger) {
		this.downLoadThreadManger = downLoadThreadManger;
	}

	public DownloadNotitySimpleManager getDownloadNotitySimpleManager() {
		return downloadNotitySimpleManager;
	}

	public void setDownloadNotitySimpleManager(
			DownloadNotitySimpleManager downloadNotitySimpleManager) {
		this.downloadNotitySimpleManager = downloadNotitySimpleManager;
	}

	public DownloadNotityManager getDownloadNotityManager() {
		return downloadNotityManager;
	}

	public void setDownloadNotityManager(
			DownloadNotityManager downloadNotityManager) {
		this.downloadNotityManager = downloadNotityManager;
	}

	public FollowLightAppManager getFollowLightAppManager() {
		return followLightAppManager;
	}

	public void setFollowLightAppManager(
			FollowLightAppManager followLightAppManager) {
		this.followLightAppManager = followLightAppManager;
	}

	public static void initImageLoader(Context context) {

		// Uses three loader threads below normal priority, keeps one cached size per image in
		// memory, names disk cache files by MD5 hash, and serves the newest requests first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(3)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public MeOpenApiManager getMeOpenApiManager() {
		return meOpenApiManager;
	}

	public void setMeOpenApiManager(MeOpenApiManager meOpenApiManager) {
		this.meOpenApiManager = meOpenApiManager;
	}

}
