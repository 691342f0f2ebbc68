/*
 * Runs the `UCW_C` and `UCW_W` handlers in that order with the same event, and prints the total
 * milliseconds they took together.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class UCW extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "UCW";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Retrieve the target app name
		appName = Params.getAppName(event);
		long start = System.currentTimeMillis();
		UCW_C ucwc = new UCW_C();
		UCW_W ucww = new UCW_W();
		ucwc.execute(event);
		ucww.execute(event);
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: " + (end - start));
		return null;
	}

}
