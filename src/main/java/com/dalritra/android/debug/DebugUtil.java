package com.dalritra.android.debug;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * Debug log, and the report of caught errors: logged and appended to the app's error log
 * (files/error.log).
 */
public class DebugUtil {

	private static final String TAG = "ME";
	/** Errors past this size start a new log. */
	private static final long MAX_LOG = 256 * 1024;

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable t) {
		Log.e(TAG, Log.getStackTraceString(t));
	}

	/** Logs t and appends it, with the time, to files/error.log of context's app. */
	public static void sendError(Throwable t, Context context) {
		e(t);
		if (context != null) {
			writeLog(new File(context.getFilesDir(), "error.log"), t);
		}
	}

	static synchronized void writeLog(File file, Throwable t) {
		Writer w = null;
		try {
			w = new FileWriter(file, file.length() < MAX_LOG);
			w.write(new Date() + " [" + Thread.currentThread().getName() + "]\n" + Log.getStackTraceString(t) + "\n");
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					Log.e(TAG, "cannot close " + file, e);
				}
			}
		}
	}
}
