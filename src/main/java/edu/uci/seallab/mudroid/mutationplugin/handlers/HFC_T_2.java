/*
 * Mutates the open project named by the event. Each scheduleAtFixedRate call with three arguments,
 * on a receiver whose qualified type name contains Timer, has its second and third arguments
 * rewritten to 0 and 1. Compilation units in source fragments are parsed with bindings, and
 * MethodInvocationVisitor supplies their invocations. Each match gets its own rewriter, which goes
 * to Write.javaEdits with a running mutant number, while LogMutationPoint edits for the whole unit
 * collect in one log rewriter that goes to Write.logEdits afterwards.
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

public class HFC_T_2 extends AbstractHandler{
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "HFC_T_2";
	
	public HFC_T_2(){
		
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// appName has to be known before the loop, which selects the project by comparing names
		// with it.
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
				// Errors are only printed, so the command returns null whether or not mutation
				// succeeded.
				e.printStackTrace();
			}
		}
		return null;
	}
 
	
	/**
	 * Reports whether at least one mutant was made. muCount is shared by all units of the project,
	 * giving each mutant its own number.
	 */
	private boolean addMutationOperator (IProject project) throws MalformedTreeException, BadLocationException, CoreException{
		int muCount =0;
		boolean added = false;
		String methodKeyword = "scheduleAtFixedRate";
		String bindingType = "Timer";
		
		//methodParameterLocationExpectedValueToBeChanged
		int delayLocation = 1;
		// Positions refer to scheduleAtFixedRate(task, arg1, arg2); the task at index 0 stays as
		// it is.
		int periodLoc = 2;
		
		
		IJavaProject javaProject = JavaCore.create(project);
		IPackageFragment[] packages = javaProject.getPackageFragments();		
		for (IPackageFragment mypackage : packages){
			// Non-source fragments are passed over since they have no source to edit.
			if ( mypackage.getKind() != IPackageFragmentRoot.K_SOURCE)
				continue;
			
			for (ICompilationUnit unit: mypackage.getCompilationUnits()){
				
				CompilationUnit ASTRoot = parse(unit);	
				AST ast = ASTRoot.getAST();
				ASTRewrite rewriter = ASTRewrite.create(ast);
				ASTRewrite logRewriter = ASTRewrite.create(ast); //for logging
				MethodInvocationVisitor miv = new MethodInvocationVisitor();
				ASTRoot.accept(miv);
				for(MethodInvocation mi : miv.getMethods()) {
					if ((mi.getName().toString()).equals(methodKeyword))
					{	
						// Only three-argument calls qualify, and a call lacking a receiver
						// expression is dropped because no receiver type can be resolved.
						if (mi.arguments().size() == 3 && mi.getExpression() != null)
						{
							ITypeBinding tb = mi.getExpression().resolveTypeBinding();
							IType binding = (IType) tb.getJavaElement();
							
							// Because this is a contains test, java.util.Timer matches, and so
							// does any type whose qualified name includes Timer.
							if (binding.getFullyQualifiedName().contains(bindingType))
							{
								rewriter = ASTRewrite.create(ast);
								ListRewrite parameterRewriter = rewriter.getListRewrite(mi, MethodInvocation.ARGUMENTS_PROPERTY);
								Expression delay =  ((Expression) mi.arguments().get(delayLocation));
								Expression period =  ((Expression) mi.arguments().get(periodLoc));

								// Fresh nodes are needed for each match, as one node cannot be
								// inserted into the tree twice.
								NumberLiteral delayNew = ast.newNumberLiteral("0");
								NumberLiteral periodNew = ast.newNumberLiteral("1");
								// Comparison is on source text: scheduleAtFixedRate(task, 100,
								// 60000) becomes (task, 0, 1), but a call that already reads 0 and
								// 1 is left as it is. A literal such as 1L does not equal 1 and so
								// still counts as changed.
								if (!(delay.toString().equals("0")) || !(period.toString().equals("1")))
								{
									// Adding the new node before the old one and then removing the
									// old one keeps the argument order intact.
									parameterRewriter.insertBefore(delayNew, delay, null);
									// The line is read from the original node position, which
									// recorded rewrite edits leave unchanged.
									int lineNo = ASTRoot.getLineNumber(delay.getStartPosition());
									System.out.println(mutator+":"+unit.getPath()+":"+unit.getElementName()+":"+lineNo);
									parameterRewriter.remove(delay, null);
									
									parameterRewriter.insertBefore(periodNew, period, null);
									parameterRewriter.remove(period, null);
									
									added = true;									
									muCount++;
									// Log edits for all matches in this unit build up in the same
									// logRewriter.
									LogMutationPoint.addLogMI(project, mutator, mi, logRewriter, muCount);

									// rewriter is made anew per match, so it carries this
									// match's edits alone.
									Write.javaEdits(project, mypackage, unit, muCount, mutator, rewriter, null, null);
								}
								else
								{
									System.out.println("mutant not added");
								}
							}
						}
					}
				}
				// This is called once per unit after its invocations are handled, whether or not
				// any matched.
				Write.logEdits(unit, logRewriter);
			}
			
		}
		
		return added;
	}
	
	private static CompilationUnit parse(ICompilationUnit unit) {
		// Binding resolution is switched on so resolveTypeBinding can report the receiver type;
		// JLS4 sets the parse level.
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

	
}
