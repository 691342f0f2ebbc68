/*
 * Creates connectivity mutants in the workspace project named by the app name. For each source
 * compilation unit it finds local declarations of type `java.net.URL`. Ahead of each one it
 * inserts statements that fetch the connectivity manager and active network info through a static
 * `context` field on the manifest's application class, and a call that turns WiFi off. It then
 * declares the variable as null and wraps its original assignment and the rest of the block in an
 * `if` that runs only when the network is connected. Android imports are added through a per-unit
 * import rewriter, each mutant is written separately, and log edits for the unit are flushed at
 * the end.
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

/**
 * Command handler that `UCW` also runs directly; `mutator` tags printed mutation points and
 * written mutants.
 */
public class UCW_C extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "UCW_C";

	/**
	 * An exception thrown while mutating one project is printed, and the remaining projects are
	 * still visited.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Retrieve the target app name
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Get all projects in the workspace
		IProject[] projects = root.getProjects();
		// Loop over all projects
		for (IProject project : projects) {
			try {
				if (project.isOpen()) {
					String name = project.getName();
					if (name.equals(appName)) {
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

	/**
	 * Returns true when at least one mutant was written; `muCount` numbers mutants across the
	 * whole project.
	 */
	@SuppressWarnings("unchecked")
	private boolean addMutationOperator(IProject project) throws MalformedTreeException,
			BadLocationException, CoreException, ParserConfigurationException, SAXException,
			IOException {
		int muCount = 0;
		boolean added = false;
		IPackageFragment[] packages;
		IJavaProject javaProject = JavaCore.create(project);
		packages = javaProject.getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				ICompilationUnit unit;
				for (ICompilationUnit u : mypackage.getCompilationUnits()) {
					unit = u;
					CompilationUnit ASTRoot = parse(u);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					// Created once per unit, so imports added for earlier mutants of the same unit
					// are still recorded when later mutants are written.
					ImportRewrite importWriter = ImportRewrite.create(ASTRoot, true);
					VariableDeclarationStatementVisitor vdsv = new VariableDeclarationStatementVisitor();
					ASTRoot.accept(vdsv);
					for (VariableDeclarationStatement vds : vdsv.getVarDeclStatements()) {
						// A cheap text filter; names such as `URLConnection` also pass it and are
						// then rejected by the resolved type check below.
						if (vds.toString().contains("URL")) {
							VariableDeclarationFragment vdf = (VariableDeclarationFragment) vds
									.fragments().get(0);
							// An unresolved binding leaves the declaration unmutated.
							if (vdf.resolveBinding() != null) {
								ITypeBinding typeBinding = vdf.resolveBinding().getType();
								IType type = (IType) typeBinding.getJavaElement();
								// An array of URLs has the element type's Java element, and is left.
								if (type != null && !typeBinding.isArray()
										&& type.getFullyQualifiedName().equals("java.net.URL")) {
									Block current;
									current = (Block) vds.getParent();
									// A fresh rewriter for each mutant, so that it holds this
									// mutation alone.
									rewriter = ASTRewrite.create(ast);

									ListRewrite listRewrite;
									List<Statement> body = new ArrayList<Statement>();
									// Collects the statements from the declaration to the end of
									// the block, matching by printed text; these are what the new
									// `if` will enclose.
									List<Statement> statements = current.statements();
									boolean reached = false;
									for (Statement s : statements) {
										if (s.toString().equals(vds.toString()))
											reached = true;
										if (reached) {
											body.add(s);
										}
									}
									// A final statement whose text contains `return` stays outside
									// the `if`, so a method that returns a value still reaches its
									// return when the network is down.
									if (body.get(body.size() - 1).toString().contains("return"))
										body.remove(body.size() - 1);
									listRewrite = rewriter.getListRewrite(current,
											Block.STATEMENTS_PROPERTY);
									// The manifest is read again for every candidate declaration.
									String activity = getActivityName(project);
									// With no application class there is no context to read, so
									// no mutant.
									if (activity.isEmpty())
										continue;
									// Uses `<app class>.context` as the `Context`, so the app's
									// application class must expose a static field named
									// `context`.
									Statement s1 = (Statement) rewriter
											.createStringPlaceholder("ConnectivityManager xDroidConnMgr = (ConnectivityManager) "
													+ activity
													+ ".context.getSystemService("
													+ activity
													+ ".context.CONNECTIVITY_SERVICE);",
													ASTNode.EMPTY_STATEMENT);
									Statement s2 = (Statement) rewriter
											.createStringPlaceholder(
													"NetworkInfo xDroidNetworkInfo = xDroidConnMgr.getActiveNetworkInfo();",
													ASTNode.EMPTY_STATEMENT);
									// WiFi is switched off before the connectivity check runs.
									Statement s3 = (Statement) rewriter
											.createStringPlaceholder(
													"((WifiManager) "
															+ activity
															+ ".context.getSystemService("
															+ activity
															+ ".context.WIFI_SERVICE)).setWifiEnabled(false);",
													ASTNode.EMPTY_STATEMENT);

									// The opening brace here and the closing brace in `ifClose`
									// are separate text nodes, so together they bracket the
									// statements placed between them.
									Statement ifStatement = (Statement) rewriter
											.createStringPlaceholder(
													"if(xDroidNetworkInfo != null && xDroidNetworkInfo.isConnected())\n"
													+ "{",
													ASTNode.EMPTY_STATEMENT);
									Statement ifClose = (Statement) rewriter
											.createStringPlaceholder("}\n",
													ASTNode.EMPTY_STATEMENT);
									// Each `insertBefore` relative to the declaration keeps call
									// order, giving manager, network info, WiFi call, then the
									// `if`.
									listRewrite.insertBefore(s1, vds, null);
									int lineNumber = ASTRoot.getLineNumber(vds.getStartPosition());
									System.out.println(mutator + ":" + unit.getPath() + ":"
											+ unit.getElementName() + ":" + lineNumber);
									listRewrite.insertBefore(s2, vds, null);
									listRewrite.insertBefore(s3, vds, null);
									listRewrite.insertBefore(ifStatement, vds, null);
									// The variable is declared before the if as null, so it stays
									// in scope after the closing brace.
									Statement declaration = (Statement) rewriter
											.createStringPlaceholder("URL "
													+ vdf.getName() + " = null;",
													ASTNode.EMPTY_STATEMENT);
									// Placed before the `if`, after the WiFi call.
									listRewrite.insertBefore(declaration, ifStatement, null);
									// When this flag is set the mutant is dropped, and the edits
									// already queued are discarded because the next candidate gets
									// a fresh rewriter.
									boolean np = false; // set when the assignment cannot be built
									try {
										// With no initializer nothing is assigned in the if; the
										// variable keeps the null it is declared with.
										if (vdf.getInitializer() != null) {
											Statement assignment = (Statement) rewriter
													.createStringPlaceholder(vdf.getName()
															+ " = "
															+ vdf.getInitializer().toString()
															+ ";", ASTNode.EMPTY_STATEMENT);
											listRewrite.insertAfter(assignment, ifStatement,
													null);
										}
									} catch (NullPointerException e) {
										np = true;
									}

									// Example: a block `{URL u = new URL(s); c =
									// u.openConnection(); return c;}` becomes the three setup
									// statements, `URL u = null;`, then `if(...){ u = new URL(s);
									// c = u.openConnection(); }`, and finally `return c;`.
									if (!np) {
										listRewrite.remove(vds, null);
										// The closing brace follows the last enclosed statement;
										// if the declaration was the only one, it follows the
										// declaration's old slot.
										listRewrite.insertAfter(ifClose, body.get(body.size() - 1),
												null);
										// The inserted statements name `ConnectivityManager`,
										// `WifiManager` and `NetworkInfo`, so their imports go
										// with the mutant.
										importWriter
												.addImport("android.net.ConnectivityManager");
										importWriter.addImport("android.net.wifi.WifiManager");
										importWriter.addImport("android.net.NetworkInfo");
										added = true;
										muCount++;
										// Logged under the same mutant number as the file written
										// next.
										LogMutationPoint.addLogVDS(project, mutator, vds,
												logRewriter, current, muCount);
										Write.javaEdits(project, mypackage, unit, muCount,
												mutator, rewriter, importWriter, null);
									}
								}
							}
						}
					}
					// Runs once per unit after all its candidates, whether or not any mutant was
					// made.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		return added;
	}

	/**
	 * Returns the application class's `android:name` from the project's root
	 * `AndroidManifest.xml`, or an empty string when the `application` element has none.
	 */
	private String getActivityName(IProject project) throws ParserConfigurationException,
			SAXException, IOException {
		String activity = "";
		IPath projectPath = project.getLocation();
		IPath manifest = projectPath.append("AndroidManifest.xml");
		File manifestFile = manifest.toFile();
		DocumentBuilderFactory manifestdbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs from the manifest
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		manifestdbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		manifestdbFactory.setExpandEntityReferences(false);
		DocumentBuilder manifestdBuilder = manifestdbFactory.newDocumentBuilder();
		Document doc = manifestdBuilder.parse(manifestFile);
		// Merges adjacent text nodes before the tree is walked.
		doc.getDocumentElement().normalize();
		NodeList tmp = doc.getChildNodes();
		Node manifestNode = null;
		// Searches the document's top-level children for the `manifest` element; the last match is
		// kept.
		for (int i = 0, length = tmp.getLength(); i < length; i++) {
			if (doc.getChildNodes().item(i).getNodeName().equals("manifest")) {
				manifestNode = doc.getChildNodes().item(i);
			}
		}
		NodeList level1 = manifestNode.getChildNodes();
		for (int i = 0; i < level1.getLength(); i++) {
			Node nodeLevel1 = level1.item(i);
			// Only direct children of `manifest` are checked, and if several `android:name`
			// attributes are seen the last one read wins.
			if (nodeLevel1.getNodeName().equals("application")) {
				NamedNodeMap attLevel1 = nodeLevel1.getAttributes();
				for (int j = 0; j < attLevel1.getLength(); j++) {
					Node att = attLevel1.item(j);
					if (att.getNodeName().equals("android:name"))
						activity = att.getNodeValue();
				}
			}
		}
		// A name that starts with a dot is relative to the manifest's package.
		if (activity.startsWith("."))
			activity = manifestNode.getAttributes().getNamedItem("package").getNodeValue() + activity;
		// For example, package `p.q` with `android:name=".App"` gives `p.q.App`; a name without a
		// leading dot is returned unchanged.
		return activity;
	}

	/**
	 * Bindings are resolved so that `resolveBinding` and the URL type check can see declared
	 * types.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
