/*
 * For the open workspace project named by the event's app name, makes one mutant for each
 * expression statement whose text contains completeWakefulIntent, replacing it with a line comment
 * of its own text, and prints how long the run took. addMutationOperator parses each source unit
 * with parse, visits its blocks and, for each block, the expression statements within it. Each
 * point is edited through its own ASTRewrite passed to Write.javaEdits, while one log edit per
 * point gathers in a rewriter written per unit.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.BlockVisitor;
import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.ExpressionStatementVisitor;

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
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class WBR extends AbstractHandler {
	String appName;

	boolean logEnabled = Params.isLogEnabled();
	String mutator = "WBR";

	public Object execute(ExecutionEvent event) throws ExecutionException {

		appName = Params.getAppName(event);

		// The elapsed milliseconds cover the search and the writing of every mutant for the
		// project.
		long start = System.currentTimeMillis();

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

		long end = System.currentTimeMillis();

		System.out.println("*****Time to generate mutant: " + (end - start));

		return null;
	}

	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException {

		int muCount = 0;
		// Starts true but is reset when count stays zero, so the result is true only if some
		// statement matched.
		boolean added = true;
		int count = 0;
		IJavaProject javaProject = JavaCore.create(project);

		// Matched as a substring of the whole statement text, so any call, argument or string
		// literal in the statement that contains it counts.
		String keyword = "completeWakefulIntent";

		for (IPackageFragment mypackage : javaProject.getPackageFragments()) {
			// Only source packages, no binary packages on libs
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

					// now create the AST for the ICompilationUnits
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);

					BlockVisitor bv = new BlockVisitor();
					ASTRoot.accept(bv);

					// Turns on recording for the tree itself; the mutants are built through
					// ASTRewrite objects, which describe edits without changing the tree.
					ASTRoot.recordModifications();

					for (Block block : bv.getBlocks()) {

						ExpressionStatementVisitor esv = new ExpressionStatementVisitor();
						block.accept(esv);
						for (ExpressionStatement es : esv.getExStatements()) {
							// esv also holds the statements of nested blocks: each is taken with the
							// nearest block that encloses it, once.
							ASTNode parent = es.getParent();
							// Without this walk a statement inside an inner block would also match
							// for each outer block and give duplicate mutants.
							while (!(parent instanceof Block))
								parent = parent.getParent();
							if (es.toString().contains(keyword) && parent == block) {
								count++;
								// A fresh rewriter for each mutant, so that it holds this mutation
								// alone.
								rewriter = ASTRewrite.create(ast);
								// The statement's text is kept after // so it stays visible in the
								// mutant but no longer runs. An unbraced body keeps a body: a block
								// around the comment.
								String tmp = "//" + es.toString();
								Statement esNew =
										(Statement) rewriter
												.createStringPlaceholder(es.getParent() == block ? tmp : "{" + tmp + "}",
														ASTNode.EMPTY_STATEMENT);
								// Each mutant holds only this replacement; earlier points in the
								// same unit are not commented out in it.
								rewriter.replace(es, esNew, null);

								// Line of the original statement in the parsed source, printed
								// with mutator, unit path and unit name.
								int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());

								System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName()
								+ ":" + lineNumber);

								added = true;

								muCount++;
								// Adds a log edit for this point to the unit's shared log
								// rewriter, numbered like the mutant.
								LogMutationPoint.addLogES(project, mutator, es, logRewriter, block, muCount);

								// Call function to write into files
								Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter,
										null, null);
							}
						}
					}

					// Write into log file
					Write.logEdits(unit, logRewriter);
				}
			}
		}

		// With no match anywhere in the project the handler reports that the mutator was not
		// added.
		if (count == 0)
			added = false;

		return added;
	}

	/**
	 * Parses at JLS4 with bindings resolved; no progress monitor is given.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
