package com.lornerex.netutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool of worker threads for the store's network calls.
 */
public class ThreadPoolUtils {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

	public static void execute(Runnable runnable) {
		POOL.execute(runnable);
	}
}
