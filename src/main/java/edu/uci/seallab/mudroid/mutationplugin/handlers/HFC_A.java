/*
 * Runs HFC_A_1 and then HFC_A_2 on the same command event and prints the combined elapsed
 * milliseconds.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

//add mutations
public class HFC_A extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_A";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		
		long start = System.currentTimeMillis();
		HFC_A_1 hfca1 = new HFC_A_1();
		HFC_A_2 hfca2 = new HFC_A_2();
		// HFC_A_1 finishes all its projects before HFC_A_2 starts.
		hfca1.execute(event);
		hfca2.execute(event);
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: " + (end - start));
		return null;
	}
	
}
