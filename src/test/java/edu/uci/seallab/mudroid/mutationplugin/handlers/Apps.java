package edu.uci.seallab.mudroid.mutationplugin.handlers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import edu.uci.seallab.mudroid.stubs.Launcher;

/**
 * Runs commands through the stand-in host, started once for the test JVM, on fresh copies of the
 * sample app in src/test/app.
 */
class Apps {
	static final String PACKAGE = "com.example.energy";

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				Launcher.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}

	/**
	 * A fresh copy of the sample app in target/apps/NAME; NAME is also its project's name.
	 */
	static File copy(String name) throws IOException {
		Path target = Path.of("target/apps", name);
		if (Files.exists(target))
			try (Stream<Path> old = Files.walk(target)) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		Files.createDirectories(target.getParent());
		Path source = Path.of("src/test/app");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, target.resolve(source.relativize(file).toString()));
		}
		return target.toFile().getAbsoluteFile();
	}

	/**
	 * Runs the command on the app and returns what it printed.
	 */
	static String run(String command, File app) throws Exception {
		Launcher.start();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Launcher.run(command, app);
		} finally {
			System.setOut(console);
		}
		console.print(printed.toString(StandardCharsets.UTF_8));
		return printed.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The mutants that MUTATOR wrote, by file name (MUTATOR_<n>:<Unit>.java).
	 */
	static Map<String, String> mutants(File app, String mutator) throws IOException {
		Map<String, String> mutants = new TreeMap<String, String>();
		File[] files = new File(app, "muDroid/" + PACKAGE).listFiles();
		for (File file : files == null ? new File[0] : files)
			if (file.getName().matches(mutator + "_\\d+:.*"))
				mutants.put(file.getName(), read(file));
		return mutants;
	}

	/**
	 * The mutants of UNIT that MUTATOR wrote, in the order of their file names.
	 */
	static List<String> mutants(File app, String mutator, String unit) throws IOException {
		return mutants(app, mutator).entrySet().stream().filter(mutant -> mutant.getKey().endsWith(":" + unit))
				.map(Map.Entry::getValue).collect(Collectors.toList());
	}

	/**
	 * The one mutant of UNIT that MUTATOR wrote.
	 */
	static String mutant(File app, String mutator, String unit) throws IOException {
		String[] names = mutants(app, mutator).keySet().stream().filter(name -> name.endsWith(":" + unit))
				.toArray(String[]::new);
		if (names.length != 1)
			throw new AssertionError(mutator + " wrote " + Arrays.toString(names) + " for " + unit);
		return read(new File(app, "muDroid/" + PACKAGE + "/" + names[0]));
	}

	static String source(File app, String unit) throws IOException {
		return read(new File(app, "src/com/example/energy/" + unit));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
