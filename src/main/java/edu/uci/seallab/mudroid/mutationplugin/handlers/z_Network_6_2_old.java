/*
 * Finds each open workspace project with "mutant" in its name, parses every compilation unit in
 * its source packages and prints an empty rewriter for each unit. Nothing is edited or saved.
 * addMutationOperator always returns false, so execute reports the mutation as NOT added for every
 * matching project.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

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
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class z_Network_6_2_old extends AbstractHandler{
	
	public z_Network_6_2_old()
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
	    			// Any project whose name holds "mutant" as a substring qualifies. Exceptions
	    			// are caught per project, so one failing project does not stop the others.
	    			if (project.isOpen() && project.getName().contains(name))
	    			{
		    			boolean added = addMutationOperator(project);
		    			
		    			if (added)
		    			{
		    				System.out.println("Mutator Network 6 added");
		    			}
		    			else
		    			{
		    				System.out.println("Mutator Network 6 NOT added");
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
	 * The flag keeps its initial false through every path, so the return value does not depend on
	 * what the units contain. Checked exceptions from the model calls propagate to execute.
	 */
	private boolean addMutationOperator(IProject project) throws JavaModelException, MalformedTreeException, BadLocationException
	{
		boolean added = false;
		
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();

		//for every package (we are interested only in source packages
		for (IPackageFragment mypackage : packages) {
		    if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
		    	
		    	//for every class in the package
		        for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

		        	CompilationUnit ASTRoot = parse(unit);
		        	AST ast = ASTRoot.getAST();
		        	// The rewriter records no changes, so printing it is the only effect, and the
		        	// unit stays open and unmodified.
		        	ASTRewrite rewriter = ASTRewrite.create(ast);

		        	System.out.println(rewriter.toString());
		        				        	
		        }
		    }
		}
		
		return added;
	}
	
	/**
	 * The unit is handed to the parser as its source, with bindings turned on, at JLS4 level.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}
	

}
