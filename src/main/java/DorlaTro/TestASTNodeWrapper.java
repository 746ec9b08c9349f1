/*
 * Reads test.java from the working directory, parses it with ASTNodeWrapper.createAST and prints
 * the resulting node.
 */
package DorlaTro;

import drasalor.Util;

import java.io.File;

import org.eclipse.jdt.core.dom.ASTNode;

public class TestASTNodeWrapper {
	public static void main(String[] args) {		
		ASTNode node=ASTNodeWrapper.createAST(Util.getFileContent(new File("test.java")));
		System.out.println(node);
	}
}
