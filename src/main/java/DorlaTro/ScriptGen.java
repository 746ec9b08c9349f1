/*
 * Builds a simplified child map for each of two ASTs and counts marked nodes over those maps. In
 * each map, block, expression-statement and parenthesized-expression nodes are dropped, and their
 * children are reattached to the nearest kept ancestor. The constructor runs one TreeVisitor per
 * tree and copies the result. count1 walks treeM recursively and count2 walks treeN. Both read an
 * Integer "rMS" property, and count1 also reads "rMap", so these must be set on the nodes before
 * counting.
 */
package DorlaTro;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;

import norneFen.TreeMapper;

public class ScriptGen {
	private ASTNode astM; 
	private ASTNode astN;
	/**
	 * Keys are every kept node of astM. Each value lists that node's kept children in visit order.
	 */
	private HashMap<ASTNode, ArrayList<ASTNode>> treeM;
	private HashMap<ASTNode, ArrayList<ASTNode>> treeN;
	
	// Builds the child lists of both ASTs
	public ScriptGen(ASTNode astM, ASTNode astN) {
		this.astM = astM;
		this.astN = astN;
		
		TreeVisitor treeVisitor = new TreeVisitor(astM);
		astM.accept(treeVisitor);		
		this.treeM = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		
		treeVisitor = new TreeVisitor(astN);
		astN.accept(treeVisitor);		
		this.treeN = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
	}
	
	//Use a tree visitor visit an AST in a tree way
	private class TreeVisitor extends ASTVisitor {
		public static final String propertyLocationID = "lid";
		public static final String propertyOffset = "offset";
		public static final String propertyStartLine = "sl";
		public static final String propertyEndLine = "el";
		
		private ASTNode root;
		private HashMap<ASTNode, ArrayList<ASTNode>> tree = new HashMap<ASTNode, ArrayList<ASTNode>>();
		
		public TreeVisitor(ASTNode root) {
	        this.root = root;
		}
		
		public HashMap<ASTNode, ArrayList<ASTNode>> getTree () {
			return this.tree;
		}
		
		//register the node and attach it to its nearest kept ancestor
		public void preVisit(ASTNode node) {
			// A skipped node gets no entry, so it never acts as a parent; getParent climbs past
			// it.
			if (node.getNodeType() == ASTNode.BLOCK 
					|| node.getNodeType() == ASTNode.EXPRESSION_STATEMENT 
					|| node.getNodeType() == ASTNode.PARENTHESIZED_EXPRESSION)
				return;
			
			tree.put(node, new ArrayList<ASTNode>());
			ASTNode pNode = getParent(node, root);
			if (pNode != null) {
				// Nodes are visited parent first, so the ancestor's list already exists. For
				// example, a MethodInvocation inside an ExpressionStatement inside a method Block
				// is added directly to the MethodDeclaration's list.
				tree.get(pNode).add(node);
			}
		}		
		
		//get the nearest ancestor that is kept in the tree
	    private ASTNode getParent(ASTNode node, ASTNode root) {
	    	// The root has no parent, which makes it the single top entry of the map.
	    	if (node.equals(root))
	    		return null;
	    	
	    	// block, expression statement and parenthesized expression nodes are skipped
	    	ASTNode pNode = node.getParent();
	    	// Climbs until it reaches a kept node, the root, or the top of the AST.
	    	while (pNode != null && !pNode.equals(root)
	    			&& (pNode.getNodeType() == ASTNode.BLOCK 
					|| pNode.getNodeType() == ASTNode.EXPRESSION_STATEMENT 
					|| pNode.getNodeType() == ASTNode.PARENTHESIZED_EXPRESSION)) {
	    		pNode = pNode.getParent();
	    	}
	    	return pNode;
	    }
	}
	
	// get number of changed nodes in T1
	public int count1(ASTNode root) {
		int count = 0;
		// root must be a key of treeM, meaning a kept node of astM.
		ArrayList<ASTNode> children = treeM.get(root);
		for (ASTNode child : children) {
			count += count1(child);
		}
		
		Integer status = (Integer)root.getProperty(TreeMapper.propertyStatus);
		// A node counts when rMS is above 2 and rMap is set, while count2 requires rMS to be
		// exactly 4. For example, three nodes with rMS values 3, 4 and 1, all with rMap set, give
		// a count1 of 2.
		if (status > 2 && root.getProperty(TreeMapper.propertyMap) != null) {
			count += 1;
		}
		
		return count;
	}
	
	public int count2(ASTNode root) {
		int count = 0;
		ArrayList<ASTNode> children = treeN.get(root);
		for (ASTNode child : children) {
			count += count2(child);
		}
		
		Integer status = (Integer)root.getProperty(TreeMapper.propertyStatus);
		if (status == 4) {
			count += 1;
		}		
		return count;
	}
	
	
	}
