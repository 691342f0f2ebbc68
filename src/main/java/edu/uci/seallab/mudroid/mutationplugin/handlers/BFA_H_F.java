/*
 * Makes one mutant for each postDelayed call that stands as a whole statement inside a method
 * named run, in the open workspace project named by the command event. Battery-status declarations
 * go at the top of the enclosing block. The call is replaced by an if that, at full charge, posts
 * with zero delay and otherwise runs the original statement. The battery reading goes through a
 * static context on the application class named in AndroidManifest.xml. Each mutant is written
 * separately by number, and log edits for a unit are written once after its calls are processed.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodDeclarationVisitor;
import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodInvocationVisitor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BFA_H_F extends AbstractHandler {

	/**
	 * Set from the command event on each run; only the open project with exactly this name is
	 * mutated.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Tag printed on console lines and handed to the log and write helpers to name this operator's
	 * output.
	 */
	String mutator = "BFA_H_F";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		// The try sits inside the loop, so an exception while mutating one project is printed and
		// the loop moves on to the next project.
		for (IProject project : projects) {
			try {
				if (project.isOpen()) {
					if (project.getName().equals(appName)) {
						boolean added = addMutationOperator(project);
						if (added)
							System.out.println("Mutator " + mutator + " added");
						else
							System.out.println("Mutator " + mutator + " NOT added");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException, ParserConfigurationException,
			SAXException, IOException {

		// Counts mutants over the whole project, starting at 1, and pairs each written mutant with
		// its log point through the same number.
		int muCount = 0;
		boolean added = false;

		String methodKeyword = "postDelayed";

		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Only source fragments are read, since binary fragments have no source to rewrite.
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					// This first rewriter is replaced before each mutant, while logRewriter
					// gathers log edits for the whole unit.
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					// One import rewriter serves the whole unit, so imports gathered for one
					// mutant carry over to each later mutant written from the same unit.
					ImportRewrite importWriter = ImportRewrite.create(ASTRoot, true);
					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					ASTRoot.accept(mdv);
					// Every collected declaration named run is searched, with no check of its
					// class or parameters.
					for (MethodDeclaration md : mdv.getMethods()) {
						if (md.getName().toString().equals("run")) {
							MethodInvocationVisitor miv = new MethodInvocationVisitor();
							md.accept(miv);
							for (MethodInvocation mi : miv.getMethods()) {
								// Only a call that is a whole statement can be wrapped in the check.
								if (mi.getName().toString().equals(methodKeyword)
										&& mi.getParent() instanceof ExpressionStatement) {
									// A fresh rewriter for each mutant, so that it holds this
									// mutation alone.
									rewriter = ASTRewrite.create(ast);
									ExpressionStatement expression = (ExpressionStatement) mi.getParent();
									// The declarations go to the nearest enclosing block, also when
									// the call is an unbraced body.
									ASTNode parent = expression.getParent();
									while (!(parent instanceof Block))
										parent = parent.getParent();
									Block block = (Block) parent;
									ListRewrite listRewrite = rewriter.getListRewrite(block,
											Block.STATEMENTS_PROPERTY);
									// The manifest is parsed again for every matching call.
									String activity = getActivityName(project);
									// With no application class there is no context to read, so
									// no mutant.
									if (activity.isEmpty())
										continue;
									// Placeholders are copied into the output as written, not
									// checked against the AST; these four lines declare the
									// battery reading that the if condition uses.
									Statement iFilter = (Statement) rewriter.createStringPlaceholder(
											"IntentFilter xDroidIFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);",
											ASTNode.EMPTY_STATEMENT);
									Statement intent = (Statement) rewriter.createStringPlaceholder(
											"Intent xDroidBatteryStatus = " + activity
													+ ".context.registerReceiver(null, xDroidIFilter);",
											ASTNode.EMPTY_STATEMENT);
									Statement status = (Statement) rewriter.createStringPlaceholder(
											"int xDroidStatus = xDroidBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);",
											ASTNode.EMPTY_STATEMENT);
									// The condition holds only when the status extra equals
									// BATTERY_STATUS_FULL; a missing extra reads as -1, so the
									// original call runs.
									Statement check = (Statement) rewriter.createStringPlaceholder(
											"boolean isFullCharge = xDroidStatus == BatteryManager.BATTERY_STATUS_FULL;",
											ASTNode.EMPTY_STATEMENT);
									SimpleName ifExpression = ast.newSimpleName("isFullCharge");
									IfStatement isNew = ast.newIfStatement();
									isNew.setExpression(ifExpression);
									// The then text is built first inside this try, so a call with
									// no receiver throws before any edit is queued and leaves
									// muCount and added unchanged.
									try {
										// Example: handler.postDelayed(this, 1000); gives
										// handler.postDelayed(this, 0); keeping the receiver text
										// and only the first argument.
										String tmp = mi.getExpression().toString() + "." + methodKeyword + "("
												+ mi.arguments().get(0) + ", 0);";
										Statement thenNew = (Statement) rewriter.createStringPlaceholder(tmp,
												ASTNode.EMPTY_STATEMENT);
										isNew.setThenStatement(thenNew);
										Statement elseNew = (Statement) rewriter
												.createStringPlaceholder(expression.toString(), ASTNode.EMPTY_STATEMENT);
										isNew.setElseStatement(elseNew);
										// Each insertFirst lands ahead of the one before, so the
										// final order at the block's top is iFilter, intent,
										// status, check, each declared before its use.
										listRewrite.insertFirst(check, null);
										// The printed line is where the enclosing block starts,
										// not where the call is.
										int lineNumber = ASTRoot.getLineNumber(block.getStartPosition());
										System.out.println(mutator + ":" + unit.getPath() + ":"
												+ unit.getElementName() + ":" + lineNumber);
										// Replace old statement with new statement
										listRewrite.insertFirst(status, null);
										listRewrite.insertFirst(intent, null);
										listRewrite.insertFirst(iFilter, null);
										// The if replaces the original statement in place, in its
										// block or as an unbraced body.
										rewriter.replace(expression, isNew, null);
										// Add imports
										importWriter.addImport("android.content.IntentFilter");
										importWriter.addImport("android.content.Intent");
										importWriter.addImport("android.os.BatteryManager");
										added = true;
										muCount++;
										// Log edits for every mutant of the unit collect in the
										// one logRewriter, kept apart from this mutant's rewriter.
										LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, block, muCount);
										// Each mutant is written on its own, numbered by muCount,
										// from its fresh rewriter together with the unit's import
										// rewriter.
										Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, importWriter,
												null);
									} catch (NullPointerException e) {
										// invocations without a receiver expression are skipped
									}
								}
							}
						}
					}
					// Runs once per unit after all its methods, whether or not any mutant was
					// made.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		return added;

	}

	/**
	 * Reads AndroidManifest.xml at the project root and returns the application element's
	 * android:name, prefixed with the package attribute when it starts with a dot, or an empty
	 * string when no application element has that attribute; the last match read wins.
	 */
	private String getActivityName(IProject project)
			throws ParserConfigurationException, SAXException, IOException {

		String activity = "";

		IPath manifest = project.getLocation().append("AndroidManifest.xml");
		File manifestFile = manifest.toFile();
		DocumentBuilderFactory manifestdbFactory = DocumentBuilderFactory.newInstance();
		// These three features turn off external entities and external DTD loading, so parsing
		// reads only the manifest file itself.
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		manifestdbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder manifestdBuilder = manifestdbFactory.newDocumentBuilder();
		Document doc = manifestdBuilder.parse(manifestFile);

		doc.getDocumentElement().normalize();

		NodeList tmp = doc.getChildNodes();
		int length = tmp.getLength();

		Node manifestNode = null;
		// Only top-level nodes of the document are checked; if several were named manifest the
		// last would be kept.
		for (int i = 0; i < length; i++) {
			if (doc.getChildNodes().item(i).getNodeName().equals("manifest"))
				manifestNode = doc.getChildNodes().item(i);
		}

		NodeList level1 = manifestNode.getChildNodes();

		// Only direct children of the manifest element are searched for application.
		for (int i = 0; i < level1.getLength(); i++) {
			Node nodeLevel1 = level1.item(i);
			if (nodeLevel1.getNodeName().equals("application")) {
				NamedNodeMap attLevel1 = nodeLevel1.getAttributes();
				for (int j = 0; j < attLevel1.getLength(); j++) {
					Node att = attLevel1.item(j);
					if (att.getNodeName().equals("android:name")) {
						activity = att.getNodeValue();
					}
				}
			}
		}

		// A name that starts with a dot is relative to the manifest's package.
		if (activity.startsWith("."))
			activity = manifestNode.getAttributes().getNamedItem("package").getNodeValue() + activity;
		return activity;
	}

	/**
	 * Parses at the JLS4 language level with bindings resolved in the unit's project; no progress
	 * monitor is passed.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}
}
