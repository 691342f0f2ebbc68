/*
 * Generates mutants of the app project, each one commenting out a single WiFi-lock release made
 * inside an onDestroy method. execute picks the open workspace project named by Params and hands
 * it to addMutationOperator. That method parses every source compilation unit with bindings and
 * walks each method's invocations. For each match it builds a one-replacement rewrite, which
 * Write.javaEdits turns into a separate mutant file. A second rewriter gathers the logging edits
 * from LogMutationPoint for all matches in a unit and goes to Write.logEdits once that unit is
 * finished.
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

public class WRD_WiFi_D extends AbstractHandler {

	/**
	 * Set from Params at the start of every execute; it selects, by exact name, the project to
	 * mutate.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Printed in the console lines and passed to Write and LogMutationPoint, where it prefixes
	 * each mutant file name.
	 */
	String mutator = "WRD_WiFi_D";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Get all projects in the workspace
		IProject[] projects = root.getProjects();

		for (IProject project : projects) {
			try {
				// Exceptions are caught per project, so a failure prints its trace and the loop
				// goes on with the remaining projects.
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
		// muCount numbers mutants 1, 2, 3 across all units of the project, so names stay distinct:
		// the third match is written as WRD_WiFi_D_3:<unit name> under muDroid/<package>.
		int muCount = 0;
		boolean added = false;
		int count = 0;
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Package fragments include all packages in the classpath
			// We will only look at the package from the source folder

			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				// Each unit gets its own AST and its own pair of rewriters, both bound to that
				// AST.
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// Collects the log insertions of every match in this unit; it is applied once,
					// after all methods of the unit are visited.
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					ASTRoot.accept(mdv);
					ASTRoot.recordModifications();
					for (MethodDeclaration md : mdv.getMethods()) {
						MethodInvocationVisitor miv = new MethodInvocationVisitor();
						md.accept(miv);
						for (MethodInvocation mi : miv.getMethods()) {

							// A substring test on the method name, so any name containing release,
							// such as releaseLock, passes this check.
							if (mi.getName().toString().contains("release")) {

								if (mi.getExpression() != null) {
									ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
									if (typeBinding != null) {
										IType type = (IType) typeBinding.getJavaElement();
										// The lock type is recognised by its lowercased fully
										// qualified name, so any type whose name contains wifilock
										// counts.
										if (type.getFullyQualifiedName().toLowerCase().contains("wifilock")) {
											// Only releases inside a method named onDestroy are
											// mutated; the same calls in other methods are left as
											// they are.
											if (md.getName().toString().equals("onDestroy")) {
												ExpressionStatement es = (ExpressionStatement) mi.getParent();
												if (es instanceof ExpressionStatement) {
													ASTNode parent = es.getParent();
													// Walks up to the nearest enclosing Block, which
													// holds the release unless it is an unbraced body.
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
													// A string placeholder is emitted verbatim, so the
													// statement appears in the mutant as a line comment.
													Statement esNew = (Statement) rewriter
															.createStringPlaceholder(
																	es.getParent() == block ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
													rewriter.replace(es, esNew, null);
													// The line comes from the parsed, unmodified AST, so
													// it points into the source as it was read.
													int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());
													System.out
															.println(mutator + ":" + unit.getPath() + ":"
																	+ unit.getElementName() + ":" + lineNumber);
													added = true;
													muCount++;
													// Adds logging for this mutation point to
													// logRewriter, keyed by the same muCount as the
													// mutant file.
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
					// Writes the collected log edits into the unit itself; Write.logEdits does
					// this only when logging is enabled in Params.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		// count and added change together at every match, so the result is true exactly when at
		// least one mutant was written.
		if (count == 0)
			added = false;
		return added;
	}

	/**
	 * Parses at the JLS4 level with bindings resolved, which resolveTypeBinding needs in order to
	 * return types rather than null.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
