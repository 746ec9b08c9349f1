/*
 * Turns a parsed Java tree into sparse count vectors and registers code fragments built from them.
 * On entering each node, preVisit numbers it and pushes empty frames on four parallel stacks. On
 * leaving it, buildFragment pops those frames, combines what the children left there with counts
 * for the node itself, and pushes the result into the parent's frames, so counts flow from the
 * leaves up. A vector sums node-type counts, runs of sibling categories and parent-child chains of
 * categories, all keyed through the shared gram tables in Fragment. Large enough nodes, and short
 * runs of adjacent children in a block, become Fragment objects filed as added, modified or
 * unchanged through the node mapping; setLines must be called before the walk.
 */
package drasalor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ExpressionStatement;

import norneFen.TreeMapper;

/**
 * This class visits over an ASTNode object and returns a
 * descriptor vector associated with the visited node, called
 * Gram Vector. Gram Vector is a sparse vector which contains frequency
 * of node types of the node as well as frequencies of n-grams
 * which consist of node types in the node.
 */

public class VectorVisitor extends ASTVisitor {
	
	
	/**
	 * Keys under which each node stores its subtree node count, its children whose vectors are
	 * non-empty, and, for blocks only, those children's vectors in the same order.
	 */
	public static final String PROPERTY_NUM_NODES = "n";
	public static final String PROPERTY_CHILDREN = "c";
	public static final String PROPERTY_VECTORS = "v";
	
	/**
	 * Maps a node type to a category. 31 means the type gets no node-type count; 1 to 11 take part
	 * in sibling sequences and chains as single 4-bit digits; larger values count only by node
	 * type.
	 */
	public static byte[] indexer = new byte[84];
	
	static {
		// The index grows only for registered types, so node-type grams take indices 0 upward in
		// type order, before any gram found during a walk.
		int index = 0;
		for(byte i=0; i < indexer.length; i++) {
			// Entry 0, the listed statement, expression and comment types, and every type above 70
			// get 31 and are never registered as node-type grams.
			if( i == 0 || i == ASTNode.ASSERT_STATEMENT || i == ASTNode.CAST_EXPRESSION
					|| i == ASTNode.CATCH_CLAUSE || i == ASTNode.CONSTRUCTOR_INVOCATION
					|| i == ASTNode.DO_STATEMENT || i == ASTNode.EMPTY_STATEMENT
					|| i == ASTNode.FIELD_ACCESS || i == ASTNode.IMPORT_DECLARATION
					|| i == ASTNode.INITIALIZER || i == ASTNode.LABELED_STATEMENT
					|| i == ASTNode.PACKAGE_DECLARATION || i == ASTNode.SUPER_CONSTRUCTOR_INVOCATION
					|| i == ASTNode.SUPER_FIELD_ACCESS || i == ASTNode.THIS_EXPRESSION
					|| i == ASTNode.THROW_STATEMENT || i == ASTNode.TRY_STATEMENT
					|| i == ASTNode.LINE_COMMENT || i == ASTNode.BLOCK_COMMENT || (i > 70 && i < 84))
				indexer[i] = 31;
			else {
				// A node-type gram holds the type in the top byte and zeros below. Sequence grams
				// use only the low 24 bits, and chain grams add bit 24, so the kinds stay apart.
				int gram = i<<24;
				Fragment.gram2Index.put(gram, index);
				Fragment.index2Gram.put(index++, gram);
				// Related types share a category, e.g. every loop form is 3 and calls and instance
				// creations are 7; unlisted types fall to 29.
				switch(i) {
				case ASTNode.ARRAY_ACCESS:	indexer[i] = 13; break;
				case ASTNode.ARRAY_CREATION:	indexer[i] = 13; break;
				case ASTNode.ARRAY_INITIALIZER:	indexer[i] = 13; break;
				case ASTNode.ARRAY_TYPE:	indexer[i] = 13; break;
				case ASTNode.ASSERT_STATEMENT:	indexer[i] = 9; break;
				case ASTNode.ASSIGNMENT:	indexer[i] = 10; break;
				case ASTNode.BOOLEAN_LITERAL:	indexer[i] = 19; break;
				case ASTNode.CHARACTER_LITERAL:	indexer[i] = 19; break;
				case ASTNode.CLASS_INSTANCE_CREATION:	indexer[i] = 7; break;
				case ASTNode.CONDITIONAL_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.CONSTRUCTOR_INVOCATION:	indexer[i] = 7; break;
				case ASTNode.DO_STATEMENT:	indexer[i] = 3; break;
				case ASTNode.FIELD_DECLARATION:	indexer[i] = 8; break;
				case ASTNode.FOR_STATEMENT:	indexer[i] = 3; break;
				case ASTNode.IF_STATEMENT:	indexer[i] = 4; break;
				case ASTNode.INFIX_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.METHOD_DECLARATION:	indexer[i] = 2; break;
				case ASTNode.METHOD_INVOCATION:	indexer[i] = 7; break;
				case ASTNode.NUMBER_LITERAL:	indexer[i] = 19; break;
				case ASTNode.PARENTHESIZED_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.POSTFIX_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.PREFIX_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.PRIMITIVE_TYPE:	indexer[i] = 30; break;
				case ASTNode.QUALIFIED_NAME:	indexer[i] = 30; break;
				case ASTNode.SIMPLE_NAME:	indexer[i] = 18; break;
				case ASTNode.STRING_LITERAL:	indexer[i] = 19; break;
				case ASTNode.SUPER_CONSTRUCTOR_INVOCATION:	indexer[i] = 7; break;
				case ASTNode.SUPER_METHOD_INVOCATION:	indexer[i] = 7; break;
				case ASTNode.SWITCH_STATEMENT:	indexer[i] = 5; break;
				case ASTNode.TYPE_DECLARATION:	indexer[i] = 1; break;
				
				case ASTNode.VARIABLE_DECLARATION_STATEMENT:	indexer[i] = 8; break;
				case ASTNode.WHILE_STATEMENT:	indexer[i] = 3; break;
				case ASTNode.INSTANCEOF_EXPRESSION:	indexer[i] = 14; break;
				case ASTNode.TAG_ELEMENT:	indexer[i] = 30; break;
				case ASTNode.TEXT_ELEMENT:	indexer[i] = 30; break;
				case ASTNode.MEMBER_REF:	indexer[i] = 30; break;
				case ASTNode.METHOD_REF:	indexer[i] = 30; break;
				case ASTNode.METHOD_REF_PARAMETER:	indexer[i] = 30; break;
				case ASTNode.ENHANCED_FOR_STATEMENT:	indexer[i] = 3; break;
				case ASTNode.TYPE_PARAMETER:	indexer[i] = 30; break;
				
				default:	indexer[i] = 29; break;
				}
			}
		}
	}
	
	
	/**
	 * fragments collects the id of every fragment made during the walk, merged ones included.
	 * prevFragments is indexed by a mapped node's sequence id and gives the fragment id passed to
	 * the Fragment constructor.
	 */
	public ArrayList<Integer> fragments = new ArrayList<Integer>();
	public ArrayList<Integer> prevFragments = new ArrayList<Integer>();
	/**
	 * Each stack holds one frame per open node: its children's vectors, the children's chain
	 * grams, the category digits of its children in order, and the fragments found below it.
	 * preVisit pushes and buildFragment pops, so the depth equals the number of open non-comment
	 * nodes.
	 */
	private Stack<ArrayList<HashMap<Integer, Integer>>> stackChildrenVectors = new Stack<ArrayList<HashMap<Integer, Integer>>>();
	private Stack<ArrayList<HashMap<Integer, Integer>>> stackChildrenRootVGrams = new Stack<ArrayList<HashMap<Integer, Integer>>>();
	private Stack<ArrayList<Byte>> stackChildrenHSequences = new Stack<ArrayList<Byte>>();
	private Stack<HashSet<Fragment>> stackChildrenFragments = new Stack<HashSet<Fragment>>();
	/**
	 * Sorted start offsets of the source lines, searched by binSearch to turn character offsets
	 * into line numbers.
	 */
	private ArrayList<Integer> lines;
	/**
	 * Running preorder count of non-comment nodes; stackCurrentNode keeps the number given to each
	 * open node.
	 */
	private int lastNode = 0;
	private Stack<Integer> stackCurrentNode = new Stack<Integer>();
	SourceFile sourceFile;
	
	/**
	 * The file given here is attached to every fragment this visitor creates.
	 */
	public VectorVisitor(SourceFile sf) {
		super();
		sourceFile = sf;
	}
	
	public VectorVisitor(String fileName) {
		super();
	}
	
	public VectorVisitor() {
		super();
	}
	/**
	 * Must be set before the walk; binSearch reads this list for every fragment.
	 */
	public void setLines(ArrayList<Integer> l) {
		lines = l;
	}
    
	
	@Override
	public void preVisit(ASTNode node) {
		int nType = node.getNodeType();
		// Comment nodes are skipped here and in postVisit alike, so pushes and pops stay paired
		// and comments are not counted as nodes.
		if(nType == ASTNode.JAVADOC || nType == ASTNode.BLOCK_COMMENT || nType == ASTNode.LINE_COMMENT)
			return;
		
		// Children get numbers after their parent, so a subtree's numbers are consecutive and its
		// size can be read off when it is left.
		stackCurrentNode.push(++lastNode);
		
		ArrayList<HashMap<Integer, Integer>> children = new ArrayList<HashMap<Integer, Integer>>();
		stackChildrenVectors.push(children);
		
		ArrayList<HashMap<Integer, Integer>> grams = new ArrayList<HashMap<Integer, Integer>>();
		stackChildrenRootVGrams.push(grams);
		
		ArrayList<Byte> seq = new ArrayList<Byte>();
		stackChildrenHSequences.push(seq);
		
		HashSet<Fragment> fr = new HashSet<Fragment>();
		stackChildrenFragments.push(fr);
		
		node.setProperty(PROPERTY_NUM_NODES, 0);
		node.setProperty(PROPERTY_CHILDREN, new ArrayList<ASTNode>());
		// Only blocks get a vector list, because only blocks run the merge step that reads it by
		// child position.
		if(nType == ASTNode.BLOCK)
			node.setProperty(PROPERTY_VECTORS, new ArrayList<HashMap<Integer, Integer>>());
		
	}
	
	
	@Override
	public void postVisit(ASTNode node)  {
		int nType = node.getNodeType();
		if(nType == ASTNode.JAVADOC || nType == ASTNode.BLOCK_COMMENT || nType == ASTNode.LINE_COMMENT)
            return ;
		
		// All work happens on leaving a node, when every child has already pushed its results into
		// this node's frames.
		buildFragment(node);
	}
	
	private void buildFragment(ASTNode node) {
		int nType = node.getNodeType();
		
		// lastNode is now the highest number in the subtree. E.g. a node numbered 5 whose last
		// descendant is 9 spans 9 - 5 + 1 = 5 nodes.
		int currentNode = stackCurrentNode.pop();
		node.setProperty(PROPERTY_NUM_NODES, lastNode - currentNode + 1);
		
		ArrayList<HashMap<Integer, Integer>> childrenVectors = stackChildrenVectors.pop();
		ArrayList<HashMap<Integer, Integer>> childrenRootVGrams = stackChildrenRootVGrams.pop();
		ArrayList<Byte> childrenHSequence = stackChildrenHSequences.pop();
		HashMap<Integer, Integer> myRootVGrams = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> vector = new HashMap<Integer, Integer>();
		
		
		// Add children vectors into this node's vector
		// -----------------------------------------
		if(!childrenVectors.isEmpty()) {
			// The first child's map is copied so that adding into the sum leaves the child's own
			// map unchanged for the fragments and block lists that hold it.
			vector.putAll(new HashMap<Integer, Integer>(childrenVectors.get(0)));
			for(int i=1; i<childrenVectors.size(); i++) {
				HashMap<Integer, Integer> childVector = childrenVectors.get(i);
				for(int index : childVector.keySet()) {
					if(vector.containsKey(index))
						vector.put(index, vector.get(index) + childVector.get(index));
					else
						vector.put(index, childVector.get(index));
				}
			}
		}
		
		// Unless the node is a block, an expression statement or a parenthesized expression,
		// extract n-grams from the sequence of its children
		// -----------------------------------------
		if(nType != ASTNode.BLOCK && nType != ASTNode.EXPRESSION_STATEMENT && nType != ASTNode.PARENTHESIZED_EXPRESSION) {
			// Counts n-grams of 2 up to maxSizeOfGram digits from the children's category
			// sequence, starting at each position.
			for(int i=0; i<childrenHSequence.size()-1; i++) {
				int gram = childrenHSequence.get(i);
				
				for(int j=2; j<=Fragment.maxSizeOfGram && i+j-1 < childrenHSequence.size(); j++) {
					// Each step shifts the earlier digits up 4 bits. With sequence [7,8,4] and
					// maxSizeOfGram at least 3, start 0 yields 0x78 then 0x784 and start 1 yields
					// 0x84.
					gram = (gram<<4) + childrenHSequence.get(i+j-1);
					int index;
					if(Fragment.gram2Index.containsKey(gram))
						index = Fragment.gram2Index.get(gram);
					else {
						// An unseen gram takes the next free index, the current size of
						// gram2Index, so gram2Index and index2Gram stay exact inverses.
						index = Fragment.gram2Index.size();
						Fragment.gram2Index.put(gram, index);
						Fragment.index2Gram.put(index, gram);
					}
					if(vector.containsKey(index))
						vector.put(index, vector.get(index) + 1);
					else
						vector.put(index, 1);
				}
			}
		}
				
		// Add type of the node in the vector
		// -----------------------------------------
		if(indexer[nType] != 31) {
			// Every type not mapped to 31 was registered in the static block, so this lookup
			// always finds an index.
			int gram = nType<<24;
			int index = Fragment.gram2Index.get(gram);
			if(vector.containsKey(index))
				vector.put(index, vector.get(index) + 1);
			else
				vector.put(index, 1);
		}
		
		// Add/update child-parent sequences
		// -----------------------------------------
		if(indexer[nType] <= 11) {
			// A one-digit chain gram: bit 24 marks it as a chain and the low digit is this node's
			// category. It is not counted in the vector itself; it is passed up and counts once an
			// ancestor extends it.
			int gram = (1<<24) + indexer[nType]; 
			int tmpIndex;
			if(Fragment.gram2Index.containsKey(gram))
				tmpIndex =  Fragment.gram2Index.get(gram);
			else {
				tmpIndex = Fragment.gram2Index.size();
				Fragment.gram2Index.put(gram, tmpIndex);
				Fragment.index2Gram.put(tmpIndex, gram);
			}
			if(myRootVGrams.containsKey(tmpIndex))
				myRootVGrams.put(tmpIndex, myRootVGrams.get(tmpIndex) + 1);
			else
				myRootVGrams.put(tmpIndex, 1);
			
		}
		
		if(!childrenRootVGrams.isEmpty()) {
			if(indexer[nType] <= 11) {
				for(HashMap<Integer, Integer> childGram : childrenRootVGrams)
					for(int index : childGram.keySet()) {
						// root-V-grams map contain sequences whose size is <= Fragment.maxSizeOfGram - 1 
						// Parent node is added to these sequences.
						// -----------------------
						int gram = Fragment.index2Gram.get(index);
						// The size is taken from the low 24 bits, so the marker bit does not count
						// as a digit.
						int sizeOfChildGram = getSizeOfGram(gram);
						// The parent digit goes above the child's digits. E.g. a call (7) under an
						// if (4) turns (1<<24)+0x7 into (1<<24)+0x47, which is counted here with
						// the child's frequency.
						gram = (indexer[nType]<<(4*sizeOfChildGram)) | gram;
						int tmpIndex;
						if(Fragment.gram2Index.containsKey(gram))
							tmpIndex = Fragment.gram2Index.get(gram);
						else {
							tmpIndex = Fragment.gram2Index.size();
							Fragment.gram2Index.put(gram, tmpIndex);
							Fragment.index2Gram.put(tmpIndex, gram);
						}
						if(vector.containsKey(tmpIndex))
							vector.put(tmpIndex, vector.get(tmpIndex) + childGram.get(index));
						else
							vector.put(tmpIndex, childGram.get(index));
						
						// Only grams that can still grow are passed on as root-v-grams of this node
						// -------------------------------------
						if(sizeOfChildGram + 1 < Fragment.maxSizeOfGram) {   
							// A chain that has reached maxSizeOfGram digits is still counted above
							// but not passed further up.
							if(myRootVGrams.containsKey(tmpIndex))
								myRootVGrams.put(tmpIndex, myRootVGrams.get(tmpIndex) + childGram.get(index));
							else
								myRootVGrams.put(tmpIndex, childGram.get(index));
						}
					}
			} else {
				// A node outside categories 1 to 11 passes its children's chains up unchanged, so
				// a chain joins two category nodes across the expressions and names between them.
				for(HashMap<Integer, Integer> childGram : childrenRootVGrams)
					for(int index : childGram.keySet()) {
						if(myRootVGrams.containsKey(index))
							myRootVGrams.put(index, myRootVGrams.get(index) + childGram.get(index));
						else
							myRootVGrams.put(index, childGram.get(index));
					}
			}
		}
		
		// Blocks, expression statements and parenthesized expressions make no fragment of their
		// own, so the fragments below them move into the parent's set.
		HashSet<Fragment> childrenFragments = stackChildrenFragments.pop();
		if((nType == ASTNode.EXPRESSION_STATEMENT || nType == ASTNode.BLOCK || nType == ASTNode.PARENTHESIZED_EXPRESSION)
				&& !stackChildrenFragments.isEmpty()) {
			HashSet<Fragment> temp = stackChildrenFragments.pop();
			temp.addAll(childrenFragments);
			stackChildrenFragments.push(temp);
		}
		// A child of a block adds its vector here when it is non-empty, as it joins the children
		// list below only then. The merge step below reads this list by child position.
		if(node.getParent() != null && node.getParent().getNodeType() == ASTNode.BLOCK && !vector.isEmpty()) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<Integer, Integer>> vectors = (ArrayList<HashMap<Integer, Integer>>)node.getParent().getProperty(PROPERTY_VECTORS);
			vectors.add(vector);
			node.getParent().setProperty(PROPERTY_VECTORS, vectors);
		}
			
		// If the size of the fragment >= minFragmentSize and the node is not a block,
		// an expression statement or a parenthesized expression, then create the fragment.
		// -----------------------------------------
		if(nType != ASTNode.BLOCK && nType != ASTNode.EXPRESSION_STATEMENT && nType != ASTNode.PARENTHESIZED_EXPRESSION 
				&& lastNode - currentNode + 1 >= Main.minFragmentSize) {
			
			// A node mapped to a node that has a sequence id builds its fragment from the
			// prevFragments entry for that id; other nodes get a new Fragment.
			ASTNode mappedNode = (ASTNode)node.getProperty(TreeMapper.propertyMap);
			int mappedSID = -1;
			Fragment fragment;
			if(mappedNode != null && mappedNode.getProperty(SequenceIDVisitor.propertySequenceID) != null) {
				mappedSID = (int)mappedNode.getProperty(SequenceIDVisitor.propertySequenceID);
				fragment = new Fragment(prevFragments.get(mappedSID));
			}
			else fragment = new Fragment();
			fragment.setSourceFile(sourceFile);
			if(Main.doReport)
				fragment.setCode(node.toString());
			fragment.setStartChar(node.getStartPosition());
			fragment.setLength(node.getLength());
			// The start line comes from the first character and the end line from the last, length
			// - 1 past the start.
			fragment.setStartLine(binSearch(fragment.getStartChar(), lines));
			fragment.setEndLine(binSearch(fragment.getStartChar() + fragment.getLength() - 1, lines));
			fragment.setGramVector(vector);
			// Categories below 8 become the fragment type; every other category is stored as 0.
			fragment.setType((byte)((indexer[nType]< 8) ? indexer[nType] : 0));
			fragment.setVectorLength();
			
			// Mapped nodes with a nonzero status go to modifieds. Those with status 0 go to
			// unchangeds, carrying over the earlier fragment's buckets and clones. Either way the
			// id is removed from Fragment.all. Unmapped nodes go to addeds.
			if(mappedNode != null && mappedNode.getProperty(SequenceIDVisitor.propertySequenceID) != null) {
				if((int)node.getProperty(TreeMapper.propertyStatus) != 0) {
					Fragment.modifieds.put(fragment.getId(), fragment);
					Fragment.all.remove(fragment.getId());
				}
				else {
					Fragment prevFragment = Fragment.all.get(prevFragments.get(mappedSID));
					if(prevFragment == null) {
						// Reports when the id from prevFragments has no entry in Fragment.all,
						// printing the entry from Fragment.prev and both nodes.
						System.err.println("Error in building fragment: no prev fragment " + node.getClass().getSimpleName());
						System.err.println(Fragment.prev.get(prevFragments.get(mappedSID)).toString());
						System.err.println(node.toString());
						System.err.println(mappedNode.toString());
					}
					
					fragment.setBuckets(new HashSet<>(prevFragment.getBuckets()));
					fragment.setClones(new HashSet<>(prevFragment.getClones()));
					Fragment.unchangeds.put(fragment.getId(), fragment);
					Fragment.all.remove(fragment.getId());
				}
			}
			else Fragment.addeds.put(fragment.getId(), fragment);
			
			// The new fragment joins the parent's fragment set; merged fragments below are not
			// added there.
			if(!stackChildrenFragments.isEmpty()) {
				HashSet<Fragment> temp = stackChildrenFragments.pop();
				temp.add(fragment);
				stackChildrenFragments.push(temp);
			}
			fragments.add(fragment.getId());
		}
		
		// For blocks of at least minFragmentSize nodes, create fragments from runs of
		// consecutive children shorter than mergeWindowSize + 1.
		// -----------------------------------------
		else if(Fragment.mergeWindowSize > 1 && nType == ASTNode.BLOCK && lastNode - currentNode + 1 >= Main.minFragmentSize) {
			
			// The children list and PROPERTY_VECTORS both take a child only when its vector is
			// non-empty, so the same index picks the same child in both.
			@SuppressWarnings("unchecked")
			ArrayList<ASTNode> childrenNodes = (ArrayList<ASTNode>)node.getProperty(PROPERTY_CHILDREN);
			int[] childrenRootGrams = new int[childrenNodes.size()]; // gram type of each child, or -1
			for(int i=0; i < childrenNodes.size(); i++) {
				ASTNode childNode = childrenNodes.get(i);
				int type = indexer[childNode.getNodeType()];
				// An expression statement takes the category of its expression, so a call
				// statement counts as 7 rather than being dropped.
				if(childNode.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
					ExpressionStatement exprNode = (ExpressionStatement)childNode;
					type = indexer[exprNode.getExpression().getNodeType()];
					
				}
				if(type <= 11)
					childrenRootGrams[i] = type;
				else
					childrenRootGrams[i] = -1;
			}
			
			
			// Windows cover 2 to mergeWindowSize adjacent children. With 4 children and
			// mergeWindowSize 3 they are (0,1), (0,2), (1,2), (1,3) and (2,3).
			for(int start=0; start<childrenNodes.size()-1; start++) {
				for(int end=start+1; end<childrenNodes.size() && end < start+Fragment.mergeWindowSize; end++) {
					int numNodes = 0;
					for(int j=start; j<=end; j++) {
						ASTNode child = childrenNodes.get(j);
						// Each child stored its subtree count when it was left, so the window size
						// is the sum of those counts.
						numNodes += (int)child.getProperty(PROPERTY_NUM_NODES);
					}
					if(numNodes >= Main.minFragmentSize) {
						Fragment mergeFragment = new Fragment();
						mergeFragment.setSourceFile(sourceFile);
						mergeFragment.setStartChar(childrenNodes.get(start).getStartPosition());
						// The length runs from the first child's start to the end of the last
						// child, including any text between children.
						mergeFragment.setLength(childrenNodes.get(end).getStartPosition() - mergeFragment.getStartChar() 
								+ childrenNodes.get(end).getLength());
						
						// Line properties of the fragment
						// ---------------------------------
						mergeFragment.setStartLine(binSearch(mergeFragment.getStartChar(), lines));
						mergeFragment.setEndLine(binSearch(mergeFragment.getStartChar() + mergeFragment.getLength() - 1, lines));
						// ---------------------------------
						
						mergeFragment.setType((byte)6);
						
						// Merge children vectors
						// ---------------------------------
						HashMap<Integer, Integer> mergeVector = new HashMap<Integer, Integer>();
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<Integer, Integer>> vectors = (ArrayList<HashMap<Integer, Integer>>)node.getProperty(PROPERTY_VECTORS);
						// Copied for the same reason as the children's sum above: the child
						// vectors stay unchanged.
						mergeVector.putAll(new HashMap<Integer, Integer>(vectors.get(start)));
						for(int l=start+1; l<=end; l++) {
							HashMap<Integer, Integer> childVector = vectors.get(l);
							for(int index : childVector.keySet()) {
								if(mergeVector.containsKey(index))
									mergeVector.put(index, mergeVector.get(index) + childVector.get(index));
								else
									mergeVector.put(index, childVector.get(index));
							}
						}
						
						// Add/update frequency of node types sequences
						// -----------------------------------------
						ArrayList<Integer> childrenGrams = new ArrayList<Integer>(); 
						// The test drops the -1 markers, so categories above 11 break no run;
						// neighbours on each side of them join into one gram.
						for(int i=start; i<=end; i++)
							if(childrenRootGrams[i] > 0)
								childrenGrams.add(childrenRootGrams[i]);
						
						for(int i=0; i<childrenGrams.size()-1; i++) {
							int gram = childrenGrams.get(i);
							for(int j=2; j<=Fragment.maxSizeOfGram && i+j-1 < childrenGrams.size(); j++) { // j represents size of gram
								gram = (gram<<4) + childrenGrams.get(i+j-1);
								int index;
								if(Fragment.gram2Index.containsKey(gram))
									index = Fragment.gram2Index.get(gram);
								else {
									index = Fragment.gram2Index.size();
									Fragment.gram2Index.put(gram, index);
									Fragment.index2Gram.put(index, gram);
								}
								if(mergeVector.containsKey(index))
									mergeVector.put(index, mergeVector.get(index) + 1);
								else
									mergeVector.put(index, 1);
							}
						}
						
						mergeFragment.setGramVector(mergeVector);
						mergeFragment.setVectorLength();
						// Merged fragments are always filed as added, whatever the node mapping
						// says about the block.
						fragments.add(mergeFragment.getId());
						Fragment.addeds.put(mergeFragment.getId(), mergeFragment);
					}
				}
			}
		}
		
		// Add this node to its parent's children
		// -----------------------------------------
		if(!stackChildrenVectors.isEmpty()) {
			// A child with an empty vector is left out of both the vector list and the children
			// list, keeping the two aligned.
			if(!vector.isEmpty()) {
				ArrayList<HashMap<Integer, Integer>> parentVectors = stackChildrenVectors.pop();
				parentVectors.add(vector);
				stackChildrenVectors.push(parentVectors);

				@SuppressWarnings("unchecked")
				ArrayList<ASTNode> childrenNodes = (ArrayList<ASTNode>)node.getParent().getProperty(PROPERTY_CHILDREN);
				childrenNodes.add(node);
				node.getParent().setProperty(PROPERTY_CHILDREN, childrenNodes);
			}
			if(!myRootVGrams.isEmpty()) {
				ArrayList<HashMap<Integer, Integer>> parentGrams = stackChildrenRootVGrams.pop();
				parentGrams.add(myRootVGrams);
				stackChildrenRootVGrams.push(parentGrams);
			}
			// Category nodes add their own digit to the parent's sequence. Blocks, expression
			// statements and parenthesized expressions instead splice in their children's digits,
			// which is why they skipped counting their own sibling grams: the parent counts them.
			if(indexer[nType] <= 11) {
				ArrayList<Byte> sequence = stackChildrenHSequences.pop();
				sequence.add(indexer[nType]);
				stackChildrenHSequences.push(sequence);
			}
			else if(nType == ASTNode.EXPRESSION_STATEMENT || nType == ASTNode.BLOCK 
					|| nType == ASTNode.PARENTHESIZED_EXPRESSION)  {
				ArrayList<Byte> sequence = stackChildrenHSequences.pop();
				sequence.addAll(childrenHSequence);
				stackChildrenHSequences.push(sequence);
			}
		}
	} //end of buildFragment
	
	
	/**
	 * Finds, by binary search, the index of the last element of the sorted list al
	 * that is not greater than x, i.e. the line holding character offset x.
	 * 
	 * @param x
	 * @param al 
	 * @return Gives line number of the character x (starts from zero).
	 */
	private int binSearch(int x, ArrayList<Integer> al) {
		if(al.size() <= 1) return al.size()-1;
		int low = 0, high = al.size()-1, mid;
		while(low < high) {
			mid = (low + high)/2;
			if(al.get(mid) < x) 		// x is greater than mid'th element
				low = mid + 1;
			else {
				if(al.get(mid) <= x) return mid;
				else high = mid - 1;
			}
		}
		return al.get(low) > x ? low - 1 : low;
	}
	
	// Counts the 4-bit node-type digits in the lower 24 bits of the gram
	private byte getSizeOfGram(int gram) {
		byte i = 0;
		// E.g. (1<<24)+0x47 masks to 0x47, which divides to zero after two steps, giving size 2.
		for(int temp = gram & 0xffffff; temp != 0; temp = temp / 16)
			i++;
		
		return i;
	}
    
}
