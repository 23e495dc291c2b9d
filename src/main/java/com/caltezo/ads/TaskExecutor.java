/*
 * Lazily created process-wide holder of one cached thread pool, which reuses idle threads and
 * starts new ones as tasks arrive; getInstance is synchronized so two threads never build two
 * pools.
 */
package com.caltezo.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
	private static TaskExecutor instance = null;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized TaskExecutor getInstance() {
		if(instance == null)
			instance = new TaskExecutor();
		return instance;
	}

	public void execute(Runnable task) { executor.execute(task); }
}
