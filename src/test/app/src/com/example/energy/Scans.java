package com.example.energy;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;

public class Scans {
	void repeat(AlarmManager alarms, final WifiManager wifi, final BluetoothAdapter bluetooth) {
		alarms.setRepeating(new Runnable() {
			public void run() {
				wifi.startScan();
			}
		}, 1000, 60000, null);
		alarms.setInexactRepeating(new Runnable() {
			public void run() {
				bluetooth.startDiscovery();
			}
		}, 1000, 60000, null);
	}
}
