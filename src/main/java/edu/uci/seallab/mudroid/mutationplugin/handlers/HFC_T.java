/*
 * Runs HFC_T_1 and then HFC_T_2 on the same event, so the schedule and scheduleAtFixedRate
 * mutations are both applied to the chosen project, and prints the elapsed wall-clock time in
 * milliseconds.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class HFC_T extends AbstractHandler {
	String appName;
	 boolean logEnabled = Params.isLogEnabled();
	 String mutator = "HFC_T";
	// has Timer AND schedule function in the source code
	public HFC_T(){}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		// The start time is taken before both sub-handlers, so the printed figure covers the two
		// runs together.
		long beginTime = System.currentTimeMillis();
		
		HFC_T_1 hfct1_m3 = new HFC_T_1();
		HFC_T_2 hfct2_m3 = new HFC_T_2();

		hfct1_m3.execute(event);
		hfct2_m3.execute(event);
		long endTime = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: " + (endTime - beginTime));
		return null;
	}
 
}
