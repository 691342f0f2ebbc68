/*
 * Builds two plain-text summaries of generated mutants by listing folders under one workspace
 * project. muDroid/report.txt gets one indexed line per mutant, with its name, type, number of
 * files and files, all decoded from each file name. faults/report.txt gets one line for each file
 * in each faults subfolder. execute builds the muDroid report first; an exception there, such as a
 * missing folder making listFiles return null, is printed, and the faults report is then skipped.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class Report extends AbstractHandler {

	/**
	 * Set from the event on each execute call.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();

	/**
	 * The constructor.
	 */
	public Report() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects) {
			try {
				if (project.isOpen() && project.getName().equals(appName)) {
					createReport(project);
					createFaultReport(project);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Report
	 * 
	 * @throws IOException
	 */
	private void createFaultReport(IProject project) throws IOException {
		int count = 0;
		IPath path = project.getLocation().append("faults/");
		// The report file is created inside the listed folder before the listing; being a file, it
		// is passed over by the isDirectory test.
		BufferedWriter report = new BufferedWriter(new FileWriter(path.append("report.txt").toString()));
		File muDroid = path.toFile();
		for (File pack : muDroid.listFiles()) {
			if (pack.isDirectory() && !pack.isHidden()) {
				for (File mutant : pack.listFiles()) {
					String name = mutant.getName();
					String[] tokens = name.split("_");
					String filename = tokens[tokens.length - 1];
					String extension = mutant.getName().split(filename)[0];
					count++;
					report.write(count + ":" + pack.getName() + ":" + filename + ":" + extension + "\n");
				}
			}
		}
		report.close();
	}

	private void createReport(IProject project) {
		// frequency counts files per mutant name; info keeps, for each name, one description per
		// file, in listing order.
		Map<String, Integer> frequency = new HashMap<String, Integer>();
		Map<String, List<String>> info = new HashMap<String, List<String>>();
		int count = 0;
		IPath path = project.getLocation().append("muDroid/");
		File muDroid = path.toFile();
		for (File pack : muDroid.listFiles()) {
			if (pack.isDirectory() && !pack.isHidden() && !pack.getName().equals("res")) {
				for (File mutant : pack.listFiles()) {
					int changes = 1;
					String muInfo = "";
					String name = mutant.getName();
					// A file that is no mutant, such as a hidden system file, has no colon.
					if (!name.contains(":"))
						continue;
					// For RWS_2:Main.java this gives Main$RWS_2, number 2, name RWS and type RWS;
					// for AB_CD_3:X.java the name is AB and the type is AB_CD.
					String fileName = name.split(":")[1].split(".java")[0] + "$" + name.split(":")[0];
					String[] tmp = name.split(":")[0].split("_");
					String number = tmp[tmp.length-1];
					String muName = name.split(":")[0].split("_")[0];
					String muType = name.split(":")[0].substring(0, name.split(":")[0].lastIndexOf("_" + number));
					// MST mutants count two changed files, the source and AndroidManifest.xml.
					if (muName.equals("MST")) {
						changes = 2;
						muInfo = muType + ":" + changes + ":" + pack.getName() + "." + fileName + "," + "AndroidManifest.xml";
					} else {
						muInfo = muType + ":" + changes + ":" + pack.getName() + "." + fileName;
					}
					if (frequency.containsKey(muName)) {
						int freq = frequency.get(muName) + 1;
						frequency.put(muName, freq);
						List<String> musInfo = info.get(muName);
						musInfo.add(muInfo);
						info.put(muName, musInfo);
					} else {
						frequency.put(muName, 1);
						List<String> musInfo = new ArrayList<String>();
						musInfo.add(muInfo);
						info.put(muName, musInfo);
					}
				}

			}
			// res has one more level, res/folder/mutant, and the whole part before the colon is
			// both name and type: XY:main.xml in res/layout gives XY:1:res.layout.main$XY.
			if (pack.getName().equals("res")) {
				for (File layout : pack.listFiles()) {
					for (File mutant : layout.listFiles()) {
						int changes = 1;
						String name = mutant.getName();
						String fileName = name.split(":")[1].split(".xml")[0] + "$" + name.split(":")[0];
						String muName = name.split(":")[0];
						String muType = muName;
						String muInfo = muType + ":" + changes + ":" + pack.getName() + "." + layout.getName() + "."
								+ fileName;
						if (frequency.containsKey(muName)) {
							int freq = frequency.get(muName) + 1;
							frequency.put(muName, freq);
							List<String> musInfo = info.get(muName);
							musInfo.add(muInfo);
							info.put(muName, musInfo);
						} else {
							frequency.put(muName, 1);
							List<String> musInfo = new ArrayList<String>();
							musInfo.add(muInfo);
							info.put(muName, musInfo);
						}
					}
				}
			}
		}
		try {
			// Written after the listing; on a later run this file is skipped by the isDirectory
			// test.
			BufferedWriter report = new BufferedWriter(new FileWriter(path.append("report.txt").toString()));
			report.write("index:mutant name:mutant type:number of files:file(s)" + "\n");
			// Lines are grouped by name in HashMap order, which is unspecified, and the index runs
			// across all groups, e.g. 1:RWS:RWS:1:a.Main$RWS_1.
			for (String muName : info.keySet()) {
				List<String> musInfo = info.get(muName);
				for (String muInfo : musInfo) {
					count++;
					report.write(count + ":" + muName + ":" + muInfo + "\n");
				}
			}
			report.close();
		} catch (IOException e) {
			// A write failure is printed here, so execute still goes on to build the faults
			// report.
			e.printStackTrace();
		}
	}
}
