/*
 * Prints each visited AST node except comments as an indented outline: preVisit writes "Name {"
 * and raises the indent, and postVisit lowers it and writes "}". The two hooks also push and pop a
 * preorder node number, so stackCurrentNode holds the path from the root to the current node.
 */
package norneFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IfStatement;

class Visitor extends ASTVisitor {
	public static byte[] indexer = new byte[84]; 
	MapSourceFile sourceFile;
	String fileName = null;
	String className;
	int indent = 0;
	Stack<ArrayList<HashMap<Integer, Integer>>> stackChildrenVectors = new Stack<ArrayList<HashMap<Integer, Integer>>>();
	Stack<ArrayList<HashMap<Integer, Integer>>> stackChildrenRootVGrams = new Stack<ArrayList<HashMap<Integer, Integer>>>();
	Stack<ArrayList<Byte>> stackChildrenHSequences = new Stack<ArrayList<Byte>>();
	int lastNode = 0;
	Stack<Integer> stackCurrentNode = new Stack<Integer>(); // simulate current
															// node pointer
	public Visitor() {

	}

	public Visitor(String fileName) {
		this.fileName = fileName;
	}

	public Visitor(MapSourceFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public void preVisit(ASTNode node) {
		int type = node.getNodeType();
		// postVisit excludes the same three types, which keeps pushes, pops and indent changes
		// balanced.
		if (type != ASTNode.JAVADOC
				&& type != ASTNode.BLOCK_COMMENT
				&& type != ASTNode.LINE_COMMENT) {
			// Numbers start at 1 and follow preorder: a root with two children gets 1, then 2 and
			// 3.
			stackCurrentNode.push(++lastNode);
			// print the tree structure
			for (int i = 0; i < indent; ++i)
				System.out.print("\t");
			String name = node.getClass().getSimpleName();
			// Only a SimpleName adds its identifier, e.g. "SimpleName { count".
			System.out.println(name
					+ " { "
					+ ((node.getNodeType() == ASTNode.SIMPLE_NAME) ? node
							.toString() : ""));
			++indent;
		}
	}

	public void postVisit(ASTNode node) {
		int type = node.getNodeType();
		if (type != ASTNode.JAVADOC
				&& type != ASTNode.BLOCK_COMMENT
				&& type != ASTNode.LINE_COMMENT) {
			stackCurrentNode.pop();
			--indent;
			for (int i = 0; i < indent; ++i)
				System.out.print("\t");
			System.out.println("}");
		}
	}

	public boolean visit(IfStatement node){
		// Returning true lets the visitor descend into the if statement's children.
		return true;
	}
}
