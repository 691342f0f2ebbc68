/*
 * Schedules scans with a 60000 ms period: a Wi-Fi scan through Scans' own setRepeating, which does
 * nothing, and two anonymous Runnables on alarms.
 */
package com.example.energy;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;

public class Scans {
	/**
	 * Runnable that starts a Wi-Fi scan on its wifi field.
	 */
	static class Scan implements Runnable {
		WifiManager wifi;

		public void run() {
			wifi.startScan();
		}
	}

	/**
	 * Runnable that starts Bluetooth discovery on its bluetooth field.
	 */
	static class Discovery implements Runnable {
		BluetoothAdapter bluetooth;

		public void run() {
			bluetooth.startDiscovery();
		}
	}

	void setRepeating(int type, long at, long every, Runnable operation) {
	}

	void repeat(AlarmManager alarms, final WifiManager wifi, final BluetoothAdapter bluetooth) {
		setRepeating(AlarmManager.RTC, 1000, 60000, new Scan());
		alarms.setRepeating(AlarmManager.RTC, 1000, 60000, new Runnable() {
			public void run() {
				wifi.startScan();
			}
		});
		alarms.setInexactRepeating(AlarmManager.RTC, 1000, 60000, new Runnable() {
			public void run() {
				bluetooth.startDiscovery();
			}
		});
	}
}
