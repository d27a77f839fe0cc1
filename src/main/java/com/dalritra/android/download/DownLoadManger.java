package com.dalritra.android.download;

import android.content.Context;

/** The app's download manager, built once by UltraMeApplication on the application context. */
public class DownLoadManger {
	private final Context mContext;

	public DownLoadManger(Context context) {
		this.mContext = context;
	}
}
