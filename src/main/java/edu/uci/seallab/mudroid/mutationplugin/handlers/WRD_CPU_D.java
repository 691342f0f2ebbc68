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

/**
 * Handler that comments out release calls on wake-lock receivers inside methods named onDestroy.
 */
public class WRD_CPU_D extends AbstractHandler {

	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "WRD_CPU_D";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Get all projects in the workspace
		IProject[] projects = root.getProjects();
		// Loop over all projects
		for (IProject project : projects) {
			try {
				// Only the open project named appName is mutated; an exception there is printed
				// and the loop goes on.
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

	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException {
		int muCount = 0;
		boolean added = false;
		int count = 0;

		// Found all the packages in the project
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Only source fragments can be parsed and rewritten.
			if (mypackage.getKind() != IPackageFragmentRoot.K_SOURCE)
				continue;
			// Get all the compilation units in the current package
			for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
				CompilationUnit ASTRoot = parse(unit);

				// To rewrite AST
				AST ast = ASTRoot.getAST();
				ASTRewrite rewriter = ASTRewrite.create(ast);
				// For logs
				ASTRewrite logRewriter = ASTRewrite.create(ast);

				// Collect the method declarations of the unit
				MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
				ASTRoot.accept(mdv);
				ASTRoot.recordModifications();
				for (MethodDeclaration md : mdv.getMethods()) {
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					md.accept(miv);
					for (MethodInvocation mi : miv.getMethods()) {
						// If the method invocation is release
						if (mi.getName().toString().contains("release") && mi.getExpression() != null) {
							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							if (typeBinding != null) {
								IType type = (IType) typeBinding.getJavaElement();
								// Case-insensitive: type names containing "wakelock" but not
								// "wifi", only in a method named exactly onDestroy.
								if (type.getFullyQualifiedName().toLowerCase().contains("wakelock")
										&& !type.getFullyQualifiedName().toLowerCase().contains("wifi")
										&& md.getName().toString().equals("onDestroy")) {
									ExpressionStatement es = (ExpressionStatement) mi.getParent();
									if (es instanceof ExpressionStatement) {
										// Find the parent block
										ASTNode parent = es.getParent();
										// Nearest enclosing Block, which holds the release itself
										// unless the release is an unbraced body.
										while (!(parent instanceof Block))
											parent = parent.getParent();
										Block block = (Block) parent;
										// Increase count
										count++;
										// A fresh rewriter for each mutant, so that it holds this mutation
										// alone.
										rewriter = ASTRewrite.create(ast);
										// Placeholder text is inserted verbatim, so "//" turns the
										// statement into a line comment.
										String tmp = "//" + es.toString();
										// A release that is the body of an unbraced if or loop keeps a
										// body: a block around the comment.
										Statement esNew = (Statement) rewriter.createStringPlaceholder(
												es.getParent() == block ? tmp : "{" + tmp + "}",
												ASTNode.EMPTY_STATEMENT);

										// Replace old expressionStatement with the new one
										rewriter.replace(es, esNew, null);
										// getLineNumber is 1-based, so a statement on line 42
										// prints 42.
										int lineNumber = ASTRoot.getLineNumber(es.getStartPosition());
										System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName()
												+ ":" + lineNumber);
										added = true;
										// Not reset per unit, so it numbers mutants across the
										// whole project.
										muCount++;

										LogMutationPoint.addLogES(project, mutator, es, logRewriter, block, muCount);
										// The rewriter holds this replacement alone.
										Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null,
												null);

									}
								}
							}
						}
					}
				}
				// Written once per unit, even when nothing matched.
				Write.logEdits(unit, logRewriter);
			}
		}

		if (count == 0)
			added = false;

		return added;
	}

	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		// Without bindings resolveTypeBinding returns null and no call would match.
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}
}
