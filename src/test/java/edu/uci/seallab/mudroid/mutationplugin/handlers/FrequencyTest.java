package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The HFC jobs: repeating calls made to fire at once and as often as they can.
 */
public class FrequencyTest {

	@Test
	public void alarmsRepeatAtOnce() throws Exception {
		File app = copy("hfc_a");
		run("HFC_A", app);
		assertTrue(mutant(app, "HFC_A_1", "Sync.java").contains("alarms.setRepeating(2, 0, 1, operation);"));
		assertTrue(mutant(app, "HFC_A_2", "Sync.java").contains("alarms.setInexactRepeating(2, 0, 1, operation);"));
		// Calls to the app's own methods of those names, with no receiver, are left.
		assertTrue(mutant(app, "HFC_A_1", "Scans.java").contains("alarms.setRepeating(2, 0, 1, new Runnable() {"));
		assertEquals(2, mutants(app, "HFC_A_2", "Reminder.java").size());
		// With the log setting off, the app's own source is left as it was.
		assertEquals(read(new File("src/test/app/src/com/example/energy/Sync.java")), source(app, "Sync.java"));
	}

	@Test
	public void handlerRepostsAtOnceUnlessAlreadyAtZero() throws Exception {
		File app = copy("hfc_h");
		run("HFC_H", app);
		assertEquals(1, mutants(app, "HFC_H").size());
		String mutant = mutant(app, "HFC_H", "Sync.java");
		assertFalse(mutant.contains("30000"));
		assertTrue(mutant.contains("handler.postDelayed(this, 0);"));
	}

	@Test
	public void executorRunsEverySecond() throws Exception {
		File app = copy("hfc_s");
		run("HFC_S", app);
		assertTrue(mutant(app, "HFC_S_1", "Sync.java")
				.contains("executor.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);"));
		assertTrue(mutant(app, "HFC_S_2", "Sync.java")
				.contains("executor.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS);"));
		// In Pool, the calls without a receiver are left, and each mutant changes one call alone.
		assertTrue(mutant(app, "HFC_S_1", "Pool.java")
				.contains("\t\texecutor.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS);"));
		List<String> pool = mutants(app, "HFC_S_2", "Pool.java");
		assertEquals(2, pool.size());
		assertTrue(pool.get(0).contains("first = executor.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS);\n"
				+ "\t\texecutor.scheduleWithFixedDelay(task, 20, 60, TimeUnit.MINUTES);"));
		assertTrue(pool.get(1).contains("first = executor.scheduleWithFixedDelay(task, 10, 60, TimeUnit.MINUTES);\n"
				+ "\t\texecutor.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS);"));
	}

	@Test
	public void timerRunsAtOnce() throws Exception {
		File app = copy("hfc_t");
		run("HFC_T", app);
		assertTrue(mutant(app, "HFC_T_1", "Sync.java").contains("timer.schedule(task, 0, 1);"));
		assertTrue(mutant(app, "HFC_T_2", "Sync.java").contains("timer.scheduleAtFixedRate(task, 0, 1);"));
		// In Ticker, the call without a receiver is left, and each mutant changes one call alone.
		List<String> ticker = mutants(app, "HFC_T_1", "Ticker.java");
		assertEquals(2, ticker.size());
		assertTrue(ticker.get(0).contains("\t\t\ttimer.schedule(task, 0, 1);\n\t\ttimer.schedule(task, 3000, 5000);"));
		assertTrue(ticker.get(1).contains("\t\t\ttimer.schedule(task, 2000, 5000);\n\t\ttimer.schedule(task, 0, 1);"));
	}

	@Test
	public void appWithNothingTargetedGetsNoMutant() throws Exception {
		File app = copy("hfc_none");
		for (String unit : new String[] { "Sync.java", "Scans.java", "Ticker.java" })
			new File(app, "src/com/example/energy/" + unit).delete();
		String printed = run("HFC_T", app);
		assertTrue(printed.contains("Mutator HFC_T_1 NOT added"));
		assertTrue(printed.contains("Mutator HFC_T_2 NOT added"));
		assertFalse(new File(app, "muDroid").exists());
	}
}
