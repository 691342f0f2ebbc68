/*
 * Mutates one named project by setting to the literal 0 the second argument of every postDelayed
 * call found inside a method named run. For each source compilation unit it parses with bindings,
 * collects the method declarations, then collects the invocations within each run declaration.
 * Each match gets its own rewrite, written through Write.javaEdits, plus a log edit added to a
 * per-unit log rewrite that is written when the unit is done. execute also prints the wall-clock
 * time of the whole pass in milliseconds.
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
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class HFC_H extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_H"; // mutator name

	/**
	 * Only the open project whose name equals the app name is mutated. An exception there is
	 * printed and does not stop the loop or the timing.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		
		long start = System.currentTimeMillis();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects) {
			try {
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
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: "+ (end - start));
		return null;
	}

	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException {
		// Counts mutants across the whole project, so the numbers passed to the logging and
		// writing calls run 1, 2, ... over all units.
		int muCount = 0;
		boolean added = false;
		// change the user condition in the next line
		String methodKeyword = "postDelayed";
		IJavaProject javaProject = JavaCore.create(project);
		IPackageFragment[] packages = javaProject.getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// rewriter collects code edits and logRewriter collects logging edits. logRewriter
					// lives for the whole unit; rewriter is made anew for each mutant.
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					//find postDelayed method invoked within run method.
					//Then change the delay to be equal to 0.
					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					ASTRoot.accept(mdv);

					for (MethodDeclaration md : mdv.getMethods()) {
						//check if method name is "run" or not
						if (md.getName().toString().equals("run")) {
							MethodInvocationVisitor miv = new MethodInvocationVisitor();
							md.accept(miv);
							for (MethodInvocation mi : miv.getMethods()) {
								// Only the name is checked, not the receiver type or the argument
								// count. The call must therefore have at least two arguments for
								// get(1) to succeed.
								if (mi.getName().toString().equals(methodKeyword)) {
									// A fresh rewrite for each match keeps each mutant to this one
									// call's edit.
									rewriter = ASTRewrite.create(ast);
									ListRewrite paramRewrite = rewriter.getListRewrite(mi,
											MethodInvocation.ARGUMENTS_PROPERTY);
									// getting the expression at position in mi
									Expression exp = (Expression) mi.arguments().get(1);
									// Compares the argument's printed form, so only a delay
									// written exactly as 0 is skipped, while 0L or a constant
									// equal to zero still yields a mutant. continue moves on
									// without counting.
									if(exp.toString().equals("0")){
										System.out.println("mutator not added");
										continue;
									}
									//Replacing the delay argument with 0
									NumberLiteral expNew = ast.newNumberLiteral();
									expNew.setToken("0");
									paramRewrite.insertBefore(expNew, exp, null);
									// The line comes from the original node, whose position the
									// recorded edits do not change.
									int lineNumber = ASTRoot.getLineNumber(exp.getStartPosition());
									System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNumber);
									// Insert then remove leaves the new 0 in slot 1, so
									// postDelayed(r, 500) becomes postDelayed(r, 0).
									paramRewrite.remove(exp, null);

									added = true;
									muCount++;
									LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);
									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
								}

							}
						}
					}

					// Written once for each unit, after all its run methods are scanned.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		return added;
	}

	/**
	 * Parses at the JLS4 level with bindings resolved; the null argument means no progress
	 * monitor.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
