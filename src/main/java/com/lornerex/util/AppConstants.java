/*
 * Gives the app's download folder: an appStore directory under external storage, ending with a
 * slash.
 */
package com.lornerex.util;

import android.os.Environment;

public class AppConstants {
	public static final String SDCARDPATH = Environment
			.getExternalStorageDirectory().getPath()
			+ "/appStore" + "/";
	
}
