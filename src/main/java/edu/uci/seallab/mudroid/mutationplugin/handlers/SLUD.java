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

/**
 * This comments out every expression statement in the project's source whose text contains
 * "unregisterListener". Each hit is one mutant.
 */
public class SLUD extends AbstractHandler {

	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "SLUD";

	/**
	 * The constructor.
	 */
	public SLUD() {
	}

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
					if (added) {
						System.out.println("Mutator " + mutator + " added");
					} else {
						System.out.println("Mutator " + mutator + " NOT added");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: " + (end - start));
		return null;
	}

	/**
	 * Run Mutations
	 * 
	 * @param project
	 * @throws MalformedTreeException
	 * @throws BadLocationException
	 * @throws CoreException
	 */
	private boolean addMutationOperator(IProject project) throws MalformedTreeException, BadLocationException,
			CoreException {
		// muCount runs across every unit of the project, so mutant numbers do not repeat within
		// one run.
		int muCount = 0;
		boolean added = false;
		// Get package fragments in a project         
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		// For each package       
		for (IPackageFragment mypackage : packages) {
			// For each class
			if (mypackage.getKind() != IPackageFragmentRoot.K_SOURCE)
				continue;
			for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
				CompilationUnit ASTRoot = parse(unit);
				AST ast = ASTRoot.getAST();
				ASTRewrite rewriter = ASTRewrite.create(ast);
				// Logging edits go on their own rewriter so that Write.logEdits can apply them
				// once per unit.
				ASTRewrite logRewriter = ASTRewrite.create(ast);
				BlockVisitor bv = new BlockVisitor();
				ASTRoot.accept(bv);
				for (Block block : bv.getBlocks()) {
					ExpressionStatementVisitor esv = new ExpressionStatementVisitor();
					block.accept(esv);
					for (ExpressionStatement es : esv.getExStatements()) {
						// esv also holds the statements of nested blocks: each is taken with the
						// nearest block that encloses it, once.
						ASTNode parent = es.getParent();
						while (!(parent instanceof Block))
							parent = parent.getParent();
						//search for unregisterListener calls
						if (es.toString().contains("unregisterListener") && parent == block) {
							// A fresh rewriter for each mutant, so that it holds this mutation alone.
							rewriter = ASTRewrite.create(ast);
							String tmp = "//" + es.toString();
							// An unbraced body keeps a body: a block around the comment.
							Statement esNew = (Statement) rewriter.createStringPlaceholder(
									es.getParent() == block ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
							// replace keeps the statement's slot. The placeholder holds the
							// original text as a line comment.
							rewriter.replace(es, esNew, null);
							
							int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());
							System.out
									.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName() + ":" + lineNumber);
							// mutation point
							added = true;
							muCount++;
							LogMutationPoint.addLogES(project, mutator, es, logRewriter, block, muCount);
							Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
						} 
					}
				}
				Write.logEdits(unit, logRewriter);
			}
		}
		return added;
	}

	/**
	 * Reads a Compilation Unit and creates the AST DOM for manipulating the Java
	 * source file
	 * 
	 * @param unit
	 * @return
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		// Bindings are resolved here; SLUD's own matching uses only the statement text.
		ASTParser parser = ASTParser.newParser(AST.JLS4); // DOM AST creation
		// from ICompilation Unit
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);

	}
}
