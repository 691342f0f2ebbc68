package edu.uci.seallab.mudroid.stubs;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Stand-in for the Eclipse IDE, not part of the plug-in: inside the embedded Equinox it does what
 * the user does in the IDE. It imports an Android app folder as a Java project, selects it and
 * runs a command's handler, found as the IDE finds it, from the plug-in's handler contribution.
 */
public class Host {
	static final String COMMANDS = "edu.uci.seallab.mudroid.mutationplugin.commands.";

	public static void run(String command, File app) throws Exception {
		IProject project = importProject(app);
		for (IConfigurationElement handler : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (handler.getAttribute("commandId").equals(COMMANDS + command)) {
				EvaluationContext context = new EvaluationContext(null, project);
				context.addVariable("selection", List.of(project));
				Map<String, String> parameters = Collections.emptyMap();
				((IHandler) handler.createExecutableExtension("class"))
						.execute(new ExecutionEvent(null, parameters, null, context));
				return;
			}
		throw new IllegalArgumentException("No command named " + command);
	}

	/**
	 * The project is named after the folder: sources in src, Java 1.7, the running JVM's classes
	 * and the Android API (target/android/android.jar) as libraries.
	 */
	static IProject importProject(File app) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The IDE's build would write class files into the app folder; the handlers need none.
		IWorkspaceDescription settings = workspace.getDescription();
		settings.setAutoBuilding(false);
		workspace.setDescription(settings);
		IProject project = workspace.getRoot().getProject(app.getName());
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(app.getName());
			description.setLocation(new Path(app.getAbsolutePath()));
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.create(description, null);
		}
		project.open(null);
		IJavaProject javaProject = JavaCore.create(project);
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("1.7", options);
		javaProject.setOptions(options);
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newLibraryEntry(new Path(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null),
				JavaCore.newLibraryEntry(new Path(new File("target/android/android.jar").getAbsolutePath()), null,
						null) },
				null);
		return project;
	}

	public static void save() throws Exception {
		ResourcesPlugin.getWorkspace().save(true, null);
	}
}
