/*
 * Sets repeating alarms every 60000, 3600000 and, only when daily, 86400000 ms; the first goes to
 * Reminder's own empty setInexactRepeating.
 */
package com.example.energy;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class Reminder {
	void setInexactRepeating(int type, long at, long every, PendingIntent operation) {
	}

	void remind(AlarmManager alarms, PendingIntent operation, boolean daily) {
		setInexactRepeating(AlarmManager.RTC, 1000, 60000, operation);
		if (daily)
			alarms.setInexactRepeating(AlarmManager.RTC, 1000, 86400000, operation);
		alarms.setInexactRepeating(AlarmManager.RTC, 1000, 3600000, operation);
	}
}
