package edu.uci.seallab.mudroid.mutationplugin.ASTvisitors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ExpressionStatement;

/**
 * Collects every ExpressionStatement in the subtree it is accepted on, nested ones included, in visiting order.
 */
public class ExpressionStatementVisitor extends ASTVisitor {
	List<ExpressionStatement> exStatements = new ArrayList<ExpressionStatement>();

	@Override
	public boolean visit(ExpressionStatement node) {
		exStatements.add(node);
		return super.visit(node);
	}

	public List<ExpressionStatement> getExStatements() {
		return exStatements;
	}
}
