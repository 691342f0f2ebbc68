/*
 * For the open workspace project named by the event's app name, comments out each call whose name
 * contains release, whose receiver's type name contains wakelock but not wifi, and which lies
 * outside methods named onDestroy or onPause, making one mutant per call. addMutationOperator
 * parses each source unit with parse, visits its method declarations and then the invocations
 * within each. Every point gets its own ASTRewrite passed to Write.javaEdits, while log edits for
 * the unit's points gather in one rewriter written per unit.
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
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class WRD_CPU_A extends AbstractHandler {
	String appName;

	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Tag printed with each mutation point and passed to Write and LogMutationPoint.
	 */
	String mutator = "WRD_CPU_A";

	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();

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
			throws MalformedTreeException, BadLocationException, CoreException {

		// Numbers mutants across the whole project, continuing from one unit to the next.
		int muCount = 0;
		boolean added = false;
		int count = 0;
		IJavaProject javaProject = JavaCore.create(project);

		for (IPackageFragment mypackage : javaProject.getPackageFragments()) {
			// Only source packages, no binary packages on libs
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

					// now create the AST for the ICompilationUnits
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);

					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					ASTRoot.accept(mdv);

					// Turns on recording for the tree itself; the mutants are built through
					// ASTRewrite objects, which describe edits without changing the tree.
					ASTRoot.recordModifications();

					for (MethodDeclaration md : mdv.getMethods()) {

						MethodInvocationVisitor miv = new MethodInvocationVisitor();
						md.accept(miv);

						for (MethodInvocation mi : miv.getMethods()) {
							// Only calls with an explicit receiver count: lock.release() and
							// lock.releaseAll() match, a bare release() does not, since it has no
							// receiver type to check.
							if (mi.getName().toString().contains("release") && mi.getExpression() != null) {
								ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();

								if (typeBinding != null) {
									IType type = (IType) typeBinding.getJavaElement();

									// Compared in lower case: android.os.PowerManager.WakeLock
									// matches, while a type whose name also contains wifi, such as
									// x.WifiWakeLock, is left.
									if ( type.getFullyQualifiedName().toLowerCase().contains("wakelock") &&
											!type.getFullyQualifiedName().toLowerCase().contains("wifi"))
									{
										// Also stop if it is in onDestroy or onPause
										if (md.getName().toString().equals("onDestroy") || 
												md.getName().toString().equals("onPause")) {
											continue;
										}

										ExpressionStatement es = (ExpressionStatement) mi.getParent();

										if (es instanceof ExpressionStatement) {
											ASTNode parent = es.getParent();

											// Walk up to the nearest enclosing Block, which
											// holds the release unless it is an unbraced body.
											while (!(parent instanceof Block))
												parent = parent.getParent();

											// This nearest Block is also the one given to the log
											// edit for this point.
											Block block = (Block) parent;

											// Counts matched calls; zero at the end turns the
											// result to false.
											count++;

											// A fresh rewriter for each mutant, so that it holds this mutation
											// alone.
											rewriter = ASTRewrite.create(ast);
											String tmp = "//" + es.toString();
											// A release that is the body of an unbraced if or loop keeps a
											// body: a block around the comment.
											Statement esNew =
													(Statement) rewriter
															.createStringPlaceholder(
																	es.getParent() == block ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
											// Each mutant holds only this replacement, so a method
											// with two matching releases gives two mutants, each
											// with one release commented out.
											rewriter.replace(es, esNew, null);

											// get line to add to log
											int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());

											// Prints mutator, unit path, unit name and the
											// statement's line in the parsed source, joined by
											// colons.
											System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName()
											+ ":" + lineNumber);

											added = true;

											muCount++;
											// Adds a log edit for this point to the unit's shared
											// log rewriter, numbered like the mutant.
											LogMutationPoint.addLogES(project, mutator, es, logRewriter, block, muCount);

											// Call function to write into files
											Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null,
													null);
										}
									}
								}
							}
						}
					}

					// Written once per unit, after all its methods, even when the unit had no
					// point.
					Write.logEdits(unit, logRewriter);
				}
			}
		}

		if (count == 0)
			added = false;

		return added;
	}

	/**
	 * Parses at JLS4 with bindings resolved, which resolveTypeBinding above needs; no progress
	 * monitor is given.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
