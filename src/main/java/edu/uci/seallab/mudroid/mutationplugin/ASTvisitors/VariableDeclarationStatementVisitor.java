package edu.uci.seallab.mudroid.mutationplugin.ASTvisitors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Collects every VariableDeclarationStatement in the subtree it is accepted on, nested ones included, in visiting order.
 */
public class VariableDeclarationStatementVisitor extends ASTVisitor {
	List<VariableDeclarationStatement> varDeclStatements = new ArrayList<VariableDeclarationStatement>();

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		varDeclStatements.add(node);
		return super.visit(node);
	}

	public List<VariableDeclarationStatement> getVarDeclStatements() {
		return varDeclStatements;
	}
}
