/*
 * Generates mutants for one workspace project by finding run() methods that call startScan on a
 * receiver of a WifiManager type. When such a run() belongs to an anonymous class, it records the
 * variable that holds that instance. It then comments out each removeCallbacks call whose first
 * argument names one of those variables. Each mutant gets its own ASTRewrite, passed to
 * Write.javaEdits under a running number. The mutation points of one compilation unit are
 * collected in a shared log rewriter, which Write.logEdits writes once after that unit is done.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodDeclarationVisitor;
import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodInvocationVisitor;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class RWS extends AbstractHandler {

	/**
	 * Set from the event on each execute call; only the open project with exactly this name is
	 * mutated.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * Tag passed with every mutant and log entry, and printed at the start of each console line.
	 */
	String mutator = "RWS";

	/**
	 * The constructor.
	 */
	public RWS() {
	}

	/**
	 * Every workspace project is checked, and an exception from one project is printed without
	 * stopping the loop over the rest.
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
		// Elapsed milliseconds for all matching projects together.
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
		// Numbering runs across the whole project, not per unit, so each mutant written gets a
		// distinct number starting at 1.
		int muCount = 0;
		boolean added = false;
		// Get package fragments in a project         
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
		// For each package       
		for (IPackageFragment mypackage : packages) {
			// Packages from binary roots such as jars have no source to rewrite.
			if (mypackage.getKind() != IPackageFragmentRoot.K_SOURCE)
				continue;
			// For each class
			for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
				CompilationUnit ASTRoot = parse(unit);
				AST ast = ASTRoot.getAST();
				ASTRewrite rewriter = ASTRewrite.create(ast);
				// Collects the log insertions of every mutant in this unit and is written once,
				// after both search loops.
				ASTRewrite logRewriter = ASTRewrite.create(ast);
				MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
				MethodInvocationVisitor miv = new MethodInvocationVisitor();
				ASTRoot.accept(mdv);
				// miv holds every method invocation in the unit, which the removeCallbacks search
				// below uses; mdv holds the method declarations.
				ASTRoot.accept(miv);
				// Source text of the variables that hold a scanning anonymous class, e.g. "r" for
				// Runnable r = new Runnable() { public void run() { wifi.startScan(); } };.
				List<String> scanningExpressions = new ArrayList<String>();
				//search for run() methods calling WifiManager.startScan
				for (MethodDeclaration md : mdv.getMethods()) {
					if (md.getName().toString().equals("run")) {
						MethodInvocationVisitor runInvocationVisitor = new MethodInvocationVisitor();
						md.accept(runInvocationVisitor);
						for (MethodInvocation mi : runInvocationVisitor.getMethods()) {
							if (mi.getName().toString().equals("startScan") && mi.getExpression() != null) {
								// Relies on the bindings requested in parse; the type is matched
								// on the text of its Java element, so any type whose text contains
								// WifiManager counts.
								ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
								IType type = (IType) typeBinding.getJavaElement();
								if (type.toString().contains("WifiManager")) {
									// get the first ancestor that is an
									// anonymous class
									ASTNode node = md.getParent();
									// Walks up from the class body that holds run() to the nearest
									// anonymous class; a run() in a named top-level class reaches
									// null.
									while (node != null & !(node instanceof AnonymousClassDeclaration)) {
										node = node.getParent();
									}
									// With no anonymous class, the startScan call itself is logged
									// as the mutation point and written with the rewriter created
									// for this unit.
									if (node == null) {
										added = true;
										muCount++;
										LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);
										Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null,
												null);
									} else {
										AnonymousClassDeclaration acd = (AnonymousClassDeclaration) node;
										// The anonymous class's parent is its instance creation,
										// and that node's parent is the assignment or declaration
										// fragment that names it; other holders, such as a method
										// argument, record nothing.
										ASTNode exp = acd.getParent().getParent();
										if (exp instanceof Assignment) {
											System.out.println("assignment");
											scanningExpressions.add(((Assignment) exp).getLeftHandSide().toString());
										}
										if (exp instanceof VariableDeclarationFragment) {
											System.out.println("variable decl");
											scanningExpressions.add(((VariableDeclarationFragment) exp).getName()
													.toString());
										}
									}

								}
							}
						}
					}
				}
				//look for removeCallbacks()
				for (MethodInvocation mi : miv.getMethods()) {
					if (mi.getName().toString().equals("removeCallbacks")) {
						// Only the first argument is compared, and only as source text, so
						// removeCallbacks(this.r) does not match a recorded "r"; a call with no
						// arguments throws, and execute prints it.
						Expression argument = (Expression) mi.arguments().get(0);
						if (scanningExpressions.contains(argument.toString())) {
							// The call must be a whole statement; anything else throws
							// ClassCastException, and execute prints it. current is the nearest
							// enclosing block, also when the call is an unbraced body.
							ExpressionStatement statement = (ExpressionStatement) mi.getParent();
							ASTNode parent = statement.getParent();
							while (!(parent instanceof Block))
								parent = parent.getParent();
							Block current = (Block) parent;
							// A fresh rewriter for each mutant, so that it holds this mutation alone.
							rewriter = ASTRewrite.create(ast);
							// comment out the statement; an unbraced body keeps a body, a block
							// around the comment
							String tmp = "//" + statement.toString();
							Statement comment = (Statement) rewriter.createStringPlaceholder(
									statement.getParent() == current ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
							// Replacing the statement leaves the original code visible as a line
							// comment in its place.
							rewriter.replace(statement, comment, null);
							// Printed as mutator:path:file name:line, e.g.
							// RWS:/App/src/a/Main.java:Main.java:42.
							int lineNumber = ASTRoot.getLineNumber(statement.getStartPosition());
							System.out.println(mutator + ":" + unit.getPath() + ":" + unit.getElementName() + ":"
									+ lineNumber);
							added = true;
							muCount++;
							LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, current, muCount);
							Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
						}
					}
				}
				// One write per unit covers every mutation point logged above, and it happens even
				// when none was found.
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
		// Bindings are resolved because the startScan receiver check needs them; createAST is
		// given no progress monitor.
		ASTParser parser = ASTParser.newParser(AST.JLS4); // DOM AST creation
		// from ICompilation Unit
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);

	}
}
