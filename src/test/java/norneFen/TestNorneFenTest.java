/*
 * Checks the tree mapping of two versions of one small method: N renames total to sum, replaces
 * log(a) with check(a, 3) and swaps the declarations of p and q. A helper runs the same steps as
 * the program's main, the line diff first and the tree mapping after it. The tests then read the
 * rMS status and the rMap partner that each mapped node carries as AST properties.
 */
package norneFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.junit.Test;

import DorlaTro.ScriptGen;
import support.Work;

public class TestNorneFenTest {
	static final String M = "class A {\n  int f(int a) {\n    int total = a;\n    total += 2;\n    log(a);\n"
			+ "    int p = 1;\n    int q = 2;\n    return total;\n  }\n}\n";
	static final String N = "class A {\n  int f(int a) {\n    int sum = a;\n    sum += 2;\n    check(a, 3);\n"
			+ "    int q = 2;\n    int p = 1;\n    return sum;\n  }\n}\n";

	// maps the two texts as TestNorneFen does
	static MapSourceFile[] map(String m, String n) {
		MapSourceFile fileM = new MapSourceFile(m), fileN = new MapSourceFile(n);
		fileM.buildBlockCommentLines();
		fileN.buildBlockCommentLines();
		// The diff's first list goes to M and the second to N, matching the order in which the two
		// files were given to LineDiff.
		ArrayList<ArrayList<Integer>> diff = new LineDiff(fileM, fileN).doDiff();
		fileM.setUnchangedLines(diff.get(0));
		fileN.setUnchangedLines(diff.get(1));
		new TreeMapper(fileM, fileN).map();
		return new MapSourceFile[] {fileM, fileN};
	}

	// the first node of the type whose text starts with the prefix
	static ASTNode find(ASTNode root, int type, String prefix) {
		// A one-element array, since the anonymous visitor can only capture an effectively final
		// local; the null check keeps the first match of the preorder walk.
		ASTNode[] found = new ASTNode[1];
		root.accept(new ASTVisitor() {
			public void preVisit(ASTNode node) {
				if (found[0] == null && node.getNodeType() == type && node.toString().startsWith(prefix))
					found[0] = node;
			}
		});
		return found[0];
	}

	static int status(ASTNode node) {
		// Unboxing throws a NullPointerException for a node that never got a status.
		return (Integer) node.getProperty("rMS");
	}

	@Test
	public void mainMapsTheInputFiles() throws Exception {
		// Paths are relative to the working folder, and the test passes as long as main runs
		// without throwing.
		Work.write("input/M.java", M);
		Work.write("input/N.java", N);
		TestNorneFen.main(new String[0]);
	}

	@Test
	public void statusesOfRenameInsertDeleteAndSwap() {
		MapSourceFile[] files = map(M, N);
		ASTNode m = files[0].getAst(), n = files[1].getAst();
		ASTNode total = find(m, ASTNode.SIMPLE_NAME, "total"), sum = find(n, ASTNode.SIMPLE_NAME, "sum");
		assertSame(sum, total.getProperty("rMap"));
		assertSame(total, sum.getProperty("rMap"));
		// Expected statuses: 3 for renamed names, 4 for the deleted and inserted statements, 5 for
		// the swapped ones, 1 for the enclosing method and the root, and 0 for the unchanged
		// parameter.
		assertEquals(3, status(total));
		assertEquals(3, status(sum));
		assertEquals(4, status(find(m, ASTNode.EXPRESSION_STATEMENT, "log")));
		assertEquals(4, status(find(n, ASTNode.EXPRESSION_STATEMENT, "check")));
		assertEquals(5, status(find(m, ASTNode.VARIABLE_DECLARATION_STATEMENT, "int p")));
		assertEquals(5, status(find(n, ASTNode.VARIABLE_DECLARATION_STATEMENT, "int q")));
		assertEquals(1, status(find(m, ASTNode.METHOD_DECLARATION, "int f")));
		assertEquals(1, status(m));
		ASTNode param = find(m, ASTNode.SINGLE_VARIABLE_DECLARATION, "int a");
		assertEquals(0, status(param));
		assertSame(find(n, ASTNode.SINGLE_VARIABLE_DECLARATION, "int a"), param.getProperty("rMap"));

		// changed in M: the three renamed names and the two swapped statements
		ScriptGen counter = new ScriptGen(m, n);
		assertEquals(5, counter.count1(m));
		// inserted in N: check(a, 3) with its three leaves
		assertEquals(4, counter.count2(n));
	}

	@Test
	public void anIdenticalCopyIsUnchangedEverywhere() {
		MapSourceFile[] files = map(M, M);
		for (ASTNode node : files[0].getTree().keySet()) {
			assertEquals(node.toString(), 0, status(node));
			assertEquals(node.toString(), 0, status((ASTNode) node.getProperty("rMap")));
		}
		assertNull(files[1].getAst().getParent());
	}
}
