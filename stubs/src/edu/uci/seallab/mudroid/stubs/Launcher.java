package edu.uci.seallab.mudroid.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the Eclipse IDE, not part of the plug-in. It boots an embedded Equinox with the
 * workspace and JDT bundles (target/bundles), the plug-in (target/classes) and the stand-in bundle
 * (target/test-classes, whose Host class does the IDE's part), with the workspace in a temp
 * folder. Paths are taken from the project's root, where stubs/run and the tests start.
 */
public class Launcher {
	static Framework framework;
	static Bundle host;

	/**
	 * Runs the command named by args[0] on the Android app folder args[1].
	 */
	public static void main(String[] args) throws Exception {
		try {
			start();
			run(args[0], new File(args[1]));
		} finally {
			stop();
		}
	}

	public static synchronized void start() throws Exception {
		if (framework != null)
			return;
		Path temp = Files.createTempDirectory("mudroid-host");
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, temp.resolve("framework").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", temp.resolve("workspace").toUri().toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File("target/bundles").listFiles())
			if (!jar.getName().startsWith("org.eclipse.osgi-"))
				bundles.add(context.installBundle(jar.toURI().toString()));
		bundles.add(context.installBundle("reference:" + new File("target/classes").toURI()));
		host = context.installBundle("reference:" + new File("target/test-classes").toURI());
		bundles.add(host);
		for (Bundle bundle : bundles)
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				bundle.start(Bundle.START_ACTIVATION_POLICY);
	}

	/**
	 * Imports the app folder as a project, selects it and runs the command on it.
	 */
	public static void run(String command, File app) throws Exception {
		host.loadClass("edu.uci.seallab.mudroid.stubs.Host").getMethod("run", String.class, File.class)
				.invoke(null, command, app);
	}

	/**
	 * Saves the workspace and stops the framework, whose threads would keep the JVM alive.
	 */
	public static synchronized void stop() throws Exception {
		if (framework == null)
			return;
		try {
			host.loadClass("edu.uci.seallab.mudroid.stubs.Host").getMethod("save").invoke(null);
		} finally {
			framework.stop();
			framework.waitForStop(30000);
			framework = null;
		}
	}
}
