/*
 * Creates one mutant for each four-argument setRepeating call whose receiver's resolved fully
 * qualified type name contains AlarmManager, in the open project named by the command event. In
 * each mutant the first three arguments become number literals and the fourth is kept. Each mutant
 * is built in a fresh ASTRewrite and written by Write.javaEdits with a per-run number. A second
 * rewriter per unit collects log markers for every mutation point and is written by Write.logEdits
 * after the unit's calls are checked.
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

//add mutations
public class HFC_A_1 extends AbstractHandler {
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_A_1";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();    
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects){
			try {
				if(project.isOpen() && project.getName().equals(appName)){
					// True when at least one mutant was written in any unit of the project.
					boolean added = addMutationOperator(project);
					if(added)
						System.out.println("Mutator " +mutator + " added");
					else
						System.out.println("Mutator " +mutator + " NOT added");
				}
			} catch (Exception e) {e.printStackTrace();}
		}

		return null;
	}


	@SuppressWarnings("rawtypes")
	private boolean addMutationOperator(IProject project) throws MalformedTreeException, BadLocationException, CoreException {
		// Counts mutants across every unit in this call, restarting at 0 each time, so mutants are
		// numbered 1, 2, 3 and so on.
		int muCount = 0;
		boolean added= false;
		String methodKeyword = "setRepeating";
		String bindingType = "AlarmManager";
		// Argument positions in the call; the size check below guarantees that positions 0 to 2
		// exist.
		int triggerLocation = 1;
		int intervalLocation = 2;
		int typeLocation = 0;

		IJavaProject javaProject =JavaCore.create(project); 
		IPackageFragment[] packages =javaProject.getPackageFragments(); 
		for (IPackageFragment mypackage :packages){ 
			// Package fragments include all packages in the classpath 
			// Only compilation units in the source folders are processed
			if (mypackage.getKind()== IPackageFragmentRoot.K_SOURCE){ 
				for (ICompilationUnit unit:mypackage.getCompilationUnits()){ 
					CompilationUnit ASTRoot=parse(unit);
					AST ast=ASTRoot.getAST(); 
					// The entire AST can be traversed by visitor
					// pattern-like mechanism 
					ASTRewrite rewriter = ASTRewrite.create(ast);
					// One log rewriter per unit gathers the markers of all its mutants, unlike
					// rewriter, which is replaced for each mutant.
					ASTRewrite logRewriter = ASTRewrite.create(ast);
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					ASTRoot.accept(miv);
					for(MethodInvocation mi: miv.getMethods()){
						// Name and argument count alone would match any setRepeating method; the
						// type check below narrows it by receiver type.
						if(mi.getName().toString().equals(methodKeyword) && mi.arguments().size() == 4 && mi.getExpression() != null){
							// A call with an unresolved receiver type throws here. execute catches
							// it, and the rest of the project is not processed.
							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							IType type = (IType)typeBinding.getJavaElement();
							// A substring test, so any fully qualified name containing
							// AlarmManager passes.
							if(type.getFullyQualifiedName().contains(bindingType)){
							// A fresh rewriter for each mutant, so that it holds this mutation alone.
							rewriter = ASTRewrite.create(ast);
							ListRewrite paramRewrite = rewriter.getListRewrite(mi, MethodInvocation.ARGUMENTS_PROPERTY);
							Expression trigger = (Expression)mi.arguments().get(triggerLocation);
							Expression interval = (Expression)mi.arguments().get(intervalLocation);
							Expression typeUnit = (Expression)mi.arguments().get(typeLocation);
							// Example: a call setRepeating(type, start, period, op) becomes
							// setRepeating(2, 0, 1, op) in the mutant.
							NumberLiteral triggerNew = ast.newNumberLiteral("0");
							NumberLiteral intervalNew = ast.newNumberLiteral("1");
							NumberLiteral typeUnitNew = ast.newNumberLiteral("2");
							// Each argument is replaced by inserting the literal before it and
							// then removing it, which keeps the literal at the same position in
							// the list.
							paramRewrite.insertBefore(triggerNew, trigger, null);
							// The line is taken from the original trigger position, before any
							// rewrite is applied, and printed as the mutation location.
							int lineNumber = ASTRoot.getLineNumber(trigger.getStartPosition());
							System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNumber);
							paramRewrite.remove(trigger, null);
							paramRewrite.insertBefore(intervalNew, interval, null);
							paramRewrite.remove(interval, null);
							paramRewrite.insertBefore(typeUnitNew, typeUnit, null);
							paramRewrite.remove(typeUnit, null);
							added = true;
							muCount++;
							// The log marker gets the same number as the mutant passed to
							// Write.javaEdits, so the two can be matched.
							LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);
							Write.javaEdits(project,mypackage,unit, muCount,mutator, rewriter,null,null);
							}
						}
					}
				// Runs for every unit, including those with no mutant, once all the unit's
				// invocations are checked.
				Write.logEdits(unit, logRewriter);
				} 
			} 
		} return added;
}

 
	/**
	 * Reads a Java compilation unit and then creates the corresponding
	 * Abstract Syntax Tree in the memory
	 * @param unit The Java source file whose AST should be created 
	 * @return the corresponding AST for the compilation unit 
	 */ 
	private static CompilationUnit parse(ICompilationUnit unit){ 
		//get a parser
		ASTParser parser= ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT); 
		parser.setSource(unit); 
		// Bindings are needed for resolveTypeBinding to give the receiver type in the AlarmManager
		// check.
		parser.setResolveBindings(true); 
		return(CompilationUnit) parser.createAST(null); //parse 
	}	
}
