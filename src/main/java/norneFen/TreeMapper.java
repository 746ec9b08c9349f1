package norneFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Maps the nodes of m's AST to nodes of n's AST and records on every node of both:
 * "rMap", the counterpart node in the other AST or null (one to one, same node type, both ways),
 * and "rMS", its status: 0 mapped and unchanged with everything below it, 1 mapped with its label
 * unchanged and something below changed, 3 mapped with its label changed, 4 not mapped (deleted in
 * m, inserted in n), 5 mapped but moved, 6 both 3 and 5.
 */
public class TreeMapper {
	public static final String propertyMap = "rMap";
	public static final String propertyStatus = "rMS";

	private MapSourceFile m;
	private MapSourceFile n;
	// unchanged line of m to its line in n, block comment lines left out
	private HashMap<Integer, Integer> anchors = new HashMap<Integer, Integer>();
	private HashMap<ASTNode, String> texts = new HashMap<ASTNode, String>();
	private HashMap<ASTNode, HashMap<String, Integer>> labels = new HashMap<ASTNode, HashMap<String, Integer>>();
	private HashMap<ASTNode, String> shapes = new HashMap<ASTNode, String>();
	private HashMap<ASTNode, Integer> statuses = new HashMap<ASTNode, Integer>();

	public TreeMapper(MapSourceFile m, MapSourceFile n) {
		this.m = m;
		this.n = n;
	}

	public void map() {
		for (ASTNode node : m.getTree().keySet())
			node.setProperty(propertyMap, null);
		for (ASTNode node : n.getTree().keySet())
			node.setProperty(propertyMap, null);
		ArrayList<Integer> linesM = m.getUnchangedLines(), linesN = n.getUnchangedLines();
		for (int i = 0; i < Math.min(linesM.size(), linesN.size()); i++)
			if (!m.isBlockCommentLine(linesM.get(i)) && !n.isBlockCommentLine(linesN.get(i)))
				anchors.put(linesM.get(i), linesN.get(i));

		mapPair(m.getAst(), n.getAst());

		for (ASTNode node : m.getTree().keySet())
			node.setProperty(propertyStatus, status(node));
		for (ASTNode node : n.getTree().keySet())
			if (node.getProperty(propertyMap) == null)
				node.setProperty(propertyStatus, 4);
	}

	private void mapPair(ASTNode a, ASTNode b) {
		a.setProperty(propertyMap, b);
		b.setProperty(propertyMap, a);
		ArrayList<ASTNode> ca = m.getTree().get(a), cb = n.getTree().get(b);
		// align the children by the best sum of weights, in order
		double[][] best = new double[ca.size() + 1][cb.size() + 1];
		for (int i = ca.size() - 1; i >= 0; i--)
			for (int j = cb.size() - 1; j >= 0; j--) {
				double w = weight(ca.get(i), cb.get(j));
				best[i][j] = Math.max(Math.max(best[i + 1][j], best[i][j + 1]), w > 0 ? w + best[i + 1][j + 1] : 0);
			}
		ArrayList<ASTNode> pairs = new ArrayList<ASTNode>();
		for (int i = 0, j = 0; i < ca.size() && j < cb.size();) {
			double w = weight(ca.get(i), cb.get(j));
			if (w > 0 && best[i][j] == w + best[i + 1][j + 1]) {
				pairs.add(ca.get(i++));
				pairs.add(cb.get(j++));
			} else if (best[i][j] == best[i + 1][j])
				i++;
			else
				j++;
		}
		// children left over on both sides with the same type and text: moved
		for (ASTNode x : ca)
			if (!pairs.contains(x))
				for (ASTNode y : cb)
					if (!pairs.contains(y) && x.getNodeType() == y.getNodeType() && text(x).equals(text(y))) {
						pairs.add(x);
						pairs.add(y);
						break;
					}
		for (int k = 0; k < pairs.size(); k += 2)
			mapPair(pairs.get(k), pairs.get(k + 1));
	}

	/**
	 * How well x and y fit as counterparts: 4 the same text, 3 the same type starting on lines
	 * that the line diff matched, 1 to 2 the same type and alike (a leaf, half of the labels in
	 * them shared, or the same shape of node types), 0 no counterparts.
	 */
	private double weight(ASTNode x, ASTNode y) {
		if (x.getNodeType() != y.getNodeType())
			return 0;
		if (text(x).equals(text(y)))
			return 4;
		Integer line = anchors.get(m.getAst().getLineNumber(x.getStartPosition()));
		if (line != null && line == n.getAst().getLineNumber(y.getStartPosition()))
			return 3;
		if (m.getTree().get(x).isEmpty() && n.getTree().get(y).isEmpty())
			return 1;
		double similarity = similarity(x, y);
		return similarity >= 0.5 ? 1 + similarity : shape(x, m).equals(shape(y, n)) ? 1 : 0;
	}

	private String text(ASTNode node) {
		String text = texts.get(node);
		if (text == null) {
			text = node.toString();
			texts.put(node, text);
		}
		return text;
	}

	// the share of the labels of the two subtrees that both hold
	private double similarity(ASTNode x, ASTNode y) {
		HashMap<String, Integer> lx = labels(x, m), ly = labels(y, n);
		int shared = 0, total = 0;
		for (String key : lx.keySet())
			if (ly.containsKey(key))
				shared += Math.min(lx.get(key), ly.get(key));
		for (int count : lx.values())
			total += count;
		for (int count : ly.values())
			total += count;
		return total == 0 ? 0 : 2.0 * shared / total;
	}

	private HashMap<String, Integer> labels(ASTNode node, MapSourceFile file) {
		HashMap<String, Integer> result = labels.get(node);
		if (result == null) {
			result = new HashMap<String, Integer>();
			if (!label(node).isEmpty())
				result.put(node.getNodeType() + ":" + label(node), 1);
			for (ASTNode child : file.getTree().get(node))
				for (Map.Entry<String, Integer> entry : labels(child, file).entrySet())
					result.merge(entry.getKey(), entry.getValue(), Integer::sum);
			labels.put(node, result);
		}
		return result;
	}

	// the node types of the subtree, nested as they stand
	private String shape(ASTNode node, MapSourceFile file) {
		String shape = shapes.get(node);
		if (shape == null) {
			StringBuilder sb = new StringBuilder().append(node.getNodeType()).append('(');
			for (ASTNode child : file.getTree().get(node))
				sb.append(shape(child, file)).append(' ');
			shapes.put(node, shape = sb.append(')').toString());
		}
		return shape;
	}

	/**
	 * The node's own label: identifier, literal, operator, modifier keyword or primitive type.
	 */
	private static String label(ASTNode node) {
		switch (node.getNodeType()) {
		case ASTNode.SIMPLE_NAME:
			return ((SimpleName) node).getIdentifier();
		case ASTNode.NUMBER_LITERAL:
			return ((NumberLiteral) node).getToken();
		case ASTNode.STRING_LITERAL:
			return ((StringLiteral) node).getEscapedValue();
		case ASTNode.CHARACTER_LITERAL:
			return ((CharacterLiteral) node).getEscapedValue();
		case ASTNode.BOOLEAN_LITERAL:
			return "" + ((BooleanLiteral) node).booleanValue();
		case ASTNode.INFIX_EXPRESSION:
			return ((InfixExpression) node).getOperator().toString();
		case ASTNode.PREFIX_EXPRESSION:
			return ((PrefixExpression) node).getOperator().toString();
		case ASTNode.POSTFIX_EXPRESSION:
			return ((PostfixExpression) node).getOperator().toString();
		case ASTNode.ASSIGNMENT:
			return ((Assignment) node).getOperator().toString();
		case ASTNode.MODIFIER:
			return ((Modifier) node).getKeyword().toString();
		case ASTNode.PRIMITIVE_TYPE:
			return ((PrimitiveType) node).getPrimitiveTypeCode().toString();
		default:
			return "";
		}
	}

	// the status of a node of m, also set on its counterpart
	private int status(ASTNode a) {
		Integer status = statuses.get(a);
		if (status != null)
			return status;
		ASTNode b = (ASTNode) a.getProperty(propertyMap);
		if (b == null)
			status = 4;
		else {
			boolean below = false;
			for (ASTNode child : m.getTree().get(a))
				below |= status(child) != 0;
			for (ASTNode child : n.getTree().get(b))
				below |= child.getProperty(propertyMap) == null || status((ASTNode) child.getProperty(propertyMap)) != 0;
			boolean relabeled = !label(a).equals(label(b));
			boolean moved = isMoved(a, b);
			status = moved ? (relabeled ? 6 : 5) : relabeled ? 3 : below ? 1 : 0;
			b.setProperty(propertyStatus, status);
		}
		statuses.put(a, status);
		return status;
	}

	/**
	 * Moved: the nearest ancestors that are no block, expression statement or parenthesized
	 * expression are not counterparts, or the node's order among their mapped nodes changed.
	 */
	private boolean isMoved(ASTNode a, ASTNode b) {
		ASTNode pa = keptParent(a), pb = keptParent(b);
		if (pa == null || pb == null)
			return pa != pb;
		if (pa.getProperty(propertyMap) != pb)
			return true;
		return mappedBelow(pa, m, new ArrayList<ASTNode>()).indexOf(a)
				!= mappedBelow(pb, n, new ArrayList<ASTNode>()).indexOf(b);
	}

	private static boolean isSkipped(ASTNode node) {
		return node.getNodeType() == ASTNode.BLOCK || node.getNodeType() == ASTNode.EXPRESSION_STATEMENT
				|| node.getNodeType() == ASTNode.PARENTHESIZED_EXPRESSION;
	}

	private static ASTNode keptParent(ASTNode node) {
		ASTNode parent = node.getParent();
		while (parent != null && isSkipped(parent))
			parent = parent.getParent();
		return parent;
	}

	// the mapped nodes whose kept parent is node, in visit order
	private ArrayList<ASTNode> mappedBelow(ASTNode node, MapSourceFile file, ArrayList<ASTNode> result) {
		for (ASTNode child : file.getTree().get(node)) {
			if (child.getProperty(propertyMap) != null)
				result.add(child);
			if (isSkipped(child))
				mappedBelow(child, file, result);
		}
		return result;
	}
}
