/*
 * Parses four code versions (1M, 1N, 2M and 2N) into ASTs and hands them to a CloneMapper. The
 * mapper maps names and then synchronizes. The synchronized tree astSync12 is printed and written
 * to sync.java.
 */
package DorlaTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.jdt.core.dom.ASTNode;

public class TestCloneSync {
	public static void main(String[] args){
		// Only element 1 of getFileContent's result is parsed here.
		ASTNode ast1M = ASTNodeWrapper.createAST(CloneSync.getFileContent(new File("1M.java"))[1]);
		System.out.println(ast1M);
		
		ASTNode ast1N = ASTNodeWrapper.createAST(CloneSync.getFileContent(new File("1N.java"))[1]);
		ASTNode ast2M = ASTNodeWrapper.createAST(CloneSync.getFileContent(new File("2M.java"))[1]);
		ASTNode ast2N = ASTNodeWrapper.createAST(CloneSync.getFileContent(new File("2N.java"))[1]);
		
		CloneMapper cloneMapper = new CloneMapper(ast1M, ast2M, ast1N, ast2N);
		// This program calls mapNaming before synchronize.
		cloneMapper.mapNaming();
		cloneMapper.synchronize();
		
		String sync = ASTNodeWrapper.getContent(cloneMapper.astSync12);
		System.out.println(sync);
		
		try {
			 // Writes to the working directory and overwrites any existing sync.java.
			 PrintStream out=new PrintStream(new FileOutputStream("sync.java"));
			 out.print(sync);
			 out.flush();
			 out.close();
		 } catch (IOException e) {
			 e.printStackTrace();
		}
	}
}
