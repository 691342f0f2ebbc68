package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.BlockVisitor;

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
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

/**
 * Comments out, in every source compilation unit of each matching project, each expression
 * statement whose text contains "removeUpdates". The statement's text is kept as a line comment.
 */
public class z_Location_3_old extends AbstractHandler {

	public z_Location_3_old()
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
	    			// Only open projects whose name contains "mutant" are changed, e.g.
	    			// "app_mutant_2". All other projects are left untouched.
	    			if (project.isOpen() && project.getName().contains(name))
	    			{
		    			boolean added = addMutationOperator(project);
		    			
		    			if (added)
		    			{
		    				System.out.println("Mutator Location 3_1 added");
		    			}
		    			else
		    			{
		    				System.out.println("Mutator Location 3_1 NOT added");
		    			}
	    			}
	    		}
	    		catch(Exception e)
	    		{
	    			// A failure in one project is printed, and the loop still goes on to the next
	    			// project.
	    			e.printStackTrace();
	    		}
	    }
		return null;
	}
	
	
	private boolean addMutationOperator(IProject project) throws JavaModelException, MalformedTreeException, BadLocationException
	{
		// Never reassigned, so execute always prints "added" for a project that is processed
		// without an exception.
		boolean added = true;
		
		IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();

		//for every package (we are interested only in source packages
		for (IPackageFragment mypackage : packages) {
		    if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
		    	
		    	//for every class in the package
		        for (ICompilationUnit unit : mypackage.getCompilationUnits()) {

		        	CompilationUnit ASTRoot = parse(unit);
		        	AST ast = ASTRoot.getAST();
		        	
		        	BlockVisitor bv = new BlockVisitor();
		        	ASTRoot.accept(bv);
		        	
		        	// to keep track of some finds from vistor class
		        	ASTRoot.recordModifications();
		        	// list1 holds every matching statement already taken in this unit.
		        	// block.accept also walks nested blocks, so a statement can be reached from
		        	// more than one entry of getBlocks().
		        	final List<ExpressionStatement> list1=new ArrayList<>();
		        	final List<ExpressionStatement> list2=new ArrayList<>();
		        	// One rewriter holds every edit of the unit, and the edits are applied once,
		        	// since they are offsets into the source as parsed.
		        	ASTRewrite rewriter = ASTRewrite.create(ast);
		        	//for each block
		        	for (Block block : bv.getBlocks())
		        	{
		        		// for each block find the statement
		        		final List<ExpressionStatement> list = new ArrayList<>();
		        		block.accept(new ASTVisitor() {
		                    public boolean visit(ExpressionStatement node) {
		                    	//try removeUpdates(withPendingIntent)
		                    	if (node.toString().contains("removeUpdates"))
		                		{
		                    		// ASTNode equality is identity, so this catches the same node
		                    		// reached again, not a second statement with equal text.
		                    		if(!list1.contains(node)){
		                    		list.add(node);
		                    		list1.add(node);}
		                    		else{
		                    			// Repeats are only collected and logged. They are never
		                    			// rewritten a second time.
		                    			list2.add(node);
		                    			System.out.println("dup found");
		                    		}
		                		}
		                    	// Returning true descends into child nodes, so statements in
		                    	// nested blocks and anonymous class bodies are matched too.
		                    	return true;
		                    }
		        		});
		        		
		        		//make change now
		        		//for each statement we want to add our mutation operator
		        		for (ExpressionStatement es : list)
		        		{
		        			// The flattened statement ends with a newline, so the line comment
		        			// does not swallow the code that follows it.
		        			String tmp = "//" + es.toString();

		        			// The placeholder text is inserted as is. The statement may sit in a
		        			// nested block, or be an unbraced body, which keeps a body: a block
		        			// around the comment.
		        			Statement esNew = (Statement) rewriter.createStringPlaceholder(
		        					es.getParent() instanceof Block ? tmp : "{" + tmp + "}", ASTNode.EMPTY_STATEMENT);
		        			rewriter.replace(es, esNew, null);
		        		}

		        	}
		        	TextEdit edits = rewriter.rewriteAST();
		        	Document document = new Document(unit.getSource());
		        	edits.apply(document);
		        	unit.getBuffer().setContents(document.get());
		        	// Saved with force even when nothing matched.
		        	unit.save(null, true);
		    		unit.close();
		        }
		    }
		}
		
		return added;
	}
	
	private static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse
	}

}
