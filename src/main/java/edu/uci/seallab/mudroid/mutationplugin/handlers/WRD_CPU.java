/*
 * Runs the WRD_CPU_A, WRD_CPU_D and WRD_CPU_P handlers in that order on the same event, then
 * prints the total milliseconds the three took.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class WRD_CPU extends AbstractHandler {
	String appName;

	boolean logEnabled = Params.isLogEnabled();
	String mutator = "WRD_CPU";

	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);

		long start = System.currentTimeMillis();

		WRD_CPU_A wrdca = new WRD_CPU_A();
		WRD_CPU_D wrdcd = new WRD_CPU_D();
		WRD_CPU_P wrdcp = new WRD_CPU_P();

		wrdca.execute(event);
		wrdcd.execute(event);
		wrdcp.execute(event);

		long end = System.currentTimeMillis();

		// The time covers all three handlers together, not each on its own.
		System.out.println("*****Time to generate mutant: " + (end - start));

		return null;
	}

}
