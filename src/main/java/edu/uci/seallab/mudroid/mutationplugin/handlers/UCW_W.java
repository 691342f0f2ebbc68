/*
 * For the open workspace project named by the event's app name, finds each local declaration whose
 * first variable has type java.net.URL and makes one mutant for each. In that mutant the
 * declaration's initializer and the statements after it run only while Wi-Fi is enabled. execute
 * picks the project, and addMutationOperator parses each source unit with parse, builds each
 * mutation point in its own ASTRewrite and hands it to Write.javaEdits. getActivityName supplies
 * the manifest's application class, whose context the inserted code reads. Log edits for every
 * point of a unit gather in one shared rewriter that Write.logEdits writes once per unit.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.VariableDeclarationStatementVisitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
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

public class UCW_W extends AbstractHandler {
	String appName;

	/**
	 * Read once, when the handler is constructed.
	 */
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Tag printed with each mutation point and passed to Write and LogMutationPoint to name this
	 * kind of mutant.
	 */
	String mutator = "UCW_W";

	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();

		// Only an open project whose name equals appName is mutated; an exception from one project
		// is printed and the loop goes on to the next.
		for (IProject project : projects) {

			try {
				if (project.isOpen()) {

					if (!project.getName().equals(appName)) {
						continue;
					}

					boolean added = addMutationOperator(project);

					if (added) System.out.println("Mutator " + mutator + " added");
					else System.out.println("Mutator " + mutator + " NOT added");
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException, ParserConfigurationException, SAXException, IOException {

		// Counts mutants across the whole project, not per unit, so each gets a distinct number:
		// two points in one unit and one in the next are numbered 1, 2 and 3.
		int muCount = 0;
		// Becomes true once any mutant is handed to Write; a project with no matching URL
		// declaration returns false.
		boolean added = false;
		IJavaProject javaProject = JavaCore.create(project);

		for (IPackageFragment mypackage : javaProject.getPackageFragments()) {
			// Only source packages, no binary packages on libs
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

					// now create the AST for the ICompilationUnits
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// One log rewriter per unit collects a log edit for every point and is written
					// once, after the unit's loop.
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					// Created once per unit and given to every mutant in that unit, so the
					// WifiManager import added for one point is also held for later ones; true
					// keeps the unit's existing imports.
					ImportRewrite importWriter = ImportRewrite.create(ASTRoot, true);

					VariableDeclarationStatementVisitor vdsv = new VariableDeclarationStatementVisitor();
					ASTRoot.accept(vdsv);

					for (VariableDeclarationStatement vds : vdsv.getVarDeclStatements()) {

						// A cheap text test before bindings are resolved: URLConnection c = ...
						// passes here but fails the type check below, and a declaration whose text
						// lacks URL is never looked at.
						if (vds.toString().contains("URL")) {
							// Only the first fragment is checked, so in URL a = x, b = y; only a
							// is mutated.
							VariableDeclarationFragment vdf =
									(VariableDeclarationFragment) vds.fragments().get(0);
							// Without a resolved binding the type cannot be checked, so the
							// statement is left.
							if(vdf.resolveBinding()==null)
								continue;
							ITypeBinding typeBinding = vdf.resolveBinding().getType();

							IType type = (IType) typeBinding.getJavaElement();

							// An array of URLs has the element type's Java element, and is left.
							if (type == null || typeBinding.isArray()) {
								continue;
							}

							else if (type.getFullyQualifiedName().equals("java.net.URL")) {
								Block current = (Block) vds.getParent();
								// A fresh rewriter for each mutant, so that it holds this mutation
								// alone.
								rewriter = ASTRewrite.create(ast);
								List<Statement> body = new ArrayList<Statement>();
								List<Statement> statements = current.statements();

								// Collects the block's statements from the first one whose text
								// equals the declaration's text to the end; for [a; URL u = new
								// URL(s); b; return x;] the body is [URL u = ...; b; return x;].
								boolean reached = false;
								for (Statement s : statements) {
									if (s.toString().equals(vds.toString()))
										reached = true;
									if (reached)
										body.add(s);
								}

								// A last statement whose text contains return stays outside the
								// if, so in the example the closing brace goes after b and return
								// x; runs whether Wi-Fi is enabled or not.
								if (body.get(body.size() - 1).toString().contains("return")) {
									body.remove(body.size() - 1);
								}

								ListRewrite listRewrite =
										rewriter.getListRewrite(current, Block.STATEMENTS_PROPERTY);

								// Get activity name
								String activity = getActivityName(project);
								// With no application class there is no context to read, so no
								// mutant.
								if (activity.isEmpty())
									continue;

								// Placeholders go in as raw text, so this line reads a static
								// field named context on the manifest's application class; for
								// a.b.App it reads (WifiManager)
								// a.b.App.context.getSystemService(a.b.App.context.WIFI_SERVICE).
								Statement statement = (Statement) rewriter.createStringPlaceholder(
										"WifiManager xDroidWifiManager = (WifiManager) "
												+ activity + ".context.getSystemService(" + activity +".context.WIFI_SERVICE);", ASTNode.EMPTY_STATEMENT);
								// The if-open and the closing brace are separate placeholders, so
								// the original statements between them stay in place unchanged.
								Statement ifStatement = (Statement) rewriter.createStringPlaceholder(
										"if(xDroidWifiManager.isWifiEnabled())\n{", ASTNode.EMPTY_STATEMENT);
								Statement ifClose =
										(Statement) rewriter.createStringPlaceholder("}\n", ASTNode.EMPTY_STATEMENT);

								listRewrite.insertBefore(statement, vds, null);

								// get line to add to log
								int lineNumber = ASTRoot.getLineNumber(vds.getStartPosition());
								// Prints mutator, unit path, unit name and the declaration's line
								// in the parsed source, joined by colons.
								System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName()
										+ ":" + lineNumber);

								listRewrite.insertBefore(ifStatement, vds, null);

								// Keeps the declared name with type URL but drops the initializer;
								// modifiers on the original declaration are not part of this text.
								Statement declaration = (Statement) rewriter
										.createStringPlaceholder("URL " + vdf.getName() + " = null;",
												ASTNode.EMPTY_STATEMENT);
								// The resulting order is: the WifiManager line, the URL
								// declaration with null, the if-open, the assignment, the
								// rest of the block, then the brace. Declaring the name before the
								// if keeps it in scope outside the braces.
								listRewrite.insertBefore(declaration, ifStatement, null);

								// Set if building the assignment text throws; the mutant is then
								// dropped, and the edits already queued in this rewriter are never
								// written because the next point creates a new rewriter.
								boolean np = false;
								try {
									// With no initializer nothing is assigned in the if; the
									// variable keeps the null it is declared with.
									if (vdf.getInitializer() != null) {
										Statement assignment = (Statement) rewriter
												.createStringPlaceholder(vdf.getName() + " = "
														+ vdf.getInitializer().toString() + ";", ASTNode.EMPTY_STATEMENT);
										listRewrite.insertAfter(assignment, ifStatement, null);
									}
								}
								catch (NullPointerException e) {
									np = true;
								}

								if (!np) {

									// The original declaration goes: its name is now declared by
									// the null line and assigned inside the if.
									listRewrite.remove(vds, null);

									// The brace follows the last kept statement of the body,
									// closing the if around the rest of the block; the WifiManager
									// import is then added for the inserted cast.
									listRewrite.insertAfter(ifClose, body.get(body.size() - 1), null);

									importWriter.addImport("android.net.wifi.WifiManager");

									added = true;

									muCount++;
									// Records a log edit for this point in the unit's shared log
									// rewriter, numbered like the mutant.
									LogMutationPoint.addLogVDS(project, mutator, vds, logRewriter, current, muCount);

									// The rewriter holds this point's edits alone, numbered by
									// muCount.
									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, importWriter,
											null);
								}
							}
						}
					}

					// Written once per unit, after all its points, even when the unit had none.
					Write.logEdits(unit, logRewriter);
				}
			}
		}

		return added;
	}

	private String getActivityName(IProject project)
			throws ParserConfigurationException, SAXException, IOException {
		// Returned empty when no application element carries android:name; with several, the last
		// one read wins.
		String activity = "";
		IPath manifest = project.getLocation().append("AndroidManifest.xml");
		File manifestFile = manifest.toFile();

		DocumentBuilderFactory manifestdbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the manifest
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		manifestdbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder manifestdBuilder;
		manifestdBuilder = manifestdbFactory.newDocumentBuilder();
		Document doc = manifestdBuilder.parse(manifestFile);

		doc.getDocumentElement().normalize();

		// Looks for a top-level node named manifest among the document's children; if more than
		// one matches, the last is used.
		NodeList tmp = doc.getChildNodes();
		int length = tmp.getLength();
		Node manifestNode = null;
		for (int i = 0; i < length; i++) {
			if (doc.getChildNodes().item(i).getNodeName().equals("manifest")) {
				manifestNode = doc.getChildNodes().item(i);
			}
		}

		NodeList level1 = manifestNode.getChildNodes();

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
		// For package a.b and android:name .App the result is a.b.App; a name without a leading
		// dot is returned as written.
		return activity;
	}

	/**
	 * Parses at JLS4 with bindings resolved, which the type checks in addMutationOperator need; no
	 * progress monitor is given.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
