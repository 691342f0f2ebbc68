/*
 * Mutates one named project by rewriting every four-argument scheduleAtFixedRate call whose
 * receiver's type name contains ScheduledThreadPoolExecutor, so that its delay becomes 0, its
 * period 1 and its unit TimeUnit.SECONDS. execute selects the open project by name.
 * addMutationOperator parses each source compilation unit with bindings and visits its method
 * invocations. For each match not already in that form, it builds a fresh rewrite, prints the
 * location, adds a log edit and passes the rewrite to Write.javaEdits. The unit's log edits are
 * written once it has been scanned. HFC_S runs this handler together with HFC_S_2.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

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
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class HFC_S_1 extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_S_1"; // mutator name

	/**
	 * Checks every workspace project but mutates only the open one named after the event's app
	 * name. An exception is printed and the loop continues. Returns null as the command result.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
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
		return null;
	}

	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException, CoreException {
		// Counts mutants across the whole project, not per unit, so the numbers handed to logging
		// and writing run 1, 2, ... over all units.
		int muCount = 0;
		boolean added = false;
		// change the user conditions in the next variables
		String methodKeyword = "scheduleAtFixedRate";
		// Matched as a substring of the receiver's fully qualified type name, so
		// java.util.concurrent.ScheduledThreadPoolExecutor passes, and so does any type name that
		// contains it.
		String bindingType = "ScheduledThreadPoolExecutor";
		// Index 1 is the initial delay, 2 the period and 3 the time unit; index 0, the task, is
		// left alone.
		int delayLocation = 1;
		int periodLocation = 2;
		int unitLocation = 3;
		IJavaProject javaProject = JavaCore.create(project);
		IPackageFragment[] packages = javaProject.getPackageFragments();
		for (IPackageFragment mypackage : packages) {
			// Only source fragments are scanned, since those hold editable compilation units.
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// rewriter holds code edits and logRewriter holds logging edits. logRewriter is
					// shared by every match in this unit; rewriter is made anew for each mutant.
					ASTRewrite logRewriter = ASTRewrite.create(ast);

					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					ASTRoot.accept(miv);

					for (MethodInvocation mi : miv.getMethods()) {
						// The name, the arity and a receiver are needed before the receiver's
						// binding is resolved.
						if (mi.getName().toString().equals(methodKeyword) && mi.arguments().size() == 4
								&& mi.getExpression() != null) {
							//the following lines will resolve the variable type and check if it is
							//a variable with the same type as bindingType
							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							// The receiver's type binding exists through the binding resolution
							// turned on in parse. Its Java element is cast to IType to read the
							// fully qualified name.
							IType type = (IType) typeBinding.getJavaElement();
							if (type.getFullyQualifiedName().contains(bindingType)) {
									// A fresh rewrite for each match keeps each mutant's edits to
									// this one call.
									rewriter = ASTRewrite.create(ast);
									ListRewrite paramRewrite = rewriter.getListRewrite(mi,
				                            MethodInvocation.ARGUMENTS_PROPERTY);
				                    Expression delay = (Expression) mi.arguments().get(delayLocation);
				                    Expression period = (Expression) mi.arguments().get(periodLocation);
				                    Expression timeUnit = (Expression) mi.arguments().get(unitLocation);
				                    
				                    // new expressions
				                    NumberLiteral delayNew = ast.newNumberLiteral("0");
				                    NumberLiteral periodNew = ast.newNumberLiteral("1");
				                    // TimeUnit is referenced here by its simple name; no import is
				                    // added for it.
				                    SimpleName seconds = ast.newSimpleName("SECONDS");
				                    Name name = ast.newName("TimeUnit");
				                    QualifiedName timeUnitNew = ast.newQualifiedName(name,seconds);
				                    // Skips a call already in the target form, compared by printed
				                    // text. (r, 0, 1, TimeUnit.SECONDS) is skipped, but (r, 0, 1,
				                    // SECONDS) written with a static import, or a delay of 0L, is
				                    // still rewritten. Nodes made above for a skipped call stay
				                    // unused.
				                    if (delay.toString().equals("0") && period.toString().equals("1") && timeUnit.toString().equals("TimeUnit.SECONDS"))
				                    {
				                		System.out.println("mutant not added.");
				                		continue;
				                    }
				                    
				                    // insert new arguments
									paramRewrite.insertBefore(delayNew, delay, null);
			                 		// The line comes from the original node; the recorded edits do
			                 		// not move its position.
			                 		int lineNumber = ASTRoot.getLineNumber(delay.getStartPosition());
			               			System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNumber);
			         				// Insert then remove puts each new node in the old argument's
			         				// slot. Thus scheduleAtFixedRate(task, 10, 60,
			         				// TimeUnit.MINUTES) ends as scheduleAtFixedRate(task, 0, 1,
			         				// TimeUnit.SECONDS).
			         				paramRewrite.remove(delay, null);
				                     
									paramRewrite.insertBefore(periodNew, period, null);
									paramRewrite.remove(period, null);
									
									paramRewrite.insertBefore(timeUnitNew, timeUnit, null);
									paramRewrite.remove(timeUnit, null);
		         
									added = true;
									System.out.println("One HFC_S_1 added");
									muCount++;
		
									// The log edit joins the unit's shared logRewriter and is
									// tagged with the same muCount as this mutant.
									LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);
									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
								}
							
							}
						}
					// Runs once for each unit, after all its invocations, even when nothing
					// matched.
					Write.logEdits(unit, logRewriter);
					}
				}
			}
		// True if at least one call in any source unit was rewritten.
		return added;
	}

	/**
	 * Parses at the JLS4 level with bindings resolved, which the receiver-type check needs. The
	 * null argument means no progress monitor.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
