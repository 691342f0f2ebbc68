package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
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
	 * onDestroy, P: onPause) and leaves the other lock alone. A release that is the body of an if
	 * becomes a block that holds the comment.
	 */
	static void assertReleaseCommentedOut(String command, String lock, String other) throws Exception {
		File app = copy(command.toLowerCase());
		run(command, app);
		String[][] places = { { "A", "stop" }, { "D", "onDestroy" }, { "P", "onPause" } };
		for (String[] place : places) {
			String mutant = mutant(app, command + "_" + place[0], "Tracker.java");
			for (String[] method : places) {
				String body = body(mutant, method[1]);
				String comment = body.contains(lock + ".isHeld())") ? lock + ".isHeld())\n\t\t\t{//" : "\t//";
				assertEquals(place[0] + " in " + method[1], method == place, body.contains(comment + lock + ".release();"));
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
		// One mutant for each call, the one in a nested block too.
		List<String> mutants = mutants(app, "SLUD", "Tracker.java");
		assertEquals(2, mutants.size());
		assertTrue(mutants.get(0).contains("\t\t//sensors.unregisterListener(this);"));
		assertTrue(mutants.get(0).contains("\t\t\tsensors.unregisterListener(this);"));
		assertTrue(mutants.get(1).contains("\t\tsensors.unregisterListener(this);\n\t\tcpu"));
		assertTrue(mutants.get(1).contains("\t\t\t//sensors.unregisterListener(this);"));
	}

	@Test
	public void wakefulIntentNeverCompleted() throws Exception {
		File app = copy("wbr");
		run("WBR", app);
		List<String> mutants = mutants(app, "WBR", "Alarm.java");
		String call = "WakefulBroadcastReceiver.completeWakefulIntent(intent);";
		assertEquals(2, mutants.size());
		assertTrue(mutants.get(0).contains("\t\t//" + call));
		assertTrue(mutants.get(0).contains("if (done)\n\t\t\t" + call));
		assertTrue(mutants.get(1).contains("\t\t" + call + "\n\t}"));
		assertTrue(mutants.get(1).contains("if (done)\n\t\t\t{//" + call));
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
		assertTrue(mutants.get("UAB_2:Tracker.java").contains("int state = bluetooth.getState();"));
	}

	@Test
	public void urlUsedOnlyWhenConnected() throws Exception {
		File app = copy("ucw");
		run("UCW", app);
		String body = "\n\t\t{\n\t\turl = new URL(address);\n\t\turl.openConnection();\n\t\t}";
		String ifConnected = "if(xDroidNetworkInfo != null && xDroidNetworkInfo.isConnected())";
		List<String> connected = mutants(app, "UCW_C", "Tracker.java");
		assertEquals(2, connected.size());
		assertTrue(connected.get(0).contains("NetworkInfo xDroidNetworkInfo = xDroidConnMgr.getActiveNetworkInfo();"));
		assertTrue(connected.get(0).contains("URL url = null;\n\t\t" + ifConnected + body));
		// The second mutant changes the second URL alone, one declared with no initializer.
		assertTrue(connected.get(1).contains("\t\tURL url = new URL(address);\n"));
		assertTrue(connected.get(1).contains("URL mirror = null;\n\t\t" + ifConnected
				+ "\n\t\t{\n\t\tmirror = new URL(address);\n\t\tmirror.openConnection();\n\t\t}"));
		String wifi = mutants(app, "UCW_W", "Tracker.java").get(0);
		assertTrue(wifi, wifi.contains("WifiManager xDroidWifiManager = (WifiManager) com.example.energy.App.context"));
		assertTrue(wifi, wifi.contains("URL url = null;\n\t\tif(xDroidWifiManager.isWifiEnabled())" + body));
	}
}
