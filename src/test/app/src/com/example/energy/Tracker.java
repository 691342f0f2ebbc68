/*
 * Activity that holds Wi-Fi, sensor, Bluetooth and lock fields. Its methods release them in
 * different ways: stop removes both handler callbacks, the sensor listener, the CPU lock and a
 * held Wi-Fi lock, while onPause and onDestroy release only locks that are held, and onPause
 * unregisters sensors only when non-null.
 */
package com.example.energy;

import java.io.IOException;
import java.net.URL;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.Sensor;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

public class Tracker extends Activity implements SensorEventListener {
	Handler handler = new Handler();
	WifiManager wifi;
	SensorManager sensors;
	BluetoothAdapter bluetooth;
	PowerManager.WakeLock cpu;
	WifiManager.WifiLock wifiLock;
	Runnable scan = new Runnable() {
		public void run() {
			wifi.startScan();
		}
	};
	Runnable tick = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Releases cpu without checking isHeld, unlike onPause and onDestroy.
	 */
	void stop() {
		handler.removeCallbacks(scan);
		handler.removeCallbacks(tick);
		sensors.unregisterListener(this);
		cpu.release();
		if (wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * Reads the state twice; returns it when the adapter is on, otherwise 0.
	 */
	int bluetoothState() {
		int state = bluetooth.getState();
		boolean on = bluetooth.getState() == BluetoothAdapter.STATE_ON;
		return on ? state : 0;
	}

	/**
	 * Opens a connection to the address and keeps no reference to it.
	 */
	void download(String address) throws IOException {
		URL url = new URL(address);
		url.openConnection();
	}

	/**
	 * Same as download, but declares mirror before assigning it.
	 */
	void mirror(String address) throws IOException {
		URL mirror;
		mirror = new URL(address);
		mirror.openConnection();
	}

	protected void onPause() {
		super.onPause();
		if (sensors != null) {
			sensors.unregisterListener(this);
		}
		if (cpu.isHeld())
			cpu.release();
		if (wifiLock.isHeld())
			wifiLock.release();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (cpu.isHeld())
			cpu.release();
		if (wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * Both sensor callbacks do nothing.
	 */
	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
