package com.lornerex.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lornerex.domain.HomeObject;

import java.io.File;
import java.util.List;

/**
 * Install-state and storage helpers of the store.
 */
public class FileUtil {

	/**
	 * Sets each native app's button state from the installed packages: not installed gives 1
	 * (download), an installed versionCode below the store's version gives 2 (update), otherwise 3
	 * (installed, button hidden). Light apps keep their follow state.
	 */
	public static void matchVersion(Context context, List<HomeObject> list,
			List<PackageInfo> packageInfoList) {
		if (list == null) {
			return;
		}
		for (HomeObject ho : list) {
			if (!"nativeApp".equals(ho.getAppType())) {
				continue;
			}
			PackageInfo installed = null;
			if (packageInfoList != null) {
				for (PackageInfo info : packageInfoList) {
					if (info.packageName.equals(ho.getAppPackageName())) {
						installed = info;
						break;
					}
				}
			}
			if (installed == null) {
				ho.setIsWhat(HomeObject.DOWNLOAD);
				ho.setHiddenButton(false);
			} else if (installed.versionCode < parseInt(ho.getVersion())) {
				ho.setIsWhat(HomeObject.UPDATE);
				ho.setHiddenButton(false);
			} else {
				ho.setIsWhat(HomeObject.INSTALLED);
				ho.setHiddenButton(true);
			}
		}
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean IsCanUseSdCard() {
		return DownLoadManger.IsCanUseSdCard();
	}

	public static void creatFile(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
