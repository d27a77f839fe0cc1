package com.dalritra.android.debug;

import android.content.Context;

import java.io.File;

/**
 * Writes an uncaught exception to files/crash.log (and the log) before the previous default
 * handler, normally the platform's, ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/** Installs the handler; calling it again only updates the context. */
	public synchronized void init(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		DebugUtil.e(ex);
		if (mContext != null) {
			DebugUtil.writeLog(new File(mContext.getFilesDir(), "crash.log"), ex);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
