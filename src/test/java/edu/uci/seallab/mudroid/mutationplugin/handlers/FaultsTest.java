/*
 * Runs the FaultInject and Report commands on copies of the test app and checks the files they
 * write. faults reads the fault folder into a sorted map keyed by file name without its leading
 * count. The first test uses that map to check for emptied callbacks and for an acquire placed
 * just before a release. The second test runs HFC_T and FaultInject before Report and checks both
 * report files row by row.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * FaultInject's fault files and Report's two reports.
 */
public class FaultsTest {

	/**
	 * The fault files, by the part of their name after the count (<type>_<callback>_<Unit>.java).
	 */
	static Map<String, String> faults(File app) throws Exception {
		Map<String, String> faults = new TreeMap<String, String>();
		// Stripping the count turns, for example, 3_Activity_onPause_Tracker.java into
		// Activity_onPause_Tracker.java; files that differ only in the count share a key, and
		// their contents are concatenated.
		for (File fault : new File(app, "faults/" + PACKAGE).listFiles())
			faults.merge(fault.getName().replaceFirst("^\\d+_", ""), read(fault), (a, b) -> a + b);
		return faults;
	}

	@Test
	public void callbacksEmptiedAndLocksAcquired() throws Exception {
		File app = copy("faults");
		run("FaultInject", app);
		Map<String, String> faults = faults(app);
		String[][] emptied = { { "Listener_onLocationChanged_Places.java", "onLocationChanged(Location location)" },
				{ "Listener_onProviderEnabled_Places.java", "onProviderEnabled(String provider)" },
				{ "Listener_onProviderDisabled_Places.java", "onProviderDisabled(String provider)" },
				{ "Listener_onStatusChanged_Places.java", "onStatusChanged(String provider, int status, Bundle extras)" },
				{ "Broadcast_onReceive_Alarm.java", "onReceive(Context arg1, Intent arg2)" },
				{ "Activity_onPause_Tracker.java", "onPause()" }, { "Activity_onDestroy_Tracker.java", "onDestroy()" } };
		for (String[] fault : emptied)
			assertTrue(fault[0], faults.get(fault[0]).contains("\t@Override\n\tpublic void " + fault[1] + " {\n\t}"));
		// An emptied boolean callback returns false.
		assertTrue(faults.get("Service_onUnbind_Uploader.java")
				.contains("\t@Override\n\tpublic boolean onUnbind(Intent arg2) {\n\t\treturn false;\n\t}"));
		// The seven emptied callbacks, the onUnbind file and the Wakelock file make up the whole
		// set, so any extra fault file fails here.
		assertEquals(emptied.length + 2, faults.size());
		// One file for the lock release that is a statement of its block, with an acquire just
		// before it.
		assertEquals(1, Pattern.compile("(\\w+)\\.acquire\\(\\);\n\t\t\\1\\.release\\(\\);")
				.matcher(faults.get("Wakelock_Add_Tracker.java")).results().count());
	}

	@Test
	public void reportsListMutantsAndFaults() throws Exception {
		File app = copy("report");
		// Removing Ticker leaves Sync as the only source that gives HFC_T mutants, so the report
		// holds exactly two rows.
		new File(app, "src/com/example/energy/Ticker.java").delete();
		run("HFC_T", app);
		run("FaultInject", app);
		// A file that is no mutant is not listed.
		new File(app, "muDroid/" + PACKAGE + "/.hidden").createNewFile();
		run("Report", app);
		String[] rows = read(new File(app, "muDroid/report.txt")).split("\n");
		assertEquals("index:mutant name:mutant type:number of files:file(s)", rows[0]);
		// Rows after the header are sorted, so the comparison does not depend on the order the
		// report lists them in.
		Arrays.sort(rows, 1, rows.length);
		assertArrayEquals(new String[] { rows[0], "1:HFC:HFC_T_1:1:com.example.energy.Sync$HFC_T_1_1",
				"2:HFC:HFC_T_2:1:com.example.energy.Sync$HFC_T_2_1" }, rows);
		String[] faultRows = read(new File(app, "faults/report.txt")).split("\n");
		// The report has one row for each fault file.
		assertEquals(new File(app, "faults/" + PACKAGE).list().length, faultRows.length);
		for (String row : faultRows)
			assertTrue(row, row.matches("\\d+:com\\.example\\.energy:[A-Za-z]+\\.java:\\d+_[A-Za-z]+_[A-Za-z]+_"));
	}
}
