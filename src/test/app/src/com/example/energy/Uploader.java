/*
 * Service that returns null from onBind and leaves onUnbind to Service.
 */
package com.example.energy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Uploader extends Service {
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
