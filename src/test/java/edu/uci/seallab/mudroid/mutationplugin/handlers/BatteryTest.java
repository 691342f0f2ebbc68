package edu.uci.seallab.mudroid.mutationplugin.handlers;

import static edu.uci.seallab.mudroid.mutationplugin.handlers.Apps.*;
import static org.junit.Assert.*;

import java.io.File;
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

	@Test
	public void alarmOnLowBattery() throws Exception {
		File app = copy("bfa_a_l_2");
		run("BFA_A_L_2", app);
		assertWrapped(mutant(app, "BFA_A_L_2", "Sync.java"), LOW,
				"alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 0,operation);",
				"alarms.setInexactRepeating(AlarmManager.RTC,5000,900000,operation);");
	}

	@Test
	public void handlerOnFullAndOnLowBattery() throws Exception {
		File app = copy("bfa_h");
		run("BFA_H", app);
		// Both postDelayed calls in run() are wrapped, the one already at 0 too.
		Map<String, String> full = mutants(app, "\u200cBFA_H_F");
		Map<String, String> low = mutants(app, "\u200cBFA_H_L");
		assertEquals(2, full.size());
		assertEquals(2, low.size());
		String then = "handler.postDelayed(this, 0);";
		String original = "handler.postDelayed(this,30000);";
		assertWrapped(full.get("\u200cBFA_H_F_1:Sync.java"), FULL, then, original);
		assertWrapped(low.get("\u200cBFA_H_L_1:Sync.java"), LOW, then, original);
	}

	@Test
	public void executorOnLowBattery() throws Exception {
		File app = copy("bfa_s_l_2");
		run("BFA_S_L_2", app);
		String mutant = mutant(app, "BFA_S_L_2", "Sync.java");
		assertTrue(mutant, mutant.contains(LOW));
		assertTrue(mutant, mutant.contains("else\n\t\t\texecutor.scheduleWithFixedDelay(task,10,60,TimeUnit.MINUTES);"));
		assertTrue(mutant, mutant.contains("executor.scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);"));
	}

	@Test
	public void timerOnFullAndOnLowBattery() throws Exception {
		File app = copy("bfa_t");
		run("BFA_T", app);
		assertWrapped(mutant(app, "BFA_T_F_1", "Sync.java"), FULL, "timer.schedule(task,0, 0);",
				"timer.schedule(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_F_2", "Sync.java"), FULL, "timer.scheduleAtFixedRate(task,0, 0);",
				"timer.scheduleAtFixedRate(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_L_1", "Sync.java"), LOW, "timer.schedule(task,0, 0);",
				"timer.schedule(task,1000,5000);");
		assertWrapped(mutant(app, "BFA_T_L_2", "Sync.java"), LOW, "timer.scheduleAtFixedRate(task,0, 0);",
				"timer.scheduleAtFixedRate(task,1000,5000);");
	}
}
