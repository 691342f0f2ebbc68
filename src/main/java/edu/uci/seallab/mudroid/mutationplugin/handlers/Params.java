package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/**
 * The settings every handler reads when its command runs.
 */
class Params {

	/**
	 * Returns the name of the project selected when the command runs, or null when nothing that
	 * belongs to a project is selected. The selection is read as an Iterable, which the IDE's
	 * structured selection is.
	 */
	public static String getAppName(ExecutionEvent event) {
		Object selection = ((IEvaluationContext) event.getApplicationContext()).getVariable("selection");
		if (selection instanceof Iterable)
			for (Object element : (Iterable<?>) selection) {
				IResource resource = Adapters.adapt(element, IResource.class);
				if (resource != null)
					return resource.getProject().getName();
			}
		return null;
	}

	/**
	 * The log setting, the system property mudroid.log; off unless it is "true".
	 */
	public static boolean isLogEnabled() {
		return Boolean.getBoolean("mudroid.log");
	}
}
