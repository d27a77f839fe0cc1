package com.dalritra.android.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with a Looper, on which the application runs its queued work in order.
 * {@link #start()} returns only once the thread's Handler exists, so the first task posted right
 * after it is not lost.
 */
public class RunInOtherThread {

	private HandlerThread thread;
	private Handler handler;

	public synchronized boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		thread = new HandlerThread("RunInOtherThread");
		thread.start();
		// getLooper() blocks until the thread has prepared its Looper.
		handler = new Handler(thread.getLooper());
	}

	public synchronized Handler getHandler() {
		return handler;
	}
}
