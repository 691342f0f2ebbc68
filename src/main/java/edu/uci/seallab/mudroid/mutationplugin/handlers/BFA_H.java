/*
 * Runs two mutation handlers in turn on the same command event, BFA_H_F and then BFA_H_L, and
 * prints the milliseconds both took together.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class BFA_H extends AbstractHandler {

	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "BFA_H";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);

		long start = System.currentTimeMillis();

		BFA_H_F bfahf = new BFA_H_F();
		BFA_H_L bfahl = new BFA_H_L();

		// BFA_H_F reads the app name from the event itself, so the appName field here is not
		// passed on.
		bfahf.execute(event);
		bfahl.execute(event);

		long end = System.currentTimeMillis();

		System.out.println("*****Time to generate mutant: " + (end - start));

		return null;
	}

}
