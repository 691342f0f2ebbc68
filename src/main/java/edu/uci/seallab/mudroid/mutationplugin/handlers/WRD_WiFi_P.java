/*
 * Produces mutants of the app project in which one WiFi-lock release inside an onPause method is
 * turned into a line comment. execute finds the open project whose name matches Params and calls
 * addMutationOperator on it. That method parses each source compilation unit with bindings, checks
 * every invocation in every method, and writes one mutant file per match through Write.javaEdits.
 * Logging edits for all matches of a unit build up in a separate rewriter that Write.logEdits
 * applies after the unit is done.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodDeclarationVisitor;
import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodInvocationVisitor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class WRD_WiFi_P extends AbstractHandler {

	/**
	 * Filled from Params on every execute and compared by exact equality with each project name.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Shown in the console output and used by Write and LogMutationPoint as the prefix of mutant
	 * file names.
	 */
	String mutator = "WRD_WiFi_P";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Get all projects in the workspace
		IProject[] projects = root.getProjects();

		for (IProject project : projects) {
			try {
				// Each project has its own try, so an exception is printed and the other projects
				// are still examined.
				if (project.isOpen() && project.getName().equals(appName)) {
					boolean added = addMutationOperator(project);
					if (added)
						System.out.println("Mutator " + mutator + " added");
					else
						System.out.println("Mutator " + mutator + " NOT added");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private boolean addMutationOperator(IProject project) throws MalformedTreeException, BadLocationException,
			CoreException {
		// Numbers the mutants across the whole project; the second match, for example, is saved as
		// WRD_WiFi_P_2:<unit name> in muDroid/<package>.
		int muCount = 0;
		boolean added = false;
		int count = 0;
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Package fragments include all packages in the classpath
			// We will only look at the package from the source folder

			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				// A new AST and two new rewriters for every unit; the rewriters are only valid for
				// this unit's AST.
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// Gathers log statements for every match in the unit and is applied only after
					// all methods are processed.
					ASTRewrite logRewriter = ASTRewrite.create(ast);

					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					ASTRoot.accept(mdv);
					ASTRoot.recordModifications();
					for (MethodDeclaration md : mdv.getMethods()) {
						MethodInvocationVisitor miv = new MethodInvocationVisitor();
						md.accept(miv);

						for (MethodInvocation mi : miv.getMethods()) {

							// Matches any method name that contains release, not only an exact
							// release.
							if (mi.getName().toString().contains("release")) {
								if (mi.getExpression() != null) {
									ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
									if (typeBinding != null) {
										IType type = (IType) typeBinding.getJavaElement();
										// The lowercased fully qualified type name of the receiver
										// must contain wifilock for the call to be a candidate.
										if (type.getFullyQualifiedName().toLowerCase().contains("wifilock")) {
											// Restricts the mutation to calls made inside a method
											// named onPause.
											if (md.getName().toString().equals("onPause")) {
												ExpressionStatement es = (ExpressionStatement) mi.getParent();
												if (es instanceof ExpressionStatement) {
													ASTNode parent = es.getParent();
													while (!(parent instanceof Block))
														parent = parent.getParent();
													Block block = (Block) parent;
													count++;
													// A fresh rewriter for each mutant, so that it holds this mutation
													// alone.
													rewriter = ASTRewrite.create(ast);
													// comment out the release call
													String tmp = "//" + es.toString();
													// A release that is the body of an unbraced if or loop keeps a
													// body: a block around the comment.
													// The placeholder text is inserted as-is, which
													// turns the call into a // comment in the mutant.
													Statement esNew = (Statement) rewriter
															.createStringPlaceholder(
																	es.getParent() == block ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
													rewriter.replace(es, esNew, null);
													// Taken from the original AST, so the printed line
													// refers to the unmodified source.
													int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());
													System.out
															.println(mutator + ":" + unit.getPath() + ":"
																	+ unit.getElementName() + ":" + lineNumber);
													added = true;
													muCount++;
													// Records logging for this point in logRewriter
													// under the same number as the mutant file.
													LogMutationPoint.addLogES(project, mutator, es, logRewriter, block,
															muCount);
													// The rewriter holds this replacement alone.
													Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter,
															null, null);
												}

											}
										}
									}
								}
							}

						}
					}
					// Applies the unit's log edits to the source file itself; Write.logEdits skips
					// this when logging is disabled in Params.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		// added is set at the same time count grows, so the return value is true exactly when some
		// mutant was produced.
		if (count == 0)
			added = false;
		return added;
	}

	/**
	 * JLS4 parsing with resolved bindings, so the receiver type checks above can see real types.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}
}
