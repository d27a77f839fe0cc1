/*
 * Static helpers for device and app information and network state, and for opening a local picture
 * or video. To open a file, it is copied into a folder named by sip under MeContants.SD_CACHE_URL,
 * and the copy is handed to an ACTION_VIEW intent. getMusicLong measures an audio file's length
 * with a MediaPlayer and formats it in seconds.
 */
package com.dalritra.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeContants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

public class DeviceUtils {
	/**
	 * df is used for durations of one second or more and df2 for shorter ones, because "#.00"
	 * drops the leading zero: 0.5 prints as ".50", while "0.00" gives "0.50".
	 */
	private static DecimalFormat df = new DecimalFormat("#.00"); // 格式化小数
	private static DecimalFormat df2 = new DecimalFormat("0.00"); // 格式化小数

	public static String getImei(Context context) {
		// Returns getSubscriberId from TelephonyManager.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	public static void showPictureFromNative(Context context, String sip, String filename) {

		// Does nothing when context or filename is null. mkdir creates only the last folder level,
		// and if the copy throws an IOException, no activity is started.
		if (context != null && filename != null) {
			DebugUtil.e("DeviceUtils showPictureFromNative " + filename);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String path = MeContants.SD_CACHE_URL + sip;
			File pathfile = new File(path);
			if (!pathfile.exists())
				pathfile.mkdir();

			File from = new File(filename);
			File to = new File(path + File.separator + from.getName());
			try {
				FileUtil.copyFile(from, to);
				intent.setDataAndType(Uri.fromFile(to), "image/*");
				context.startActivity(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getMusicLong(Activity activity, String filePath) {
		DebugUtil.e("getMusicLong path :" + filePath);
		// Returns "" for a null path or any caught failure. On success, the duration in
		// milliseconds is divided by 1000, so 2500 ms gives "2.50".
		String playlong = "";
		if (filePath == null) {
			return "";
		}
		MediaPlayer m = null;
		FileInputStream fis = null;
		try {
			m = new MediaPlayer();
			m.reset();
			fis = new FileInputStream(new File(filePath));
			m.setDataSource(fis.getFD());
			m.prepare();
			float long1 = m.getDuration() / 1000.0F;
			m.release();
			// Set to null after release so that the finally block does not release the player a
			// second time.
			m = null;
			if (long1 < 1.0F) {
				playlong = df2.format(long1);
			} else {
				playlong = df.format(long1);
			}
			return playlong;
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ee) {
			ee.printStackTrace();
		} finally {
			if (m != null) {
				m.release();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return "";
	}

	public static void showVideoFromNative(Context context, String sip, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String strend = "";
		// The extension check ignores case; any other extension leaves the MIME type as "video/"
		// with no subtype.
		if (path.toLowerCase().endsWith(".mp4")) {
			strend = "mp4";
		} else if (path.toLowerCase().endsWith(".3gp")) {
			strend = "3gp";
		} else if (path.toLowerCase().endsWith(".mov")) {
			strend = "mov";
		} else if (path.toLowerCase().endsWith(".wmv")) {
			strend = "wmv";
		}
		String mypath = MeContants.SD_CACHE_URL + sip;
		File pathfile = new File(mypath);
		if (!pathfile.exists())
			pathfile.mkdir();

		File from = new File(path);
		File to = new File(mypath + File.separator + from.getName());
		try {
			FileUtil.copyFile(from, to);
			intent.setDataAndType(Uri.fromFile(to), "video/" + strend);
			context.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * GetVersionCode
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 if the package manager cannot find this app's own package.
		int VerCode = -1;
		try {
			String pkName = context.getPackageName();
			VerCode = context.getPackageManager().getPackageInfo(pkName,
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return VerCode;
	}

	/**
	 * GetVersionName
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Falls back to "未知" when the package is not found.
		String VerName = "未知";
		try {
			String pkName = context.getPackageName();
			VerName = context.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return VerName;
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	public static boolean isWifiNet(Context context) {
		boolean flag = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check makes
		// that case return false instead of throwing.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) { // 注意，这个判断一定要
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				flag = true;
			}
		}
		return flag;

	}

	public static boolean isNetOn(Context context) {
		boolean connetcted = false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			// True only when an active network exists and its state is CONNECTED; a network that
			// is still connecting counts as off.
			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				connetcted = true;
			}
		}
		return connetcted;
	}
}
