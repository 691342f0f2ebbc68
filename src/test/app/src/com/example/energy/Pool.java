/*
 * Scheduled executor with one core thread; start schedules a task at a 10-minute delay and
 * 60-minute period, at fixed rate and fixed delay, on itself and on another executor.
 */
package com.example.energy;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Pool extends ScheduledThreadPoolExecutor {
	Pool() {
		super(1);
	}

	void start(ScheduledThreadPoolExecutor executor, Runnable task) {
		// With no receiver expression and four arguments, BFA_T_L_2 does not rewrite this call.
		scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);
		scheduleWithFixedDelay(task, 10, 60, TimeUnit.MINUTES);
		executor.scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);
		ScheduledFuture<?> first = executor.scheduleWithFixedDelay(task, 10, 60, TimeUnit.MINUTES);
		executor.scheduleWithFixedDelay(task, 20, 60, TimeUnit.MINUTES);
	}
}
