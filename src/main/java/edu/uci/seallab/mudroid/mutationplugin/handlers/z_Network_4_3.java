/*
 * Rewrites scheduling calls in every open workspace project whose name contains "mutant": a
 * repeating alarm call whose last argument is the same expression that starts a WifiManager scan
 * inside an anonymous class's run method gets its first three arguments replaced by fixed
 * literals. execute picks the projects and hands each to addMutationOperator. That method parses
 * every source unit with bindings and runs two passes over it. The first pass records the printed
 * text of scan-starting expressions, and the second pass matches alarm calls against that text, so
 * the first must finish before the second starts.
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

public class z_Network_4_3 extends AbstractHandler {

	public z_Network_4_3()
	{
		super();
	}
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String name = "mutant";

		IWorkspace workspace= ResourcesPlugin.getWorkspace();
	    IWorkspaceRoot root= workspace.getRoot();
	    IProject[] projects= root.getProjects();
	    //for each project, check if it's open and is mutated
	    for (IProject project : projects)
	    {
	    		try
	    		{
	    			if (project.isOpen() && project.getName().contains(name))
	    			{
		    			boolean added = addMutationOperator(project);
		    			
		    			if (added)
		    			{
		    				System.out.println("Mutator Network 4_3 added");
		    			}
		    			else
		    			{
		    				System.out.println("Mutator Network 4_3 NOT added");
		    			}
	    			}
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    }
		return null;
	}
	
	
	/**
	 * Returns true if any call in any unit of the project was rewritten. Every source unit is
	 * written back, saved and closed whether or not it changed. An exception in one unit skips the
	 * rest of the project and is printed by execute.
	 */
	private boolean addMutationOperator(IProject project) throws JavaModelException, MalformedTreeException, BadLocationException
	{
		boolean added = false;
		// Names are compared by exact equality on the simple name, so setRepeating matches but
		// setRepeatingAlarm does not.
		String recurringKeyword1 = "setInexactRepeating";
		String recurringKeyword2 = "setRepeating";
		String keyword = "startScan";
		
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();

		//for every package (we are interested only in source packages
		for (IPackageFragment mypackage : packages) {
		    if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
		    	
		    	//for every class in the package
		        for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

		        	// Bindings are needed to resolve receiver types below. One rewriter per unit
		        	// collects every edit against this parse.
		        	CompilationUnit ASTRoot = parse(unit);
		        	AST ast = ASTRoot.getAST();
		        	ASTRewrite rewriter = ASTRewrite.create(ast);
		        	
		        	MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
		        	MethodInvocationVisitor miv = new MethodInvocationVisitor();
		        	
		        	ASTRoot.accept(mdv);
		        	ASTRoot.accept(miv);
		        	
		        	// Holds strings, not nodes, so the later match is textual: two expressions
		        	// that print the same count as the same.
		        	List<String> scanningExpressions = new ArrayList<String>();
		        	for (MethodDeclaration md: mdv.getMethods())
		        	{
		        		if (md.getName().toString().equals("run"))
		        		{
		        			MethodInvocationVisitor runMiv = new MethodInvocationVisitor();
		        			md.accept(runMiv);
		        			for (MethodInvocation mi: runMiv.getMethods())
		        			{
		        				
		        				// Only calls with an explicit receiver are checked, since the
		        				// receiver's type decides the match; a bare startScan() has no
		        				// expression.
		        				if (mi.getName().toString().equals(keyword) && mi.getExpression() != null)
		        				{
		        					//find the receiver type
		        					ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
		        					IType type = (IType)typeBinding.getJavaElement();
		        					
		        					//check if receiver is Wifi, in a run method of an anonymous class
		        					if (type.toString().contains("WifiManager") && md.getParent() instanceof AnonymousClassDeclaration)
		        					{
		        						//find the anonymous class that contains the run method
		        						AnonymousClassDeclaration acd = (AnonymousClassDeclaration)md.getParent();
		        						// The parent of an anonymous class body is the expression
		        						// that creates it, for example new Runnable(){...}. Its
		        						// text is what a scheduling call would pass as its last
		        						// argument.
		        						Expression exp = (Expression)acd.getParent();//this should be the start scan expression
		        						
		        						scanningExpressions.add(exp.toString());//this is the expression for scanning
		        					}
		        				}
		        			}
		        		}
		        	}

		        	// The second pass checks every call in the unit, not only calls inside run
		        	// methods.
		        	for (MethodInvocation mi: miv.getMethods())
	        		{
	        			if ((mi.getName().toString().equals(recurringKeyword1) || mi.getName().toString().equals(recurringKeyword2))
	        					&& mi.getExpression() != null)
	        			{
	        				//find the receiver type
	    					ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
	    					IType type = (IType)typeBinding.getJavaElement();
	    					
	    					if (type.toString().contains("AlarmManager"))
	    					{
	    						//check if the operation, the last argument, is one of the scanning expression
	    						if (scanningExpressions.contains((mi.arguments().get(mi.arguments().size() - 1)).toString()))
	    						{
	    							//if it is found in the scanningExpression, change the parameters

	    							//set trigger time to 0, interval to 1 and type unit to 2

	    							ListRewrite paramRewrite = rewriter.getListRewrite(mi, MethodInvocation.ARGUMENTS_PROPERTY);
	    							
	    							// The call needs at least three arguments. For
	    							// setRepeating(type, start, period, op) the result reads
	    							// setRepeating(2, 0, 1, op).
	    							Expression trigger = (Expression)mi.arguments().get(1);
	    							Expression interval = (Expression)mi.arguments().get(2);
	    							Expression typeUnit = (Expression)mi.arguments().get(0);
	    							
	    							NumberLiteral triggerNew = ast.newNumberLiteral("0");
	    							NumberLiteral intervalNew = ast.newNumberLiteral("1");
	    							NumberLiteral typeUnitNew = ast.newNumberLiteral("2");
	    							
	    							// Inserting the literal before the original node and then
	    							// removing that node replaces it in place. Each edit refers to
	    							// an original node, so the three pairs stay independent.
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
	        		}

		        	// The edits are offsets into the source that was parsed, so they are applied
		        	// to that same source before it replaces the buffer.
		        	TextEdit edits = rewriter.rewriteAST();
		        	Document document = new Document(unit.getSource());
		        	edits.apply(document);
		        	unit.getBuffer().setContents(document.get());
		        	unit.save(null, true);
		        	unit.close();
		        }
		    }
		}
		
		return added;
	}
	
	/**
	 * Parsing from the ICompilationUnit gives the parser the project context it needs to resolve
	 * bindings at JLS4 level.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
