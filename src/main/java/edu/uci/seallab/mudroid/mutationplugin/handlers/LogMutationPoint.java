package edu.uci.seallab.mudroid.mutationplugin.handlers;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Records in a log rewriter the statement android.util.Log.i("<project>", "<mutator>_<muCount>");
 * just before the statement that holds a mutation point, in that statement's own block. The log
 * names the mutant file <mutator>_<muCount>:<Unit>.java. The name is fully qualified, since no
 * import is added to the project's source.
 */
class LogMutationPoint {

	public static void addLogMI(IProject project, String mutator, MethodInvocation mi, ASTRewrite rewriter,
			Block block, int muCount) {
		addLog(project, mutator, mi, rewriter, muCount);
	}

	public static void addLogMI(IProject project, String mutator, MethodInvocation mi, ASTRewrite rewriter,
			int muCount) {
		addLog(project, mutator, mi, rewriter, muCount);
	}

	public static void addLogES(IProject project, String mutator, ExpressionStatement es, ASTRewrite rewriter,
			Block block, int muCount) {
		addLog(project, mutator, es, rewriter, muCount);
	}

	public static void addLogVDS(IProject project, String mutator, VariableDeclarationStatement vds,
			ASTRewrite rewriter, Block block, int muCount) {
		addLog(project, mutator, vds, rewriter, muCount);
	}

	/**
	 * The given block may be an outer one, so the statement's own block is found by walking up
	 * from the node to the first ancestor whose parent is a block.
	 */
	private static void addLog(IProject project, String mutator, ASTNode node, ASTRewrite rewriter, int muCount) {
		ASTNode statement = node;
		while (statement != null && !(statement.getParent() instanceof Block))
			statement = statement.getParent();
		if (statement == null)
			return;
		Statement log = (Statement) rewriter.createStringPlaceholder(
				"android.util.Log.i(\"" + project.getName() + "\", \"" + mutator + "_" + muCount + "\");",
				ASTNode.EMPTY_STATEMENT);
		rewriter.getListRewrite(statement.getParent(), Block.STATEMENTS_PROPERTY).insertBefore(log, statement, null);
	}
}
