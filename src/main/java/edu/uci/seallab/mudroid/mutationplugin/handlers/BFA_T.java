/*
 * Runs four handlers one after another on the same event, each a new instance, and prints the
 * milliseconds all four took together.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class BFA_T extends AbstractHandler
{
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "BFA_T";
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		appName = Params.getAppName(event);
		long start = System.currentTimeMillis();

		BFA_T_F_1 bftf1 = new BFA_T_F_1();
		BFA_T_F_2 bftf2 = new BFA_T_F_2();
		BFA_T_L_1 bftl1 = new BFA_T_L_1();
		BFA_T_L_2 bftl2 = new BFA_T_L_2();

		// They run in this fixed order, each to completion, and their return values are ignored.
		bftf1.execute(event);
		bftf2.execute(event);
		bftl1.execute(event);
		bftl2.execute(event);
		long end = System.currentTimeMillis();
		
		// Wall-clock milliseconds across all four runs; for example, a start of 1000 and an end of
		// 4500 print 3500.
		System.out.println("*****Time to generate mutant: "+ (end-start));
		return null;
	}
}
