package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The BFA jobs: the call is wrapped in a battery check, zero delays when it holds.
 */
public class BatteryTest {
	static final String RECEIVER = "Intent xDroidBatteryStatus = com.example.energy.App.context"
			+ ".registerReceiver(null, xDroidIFilter);";
	static final String FULL = "boolean isFullCharge = xDroidStatus == BatteryManager.BATTERY_STATUS_FULL;";
	static final String LOW = "boolean isLowCharge = xDroidStatus == BatteryManager.BATTERY_STATUS_DISCHARGING;";

	/**
	 * The mutant declares the check from the manifest's application and wraps the call in it.
	 */
	static void assertWrapped(String mutant, String check, String then, String original) {
		assertTrue(mutant, mutant.contains(RECEIVER));
		assertTrue(mutant, mutant.contains("import android.os.BatteryManager;"));
		assertTrue(mutant, mutant.contains(check));
		String condition = check.split(" ")[1];
		assertTrue(mutant, mutant.matches(
				"(?s).*if \\(" + condition + "\\)\\s+" + Pattern.quote(then) + "\\s+else\\s+" + Pattern.quote(original) + ".*"));
	}

	/**
	 * Two calls of one block, the first the unbraced body of GUARD, give two mutants: each declares
	 * the check once and wraps its own call alone.
	 */
	static void assertEachWrappedAlone(List<String> mutants, String check, String guard, String unbraced,
			String plain) {
		assertEquals(2, mutants.size());
		for (String mutant : mutants)
			assertEquals(mutant, 2, mutant.split(Pattern.quote(check)).length);
		String condition = "if (" + check.split(" ")[1] + ")";
		assertTrue(mutants.get(0), mutants.get(0).contains(guard + "\n\t\t\t" + condition + "\n"));
		assertTrue(mutants.get(0), mutants.get(0).contains("\n\t\t" + plain));
		assertTrue(mutants.get(1), mutants.get(1).contains(guard + "\n\t\t\t" + unbraced));
		assertTrue(mutants.get(1), mutants.get(1).contains("\n\t\t" + condition + "\n"));
	}

	@Test
	public void alarmOnLowBattery() throws Exception {
		File app = copy("bfa_a_l_2");
		run("BFA_A_L_2", app);
		assertWrapped(mutant(app, "BFA_A_L_2", "Sync.java"), LOW,
				"alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 0,operation);",
				"alarms.setInexactRepeating(AlarmManager.RTC,5000,900000,operation);");
		// The call to the app's own setInexactRepeating, with no receiver, is left.
		assertEachWrappedAlone(mutants(app, "BFA_A_L_2", "Reminder.java"), LOW, "if (daily)",
				"alarms.setInexactRepeating(AlarmManager.RTC, 1000, 86400000, operation);",
				"alarms.setInexactRepeating(AlarmManager.RTC, 1000, 3600000, operation);");
	}

	@Test
	public void handlerOnFullAndOnLowBattery() throws Exception {
		File app = copy("bfa_h");
		run("BFA_H", app);
		// Both postDelayed calls in run() are wrapped, the one already at 0 too.
		Map<String, String> full = mutants(app, "BFA_H_F");
		Map<String, String> low = mutants(app, "BFA_H_L");
		assertEquals(2, full.size());
		assertEquals(2, low.size());
		String then = "handler.postDelayed(this, 0);";
		String original = "handler.postDelayed(this,30000);";
		assertWrapped(full.get("BFA_H_F_1:Sync.java"), FULL, then, original);
		assertWrapped(low.get("BFA_H_L_1:Sync.java"), LOW, then, original);
		// The second mutant wraps the second call alone.
		assertTrue(full.get("BFA_H_F_2:Sync.java").contains("\t\t\thandler.postDelayed(this, 30000);"));
	}

	@Test
	public void executorOnLowBattery() throws Exception {
		File app = copy("bfa_s_l_2");
		run("BFA_S_L_2", app);
		String mutant = mutant(app, "BFA_S_L_2", "Sync.java");
		assertTrue(mutant, mutant.contains(LOW));
		assertTrue(mutant, mutant.contains("executor.scheduleWithFixedDelay(task,0, 1, TimeUnit.SECONDS);\n"
				+ "\t\telse\n\t\t\texecutor.scheduleWithFixedDelay(task,10,60,TimeUnit.MINUTES);"));
		assertTrue(mutant, mutant.contains("executor.scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);"));
		// Of the calls in Pool, the one without a receiver and the one whose future is kept are left.
		String pool = mutant(app, "BFA_S_L_2", "Pool.java");
		assertTrue(pool, pool.contains("\t\tScheduledFuture<?> first = executor.scheduleWithFixedDelay(task, 10, 60"));
		assertTrue(pool, pool.contains("else\n\t\t\texecutor.scheduleWithFixedDelay(task,20,60,TimeUnit.MINUTES);"));
	}

	@Test
	public void timerOnFullAndOnLowBattery() throws Exception {
		File app = copy("bfa_t");
		run("BFA_T", app);
		assertWrapped(mutant(app, "BFA_T_F_1", "Sync.java"), FULL, "timer.schedule(task,0, 1);",
				"timer.schedule(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_F_2", "Sync.java"), FULL, "timer.scheduleAtFixedRate(task,0, 1);",
				"timer.scheduleAtFixedRate(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_L_1", "Sync.java"), LOW, "timer.schedule(task,0, 1);",
				"timer.schedule(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_L_2", "Sync.java"), LOW, "timer.scheduleAtFixedRate(task,0, 1);",
				"timer.scheduleAtFixedRate(task,1000,5000);");
		// In Ticker, the call without a receiver is left.
		String unbraced = "timer.schedule(task, 2000, 5000);";
		String plain = "timer.schedule(task, 3000, 5000);";
		assertEachWrappedAlone(mutants(app, "BFA_T_F_1", "Ticker.java"), FULL, "if (now)", unbraced, plain);
		assertEachWrappedAlone(mutants(app, "BFA_T_L_1", "Ticker.java"), LOW, "if (now)", unbraced, plain);
	}

	@Test
	public void appWithoutApplicationClassGetsNoMutant() throws Exception {
		File app = copy("bfa_no_application");
		File manifest = new File(app, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), read(manifest).replace(" android:name=\".App\"", ""));
		assertTrue(run("BFA_T", app).contains("Mutator BFA_T_F_1 NOT added"));
		assertFalse(new File(app, "muDroid").exists());
	}
}
