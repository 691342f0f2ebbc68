/*
 * Makes one mutant for each four-argument setInexactRepeating call whose receiver's type name
 * contains AlarmManager, in the open workspace project named by the command event. For each such
 * call it adds battery-status declarations at the top of the enclosing block. It then replaces the
 * call with an if: while discharging, the alarm is set with ELAPSED_REALTIME_WAKEUP and zero
 * trigger and interval, and otherwise the original statement runs. The battery reading goes
 * through a static context on the application class named in AndroidManifest.xml. Each mutant is
 * written separately by number, and log edits for a unit are written once after its calls are
 * processed.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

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
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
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

public class BFA_A_L_2 extends AbstractHandler {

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
	String mutator = "BFA_A_L_2";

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

		// Counts mutants over the whole project, so the first mutant is 1; the same number goes to
		// the log point and to the written mutant, pairing the two.
		int muCount = 0;
		boolean added = false;

		String methodKeyword = "setInexactRepeating";
		String bindingType = "AlarmManager";

		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Only source fragments are read, since binary fragments have no source to rewrite.
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					// Bindings are resolved during this parse, which resolveTypeBinding below
					// depends on.
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					// `rewriter` holds the mutation edits and `logRewriter` the logging edits. Both
					// are built on the same AST but applied separately.
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					// One import rewriter serves the whole unit, so imports gathered for one
					// mutant carry over to each later mutant written from the same unit.
					ImportRewrite importWriter = ImportRewrite.create(ASTRoot, true);
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					ASTRoot.accept(miv);
					for (MethodInvocation mi : miv.getMethods()) {
						// The receiver is required both to check its type and to rebuild the call
						// from its source text.
						if (mi.getName().toString().equals(methodKeyword) && mi.arguments().size() == 4
								&& mi.getExpression() != null) {
							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							IType type = (IType) typeBinding.getJavaElement();
							// A substring test on the qualified name, so android.app.AlarmManager
							// matches, as does any type whose name merely contains AlarmManager.
							if (type.getFullyQualifiedName().contains(bindingType)) {
								// A fresh rewriter for each mutant, so that it holds this mutation
								// alone.
								rewriter = ASTRewrite.create(ast);
								// The call is taken to be a statement of its own; that statement
								// is what the if will replace.
								ExpressionStatement expression = (ExpressionStatement) mi.getParent();
								ASTNode parent = expression.getParent();
								// Climbs to the nearest enclosing block, whose statement list
								// receives the inserted lines, also when the call is an unbraced
								// body.
								while (!(parent instanceof Block))
									parent = parent.getParent();
								Block block = (Block) parent;
								ListRewrite listRewrite = rewriter.getListRewrite(block, Block.STATEMENTS_PROPERTY);
								// The manifest is parsed again for every matching call.
								String activity = getActivityName(project);
								// With no application class there is no context to read, so no
								// mutant.
								if (activity.isEmpty())
									continue;
								// Placeholders are copied into the output as written, not checked
								// against the AST; these four lines declare the battery reading
								// that the if condition uses.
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
								Statement check = (Statement) rewriter.createStringPlaceholder(
										"boolean isLowCharge = xDroidStatus == BatteryManager.BATTERY_STATUS_DISCHARGING;",
										ASTNode.EMPTY_STATEMENT);
								SimpleName ifExpression = ast.newSimpleName("isLowCharge");
								IfStatement isNew = ast.newIfStatement();
								isNew.setExpression(ifExpression);
								// Example: am.setInexactRepeating(AlarmManager.RTC, t,
								// AlarmManager.INTERVAL_HOUR, pi); gives
								// am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
								// 0,pi); keeping only the receiver text and the fourth argument.
								String tmp = mi.getExpression().toString() + "." + methodKeyword
										+ "(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 0," + mi.arguments().get(3)
										+ ");";
								Statement thenNew = (Statement) rewriter.createStringPlaceholder(tmp,
										ASTNode.EMPTY_STATEMENT);
								isNew.setThenStatement(thenNew);
								// The else branch is the original statement's text, so behaviour
								// is unchanged while the device is not discharging.
								Statement elseNew = (Statement) rewriter.createStringPlaceholder(expression.toString(),
										ASTNode.EMPTY_STATEMENT);
								isNew.setElseStatement(elseNew);
								// Each insertFirst lands ahead of the one before, so inserting
								// check, status, intent and iFilter in that order leaves them at
								// the block's top as iFilter, intent, status, check, each declared
								// before its use.
								listRewrite.insertFirst(check, null);
								// The printed line is where the enclosing block starts, not where
								// the call is.
								int lineNumber = ASTRoot.getLineNumber(block.getStartPosition());
								System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName()
										+ ":" + lineNumber);
								// Replace old statement with new statement
								listRewrite.insertFirst(status, null);
								listRewrite.insertFirst(intent, null);
								listRewrite.insertFirst(iFilter, null);
								// The if replaces the original statement in place, in its block or
								// as an unbraced body.
								rewriter.replace(expression, isNew, null);
								// Add imports
								importWriter.addImport("android.content.IntentFilter");
								importWriter.addImport("android.content.Intent");
								importWriter.addImport("android.os.BatteryManager");
								added = true;
								muCount++;
								// Log edits for every mutant of the unit collect in the one
								// logRewriter, kept apart from this mutant's rewriter.
								LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, block, muCount);
								// Each mutant is written on its own, numbered by muCount, from its
								// fresh rewriter together with the unit's import rewriter.
								Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, importWriter,
										null);
							}
						}
					}
					// Runs once per unit after all its calls, whether or not any mutant was made.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		return added;

	}

	/**
	 * Reads AndroidManifest.xml at the project root and returns the android:name of the manifest's
	 * application element, prefixed with the package attribute when it starts with a dot: package
	 * com.example.app with name .MyApp gives com.example.app.MyApp. It returns an empty string
	 * when no application element has that attribute, and the last match read wins.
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
