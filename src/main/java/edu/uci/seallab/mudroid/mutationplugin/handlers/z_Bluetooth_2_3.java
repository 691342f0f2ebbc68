/*
 * Edits the sources of every open project whose name contains mutant, changing the arguments of
 * repeating AlarmManager calls that schedule a Bluetooth discovery. For each source compilation
 * unit it first records the printed text of every anonymous-class creation whose run method calls
 * startDiscovery on a BluetoothAdapter. A second pass over all invocations in the unit then finds
 * setRepeating or setInexactRepeating calls on an AlarmManager whose last argument prints the same
 * as one of those texts. In each such call the first three arguments are replaced with number
 * literals. Each unit's rewrite is applied to its buffer and saved, so the project's own files
 * change.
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
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class z_Bluetooth_2_3 extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Matched as a substring, so several projects can be mutated in a single run.
		String name = "mutant";
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Get all projects in the workspace
		IProject[] projects = root.getProjects();

		for (IProject project : projects) {
			try {
				if (project.isOpen() && project.getName().contains(name)) {
					// Unlike the WRD handlers, no separate mutant file is written; the result only
					// says whether any call was rewritten.
					boolean added = addMutationOperator(project);
					if (added)
						System.out.println("Mutator Bluetooth 2_3 added");
					else
						System.out.println("Mutator Bluetooth 2_3 NOT added");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private boolean addMutationOperator(IProject project) throws JavaModelException, MalformedTreeException,
			BadLocationException {
		// Becomes true at the first rewritten call in any unit and stays true.
		boolean added = false;
		String recurringKeyword1 = "setInexactRepeating";
		String recurringKeyword2 = "setRepeating";
		String keyword = "startDiscovery";
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();

		for (IPackageFragment mypackage : packages) {
			// Package fragments include all packages in the classpath
			// We will only look at the package from the source folder

			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					// Both visitors scan the whole unit: mdv supplies the run methods for the
					// first pass, miv every invocation for the second.
					ASTRoot.accept(mdv);
					ASTRoot.accept(miv);
					// expressions of the anonymous classes whose run() starts a Bluetooth discovery
					List<String> scanningExpressions = new ArrayList<String>();
					for (MethodDeclaration md : mdv.getMethods()) {
						// Any method called run qualifies, whatever its parameters.
						if (md.getName().toString().equals("run")) {
							MethodInvocationVisitor miv1 = new MethodInvocationVisitor();
							md.accept(miv1);
							for (MethodInvocation mi : miv1.getMethods()) {
								if (mi.getName().toString().equals(keyword) && mi.getExpression() != null) {
									ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
									IType type = (IType) typeBinding.getJavaElement();
									// Only a run method declared in an anonymous class is taken:
									// its parent is the creation expression passed to the alarm
									// call.
									if (type.toString().contains("BluetoothAdapter")
											&& md.getParent() instanceof AnonymousClassDeclaration) {
										AnonymousClassDeclaration acd = (AnonymousClassDeclaration) md.getParent();
										Expression exp = (Expression) acd.getParent();
										// Kept as source text, so the later match is textual: an
										// anonymous class stored in a variable and passed by name
										// prints differently and is not matched.
										scanningExpressions.add(exp.toString());
									}
								}
							}
						}
					}

					// Runs after all run methods are collected, so an alarm call may appear before
					// or after the scanning class in the unit.
					for (MethodInvocation mi : miv.getMethods()) {
						if ((mi.getName().toString().equals(recurringKeyword1)
								|| mi.getName().toString().equals(recurringKeyword2)) && mi.getExpression() != null) {

							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							IType type = (IType) typeBinding.getJavaElement();
							// The operation, the last argument, must print exactly like one of the
							// recorded anonymous-class expressions.
							if ((type.toString().contains("AlarmManager")) && scanningExpressions
									.contains(mi.arguments().get(mi.arguments().size() - 1).toString())) {

								// The argument list is edited through rewriter, so the AST nodes
								// themselves stay unchanged.
								ListRewrite paramRewrite = rewriter.getListRewrite(mi,
										MethodInvocation.ARGUMENTS_PROPERTY);
								// Reads positions 1, 2 and 0, so a matching call needs at least
								// three arguments.
								Expression trigger = (Expression) mi.arguments().get(1);
								Expression interval = (Expression) mi.arguments().get(2);
								Expression typeUnit = (Expression) mi.arguments().get(0);

								NumberLiteral triggerNew = ast.newNumberLiteral("0");
								NumberLiteral intervalNew = ast.newNumberLiteral("1");
								NumberLiteral typeUnitNew = ast.newNumberLiteral("2");
								// Each insertBefore and remove pair puts a literal into the
								// removed argument's slot: the second argument becomes 0, the
								// third 1 and the first 2, while the last argument is kept.
								paramRewrite.insertBefore(triggerNew, trigger, null);
								paramRewrite.remove(trigger, null);
								paramRewrite.insertBefore(intervalNew, interval, null);
								paramRewrite.remove(interval, null);
								paramRewrite.insertBefore(typeUnitNew, typeUnit, null);
								paramRewrite.remove(typeUnit, null);
								added = true;
								System.out.println("hiiii");
							}
						}

					}
					// computation of the text edits
					TextEdit edits = rewriter.rewriteAST();
					// computation of the new source code
					Document document = new Document(unit.getSource());
					// The edits are applied to the same source text the AST was parsed from, so
					// their offsets line up.
					edits.apply(document);
					// update of the compilation unit
					unit.getBuffer().setContents(document.get());
					// Every unit is saved this way; when nothing matched, the edit set is empty
					// and the text is unchanged.
					unit.save(null, true);
					unit.close();
				}
			}
		}
		return added;
	}

	/**
	 * Bindings are resolved so that resolveTypeBinding can supply the receiver types checked
	 * above.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}
}
