/*
 * Numbers AST nodes in preorder, skipping comments, and gives qualifying nodes consecutive
 * sequence ids in postorder. preVisit pushes each node's number and postVisit pops it, so lastNode
 * - currentNode + 1 is the size of the node's subtree. A node large enough that is not an
 * expression statement, block or parenthesized expression takes the next entry of fragments, which
 * must hold one id per such node.
 */
package drasalor;

import java.util.ArrayList;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;

import norneFen.TreeMapper;

public class SequenceIDVisitor extends ASTVisitor {
	public static final String propertySequenceID = "sid";
	private int sid = 0;
	private int lastNode = 0;
	private Stack<Integer> stackCurrentNode = new Stack<Integer>();
	private ArrayList<Integer> fragments = new ArrayList<Integer>();
	public SequenceIDVisitor(ArrayList<Integer> fragments) {
		this.fragments = fragments;
	}
	@Override
	public void preVisit(ASTNode node) {
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.JAVADOC
				|| nodeType == ASTNode.BLOCK_COMMENT
				|| nodeType == ASTNode.LINE_COMMENT)
			return;
		lastNode++;
		stackCurrentNode.push(lastNode);
	}
	
	@Override
	public void postVisit(ASTNode node) {
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.JAVADOC
				|| nodeType == ASTNode.BLOCK_COMMENT
				|| nodeType == ASTNode.LINE_COMMENT)
			return;
		int currentNode = stackCurrentNode.pop();
		if (nodeType == ASTNode.EXPRESSION_STATEMENT || nodeType == ASTNode.BLOCK
				|| nodeType == ASTNode.PARENTHESIZED_EXPRESSION)
			return;
		if (lastNode - currentNode + 1 < Main.minFragmentSize)
			return;

		// A node without an rMap property moves its fragment from Fragment.all to
		// Fragment.deleteds but still receives its sid.
		Fragment fragment = Fragment.all.get(fragments.get(sid));
		if (node.getProperty(TreeMapper.propertyMap) == null) {
			Fragment.deleteds.put(fragment.getId(), fragment);
			Fragment.all.remove(fragment.getId());
		}

		node.setProperty(SequenceIDVisitor.propertySequenceID, sid++);
	}
}
