/*
 * Timer subclass; start schedules the task on itself and on timer, the 2000 ms one only when now.
 */
package com.example.energy;

import java.util.Timer;
import java.util.TimerTask;

public class Ticker extends Timer {
	void start(Timer timer, TimerTask task, boolean now) {
		schedule(task, 1000, 5000);
		if (now)
			timer.schedule(task, 2000, 5000);
		timer.schedule(task, 3000, 5000);
	}
}
