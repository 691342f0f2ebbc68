package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodInvocationVisitor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Eclipse command handler. In the open project named by the event, it wraps each three-argument
 * scheduleAtFixedRate call on a type whose name contains Timer in a check that the battery is
 * discharging.
 */
public class BFA_T_L_2 extends AbstractHandler 
{
	String appName;
	boolean logEnabled = Params.isLogEnabled();
	String mutator = "BFA_T_L_2";
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{	
		appName = Params.getAppName(event);
		/**** Select project ****/
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();

		// Get all projects in the workspace
		IProject[] projects = root.getProjects();
		// Loop over all projects
		for (IProject project : projects) 
		{
			//Get each project
			try {

				// Only an open project whose name equals appName is mutated. An exception from one
				// project is printed, and the loop goes on to the next.
				if (project.isOpen()&& project.getName().equals(appName)) 
				{
					boolean added = addMutationOperator( project);
					if(added)
						System.out.println("Mutator " + mutator + " added");
					else
						System.out.println("Mutator " + mutator + " NOT added");

				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Returns true if at least one call was rewritten. muCount counts matches across all files.
	 */
	private boolean addMutationOperator(IProject project)
			throws MalformedTreeException, BadLocationException,
			CoreException, ParserConfigurationException,
			SAXException, IOException{

		int muCount =0; 
		boolean added = false;
		String methodKeyword = "scheduleAtFixedRate";
		String bindingType = "Timer";
		// Only source fragments are rewritten; jar and class folder fragments are skipped.
		IPackageFragment[] ipfs = JavaCore.create( project ).getPackageFragments();	
		for(IPackageFragment mypackage : ipfs)
		{
			/**
			 * Package is not in a source folder
			 */
			if(mypackage.getKind() != IPackageFragmentRoot.K_SOURCE) 
			{
				continue;
			}
			/**** Loop over all files inside package *****/
			for (ICompilationUnit unit : mypackage.getCompilationUnits()) 
			{
				CompilationUnit ASTRoot = parse(unit);
				AST ast = ASTRoot.getAST();
				ASTRewrite rewriter = ASTRewrite.create(ast);
				// rewriter carries the mutation and logRewriter the log statements, and the two are
				// written separately.
				ASTRewrite logRewriter = ASTRewrite.create(ast);	
				ImportRewrite importWriter = ImportRewrite.create(ASTRoot, true);
				/**** Get all method invocations *****/
				MethodInvocationVisitor miv = new MethodInvocationVisitor();
				ASTRoot.accept(miv);
				/**** Loop over all method invocations ****/
				for(MethodInvocation mi : miv.getMethods())
				{
					/**** filter-out method invocations based on method name and number of arguments *****/
					if( mi.getName().toString().equals(methodKeyword) && 
							mi.arguments().size()==3 && mi.getExpression() != null)
					{
						/**** filter-out method invocations based on binding/object type *****/
						ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
						IType type = (IType) typeBinding.getJavaElement();
						// The test is contains, so any type whose qualified name includes Timer
						// matches.
						if (type.getFullyQualifiedName().contains(bindingType))
						{							
							// A fresh rewriter for each mutant, so that it holds this mutation alone.
							rewriter = ASTRewrite.create(ast);
							// The cast requires a whole expression statement. The declarations go
							// to the nearest enclosing block, also when the call is an unbraced body.
							ExpressionStatement expression = (ExpressionStatement) mi.getParent();
							ASTNode parent = expression.getParent();
							while (!(parent instanceof Block))
								parent = parent.getParent();
							Block block = (Block)parent;
							ListRewrite listRewrite = rewriter.getListRewrite(block, Block.STATEMENTS_PROPERTY);
							// The manifest is read again for every match. Its value prefixes
							// ".context.registerReceiver".
							String activity = getActivityName(project);
							// With no application class there is no context to read, so no mutant.
							if (activity.isEmpty())
								continue;
							
							/**** Add code for new functionality: If discharging, then schedule immediately, otherwise schedule as usual  ****/
							
							Statement iFilter = (Statement)rewriter.createStringPlaceholder(
									"IntentFilter xDroidIFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);", ASTNode.EMPTY_STATEMENT);
							
							Statement intent = (Statement)rewriter.createStringPlaceholder(
									"Intent xDroidBatteryStatus = " + activity + ".context.registerReceiver(null, xDroidIFilter);", ASTNode.EMPTY_STATEMENT);
							
							Statement status = (Statement)rewriter.createStringPlaceholder(
									"int xDroidStatus = xDroidBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);", ASTNode.EMPTY_STATEMENT);

							Statement check = (Statement)rewriter.createStringPlaceholder(
									"boolean isLowCharge = xDroidStatus == BatteryManager.BATTERY_STATUS_DISCHARGING;", ASTNode.EMPTY_STATEMENT);

							SimpleName ifExpression = ast.newSimpleName("isLowCharge");
							IfStatement isNew = ast.newIfStatement();
							isNew.setExpression(ifExpression);
							
							// For example, "t.scheduleAtFixedRate(task, 1000, 5000);" becomes
							// "t.scheduleAtFixedRate(task,0, 1);". The period is 1,
							// since a Timer refuses a period of 0.
							String tmp = mi.getExpression().toString()
									+ "." + methodKeyword+"("
									+ mi.arguments().get(0)+ ","+ "0, 1);";
							// same invocation, but with delay 0 and period 1
							Statement thenNew = (Statement)rewriter.createStringPlaceholder(tmp, ASTNode.EMPTY_STATEMENT);
							
							//Now set them to the if statement
							isNew.setThenStatement(thenNew);
							// The else branch keeps the original statement text unchanged.
							Statement elseNew = (Statement)rewriter.createStringPlaceholder(expression.toString(), ASTNode.EMPTY_STATEMENT);
							isNew.setElseStatement(elseNew);
							//then insert the if statement to the block
							
							listRewrite.insertFirst(check, null);
							/**** print log ****/
							int lineNumber = ASTRoot.getLineNumber(block.getStartPosition());
							
							// Prints the line where the enclosing block starts.
							System.out.println(mutator + ":"
									+ unit.getPath() + ":" 		
									+ unit.getElementName() + ":"
									+ lineNumber);
							// Insert new code as first 
							listRewrite.insertFirst(status, null);
							// Each insertFirst goes in front of the earlier ones. The final order
							// at the block top is iFilter, intent, status, check, so each
							// declaration comes before its use.
							listRewrite.insertFirst(intent, null);
							listRewrite.insertFirst(iFilter, null);
							// The if replaces the original statement in place, in its block or as
							// an unbraced body.
							rewriter.replace(expression, isNew, null);
							//The original expression should be removed.
							
							// Add imports
							importWriter.addImport("android.content.IntentFilter");
							importWriter.addImport("android.content.Intent");
							importWriter.addImport("android.os.BatteryManager");

							added = true;
							muCount++;
							/*
							 * For each method invocation add logger.i before it
							 */
							LogMutationPoint.addLogMI(project, mutator, mi, 
									logRewriter, block, muCount);
							/*
							 * Write mutated code into source file
							 * */
							Write.javaEdits ( project, mypackage, unit, muCount, mutator, rewriter, importWriter, null);
						}
					}
				}
				// Log edits are written once per file, after all of its matches.
				Write.logEdits (unit, logRewriter);	 
			}
		}	
		return added;
	}	

	
	/**
	 * Get activity name
	 * 
	 * @param project
	 * 			android project
	 * @return activity name
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private String getActivityName(IProject project)
			throws ParserConfigurationException, SAXException, IOException {
		// Stays empty when the application element has no android:name.
		String activity = "";
		IPath manifest = project.getLocation().append("AndroidManifest.xml");
		File manifestFile = manifest.toFile();
		DocumentBuilderFactory manifestdbFactory = DocumentBuilderFactory
				.newInstance();
		// Turns off external entities while the manifest is parsed.
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		manifestdbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = null;
		DocumentBuilder manifestdBuilder;
		manifestdBuilder = manifestdbFactory.newDocumentBuilder();
		doc = manifestdBuilder.parse(manifestFile);

		doc.getDocumentElement().normalize();
		Node manifestNode = null;

		/**** Get manifest node *****/
		NodeList tmp = doc.getChildNodes();
		int length = tmp.getLength();
		// If more than one child is named manifest, the last one wins.
		for (int i = 0; i < length; i++) {
			if (doc.getChildNodes().item(i).getNodeName()
					.equals("manifest")) {
				manifestNode = doc.getChildNodes().item(i);
			}
		}

		/**** Get activity name ****/
		NodeList level1 = manifestNode.getChildNodes();
		for (int i = 0; i < level1.getLength(); i++) {

			Node nodeLevel1 = level1.item(i);
			// Returns the android:name attribute of the application element.
			if (nodeLevel1.getNodeName().equals("application")) {

				NamedNodeMap attLevel1 = nodeLevel1.getAttributes();

				for (int j = 0; j < attLevel1.getLength(); j++) {

					Node att = attLevel1.item(j);
					if (att.getNodeName().equals("android:name")) {
						activity = att.getNodeValue();
					}
				}
			}
		}
		// A name that starts with a dot is relative to the manifest's package.
		if (activity.startsWith("."))
			activity = manifestNode.getAttributes().getNamedItem("package").getNodeValue() + activity;
		return activity;
	}


	/*
	 * Required to visit each CompilationUnit as a parser input
	 */
	@SuppressWarnings("deprecation")
	private static CompilationUnit parse(ICompilationUnit unit) 
	{
		// JLS4 is deprecated, hence the annotation. Bindings are needed for resolveTypeBinding.
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null); // parse

	}



}
