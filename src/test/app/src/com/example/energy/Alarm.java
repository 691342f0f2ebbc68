/*
 * Broadcast receiver that passes each received intent to
 * WakefulBroadcastReceiver.completeWakefulIntent; finish does the same only when done is true.
 */
package com.example.energy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	void finish(Intent intent, boolean done) {
		if (done)
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
