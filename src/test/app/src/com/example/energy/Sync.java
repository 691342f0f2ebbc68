/*
 * Starts repeating work in several forms: self-reposting handler Runnables, alarms, executor
 * schedules and Timer schedules.
 */
package com.example.energy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Handler;

public class Sync {
	Handler handler = new Handler();
	/**
	 * Reposts itself 30000 ms after each run, so once posted it runs every 30 seconds.
	 */
	Runnable poll = new Runnable() {
		public void run() {
			handler.postDelayed(this, 30000);
		}
	};
	/**
	 * Reposts itself with a delay of 0, so once posted it runs again right away.
	 */
	Runnable spin = new Runnable() {
		public void run() {
			handler.postDelayed(this, 0);
		}
	};

	void alarms(AlarmManager alarms, PendingIntent operation) {
		alarms.setRepeating(AlarmManager.RTC, 1000, 60000, operation);
		alarms.setInexactRepeating(AlarmManager.RTC, 5000, 900000, operation);
	}

	void executor(ScheduledThreadPoolExecutor executor, Runnable task) {
		executor.scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);
		executor.scheduleWithFixedDelay(task, 10, 60, TimeUnit.MINUTES);
	}

	void timer(Timer timer, TimerTask task) {
		timer.schedule(task, 1000, 5000);
		// Three arguments on a Timer receiver, so BFA_T_L_2 rewrites it, with
		// timer.scheduleAtFixedRate(task,0, 1) in the then branch.
		timer.scheduleAtFixedRate(task, 1000, 5000);
	}
}
