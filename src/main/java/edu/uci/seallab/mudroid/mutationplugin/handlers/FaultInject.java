/*
 * Generates fault-injection mutants for the open workspace project whose name matches the app name
 * taken from the command event. Each source compilation unit is parsed with bindings, and two
 * visitors collect its method declarations and method invocations. inject replaces lifecycle,
 * broadcast and location-listener callbacks with empty stubs; they are chosen by name and by the
 * superclass text of the unit's first type. Each release call on a lock-typed receiver gets an
 * acquire call inserted before it. Every mutant is built in its own ASTRewrite and handed to
 * Write.fault with a running number kept in the count field.
 */
package edu.uci.seallab.mudroid.mutationplugin.handlers;

import edu.uci.seallab.mudroid.mutationplugin.ASTvisitors.MethodDeclarationVisitor;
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
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class FaultInject extends AbstractHandler {
	String appName;
	/**
	 * Numbers mutants across every unit and project handled by this handler instance; it is
	 * incremented just before each mutant is written and never reset, so a second execute on the
	 * same instance continues from the last number.
	 */
	int count=0;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		appName = Params.getAppName(event);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();    
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects){
			// An exception from one project is printed and the loop moves on to the next project.
			try {
				// Only an open project whose name equals the app name exactly is mutated.
				if(project.isOpen() && project.getName().equals(appName)){
					addMutationOperator(project);
				}
			} catch (Exception e) {e.printStackTrace();}
		}
		return null;
	}


	@SuppressWarnings("rawtypes")
	private boolean addMutationOperator(IProject project) throws MalformedTreeException, BadLocationException, CoreException {
		boolean added= false;
		IJavaProject javaProject =JavaCore.create(project); 
		IPackageFragment[] packages =javaProject.getPackageFragments(); 
		for (IPackageFragment mypackage :packages){ 
			// Package fragments include all packages in the classpath 
			// Only compilation units in the source folders are processed
			if (mypackage.getKind()== IPackageFragmentRoot.K_SOURCE){ 
				for (ICompilationUnit unit:mypackage.getCompilationUnits()){ 
					// Parsing with bindings lets the release check below resolve receiver types.
					CompilationUnit ASTRoot=parse(unit);
					AST ast=ASTRoot.getAST(); 
					// The entire AST can be traversed by visitor pattern-like mechanism 
					MethodDeclarationVisitor mdv = new MethodDeclarationVisitor();
					MethodInvocationVisitor miv = new MethodInvocationVisitor();
					// The collected declarations and invocations come from this one parse; each
					// mutant later rewrites these nodes in a fresh ASTRewrite, so mutations do not
					// pile up in one output.
					ASTRoot.accept(mdv);
					ASTRoot.accept(miv);
					ASTRoot.recordModifications();
					// A unit whose first type is not a TypeDeclaration (ClassCastException) or
					// that declares no types (IndexOutOfBoundsException) is skipped silently; a
					// ClassCastException raised later, such as from the ExpressionStatement cast,
					// also ends the unit's remaining invocations.
					try{
					
					TypeDeclaration mainClass = ((TypeDeclaration)ASTRoot.types().get(0));
					// Stays empty when the class has no extends clause, so such a class fails
					// every substring test and goes to the else branch.
					String superClass = "";
					if(mainClass.getSuperclassType() != null)
						superClass  = mainClass.getSuperclassType().toString();
					// Case-insensitive substring test on the superclass text, so
					// "AppCompatActivity" matches. This if is separate from the next one, so a
					// matching class also runs the next check's else branch, which leaves its
					// onReceive to this one.
					if (superClass.toLowerCase().contains("activity")){
							for (MethodDeclaration md: mdv.getMethods()){
								// Example: with count at 3, a matching onPause raises it to 4 and
								// its stub is written as mutant 4; stopService and unbindService
								// match only as methods declared in the class, by name.
								if(md.getName().toString().equals("onPause") || md.getName().toString().equals("onDestroy")
								|| md.getName().toString().equals("onStop") || md.getName().toString().equals("stopService") || md.getName().toString().equals("unbindService")){
									count++;
									inject(project, mypackage,unit, ast, md, "Activity",count);
								} 
								if (md.getName().toString().equals("onReceive")){
									count++;
									inject(project, mypackage,unit, ast, md, "Broadcast",count);}
							}
						}
					// A superclass text containing both "activity" and "fragment" runs this block
					// after the one above, so a method such as onDestroy can be stubbed twice,
					// once as Activity and once as Service.
					if (superClass.toLowerCase().contains("service") || (superClass.toLowerCase().contains("fragment"))){
							for (MethodDeclaration md: mdv.getMethods()){
								if(md.getName().toString().equals("onUnbind") || md.getName().toString().equals("onDestroy") || md.getName().toString().equals("stopSelf")
								|| md.getName().toString().equals("stopService") || md.getName().toString().equals("unbindService")){
									count++;
									inject(project, mypackage, unit, ast, md, "Service",count);
								}if (md.getName().toString().equals("onReceive")){
									count++;
									inject(project,mypackage,unit, ast, md, "Broadcast",count);}
							}
					} else{
						// Reached for every class whose superclass text lacks "service" and
						// "fragment", activities included; the location-listener callbacks are
						// stubbed here whatever the superclass.
						for (MethodDeclaration md: mdv.getMethods()){
							if (md.getName().toString().equals("onReceive") && !superClass.toLowerCase().contains("activity")){
								count++;
								inject(project,mypackage,unit, ast, md, "Broadcast",count);}
							if (md.getName().toString().equals("onProviderEnabled")){
								count++;
								inject(project,mypackage,unit, ast, md, "Listener",count);}
							if (md.getName().toString().equals("onProviderDisabled")){
								count++;
								inject(project,mypackage, unit, ast, md, "Listener",count);}
							if (md.getName().toString().equals("onLocationChanged")){
								count++;
								inject(project,mypackage, unit, ast, md, "Listener",count);}
							if (md.getName().toString().equals("onStatusChanged")){
								count++;
								inject(project,mypackage,unit, ast, md, "Listener",count);}
						}
					}
					
					// Independently of the stubs above, each release() call with an explicit
					// receiver is checked; an unqualified release() has a null expression and is
					// left alone.
					for (MethodInvocation mi: miv.getMethods()){
						if(mi.getName().toString().equals("release") && mi.getExpression() != null){
							// A null binding leaves flag false, so calls on unresolved types are
							// skipped.
							ITypeBinding typeBinding = mi.getExpression().resolveTypeBinding();
							boolean flag = false;
							if(typeBinding != null){	
								IType type = (IType)typeBinding.getJavaElement();
								// Any type whose lowercased fully qualified name contains "lock"
								// qualifies, which takes in wakelock and wifilock names as well.
								flag = (type.getFullyQualifiedName().toLowerCase().contains("wakelock") || type.getFullyQualifiedName().toLowerCase().contains("wifilock") || type.getFullyQualifiedName().toLowerCase().contains("lock"));
							}
							if(flag){
								ASTRewrite rewriter = ASTRewrite.create(ast);
								// The cast needs the call to be a statement of its own, like
								// "wl.release();"; a release call nested in another expression
								// throws ClassCastException, handled by the catch around the unit.
								ExpressionStatement es = (ExpressionStatement)mi.getParent(); 
								if(es instanceof ExpressionStatement){
									// es must be a direct element of the block found here for
									// insertBefore to accept it; otherwise insertBefore throws
									// IllegalArgumentException, which is caught and yields no
									// mutant for that call.
									ASTNode parent = es.getParent();
									while(!(parent instanceof Block))
										parent = parent.getParent();
									Block block = (Block)parent;
									ListRewrite listRewrite = rewriter.getListRewrite(block, Block.STATEMENTS_PROPERTY);
									// Insert "<lock>.acquire();" right before the release call
									String tmp = mi.getExpression().toString() + ".acquire();";
									@SuppressWarnings("restriction")
									Statement statement = (Statement)rewriter.createStringPlaceholder(tmp, ASTNode.EMPTY_STATEMENT);
									try{
										listRewrite.insertBefore(statement,es,null);
										// count rises only after the insertion succeeds, so a
										// rejected insertion uses no mutant number.
										count++;
										Write.fault(project,mypackage,unit, rewriter,"Wakelock","Add",count);
									}
									catch(IllegalArgumentException e){
									}
								}
							}
						}
					}
				}catch(ClassCastException e){

				}
				catch(IndexOutOfBoundsException e){
				}
			} 
		}
}
		
		return added; 
	}

	@SuppressWarnings("rawtypes")
	private static void inject(IProject project, IPackageFragment mypackage, ICompilationUnit unit, AST ast,MethodDeclaration md, String location, int count) throws IllegalArgumentException, MalformedTreeException, BadLocationException, CoreException{
		ASTRewrite rewriter =ASTRewrite. create(ast);
		MethodDeclaration method = ast.newMethodDeclaration();
		SimpleName name = ast.newSimpleName(md.getName().toString());
		// Adding body
		Block block = ast.newBlock();
		method.setBody(block);
		method.setName(name);
		// Setting return type: the callback's own, void or boolean; an emptied boolean callback
		// returns false
		boolean returnsBoolean = md.getReturnType2() != null && md.getReturnType2().toString().equals("boolean");
		PrimitiveType type = ast.newPrimitiveType(returnsBoolean ? PrimitiveType.BOOLEAN : PrimitiveType.VOID);
		method.setReturnType2(type);
		if (returnsBoolean) {
			ReturnStatement returnFalse = ast.newReturnStatement();
			returnFalse.setExpression(ast.newBooleanLiteral(false));
			block.statements().add(returnFalse);
		}
		// Adding Modifiers and Annotations
		Modifier modifier = ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD);
		MarkerAnnotation ann= ast.newMarkerAnnotation(); 
		Name annName = ast.newName("Override");
		ann.setTypeName(annName); 
		// Adding modifiers
		method.modifiers().add(ann);
		method.modifiers().add(modifier);
		// Adding parameter
		if(md.getName().toString().equals("onStatusChanged")){
			SingleVariableDeclaration s1 = ast.newSingleVariableDeclaration();
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			SingleVariableDeclaration s3 = ast.newSingleVariableDeclaration();
			Name name1 = ast.newName("String");
			Name name3 = ast.newName("Bundle");
			SimpleName varName1 = ast.newSimpleName("provider");
			SimpleName varName2 = ast.newSimpleName("status");
			SimpleName varName3 = ast.newSimpleName("extras");
			SimpleType type1 = ast.newSimpleType(name1);
			PrimitiveType type2 = ast.newPrimitiveType(PrimitiveType.INT);
			SimpleType type3 = ast.newSimpleType(name3);
			s1.setType(type1);
			s2.setType(type2);
			s3.setType(type3);
			s1.setName(varName1);
			s2.setName(varName2);
			s3.setName(varName3);
			method.parameters().add(s1);
			method.parameters().add(s2);
			method.parameters().add(s3);

		}
		if(location.equals("Broadcast")){
			SingleVariableDeclaration s1 = ast.newSingleVariableDeclaration();
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			Name name1 = ast.newName("Context");
			Name name2 = ast.newName("Intent");
			SimpleName varName1 = ast.newSimpleName("arg1");
			SimpleName varName2 = ast.newSimpleName("arg2");
			SimpleType type1 = ast.newSimpleType(name1);
			SimpleType type2 = ast.newSimpleType(name2);
			s1.setType(type1);
			s2.setType(type2);
			s1.setName(varName1);
			s2.setName(varName2);
			method.parameters().add(s1);
			method.parameters().add(s2);
		}
		// stopService and onUnbind both get a single Intent parameter named arg2.
		if(md.getName().toString().equals("stopService") || md.getName().toString().equals("onUnbind")){
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			Name name2 = ast.newName("Intent");
			SimpleName varName2 = ast.newSimpleName("arg2");
			SimpleType type2 = ast.newSimpleType(name2);
			s2.setType(type2);
			s2.setName(varName2);
			method.parameters().add(s2);
		}
		if(md.getName().toString().equals("unbindService")){
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			Name name2 = ast.newName("ServiceConnection");
			SimpleName varName2 = ast.newSimpleName("conn");
			SimpleType type2 = ast.newSimpleType(name2);
			s2.setType(type2);
			s2.setName(varName2);
			method.parameters().add(s2);
		}
		if(md.getName().toString().equals("stopSelf")){
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			SimpleName varName2 = ast.newSimpleName("id");
			PrimitiveType type2 = ast.newPrimitiveType(PrimitiveType.INT);
			s2.setType(type2);
			s2.setName(varName2);
			method.parameters().add(s2);
		}
		if(md.getName().toString().equals("onProviderDisabled") || md.getName().toString().equals("onProviderEnabled")){
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			Name name2 = ast.newName("String");
			SimpleName varName2 = ast.newSimpleName("provider");
			SimpleType type2 = ast.newSimpleType(name2);
			s2.setType(type2);
			s2.setName(varName2);
			method.parameters().add(s2);
		}
		
		if(md.getName().toString().equals("onLocationChanged")){
			SingleVariableDeclaration s2 = ast.newSingleVariableDeclaration();
			Name name2 = ast.newName("Location");
			SimpleName varName2 = ast.newSimpleName("location");
			SimpleType type2 = ast.newSimpleType(name2);
			s2.setType(type2);
			s2.setName(varName2);
			method.parameters().add(s2);
		}
		rewriter.rewriteAST();
		// The stub takes the original declaration's place among the class's members.
		rewriter.replace(md, method, null); 
		// location names the kind of fault and the callback name labels it, with count as the
		// mutant number.
		Write.fault(project,mypackage,unit, rewriter,location,md.getName().toString(),count);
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
		// Bindings are required for resolveTypeBinding in the release check to return types.
		parser.setResolveBindings(true); 
		// A null progress monitor is passed; the cast is needed because createAST returns ASTNode.
		return(CompilationUnit) parser.createAST(null); //parse 
	}	

}
