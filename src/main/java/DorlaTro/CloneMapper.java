/*
 * Pairs the nodes of two cloned code fragments and, when clone 1 is edited between an old version
 * (M) and a new version (N), replays that edit onto a copy so it matches clone 2. Constructors
 * obtain the old and new ASTs of the clones, either from repository revisions or from given nodes,
 * and build child-list trees for them. All mapping results are stored as node properties: cMap and
 * cMS link the two clones, rMap links counterparts across the two versions of one file, and sMap
 * links the working copy to its 1M nodes. The expected order is to construct, optionally call map
 * and mapNaming, and then call synchronize. synchronize copies 1N into astSync12, links the copy,
 * rewrites its names and operators from clone 2, and reorders moved children. checkCloning
 * separately tests whether both clones use their names at the same positions.
 */
package DorlaTro;

import drasalor.Fragment;
import drasalor.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.TypeLiteral;

import jaltaTix.SVNConnector;

import norneFen.LineDiff;
import norneFen.MapSourceFile;
import norneFen.TreeMapper;

import util.StringProcessor;

public class CloneMapper {

	/**
	 * Property keys stored on AST nodes: cMap holds a node's partner in the other clone, sMap
	 * links the synchronized copy and its 1M node, and cMS holds the status taken over from the
	 * tree mapper's rMS key.
	 */
	public static final String propertyCloneMap = "cMap";
	public static final String propertySyncMap = "sMap";
	public static final String propertyCloneMapStatus = "cMS";
	
	/**
	 * Roots of clone 1 and clone 2 in the old version (M) and the new version (N); astSync12 is
	 * the copy of ast1N that synchronize rewrites.
	 */
	public ASTNode ast1M;
	public ASTNode ast2M;
	public ASTNode ast1N;
	public ASTNode ast2N;
	public ASTNode astSync12;
	/**
	 * Each tree maps a node to its children in visit order, as built by TreeVisitor; map and
	 * synchronize walk these lists rather than JDT properties, so entries at the same index in two
	 * trees are taken as corresponding.
	 */
	public HashMap<ASTNode, ArrayList<ASTNode>> tree1M;
	public HashMap<ASTNode, ArrayList<ASTNode>> tree2M;
	public HashMap<ASTNode, ArrayList<ASTNode>> tree1N;
	public HashMap<ASTNode, ArrayList<ASTNode>> tree2N;
	public HashMap<ASTNode, ArrayList<ASTNode>> treeSync12;
	/**
	 * Whole-identifier and lowercase-token renamings from clone 1 to clone 2, filled by mapNaming
	 * and read by synchronizeNaming; while they are empty, only the per-node renaming rules apply.
	 */
	public HashMap<String, String> naming = new HashMap<String, String>();
	public HashMap<String, String> tokens = new HashMap<String, String>();
	
	/**
	 * Filled by checkCloning through buildNaming: each identifier maps to the position paths where
	 * it occurs, and the matching maps below hold the SimpleName nodes found there.
	 */
	private HashMap<String, ArrayList<String>> namingPosition1M = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> namingPosition2M = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> namingPosition1N = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> namingPosition2N = new HashMap<String, ArrayList<String>>();
	
	private HashMap<String, ArrayList<ASTNode>> namingNode1M = new HashMap<String, ArrayList<ASTNode>>();
	private HashMap<String, ArrayList<ASTNode>> namingNode2M = new HashMap<String, ArrayList<ASTNode>>();
	private HashMap<String, ArrayList<ASTNode>> namingNode1N = new HashMap<String, ArrayList<ASTNode>>();
	private HashMap<String, ArrayList<ASTNode>> namingNode2N = new HashMap<String, ArrayList<ASTNode>>();
	
	private int lastNode = 0;
	private int sid = -1;
	private Stack<Integer> stackCurrentNode = new Stack<Integer>();
	
	/**
	 * Fetches both fragments' files at revision r1 (M) and revision r2 (N) from the repository,
	 * line-diffs and tree-maps each file's two versions so that rMap links old and new nodes, and
	 * then finds each fragment's root in the M tree. Each MapSourceFile needs its path, its block
	 * comment lines and the unchanged-line list from the diff before TreeMapper.map runs;
	 * diff.get(0) belongs to the old text and diff.get(1) to the new text.
	 */
	public CloneMapper(Fragment f1M, Fragment f2M, long r1, long r2) {
		SVNConnector svnConnector = new SVNConnector(Main.svnURL, Main.repUserName, Main.repPassword);
		svnConnector.connect();
		
		String fileName1 = f1M.getSourceFile().fileLocation;
		String fileName2 = f2M.getSourceFile().fileLocation;
		
		MapSourceFile file1M = new MapSourceFile(svnConnector.getFile(fileName1, r1));
		MapSourceFile file1N = new MapSourceFile(svnConnector.getFile(fileName1, r2));
		LineDiff lineDiff = new LineDiff(file1M, file1N);
		ArrayList<ArrayList<Integer>> diff1 = lineDiff.doDiffO();
		file1M.setFilePath(fileName1);
		file1M.buildBlockCommentLines();
		file1M.setUnchangedLines(diff1.get(0));
		file1N.setFilePath(fileName1);
		file1N.buildBlockCommentLines();
		file1N.setUnchangedLines(diff1.get(1));
		TreeMapper mapper1 = new TreeMapper(file1M, file1N);
		mapper1.map();
		
		MapSourceFile file2M = new MapSourceFile(svnConnector.getFile(fileName2, r1));
		MapSourceFile file2N = new MapSourceFile(svnConnector.getFile(fileName2, r2));
		lineDiff = new LineDiff(file2M, file2N);
		ArrayList<ArrayList<Integer>> diff2 = lineDiff.doDiffO();
		file2M.setFilePath(fileName2);
		file2M.buildBlockCommentLines();
		file2M.setUnchangedLines(diff2.get(0));
		file2N.setFilePath(fileName2);
		file2N.buildBlockCommentLines();
		file2N.setUnchangedLines(diff2.get(1));
		TreeMapper mapper2 = new TreeMapper(file2M, file2N);
		mapper2.map();
		
		tree1M = file1M.getTree();
		tree2M = file2M.getTree();
		tree1N = file1N.getTree();
		tree2N = file2N.getTree();
		
		// The fragment root is found by the fragment's index among its source file's fragments,
		// not by line positions; a root not found is reported here and left null.
		ast1M = getASTNode(f1M, tree1M, file1M.getAst());
		ast2M = getASTNode(f2M, tree2M, file2M.getAst());
		if(ast1M == null || ast2M == null) {
			System.err.println("Error in CloneMapping");
			System.err.println("f1M: " + f1M.getSourceFile().fileLocation + "\n" +f1M);
			System.err.println("f2M: " + f2M.getSourceFile().fileLocation + "\n" +f2M);
		}
		// The new-version roots are the rMap partners left on the old roots by mapper1 and
		// mapper2; they are null when a root was not found or was given no counterpart.
		ast1N = ast1M == null ? null : (ASTNode) ast1M.getProperty(TreeMapper.propertyMap);
		ast2N = ast2M == null ? null : (ASTNode) ast2M.getProperty(TreeMapper.propertyMap);
	}
	
	/**
	 * Builds only the M trees; the N side stays unset until setAst1N and setTree1N supply it, and
	 * synchronize reads both.
	 */
	public CloneMapper(ASTNode ast1, ASTNode ast2) {
		this.ast1M = ast1;
		this.ast2M = ast2;
		
		TreeVisitor treeVisitor = new TreeVisitor(ast1);
		ast1.accept(treeVisitor);
		this.tree1M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());

		treeVisitor = new TreeVisitor(ast2);
		ast2.accept(treeVisitor);
		this.tree2M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
	}
	
	/**
	 * Takes trees already built for ast1 and ast2, so map uses them instead of rebuilding.
	 */
	public CloneMapper(ASTNode ast1, ASTNode ast2, HashMap<ASTNode, ArrayList<ASTNode>> tree1, HashMap<ASTNode, ArrayList<ASTNode>> tree2) {
		this.ast1M = ast1;
		this.ast2M = ast2;
		this.tree1M = tree1;
		this.tree2M = tree2;
	}
	
	/**
	 * Reparses the printed text of all four nodes, so the stored roots are fresh ASTs from
	 * MapSourceFile rather than the arguments. First the two M versions are mapped against each
	 * other, and CloneMapVisitor moves that result into cMap and cMS. Only then are 1M to 1N and
	 * 2M to 2N mapped, because those passes use the same rMap and rMS keys and the clone result
	 * has to be moved aside first.
	 */
	public CloneMapper(ASTNode ast1M, ASTNode ast2M, ASTNode ast1N, ASTNode ast2N) {			
		
		MapSourceFile file1M = new MapSourceFile(ast1M.toString());
		MapSourceFile file1N = new MapSourceFile(ast1N.toString());
		MapSourceFile file2M = new MapSourceFile(ast2M.toString());
		MapSourceFile file2N = new MapSourceFile(ast2N.toString());
		
		file1M.buildBlockCommentLines();
		file1N.buildBlockCommentLines();
		file2M.buildBlockCommentLines();
		file2N.buildBlockCommentLines();
		
		LineDiff lineDiff = new LineDiff(file1M, file2M);
		ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
		file1M.setUnchangedLines(diff.get(0));
		file2M.setUnchangedLines(diff.get(1));
		TreeMapper mapper = new TreeMapper(file1M, file2M);
		mapper.map();
		CloneMapVisitor cloneMapVisitor = new CloneMapVisitor();
		file1M.getAst().accept(cloneMapVisitor);
		cloneMapVisitor = new CloneMapVisitor();
		file2M.getAst().accept(cloneMapVisitor);
		
		lineDiff = new LineDiff(file1M, file1N);
		ArrayList<ArrayList<Integer>> diff1 = lineDiff.doDiffO();
		file1M.setUnchangedLines(diff1.get(0));
		file1N.setUnchangedLines(diff1.get(1));
		TreeMapper mapper1 = new TreeMapper(file1M, file1N);
		mapper1.map();

		lineDiff = new LineDiff(file2M, file2N);
		ArrayList<ArrayList<Integer>> diff2 = lineDiff.doDiffO();
		file2M.setUnchangedLines(diff2.get(0));
		file2N.setUnchangedLines(diff2.get(1));
		TreeMapper mapper2 = new TreeMapper(file2M, file2N);
		mapper2.map();
		
		this.ast1M = file1M.getAst();
		this.ast2M = file2M.getAst();
		this.ast1N = file1N.getAst();
		this.ast2N = file2N.getAst();
		
		TreeVisitor treeVisitor = new TreeVisitor(this.ast1M);
		this.ast1M.accept(treeVisitor);
		this.tree1M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());

		treeVisitor = new TreeVisitor(this.ast2M);
		this.ast2M.accept(treeVisitor);
		this.tree2M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		
		treeVisitor = new TreeVisitor(this.ast1N);
		this.ast1N.accept(treeVisitor);
		this.tree1N = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());

		// tree2N is left unset when the reparsed 2N text yields no AST.
		if(this.ast2N != null){ 
			treeVisitor = new TreeVisitor(this.ast2N);
			this.ast2N.accept(treeVisitor);
			this.tree2N = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		}
	}
	
	/**
	 * Visits every node and renames the mapping keys: the rMap partner and the rMS status become
	 * cMap and cMS, and the r keys are cleared so that a later tree mapping starts from empty
	 * values.
	 */
	private class CloneMapVisitor extends ASTVisitor {
		
		public void preVisit(ASTNode node) {
			node.setProperty(propertyCloneMap, node.getProperty(TreeMapper.propertyMap));
			node.setProperty(TreeMapper.propertyMap, null);
			node.setProperty(propertyCloneMapStatus, node.getProperty(TreeMapper.propertyStatus));
			node.setProperty(TreeMapper.propertyStatus, null);
		}
		
	}
	
	public void setAst1M(ASTNode ast1) {
		this.ast1M = ast1;
	}
	
	public void setAst2M(ASTNode ast2) {
		this.ast2M = ast2;
	}
	
	public void setAst1N(ASTNode ast1N) {
		this.ast1N = ast1N;
	}
	
	public ASTNode getAst2N() {
		return this.ast2N;
	}
	
	public void setTree1M(HashMap<ASTNode, ArrayList<ASTNode>> tree1) {
		this.tree1M = tree1;
	}
	
	public void setTree2M(HashMap<ASTNode, ArrayList<ASTNode>> tree2) {
		this.tree2M = tree2;
	}
	
	public void setTree1N(HashMap<ASTNode, ArrayList<ASTNode>> tree1N) {
		this.tree1N = tree1N;
	}
	
	public void setTree2N(HashMap<ASTNode, ArrayList<ASTNode>> tree2N) {
		this.tree2N = tree2N;
	}
	
	/**
	 * Walks the whole file AST with SequenceIDVisitor, seeded with the fragment's position in its
	 * source file's fragment list; the result is null when no node with that sequence number
	 * exists.
	 */
	private ASTNode getASTNode(Fragment fragment, HashMap<ASTNode, ArrayList<ASTNode>> tree, ASTNode root) {
		SequenceIDVisitor sidVisitor = new SequenceIDVisitor(fragment.getSourceFile().sequenceFragments().indexOf(fragment.getId()));
		root.accept(sidVisitor);
		return sidVisitor.node;
	}
	
	/**
	 * Builds any missing clone tree lazily and then runs the exact structural match from the two
	 * clone roots; it returns false only when the roots themselves differ in type or child count.
	 */
	public boolean map() {
		if(this.tree1M == null) {
			TreeVisitor treeVisitor = new TreeVisitor(this.ast1M);
			this.ast1M.accept(treeVisitor);
			this.tree1M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		}

		if(this.tree2M == null) {
			TreeVisitor treeVisitor = new TreeVisitor(this.ast2M);
			this.ast2M.accept(treeVisitor);
			this.tree2M = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		}
				
		return map(this.ast1M, this.ast2M, this.tree1M, this.tree2M);
	}
	
	/**
	 * Line-diffs and tree-maps two given nodes through MapSourceFile and TreeMapper; the outcome
	 * exists only in the node properties the mapper sets, and the method always returns true.
	 */
	public boolean mapClone(ASTNode ast1, ASTNode ast2) {
		
		MapSourceFile file1= new MapSourceFile(ast1);
		MapSourceFile file2 = new MapSourceFile(ast2);
		LineDiff lineDiff = new LineDiff(file1, file2);
		ArrayList<ArrayList<Integer>> diff = lineDiff.doDiffO();
		file1.buildBlockCommentLines();
		file1.setUnchangedLines(diff.get(0));
		file2.buildBlockCommentLines();
		file2.setUnchangedLines(diff.get(1));
		TreeMapper mapper = new TreeMapper(file1, file2);
		mapper.map();
		
		return true;
	}
	
	/**
	 * Collects renamings from clone 1, so ast1M must already carry cMap links, and keeps only
	 * pairs seen consistently at least twice. A count below 2 also drops names whose mapping
	 * conflicted, because a conflict resets the count to 0. Example: x to y seen three times has
	 * count 3 and stays; i to j seen once is removed.
	 */
	public void mapNaming() {
		int threshold = 2;
		NamingVisitor namingVisitor = new NamingVisitor(); 
		this.ast1M.accept(namingVisitor);
		for(String name: namingVisitor.namingCounts.keySet()) {
			if(namingVisitor.namingCounts.get(name) < threshold) {
				namingVisitor.naming.remove(name);
			}
		}
		for(String token: namingVisitor.tokenCounts.keySet()) {
			if(namingVisitor.tokenCounts.get(token) < threshold) {
				namingVisitor.tokens.remove(token);
			}
		}
		// These replace the fields wholesale, so any earlier result is discarded.
		naming = namingVisitor.naming;
		tokens = namingVisitor.tokens;
	}
	
	private class NamingVisitor extends ASTVisitor {
		public HashMap<String, String> naming = new HashMap<String, String>();
		public HashMap<String, String> tokens = new HashMap<String, String>();
		public HashMap<String, Integer> namingCounts = new HashMap<String, Integer>();
		public HashMap<String, Integer> tokenCounts = new HashMap<String, Integer>();
		
		/**
		 * For each SimpleName that has a clone partner, the first partner name seen for name1 is
		 * recorded. The same partner again increments the count, while a different one sets the
		 * mapping to null and the count to 0. Once the mapping is null it stays null, since equals
		 * against null fails and the null branch does nothing. Example: a to b, a to b, a to c
		 * leaves a mapped to null with count 0.
		 */
		public void preVisit(ASTNode node) {
			if (node.getNodeType() == ASTNode.SIMPLE_NAME && node.getProperty(propertyCloneMap)!=null) {
				SimpleName sm = (SimpleName)node;
				SimpleName csm = (SimpleName)node.getProperty(propertyCloneMap);
				String name1 = sm.getIdentifier();
				String name2 = csm.getIdentifier();
				if(!this.naming.containsKey(name1)) {
					this.naming.put(name1, name2);
					this.namingCounts.put(name1, 1);
				} else{
					String name = naming.get(name1);
					if(name2.equals(name)) {
						this.namingCounts.put(name1, namingCounts.get(name1)+1);
					}else {
						if(name != null) {
							this.naming.put(name1, null);
							this.namingCounts.put(name1, 0);
						}
					}
				}					
				
				// Names are also split by StringProcessor.serialize2. Only when both splits have
				// the same number of tokens are the tokens paired position by position, in
				// lowercase, under the same first-wins, conflict-clears rule.
				ArrayList<String> tokens1 = StringProcessor.serialize2(name1);
				ArrayList<String> tokens2 = StringProcessor.serialize2(name2);
				
				if(tokens1.size() == tokens2.size()) {
					for(int i=0; i<tokens1.size(); i++) {
						String token1 = tokens1.get(i).toLowerCase();
						String token2 = tokens2.get(i).toLowerCase();
						if(!this.tokens.containsKey(token1)) {
							this.tokens.put(token1, token2);
							this.tokenCounts.put(token1, 1);
						} else {
							String token = tokens.get(token1);
							if(token2.equals(token)) {
								this.tokenCounts.put(token1, tokenCounts.get(token1)+1);
							}else {
								if(token != null) {
									this.tokens.put(token1, null);
									this.tokenCounts.put(token1, 0);
								}
							}
						}
					}				
				}
			}
		}
		
	}
	
	/**
	 * Sets cMap on both roots before checking their children, so a child-count mismatch still
	 * leaves the roots linked to each other. Children are paired strictly by index in the tree
	 * lists, and the recursion goes on whatever the children's results are.
	 */
	public boolean map(ASTNode root1, ASTNode root2, HashMap<ASTNode, ArrayList<ASTNode>> tree1, HashMap<ASTNode, ArrayList<ASTNode>> tree2) {
		if(root1.getNodeType() != root2.getNodeType()) {
			System.out.println("Not exactly matched clones");
			return false;
		}
		root1.setProperty(propertyCloneMap, root2);
		root2.setProperty(propertyCloneMap, root1);
		
		ArrayList<ASTNode> children1 = tree1.get(root1);
		ArrayList<ASTNode> children2 = tree2.get(root2);
		
		if(children1.size() != children2.size()) {
			System.out.println("Not exactly matched clones");
			return false;
		}
		
		for(int i=0; i<children1.size(); i++) {
			map(children1.get(i), children2.get(i), tree1, tree2);
		}

		return true;
	}
	
	/**
	 * Gives every SimpleName a path string built from child indexes, starting from the pid passed
	 * in; e.g. with a root pid of ".", the second child of the first child gets ".0.1.". Other
	 * nodes only recurse, and SimpleNames are treated as leaves. Each occurrence of an identifier
	 * is appended in visit order, so every position list is ordered.
	 */
	private void buildNaming(ASTNode root, HashMap<ASTNode, ArrayList<ASTNode>> tree, HashMap<String, ArrayList<String>> namingPosition, String pid, HashMap<String, ArrayList<ASTNode>> namingNode) {
		if(root.getNodeType() != ASTNode.SIMPLE_NAME) {
			ArrayList<ASTNode> children = tree.get(root);
			for(int i=0; i<children.size(); i++) {
				buildNaming(children.get(i), tree, namingPosition, pid+i+".", namingNode);
			}
			return;
		}
		String name = ((SimpleName)root).getIdentifier();
		ArrayList<String> pids = namingPosition.get(name);
		ArrayList<ASTNode> nodes = namingNode.get(name);
		if(pids == null) {
			pids = new ArrayList<String>();
			nodes = new ArrayList<ASTNode>();
		}
		pids.add(pid);
		nodes.add(root);
		namingPosition.put(name, pids);
		namingNode.put(name, nodes);
	}

	/**
	 * Two clones count as consistently named when both have the same number of distinct
	 * identifiers and every identifier in clone 1 has some identifier in clone 2 with exactly the
	 * same ordered path list. Example: clone 1 uses i at .0. and .2. and clone 2 uses k at those
	 * two paths, so i passes; if k also appeared at .3., the lists would differ and the check
	 * would fail.
	 */
	public boolean checkCloning(ASTNode ast1, ASTNode ast2, HashMap<ASTNode, ArrayList<ASTNode>> tree1, HashMap<ASTNode, ArrayList<ASTNode>> tree2) {
	
		buildNaming(ast1, tree1, this.namingPosition1M, ".", this.namingNode1M);
		buildNaming(ast2, tree2, this.namingPosition2M, ".", this.namingNode2M);
		
		if(namingPosition1M.keySet().size() != namingPosition2M.keySet().size()) {
			return false;
		}
		
		for(String name1: namingPosition1M.keySet()) {
			ArrayList<String> pids1 = namingPosition1M.get(name1);
			boolean isNamed = false;
			for(String name2: namingPosition2M.keySet()) {
				if(namingPosition2M.get(name2).equals(pids1)) {
					isNamed = true;
					break;
				}
			}
			if(!isNamed) {
				System.out.println("Not same naming in cloning: "+name1);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Requires ast1N, tree1N and rMap links between the 1N and 1M nodes. copySubtree gives an
	 * unparented copy in ast1N's AST, which is then linked, renamed and reordered in that order,
	 * since both later steps read the sMap links set by the linking walk.
	 */
	public void synchronize() {
		this.astSync12 = ASTNode.copySubtree(ast1N.getAST(), ast1N);
		TreeVisitor treeVisitor = new TreeVisitor(this.astSync12);
		this.astSync12.accept(treeVisitor);
		this.treeSync12 = new HashMap<ASTNode, ArrayList<ASTNode>>(treeVisitor.getTree());
		
		synchronize(this.ast1N, this.tree1N, this.astSync12, this.treeSync12);
		synchronizeNaming(this.astSync12, this.treeSync12);
		synchronizeMoving(this.astSync12, this.treeSync12);
	}
	
	/**
	 * Walks the 1N tree and its copy in lockstep; copySubtree keeps the shape, so the i-th
	 * children line up. The copy's node gets node1's rMap partner as its sMap (null when node1 is
	 * unmatched), and that partner, later read as a 1M node, gets an sMap pointing back to the
	 * copy.
	 */
	private void synchronize(ASTNode node1, HashMap<ASTNode, ArrayList<ASTNode>> tree1, ASTNode node2, HashMap<ASTNode, ArrayList<ASTNode>> tree2) {
		node2.setProperty(propertySyncMap, node1.getProperty(TreeMapper.propertyMap));
		if(node1.getProperty(TreeMapper.propertyMap) != null) {
			ASTNode node = (ASTNode) node1.getProperty(TreeMapper.propertyMap);
			node.setProperty(propertySyncMap, node2);
		}
		ArrayList<ASTNode> children1 = tree1.get(node1);
		ArrayList<ASTNode> children2 = tree2.get(node2);
		for(int i=0; i<children1.size(); i++) {
			synchronize(children1.get(i), tree1, children2.get(i), tree2);
		}
	}
	
	/**
	 * Copies only the label of rep onto node (a value, operator, identifier, keyword or type) and
	 * leaves the children alone. rep must have the same node type or the cast fails, and node
	 * types not listed here are left unchanged.
	 */
	private void relabel(ASTNode node, ASTNode rep) {
		switch (node.getNodeType()) {
        
        case ASTNode.BOOLEAN_LITERAL:
            BooleanLiteral bl1 = (BooleanLiteral)node;
            BooleanLiteral bl2 = (BooleanLiteral)rep;
            bl1.setBooleanValue(bl2.booleanValue());
            break;
            
        case ASTNode.CHARACTER_LITERAL:
            CharacterLiteral cl1 = (CharacterLiteral)node;
            CharacterLiteral cl2 = (CharacterLiteral)rep;
            cl1.setCharValue(cl2.charValue());
            break;            
                        
        case ASTNode.INFIX_EXPRESSION :
            InfixExpression ie1 = (InfixExpression)node;
            InfixExpression ie2 = (InfixExpression)rep;
            ie1.setOperator(ie2.getOperator());
            break;
  
        case ASTNode.NUMBER_LITERAL:
            NumberLiteral nl1 = (NumberLiteral)node;
            NumberLiteral nl2 = (NumberLiteral)rep;
            nl1.setToken(nl2.getToken());
            break;
            
        case ASTNode.POSTFIX_EXPRESSION :
            PostfixExpression se1 = (PostfixExpression)node;
            PostfixExpression se2 = (PostfixExpression)rep;
            se1.setOperator(se2.getOperator());
            break;
            
		case ASTNode.PREFIX_EXPRESSION :
            PrefixExpression pe1 = (PrefixExpression)node;
            PrefixExpression pe2 = (PrefixExpression)rep;
            pe1.setOperator(pe2.getOperator());
            break;
            
        case ASTNode.PRIMITIVE_TYPE:
            PrimitiveType pt1 = (PrimitiveType)node;
            PrimitiveType pt2 = (PrimitiveType)rep;
            pt1.setPrimitiveTypeCode(pt2.getPrimitiveTypeCode());
            break;
            
        case ASTNode.SIMPLE_NAME:
            SimpleName sn1 = (SimpleName)node;
            SimpleName sn2 = (SimpleName)rep;
            sn1.setIdentifier(sn2.getIdentifier());
            break;
        case ASTNode.STRING_LITERAL:
            StringLiteral sl1 = (StringLiteral)node;
            StringLiteral sl2 = (StringLiteral)rep;
            sl1.setLiteralValue(sl2.getLiteralValue());
            break;
            
        case ASTNode.TYPE_LITERAL:
            TypeLiteral tl1 = (TypeLiteral)node;
            TypeLiteral tl2 = (TypeLiteral)rep;
            tl1.setType(tl2.getType());
            break;
            
        case ASTNode.MODIFIER:
            Modifier mod1 = (Modifier)node;
            Modifier mod2 = (Modifier)rep;
            mod1.setKeyword(mod2.getKeyword());
            break;
		}
	}
	
	/**
	 * Post-order walk over the copy, so children are handled before their parent. Each node is
	 * treated by how far it is linked: to 1M and on to its clone partner 2M, to 1M only, or not at
	 * all. Nodes without a clone partner get only SimpleName renaming from the naming and tokens
	 * maps.
	 */
	private void synchronizeNaming(ASTNode node12, HashMap<ASTNode, ArrayList<ASTNode>> tree12) {
		ArrayList<ASTNode> children = tree12.get(node12);
		if(!children.isEmpty()) {
			for(ASTNode child: children) {
				synchronizeNaming(child, tree12);
			}
		}
		
		if(node12.getProperty(propertySyncMap) != null) {
			ASTNode node1M = (ASTNode) node12.getProperty(propertySyncMap);
			if(node1M.getProperty(propertyCloneMap) != null) {
				ASTNode node2M = (ASTNode) node1M.getProperty(propertyCloneMap);
				if(children.isEmpty()) {
					// A leaf whose text matches its 1M node was not edited between the versions,
					// so it simply takes 2M's label; e.g. a literal 0 that is 1 in the other clone
					// becomes 1.
					if(node1M.toString().equals(node12.toString())) {
						relabel(node12, node2M);
					}else {
						// The leaf was edited; only identifiers are rewritten here, and other
						// edited leaves keep the edit.
						if(node12.getNodeType() == ASTNode.SIMPLE_NAME) {
							SimpleName sm12 = (SimpleName)node12;
							SimpleName sm2M = (SimpleName)node2M;
							String name12 = sm12.getIdentifier();
							String name2M = sm2M.getIdentifier();
							// A consistent whole-name mapping from mapNaming wins over the
							// per-node logic.
							if(naming.get(name12) != null) {
								sm12.setIdentifier(naming.get(name12));
							}else {
								// When 1M and 2M use the same name there is nothing to translate,
								// so the edited name is kept.
								if(!node1M.toString().equals(name2M)) {
									ArrayList<String> tokens12 = StringProcessor.serialize2(name12);
			    					ArrayList<String> tokens1M = StringProcessor.serialize2(node1M.toString());
			    					ArrayList<String> tokens2M = StringProcessor.serialize2(name2M);
			    					// The token-wise rebuild needs an edited name with more than
			    					// one token and 1M and 2M names that split into the same
			    					// number of tokens; otherwise the edited name is replaced
			    					// whole by 2M's name.
			    					if(tokens12.size() > 1 && tokens1M.size() == tokens2M.size()) {
			    						String name2N = "";
			    						// Entry i of match refers to token i of the edited name,
			    						// and a positive entry is an index into the 1M and 2M
			    						// tokens. Example: with 1M getFoo, 2M getBar and edited
			    						// setFoo, if match pairs Foo with index 1 and set has no
			    						// positive entry, then set stays unless tokens maps it,
			    						// Foo equals its 1M token so Bar is appended, and the
			    						// result is setBar.
			    						ArrayList<Integer> match = StringProcessor.match(tokens1M, tokens12);
			    						for(int i=0; i<match.size(); i++) {
			    							String token12 = tokens12.get(i);
			    							if(match.get(i) > 0) {
			    								String token1M = tokens1M.get(match.get(i));
			    								String token2M = tokens2M.get(match.get(i));
			    								if(token12.equals(token1M)) {
			    									name2N += token2M;
			    								} else {
			    									// The token changed in the edit: use the global
			    									// token mapping if there is one, otherwise keep the
			    									// edited token where the clones agreed on this token
			    									// and take 2M's token where they differed.
			    									if(tokens.get(token12.toLowerCase()) != null) {
			    										name2N += StringProcessor.getToken(token12, tokens.get(token12.toLowerCase()));
			    									}else {
			    										if(token1M.equals(token2M)) {
			    											name2N += token12;
			    										}else {
			    											name2N += token2M;
			    										}
			    									}
			    								}
			    							}else {
			    								if(tokens.get(token12.toLowerCase()) != null) {
			    									name2N += StringProcessor.getToken(token12, tokens.get(token12.toLowerCase()));
			    								}else {
			    									name2N += token12;
			    								}
			    							}
			    						}
			    						sm12.setIdentifier(name2N);
			    					} else {
			    						sm12.setIdentifier(name2M);
			    					}
								}
							}
						}
					}
				}else {
					// For inner nodes only operators are synchronized. The result takes 2M's
					// operator unless the edit changed the operator and the two clones agree, in
					// which case the edit is kept. Example: with 1M <, 2M <= and the copy still <,
					// the copy becomes <=; with 1M and 2M both < and the copy changed to >, the >
					// stays.
					int nodeType = node12.getNodeType();
					if(nodeType == ASTNode.INFIX_EXPRESSION) {
						if(((InfixExpression)node1M).getOperator().equals(((InfixExpression)node12).getOperator())) {
							((InfixExpression)node12).setOperator(((InfixExpression)node2M).getOperator());
						}else if(!((InfixExpression)node1M).getOperator().equals(((InfixExpression)node2M).getOperator())){
							((InfixExpression)node12).setOperator(((InfixExpression)node2M).getOperator());
						}
					}else if(nodeType == ASTNode.PREFIX_EXPRESSION) {
						if(((PrefixExpression)node1M).getOperator().equals(((PrefixExpression)node12).getOperator())) {
							((PrefixExpression)node12).setOperator(((PrefixExpression)node2M).getOperator());
						}else if(!((PrefixExpression)node1M).getOperator().equals(((PrefixExpression)node2M).getOperator())){
							((PrefixExpression)node12).setOperator(((PrefixExpression)node2M).getOperator());
						}
					}else if(nodeType == ASTNode.POSTFIX_EXPRESSION) {
						if(((PostfixExpression)node1M).getOperator().equals(((PostfixExpression)node12).getOperator())) {
							((PostfixExpression)node12).setOperator(((PostfixExpression)node2M).getOperator());
						}else if(!((PostfixExpression)node1M).getOperator().equals(((PostfixExpression)node2M).getOperator())){
							((PostfixExpression)node12).setOperator(((PostfixExpression)node2M).getOperator());
						}
					}
				}
			} else {
				// Linked to 1M but with no clone partner: the same renaming rule as for the
				// unlinked names below.
				if(node12.getNodeType() == ASTNode.SIMPLE_NAME) {
					SimpleName sm12 = (SimpleName)node12;
					String name12 = sm12.getIdentifier();
					if(naming.get(name12) != null) {
						sm12.setIdentifier(naming.get(name12));
					}else {
						String name2N = "";
						ArrayList<String> tokens12 = StringProcessor.serialize2(name12);
						boolean modified = false;
						if(tokens12.size() > 1) {
	    					for(String token12: tokens12) {
								if(tokens.get(token12.toLowerCase()) != null) {
									modified = true;
									name2N += StringProcessor.getToken(token12, tokens.get(token12.toLowerCase()));
								}else {
									name2N += token12;
								}
	    					}
	    				}
						if(modified) {
							sm12.setIdentifier(name2N);
						}
					}
				}
			}
		} else {
			// Unlinked names, such as code added in the new version, take the whole-name mapping
			// if there is one. Otherwise they are rebuilt token by token when the name has more
			// than one token and at least one token has a mapping, and are left unchanged in every
			// other case.
			if(node12.getNodeType() == ASTNode.SIMPLE_NAME) {
				SimpleName sm12 = (SimpleName)node12;
				String name12 = sm12.getIdentifier();
				if(naming.get(name12) != null) {
					sm12.setIdentifier(naming.get(name12));
				}else {
					String name2N = "";
					ArrayList<String> tokens12 = StringProcessor.serialize2(name12);
					boolean modified = false;
					if(tokens12.size() > 1) {
    					for(String token12: tokens12) {
							if(tokens.get(token12.toLowerCase()) != null) {
								modified = true;
								name2N += StringProcessor.getToken(token12, tokens.get(token12.toLowerCase()));
							}else {
								name2N += token12;
							}
    					}
    				}
					if(modified) {
						sm12.setIdentifier(name2N);
					}
				}
			}
		}
	}
	
	/**
	 * Post-order walk that reorders the children of each copied node to follow clone 2. Only
	 * children whose 1M partner has clone status 5 are considered. For each one, the position of
	 * its clone-2 counterpart among its siblings gives a target slot in the copy, recorded per
	 * child list of node12 as a map from target index to node. The nodes are then pulled out by
	 * shifting later siblings left and put back at their targets by shifting right, with tree12's
	 * children list kept in step.
	 */
	private void synchronizeMoving(ASTNode node12, HashMap<ASTNode, ArrayList<ASTNode>> tree12) {
		ArrayList<ASTNode> children = null;
		ArrayList<HashMap<Integer, ASTNode>> moveNodesList = null;
		ArrayList<List<ASTNode>> lists = null;
		int index2N = 0;
		int index2M = 0;
		int index12 = 0;
		int cloneStatus = 0;
		int listId = -1;
		int c = 0;
		
		ASTNode child1M = null;
		ASTNode child2M = null;
		ASTNode child2N = null;
		
		ArrayList<ASTNode> children1M = null;
		ArrayList<ASTNode> children2M = null;

		ASTNode newNode = null;
		ASTNode copiedNode = null;
		
		List<ASTNode> list = null;
		HashMap<Integer, ASTNode> moveNodes = null;
		
		children = tree12.get(node12);
		if(!children.isEmpty()) {
			for(ASTNode child: children) {
				synchronizeMoving(child, tree12);
			}
			
			// an expression statement holds only its expression
			if(node12.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
				return;
			}
			
			moveNodesList = new ArrayList<HashMap<Integer, ASTNode>>();
			lists = new ArrayList<List<ASTNode>>();
			
			for(index12=0; index12<children.size(); index12++) {
				ASTNode o = children.get(index12);
				
				// The sMap link is read from the expression, not from the statement wrapping it.
				if(o.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
					o = ((ExpressionStatement)o).getExpression();
				}
				
				if(o.getProperty(propertySyncMap) != null) {
					child1M = (ASTNode)o.getProperty(propertySyncMap);
					children1M = this.tree1M.get(child1M.getParent());
					
					if(child1M.getParent().getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
						children1M = this.tree1M.get(child1M.getParent().getParent());
					}
					
					// A node with no clone status (none was mapped) is not moved.
					cloneStatus = child1M.getProperty(propertyCloneMapStatus) == null ? 0 : (Integer)child1M.getProperty(propertyCloneMapStatus);
					
					if(cloneStatus == 5) {
						child2M = (ASTNode)child1M.getProperty(propertyCloneMap);
						if(child2M.getParent().getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
							child2M = child2M.getParent();
						}
						
						children2M = this.tree2M.get(child2M.getParent());
						index2M = children2M.indexOf(child2M);
						// index2N starts at the 2M index; the nearest 1M sibling at or before that
						// index that links through sMap to a copy node gives that node's position
						// among node12's children instead.
						index2N = index2M;
						
						for(int i=index2M; i>=0; i--) {
							ASTNode o1 = children1M.get(i);
							if(o1.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
								o1 = ((ExpressionStatement)o1).getExpression();
							}
							if(o1.getProperty(propertySyncMap) == null) {
								continue;
							}
							child2N = (ASTNode) o1.getProperty(propertySyncMap);
							if(child2N.getParent().getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
								child2N = child2N.getParent();
							}
							index2N = children.indexOf(child2N);
							break;
						}
						
						if(o.getParent().getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
							o = o.getParent();
						}
						
						// Children may sit in different list properties of node12, so moves are
						// grouped by the list that holds the child; lists and moveNodesList stay
						// parallel by index.
						list = (List<ASTNode>)node12.getStructuralProperty(o.getLocationInParent());
						listId = lists.indexOf(list);
						moveNodes = null;
						if(listId == -1) {
							listId = lists.size();
							lists.add(list);
							moveNodesList.add(null);
							moveNodes = new HashMap<Integer, ASTNode>();
						} else {
							moveNodes = moveNodesList.get(listId);
						}
						
						// The key is the target index in that list, taken from the child at
						// index2N; the value is the node to move, using the statement when it
						// wraps the expression.
						moveNodes.put(list.indexOf(children.get(index2N)), o);
						moveNodesList.set(listId, moveNodes);
					}
				} 
			}
			
			// The first pass removes each node to be moved: every later sibling shifts one slot
			// left, and c grows with each moved node so that the tail already filled by copies is
			// skipped. JDT refuses to put a node that still has a parent into a list, so each
			// sibling's old slot is first filled by a copy, which detaches the sibling, before the
			// sibling is set one slot earlier.
			for(int id=0; id<lists.size(); id++) {
				list = lists.get(id);
				moveNodes = moveNodesList.get(id);
				
				c = 0;
				for(ASTNode child12: moveNodes.values()) {
					c++;
					newNode = child12;
					for(int index=list.indexOf(child12); index<list.size()-c; index++) {
						newNode = list.get(index+1);
						copiedNode = ASTNode.copySubtree(newNode.getAST(), newNode);
						list.set(index+1, copiedNode);
						list.set(index, newNode);
						
						if(children.indexOf(newNode) == -1) {
							System.err.println("Error in sync moving");
						}
						// Mirrors the shift in tree12's child list so that children keeps matching
						// the list order.
						children.set(children.indexOf(newNode)-1, newNode);
					}
				}
			}
			
			// The second pass inserts in ascending target order. Siblings from the end of the live
			// range down to i move one slot right through the same copy-then-set step, and then
			// the detached node goes into slot i. Removing the key first shrinks moveNodes, so the
			// live range grows by one with each insertion.
			for(int id=0; id<lists.size(); id++) {
				list = lists.get(id);
				moveNodes = moveNodesList.get(id);
				
				for(int i=0; i<list.size(); i++) {
					if(moveNodes.containsKey(i)) {
						ASTNode child12 = moveNodes.get(i);
						// index12 records where the displaced element sat in children, so the
						// moved node can take over that entry.
						index12 = children.indexOf(list.get(i));
						moveNodes.remove(i);
						newNode = child12;
						for(int index=list.size()-moveNodes.size()-1; index>i; index--) {
							newNode = list.get(index-1);
							copiedNode = ASTNode.copySubtree(newNode.getAST(), newNode);
							list.set(index-1, copiedNode);
							list.set(index, newNode);
							children.set(children.indexOf(newNode)+1, newNode);
						}
						list.set(i, child12);
						children.set(index12, child12);
					}
				}
			}
		}
	}

	
    private void replaceNode(ASTNode oldNode, ASTNode newNode ) {
        ASTNode parent = oldNode.getParent();
        StructuralPropertyDescriptor location = oldNode.getLocationInParent();
        List list;
        if (location.isChildProperty()) {    
            parent.setStructuralProperty(location, newNode);
        } else if (location.isChildListProperty()) {
            list = (List) parent.getStructuralProperty(location);
            int index = list.indexOf(oldNode);
            list.set(index, newNode);
        }
    }
	
	/**
	 * Numbers nodes in pre-order, skipping comments, and on leaving a node computes its subtree
	 * size as lastNode minus the node's own number plus one; e.g. a node numbered 5 whose last
	 * descendant is 9 has size 5. Every node of at least Main.minFragmentSize, other than
	 * expression statements, blocks and parenthesized expressions, counts sid down in post-order.
	 * The node met while sid is 0 is kept, so sid k picks the (k+1)-th such node, and a starting
	 * sid of -1 never picks one.
	 */
	private class SequenceIDVisitor extends ASTVisitor {
		private int sid = 0;
		private int lastNode = 0;
		private Stack<Integer> stackCurrentNode = new Stack<Integer>();
		public ASTNode node = null;
		
		public SequenceIDVisitor(int sid) {
			this.sid = sid;
		}
		
		public void preVisit(ASTNode node) {
			int nodeType = node.getNodeType();

			if(nodeType == ASTNode.BLOCK_COMMENT || nodeType == ASTNode.LINE_COMMENT || nodeType == ASTNode.JAVADOC) {
				return;
			}
			
			this.stackCurrentNode.push(++lastNode);
		}  
		
		public void postVisit(ASTNode node) {
			int nodeType = node.getNodeType();

			if(nodeType == ASTNode.BLOCK_COMMENT || nodeType == ASTNode.LINE_COMMENT || nodeType == ASTNode.JAVADOC) {
				return;
			}
			
			int currentNode = this.stackCurrentNode.pop();
			// These three types still pop their number above, which keeps the stack balanced even
			// though they are never counted.
			if(nodeType == ASTNode.EXPRESSION_STATEMENT || nodeType == ASTNode.BLOCK || nodeType == ASTNode.PARENTHESIZED_EXPRESSION) {
				return;
			}
			if(lastNode-currentNode+1 >= Main.minFragmentSize) {
				if(this.sid == 0) {
					this.node = node;
				}
				this.sid--;
			}
		}
	}
	
	/**
	 * Builds the child map in pre-order: each node first gets an empty list and is then appended
	 * to its parent's list, which already exists because parents are visited first. The root is
	 * not appended, since its parent lies outside the walk.
	 */
	private class TreeVisitor extends ASTVisitor
	{
		private ASTNode root;
		private HashMap<ASTNode, ArrayList<ASTNode>> tree = new HashMap<ASTNode, ArrayList<ASTNode>>();
		
		public TreeVisitor(ASTNode root) {
			this.root = root;
		}
		
		public HashMap<ASTNode, ArrayList<ASTNode>> getTree() {
			return tree;
		}
		
		public void preVisit(ASTNode node) {
			tree.put(node, new ArrayList<ASTNode>());
			if(node != this.root) {
				tree.get(node.getParent()).add(node);
			}
		}
	}
	
}
