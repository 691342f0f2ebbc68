/*
 * Mutates one named Eclipse project by finding every four-argument setInexactRepeating call whose
 * receiver's type name contains AlarmManager and rewriting its first three arguments to the
 * literals 2, 0 and 1. execute picks the project, and addMutationOperator walks its source
 * compilation units, parsing each with bindings through parse. For every match it builds a fresh
 * rewrite, prints the location, records a log edit and hands the rewrite to Write.javaEdits. The
 * log edits for a unit are written once, after all of that unit's matches.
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
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class HFC_A_2 extends AbstractHandler{
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_A_2"; // mutator name
	
	/**
	 * Checks every workspace project but mutates only the open one whose name equals the app name
	 * taken from the event. An exception from a project is printed and the loop moves on. Returns
	 * null as the command result.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root= workspace.getRoot();
		IProject[] projects= root.getProjects();
		for (IProject project : projects) {
			try {
				if (project.isOpen() && project.getName().equals(appName)) {
					boolean added = addMutationOperator(project);
					if(added)
						System.out.println("Mutator "+mutator+" added");
					else
						System.out.println("Mutator "+mutator+" NOT added");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private boolean addMutationOperator(IProject project) throws MalformedTreeException, BadLocationException, CoreException{
		// Numbers mutants across the whole project, not per unit, so the first match anywhere is
		// 1, the next 2, and so on.
		int muCount = 0;
		boolean added = false;
		// change the user conditions in the next lines
		String methodKeyword = "setInexactRepeating";
		// Matched as a substring of the receiver's fully qualified type name, so
		// android.app.AlarmManager passes.
		String bindingType = "AlarmManager";
		// Argument indexes into the call; index 3 is never touched.
		int triggerLocation = 1;
		int intervalLocation = 2;
		int typeLocation = 0;
		IJavaProject javaProject = JavaCore.create(project);						
		IPackageFragment[] packages = javaProject.getPackageFragments();			
		for (IPackageFragment mypackage : packages) {
			// Only source fragments are scanned, since those hold the editable compilation units.
			if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
				for (ICompilationUnit unit : mypackage.getCompilationUnits()){
					CompilationUnit ASTRoot = parse(unit);
					AST ast = ASTRoot.getAST();
					// rewriter holds the code edits and logRewriter the logging edits. logRewriter is
					// kept for the whole unit; rewriter is made anew for each mutant.
					ASTRewrite rewriter = ASTRewrite.create(ast);
					ASTRewrite logRewriter = ASTRewrite.create(ast);
	
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					ASTRoot.accept(miv);

					for(MethodInvocation mi : miv.getMethods()){
						if(mi.getName().toString().equals(methodKeyword)){
							// Both checks are needed: get(2) needs at least three arguments, and a
							// call with no receiver has no expression whose type can be resolved.
							if(mi.arguments().size() == 4 && mi.getExpression() != null){
							//the following lines will resolve the variable type and check if it is
							//a variable with the same type as bindingType
								ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
								// The receiver's type binding comes from the binding resolution
								// that parse turns on. Its Java element is cast to IType to read
								// the fully qualified name.
								IType type = (IType) typeBinding.getJavaElement();
								if(type.getFullyQualifiedName().contains(bindingType)){
									// A fresh rewrite for each match keeps this mutant's edits to
									// this one call, so earlier mutations are not carried into its
									// output.
									rewriter = ASTRewrite.create(ast);
									ListRewrite paramRewrite = rewriter.getListRewrite(mi,
				                            MethodInvocation.ARGUMENTS_PROPERTY);
				                    // Example: setInexactRepeating(t, a, b, op) becomes
				                    // setInexactRepeating(2, 0, 1, op), because index 0 gets 2,
				                    // index 1 gets 0 and index 2 gets 1.
				                    Expression trigger = (Expression) mi.arguments().get(triggerLocation);
				                    Expression interval = (Expression) mi.arguments().get(intervalLocation);
				                    Expression typeUnit = (Expression) mi.arguments().get(typeLocation);
				                    
				                    // new expressions
				                    NumberLiteral triggerNew = ast.newNumberLiteral("0");
				                    NumberLiteral intervalNew = ast.newNumberLiteral("1");
				                    NumberLiteral typeUnitNew = ast.newNumberLiteral("2");


				                    // insert new arguments
									paramRewrite.insertBefore(triggerNew, trigger, null);
			                  		// The line is read from the original node, because the rewrite
			                  		// only records edits and leaves the parsed tree and its
			                  		// positions unchanged.
			                  		int lineNumber = ASTRoot.getLineNumber(trigger.getStartPosition());
			               			System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNumber);
			         				// Inserting the new literal before the old argument and then
			         				// removing the old one puts the literal in the same slot, so
			         				// the other arguments keep their order.
			         				paramRewrite.remove(trigger, null);
				                     
									paramRewrite.insertBefore(intervalNew, interval, null);
									paramRewrite.remove(interval, null);
									
									paramRewrite.insertBefore(typeUnitNew, typeUnit, null);
									paramRewrite.remove(typeUnit, null);
		         
									added = true;
									muCount++;
		
									// The log edit goes into the shared logRewriter and is tagged
									// with the same muCount as the mutant being written.
									LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);
									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
								}
							}
						}
					}
					// Runs once for each unit, after all its matches, even when the unit had none.
					Write.logEdits(unit, logRewriter);
				}			
			}
		}	
		// True if at least one call in any source unit was mutated.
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
