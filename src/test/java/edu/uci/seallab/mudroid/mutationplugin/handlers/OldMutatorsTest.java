/*
 * Runs the z_ commands on copies of the test app and compares the changed sources with the
 * originals under ORIGINAL. A copy whose source must stay as it was is checked file by file
 * against those originals.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The z_ jobs change, in place, every open project whose name contains "mutant", whatever is
 * selected.
 */
public class OldMutatorsTest {
	static final String ORIGINAL = "src/test/app/src/com/example/energy/";

	@Test
	public void locationUpdatesNeverRemoved() throws Exception {
		File app = copy("location_mutant");
		// The second copy, run through the same command, must come out identical to the original
		// Places.java.
		File plain = copy("location_plain");
		assertTrue(run("z_Location_3_old", app).contains("Mutator Location 3_1 added"));
		String places = source(app, "Places.java");
		assertTrue(places, places.contains("\t\t//locations.removeUpdates(this);\n"));
		assertTrue(places, places.contains("if (!moving) {\n\t\t\t//locations.removeUpdates(this);\n"));
		run("z_Location_3_old", plain);
		assertEquals(read(new File(ORIGINAL + "Places.java")), source(plain, "Places.java"));
	}

	@Test
	public void bluetoothDiscoveryAlarmRepeatsAtOnce() throws Exception {
		File app = copy("bluetooth_mutant");
		assertTrue(run("z_Bluetooth_2_3", app).contains("Mutator Bluetooth 2_3 added"));
		String scans = source(app, "Scans.java");
		// Only the setInexactRepeating call is changed; the setRepeating call keeps its arguments,
		// the reverse of the Network test below.
		assertTrue(scans, scans.contains("alarms.setInexactRepeating(2, 0, 1, new Runnable() {"));
		assertTrue(scans, scans.contains("alarms.setRepeating(AlarmManager.RTC, 1000, 60000, new Runnable() {"));
	}

	@Test
	public void wifiScanAlarmRepeatsAtOnce() throws Exception {
		File app = copy("network_mutant");
		run("z_Network_4_3", app);
		String scans = source(app, "Scans.java");
		assertTrue(scans, scans.contains("alarms.setRepeating(2, 0, 1, new Runnable() {"));
		assertTrue(scans, scans.contains("alarms.setInexactRepeating(AlarmManager.RTC, 1000, 60000, new Runnable() {"));
	}

	@Test
	public void network6LeavesTheSourceAlone() throws Exception {
		for (String command : new String[] { "z_Network_6_1_old", "z_Network_6_2_old" }) {
			// Each command gets its own copy, named from the lowercased command plus _mutant.
			File app = copy(command.toLowerCase() + "_mutant");
			assertTrue(run(command, app).contains("Mutator Network 6 NOT added"));
			// Every original source must match its copy exactly.
			for (File unit : new File(ORIGINAL).listFiles())
				assertEquals(read(unit), source(app, unit.getName()));
		}
	}
}
