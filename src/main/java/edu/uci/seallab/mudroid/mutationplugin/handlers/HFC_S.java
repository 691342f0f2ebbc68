package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

//The idea of this mutator is to change the time the long running (heavy) task is executed. 

public class HFC_S extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_S"; // mutator name


	
	/**
	 * Runs HFC_S_1 and then HFC_S_2 with the same event. The printed milliseconds cover both.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		long start = System.currentTimeMillis();
		HFC_S_1 hfcs1 = new HFC_S_1();
		HFC_S_2 hfcs2 = new HFC_S_2();
		hfcs1.execute(event);
		hfcs2.execute(event);
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: "+ (end - start));
		return null;
	}

}
