package norneFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;

import drasalor.SourceFile;

/**
 * One version of a Java text for mapping: the text, its compilation unit (parsed as
 * drasalor.SourceFile parses, so that both visit the same nodes), its line starts, the tree of its
 * nodes, the lines inside block comments and the lines that a LineDiff found unchanged.
 */
public class MapSourceFile {
	private String fileContent;
	private CompilationUnit ast;
	private ArrayList<Integer> lines;
	private HashMap<ASTNode, ArrayList<ASTNode>> tree = new HashMap<ASTNode, ArrayList<ASTNode>>();
	private String filePath;
	private HashSet<Integer> blockCommentLines = new HashSet<Integer>();
	private ArrayList<Integer> unchangedLines = new ArrayList<Integer>();

	public MapSourceFile(String content) {
		this.fileContent = content;
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(content.toCharArray());
		this.ast = (CompilationUnit) parser.createAST(null);

		this.lines = SourceFile.buildLines(content);

		// every visited node mapped to its children in visit order, as CloneMapper's TreeVisitor
		// builds it
		ast.accept(new ASTVisitor() {
			public void preVisit(ASTNode node) {
				tree.put(node, new ArrayList<ASTNode>());
				if (node != ast)
					tree.get(node.getParent()).add(node);
			}
		});
	}

	/**
	 * Maps the printed text of the node.
	 */
	public MapSourceFile(ASTNode node) {
		this(node.toString());
	}

	public String getFileContent() {
		return fileContent;
	}

	public CompilationUnit getAst() {
		return ast;
	}

	public ArrayList<Integer> getLines() {
		return lines;
	}

	public HashMap<ASTNode, ArrayList<ASTNode>> getTree() {
		return tree;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Records the lines (1-based) that lie inside block and javadoc comments.
	 */
	public void buildBlockCommentLines() {
		blockCommentLines.clear();
		for (Object o : ast.getCommentList()) {
			Comment comment = (Comment) o;
			if (comment.isLineComment())
				continue;
			int end = ast.getLineNumber(comment.getStartPosition() + comment.getLength() - 1);
			for (int line = ast.getLineNumber(comment.getStartPosition()); line <= end; line++)
				blockCommentLines.add(line);
		}
	}

	public boolean isBlockCommentLine(int line) {
		return blockCommentLines.contains(line);
	}

	public ArrayList<Integer> getUnchangedLines() {
		return unchangedLines;
	}

	public void setUnchangedLines(ArrayList<Integer> unchangedLines) {
		this.unchangedLines = unchangedLines;
	}
}
