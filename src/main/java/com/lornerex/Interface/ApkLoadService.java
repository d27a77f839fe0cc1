package com.lornerex.Interface;

import android.content.Context;

import com.lornerex.domain.HomeObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store calls about installed packages: which of them (appId = package name, appVersion =
 * versionCode) have a newer version in the store.
 */
public interface ApkLoadService {

	ArrayList<HomeObject> getNeedUpDataData(Context context,
			ArrayList<HashMap<String, String>> listmap);
}
