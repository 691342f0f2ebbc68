package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * The jobs that keep a resource busy: releases, unregisters and checks taken out or changed.
 */
public class ResourceTest {

	/**
	 * The body of the method NAME in SOURCE.
	 */
	static String body(String source, String name) {
		return source.split(" " + name + "\\(")[1].split("\n\t}")[0];
	}

	/**
	 * Each sub-mutator comments out the lock's release in its own methods only (A: others, D:
	 * onDestroy, P: onPause) and leaves the other lock alone.
	 */
	static void assertReleaseCommentedOut(String command, String lock, String other) throws Exception {
		File app = copy(command.toLowerCase());
		run(command, app);
		String[][] places = { { "A", "stop" }, { "D", "onDestroy" }, { "P", "onPause" } };
		for (String[] place : places) {
			String mutant = mutant(app, command + "_" + place[0], "Tracker.java");
			for (String[] method : places) {
				String body = body(mutant, method[1]);
				assertEquals(place[0] + " in " + method[1], method == place, body.contains("//" + lock + ".release();"));
				assertTrue(body.contains("\t" + other + ".release();"));
			}
		}
	}

	@Test
	public void wakeLockReleasesCommentedOut() throws Exception {
		assertReleaseCommentedOut("WRD_CPU", "cpu", "wifiLock");
	}

	@Test
	public void wifiLockReleasesCommentedOut() throws Exception {
		assertReleaseCommentedOut("WRD_WiFi", "wifiLock", "cpu");
	}

	@Test
	public void onlyTheScanningRunnableKeepsRunning() throws Exception {
		File app = copy("rws");
		run("RWS", app);
		String mutant = mutant(app, "RWS", "Tracker.java");
		assertTrue(mutant.contains("//handler.removeCallbacks(scan);"));
		// A runnable that does not scan is still removed.
		assertTrue(mutant.contains("\n\t\thandler.removeCallbacks(tick);"));
	}

	@Test
	public void sensorListenerStaysRegistered() throws Exception {
		File app = copy("slud");
		run("SLUD", app);
		assertTrue(mutant(app, "SLUD", "Tracker.java").contains("//sensors.unregisterListener(this);"));
	}

	@Test
	public void wakefulIntentNeverCompleted() throws Exception {
		File app = copy("wbr");
		run("WBR", app);
		assertTrue(mutant(app, "WBR", "Alarm.java").contains("//WakefulBroadcastReceiver.completeWakefulIntent(intent);"));
	}

	@Test
	public void bluetoothStateFixed() throws Exception {
		File app = copy("uab");
		run("UAB", app);
		Map<String, String> mutants = mutants(app, "UAB");
		assertEquals(2, mutants.size());
		String first = mutants.get("UAB_1:Tracker.java");
		assertTrue(first.contains("int state = 12;"));
		assertTrue(first.contains("boolean on = bluetooth.getState() == BluetoothAdapter.STATE_ON;"));
		assertTrue(mutants.get("UAB_2:Tracker.java").contains("boolean on = false;"));
	}

	@Test
	public void urlUsedOnlyWhenConnected() throws Exception {
		File app = copy("ucw");
		run("UCW", app);
		String body = "\n\t\t{\n\t\turl = new URL(address);\n\t\turl.openConnection();\n\t\t}";
		String connected = mutant(app, "UCW_C", "Tracker.java");
		assertTrue(connected, connected.contains("NetworkInfo xDroidNetworkInfo = xDroidConnMgr.getActiveNetworkInfo();"));
		assertTrue(connected, connected.contains("URL url = new URL(\"\");"));
		assertTrue(connected, connected.contains("if(xDroidNetworkInfo != null && xDroidNetworkInfo.isConnected())" + body));
		String wifi = mutant(app, "UCW_W", "Tracker.java");
		assertTrue(wifi, wifi.contains("WifiManager xDroidWifiManager = (WifiManager) com.example.energy.App.context"));
		assertTrue(wifi, wifi.contains("if(xDroidWifiManager.isWifiEnabled())" + body));
	}
}
