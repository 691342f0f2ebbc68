/*
 * Mutates the open project whose name equals the app name read from the event. Each
 * scheduleWithFixedDelay call with four arguments, on a receiver whose qualified type name
 * contains ScheduledThreadPoolExecutor, gets its initial delay, delay and unit rewritten to 0, 1
 * and TimeUnit.SECONDS. execute finds the project, and addMutationOperator parses each source
 * compilation unit with bindings, collects its invocations through MethodInvocationVisitor and
 * builds one rewriter per match. Each match goes to Write.javaEdits with its own rewriter and a
 * running mutant number. A separate log rewriter gathers LogMutationPoint edits for the whole unit
 * and is passed once to Write.logEdits.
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

public class HFC_S_2 extends AbstractHandler{
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	/**
	 * The mutator name starts each console line and is passed to the log and write helpers to tag
	 * this operator's output.
	 */
	String mutator = "HFC_S_2";
	public HFC_S_2(){}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// appName must be set before the scan, since projects are matched against it; a name
		// matching no open project makes execute do nothing but return null.
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();

		for (IProject project : projects) {

			try {

				if (project.isOpen() && project.getName().equals(appName) ){
					boolean added = addMutationOperator(project);
					if (added){
						System.out.println("Mutator "+mutator+" added");
					}else{
						System.out.println("Mutator "+mutator+" NOT added");

					}
				
				} 	
			} 	catch(Exception e ){
				// Exceptions from the mutation are printed here rather than rethrown, so the
				// command still returns null.
				e.printStackTrace();
			}
		}
		return null;
	}
	
 
	
	/**
	 * Returns true once at least one mutant was produced. muCount numbers mutants 1, 2, 3 across
	 * all units of the project, so each one gets a distinct number for the log and write calls.
	 */
	private boolean addMutationOperator (IProject project) throws MalformedTreeException, BadLocationException, CoreException{
		int muCount =0;
		boolean added = false;
		
		String methodKeyword = "scheduleWithFixedDelay";
		String bindingType = "ScheduledThreadPoolExecutor";
		
		//methodParameterLocationExpectedValueToBeChanged
		int delayLocation = 1;
		// Indexes follow scheduleWithFixedDelay(command, initialDelay, delay, unit); index 0, the
		// command, is left untouched.
		int periodLoc = 2;
		int timeUnitLoc = 3;
		
		
		IJavaProject javaProject = JavaCore.create(project);
		IPackageFragment[] packages = javaProject.getPackageFragments();		
		for (IPackageFragment mypackage : packages){
			// Only fragments under source roots are scanned; fragments from binary roots have no
			// editable source to rewrite.
			if ( mypackage.getKind() != IPackageFragmentRoot.K_SOURCE)
				continue;
			
			for (ICompilationUnit unit: mypackage.getCompilationUnits()){
				
				CompilationUnit ASTRoot = parse(unit);	
				AST ast = ASTRoot.getAST();
				// rewriter is made anew for each mutant, so it holds that mutant's edits alone.
				ASTRewrite rewriter = ASTRewrite.create(ast);
				ASTRewrite logRewriter = ASTRewrite.create(ast); //for logging
				MethodInvocationVisitor miv = new MethodInvocationVisitor();
				ASTRoot.accept(miv);
				for(MethodInvocation mi : miv.getMethods()) {
					if ((mi.getName().toString()).equals(methodKeyword))
					{	
						// Four arguments selects the (command, initialDelay, delay, unit) form. A
						// call without a receiver expression is skipped because it has no receiver
						// type to resolve.
						if (mi.arguments().size() == 4 && mi.getExpression() != null)
						{
							// This resolves only because parse asks for bindings.
							ITypeBinding tb = mi.getExpression().resolveTypeBinding();
							IType binding = (IType) tb.getJavaElement();
							
							// This is a substring test on the qualified name, so
							// java.util.concurrent.ScheduledThreadPoolExecutor passes, and so does
							// any other type whose name contains that text.
							if (binding.getFullyQualifiedName().contains(bindingType))
							{
								rewriter = ASTRewrite.create(ast);
								ListRewrite parameterRewriter = rewriter.getListRewrite(mi, MethodInvocation.ARGUMENTS_PROPERTY);
								Expression delay =  ((Expression) mi.arguments().get(delayLocation));
								Expression period =  ((Expression) mi.arguments().get(periodLoc));
								Expression timeUnit =  ((Expression) mi.arguments().get(timeUnitLoc));

								// New nodes are built for each match because a node made by ast
								// can be placed in the tree only once.
								NumberLiteral delayNew = ast.newNumberLiteral("0");
								NumberLiteral periodNew = ast.newNumberLiteral("1");
								SimpleName seconds = ast.newSimpleName("SECONDS");
								Name name = ast.newName("TimeUnit");
								QualifiedName timeUnitNew = ast.newQualifiedName(name, seconds);
								
								// The mutant is skipped only when all three arguments already read
								// 0, 1 and TimeUnit.SECONDS as source text. For example, (task,
								// 10, 5, TimeUnit.MILLISECONDS) becomes (task, 0, 1,
								// TimeUnit.SECONDS), and a literal 0L is not text-equal to 0, so
								// it counts as different.
								if (!(delay.toString().equals("0")) || !(period.toString().equals("1")) || !(timeUnit.toString().equals("TimeUnit.SECONDS")))
								{
									// Inserting before the old node and then removing it replaces
									// the argument at the same place in the list.
									parameterRewriter.insertBefore(delayNew, delay, null);
									// The line number is taken from the original tree, which the
									// rewriter leaves unchanged because it only records edits.
									int lineNo = ASTRoot.getLineNumber(delay.getStartPosition());
									System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNo);
									parameterRewriter.remove(delay, null);
									
									parameterRewriter.insertBefore(periodNew, period, null);
									parameterRewriter.remove(period, null);
									
									parameterRewriter.insertBefore(timeUnitNew, timeUnit, null);
									parameterRewriter.remove(timeUnit, null);
									
									added = true;									
									muCount++;
									
									// Log edits for every match in this unit go into the same
									// logRewriter, and muCount ties each entry to its mutant.
									LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);

									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
								}
								else
								{
									System.out.println("mutant not added.");
								}
							}
						}
					}
				}

				// This runs once per unit after all of its matches, including units with no match,
				// where logRewriter holds no edits.
				Write.logEdits(unit, logRewriter);

			}
			
			
		}
		
		return added;
	}
	
	private static CompilationUnit parse(ICompilationUnit unit) {
		// JLS4 fixes the parse level. Bindings are enabled so that resolveTypeBinding in
		// addMutationOperator can return the receiver type.
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
