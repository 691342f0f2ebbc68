/*
 * Runs three mutation handlers in turn on the same command event, then prints their combined
 * running time in milliseconds.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class WRD_WiFi extends AbstractHandler {

	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "WRD_WiFi";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		long start = System.currentTimeMillis();
		WRD_WiFi_A wrdwa = new WRD_WiFi_A();
		WRD_WiFi_D wrdwd = new WRD_WiFi_D();
		WRD_WiFi_P wrdwp = new WRD_WiFi_P();
		// WRD_WiFi_A reads the app name from the event itself, so the value stored above is not
		// passed to it.
		wrdwa.execute(event);
		wrdwd.execute(event);
		wrdwp.execute(event);
		long end = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds across all three handlers.
		System.out.println("*****Time to generate mutant: " + (end - start));
		return null;
	}
}
