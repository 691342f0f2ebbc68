/*
 * Creates Bluetooth-state mutants in the workspace project whose name matches the requested app
 * name. For each source compilation unit it parses a bound AST, collects the text of each node
 * that directly contains a `getState` call on a receiver whose type name contains
 * `BluetoothAdapter`, and then picks the local variable declarations whose text includes one of
 * those snippets. Each picked declaration is replaced by one that assigns a constant, and is
 * written as its own numbered mutant through `Write.javaEdits`. Log insertions for all mutants of
 * a unit build up in one shared rewriter, which is flushed once per unit.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodInvocationVisitor;
import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.VariableDeclarationStatementVisitor;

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
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

/**
 * Command handler; `mutator` is the tag printed with every mutation point and passed to the write
 * and log helpers.
 */
public class UAB extends AbstractHandler {
	/**
	 * Filled from the event on each `execute` call before any project is scanned.
	 */
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "UAB";

	/**
	 * Only open projects whose name equals the app name exactly are mutated; an exception from one
	 * project is printed and the loop goes on to the next.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Retrieve the target app name
		appName = Params.getAppName(event);
		// The elapsed milliseconds printed at the end cover the scan of every project, not just
		// the matching one.
		long start = System.currentTimeMillis();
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
		long end = System.currentTimeMillis();
		System.out.println("*****Time to generate mutant: " + (end - start));
		return null;
	}

	/**
	 * Returns true once at least one mutant has been written; `muCount` runs across every unit of
	 * the project, so mutant numbers are unique project-wide.
	 */
	@SuppressWarnings("unchecked")
	private boolean addMutationOperator(IProject project) throws MalformedTreeException,
			BadLocationException, CoreException {
		int muCount = 0;
		boolean added = false;
		String keyword = "getState";
		IPackageFragment[] packages;
		IJavaProject javaProject = JavaCore.create(project);
		packages = javaProject.getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Only source fragments are parsed; fragments from jars or other binary roots have no
			// editable source.
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				ICompilationUnit unit;
				for (ICompilationUnit u : mypackage.getCompilationUnits()) {
					unit = u;
					CompilationUnit ASTRoot = parse(u);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// Collects the log statements for every mutant in this unit; it is written
					// once after the declaration loop.
					ASTRewrite logRewriter = ASTRewrite.create(ast);

					/** Get VDS */
					VariableDeclarationStatementVisitor vdsv;

					vdsv = new VariableDeclarationStatementVisitor();
					ASTRoot.accept(vdsv);
					// Holds source text, not nodes, because declarations are later matched against
					// it by substring.
					List<String> invocations = new ArrayList<String>();
					/**
					 * The following block collects the statements that call getState
					 * on a BluetoothAdapter
					 */

					/** Get all MethodInvocations */
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					ASTRoot.accept(miv);
					for (MethodInvocation mi : miv.getMethods()) {
						if (mi.getName().toString().equals(keyword)) {
							// A bare `getState()` call with no receiver cannot be checked against
							// the adapter type, so it is skipped.
							if (mi.getExpression() != null) {
								ITypeBinding typeBinding = mi.getExpression()
										.resolveTypeBinding();
								// A receiver whose type does not resolve has no Java element.
								IType type = typeBinding == null ? null : (IType) typeBinding.getJavaElement();
								if (type != null && type.toString().contains("BluetoothAdapter")) {
									// The parent is stored because for `int s = a.getState();` it
									// is the fragment `s=a.getState()`, which the enclosing
									// declaration's text contains.
									invocations.add(mi.getParent().toString());
								}
							}
						}
					}

					/**
					 * Generate new code and place string placeholder **/
					for (VariableDeclarationStatement vds : vdsv.getVarDeclStatements()) {
						// Any declaration whose printed text contains one of the collected
						// snippets qualifies; with no matching calls the list is empty and nothing
						// matches.
						if (contains(vds.toString(), invocations)) {
							ListRewrite listRewrite;
							Block current;
							// The replacement is made through the statement list of the enclosing
							// block, so the declaration is expected to sit directly in a `Block`.
							current = (Block) vds.getParent();
							// A fresh rewriter for each mutant, so that it holds this mutation alone.
							rewriter = ASTRewrite.create(ast);
							listRewrite = rewriter.getListRewrite(current,
									Block.STATEMENTS_PROPERTY);
							Statement newVDS;
							String tmp;
							// Only the first fragment's name and initializer are used to build the
							// new declaration.
							VariableDeclarationFragment vdf = (VariableDeclarationFragment) vds
									.fragments().get(0);
							// a comparison initializer becomes false, otherwise a fixed state value
							if (vdf.getInitializer().toString().contains("==")) {
								tmp = vds.getType().toString() + " " + vdf.getName()
										+ " = false;";
								newVDS = (Statement) rewriter.createStringPlaceholder(tmp,
										ASTNode.EMPTY_STATEMENT);
								// The new statement is a node whose source text is `tmp`, and it
								// takes the declaration's slot in the block.
								listRewrite.replace(vds, newVDS, null);
								// The line is computed from the original AST position, so it
								// matches the unmutated file.
								int lineNumber = ASTRoot.getLineNumber(vds.getStartPosition());
								System.out.println(mutator + ":" + unit.getPath() + ":"
										+ unit.getElementName() + ":" + lineNumber);
								added = true;
								muCount++;
							} else {
								// For example `int s = a.getState();` becomes `int s = 12;`, with
								// the declared type kept as written.
								tmp = vds.getType().toString() + " " + vdf.getName()
										+ " = 12" + ";";
								newVDS = (Statement) rewriter.createStringPlaceholder(tmp,
										ASTNode.EMPTY_STATEMENT);
								listRewrite.replace(vds, newVDS, null);
								int lineNumber = ASTRoot.getLineNumber(vds.getStartPosition());
								System.out.println(mutator + ":" + unit.getPath() + ":"
										+ unit.getElementName() + ":" + lineNumber);
								added = true;
								muCount++;
							}
							// The log entry is added to the per-unit log rewriter under the same
							// mutant number as the file written below.
							LogMutationPoint.addLogVDS(project, mutator, vds, logRewriter,
									current, muCount);
							// The rewriter holds this replacement alone.
							Write.javaEdits(project, mypackage, unit, muCount, mutator,
									rewriter, null, null);
						}
					}
					// Runs for every unit, including units where no declaration matched and the
					// log rewriter holds no edits.
					Write.logEdits(unit, logRewriter);
				}
			}
		}
		return added;
	}

	/**
	 * Returns true at the first list entry that is a substring of `s`; an empty list gives false.
	 */
	private static boolean contains(String s, List<String> list) {
		for (String li : list) {
			if (s.contains(li))
				return true;
		}
		return false;
	}

	/**
	 * Bindings must be resolved, otherwise `resolveTypeBinding` returns null and no call would
	 * ever match the adapter type.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
