package edu.uci.seallab.mudroid.mutationplugin.ASTvisitors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Collects every MethodInvocation in the subtree it is accepted on, nested ones included, in visiting order.
 */
public class MethodInvocationVisitor extends ASTVisitor {
	List<MethodInvocation> methods = new ArrayList<MethodInvocation>();

	@Override
	public boolean visit(MethodInvocation node) {
		methods.add(node);
		return super.visit(node);
	}

	public List<MethodInvocation> getMethods() {
		return methods;
	}
}
