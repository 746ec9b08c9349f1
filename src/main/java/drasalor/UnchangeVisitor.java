/*
 * Walks a Java AST and gives each node a preorder number, skipping comment nodes, so that when a
 * node is left the difference from the latest number gives its subtree size. Nodes whose subtree
 * reaches Main.minFragmentSize, other than expression statements, blocks and parenthesized
 * expressions, take the next Fragment from the given list in postorder. That Fragment moves from
 * Fragment.all to Fragment.unchangeds, and the node is tagged with its index under the "sid"
 * property.
 */
package drasalor;

import java.util.ArrayList;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;

class UnchangeVisitor extends ASTVisitor
{
	public static final String propertySequenceID = "sid";

	private int sid = 0;
	private int lastNode = 0;
	private Stack<Integer> stackCurrentNode = new Stack<Integer>();
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	public UnchangeVisitor(ArrayList<Fragment> fragments)
	{
		this.fragments = fragments;
	}
	
	public void preVisit(ASTNode node) 
	{
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.JAVADOC || nodeType == ASTNode.BLOCK_COMMENT || nodeType == ASTNode.LINE_COMMENT)
			return;
		
		// After the subtree is visited, lastNode holds its highest number, so a node numbered 5
		// with three descendants ends with lastNode 8 and a size of 4.
		stackCurrentNode.push(++lastNode);
	}

	public void postVisit(ASTNode node) 
	{		
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.JAVADOC || nodeType == ASTNode.BLOCK_COMMENT || nodeType == ASTNode.LINE_COMMENT)
			return;
			
		int currentNode = stackCurrentNode.pop();
	
		// skip node types that are not taken as fragments
		if (nodeType == ASTNode.EXPRESSION_STATEMENT || nodeType == ASTNode.BLOCK || nodeType == ASTNode.PARENTHESIZED_EXPRESSION)
			return;
				
		// eliminate small fragments that do not satisfy minimum threshold
		if (lastNode - currentNode + 1 >= Main.minFragmentSize)
		{
			// The list must hold fragments in the same postorder as the qualifying nodes and have
			// at least as many entries, or get throws IndexOutOfBoundsException.
			Fragment fragment = this.fragments.get(sid);
			Fragment.unchangeds.put(fragment.getId(), fragment);
			Fragment.all.remove(Integer.valueOf(fragment.getId()));
			
			node.setProperty(propertySequenceID, sid++);
		}
	}
}
