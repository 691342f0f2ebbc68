package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * With the log setting on (mudroid.log=true, set for this test's JVM by the build), each mutation
 * point in the app's own source gets a log line that names its mutant.
 */
public class LogTest {

	/**
	 * The mutant number of MUTATOR's one mutant of UNIT.
	 */
	static String mutantName(File app, String mutator, String unit) throws Exception {
		String name = mutants(app, mutator).keySet().stream().filter(n -> n.endsWith(":" + unit)).findFirst().get();
		return name.split(":")[0];
	}

	@Test
	public void logLineBeforeEachMutationPoint() throws Exception {
		File app = copy("log");
		run("HFC_A", app);
		run("UAB", app);
		String sync = source(app, "Sync.java");
		assertTrue(sync, sync.contains("\t\tandroid.util.Log.i(\"log\", \"" + mutantName(app, "HFC_A_1", "Sync.java")
				+ "\");\n\t\talarms.setRepeating(AlarmManager.RTC, 1000, 60000, operation);\n"));
		assertTrue(sync, sync.contains("\t\tandroid.util.Log.i(\"log\", \"" + mutantName(app, "HFC_A_2", "Sync.java")
				+ "\");\n\t\talarms.setInexactRepeating(AlarmManager.RTC, 5000, 900000, operation);\n"));
		assertTrue(source(app, "Tracker.java").contains("\t\tandroid.util.Log.i(\"log\", \"UAB_1\");\n"
				+ "\t\tint state = bluetooth.getState();\n\t\tandroid.util.Log.i(\"log\", \"UAB_2\");\n\t\tboolean on"));
		assertTrue(new File(app, "muDroid/" + PACKAGE + "/UAB_2:Tracker.java").exists());
	}
}
