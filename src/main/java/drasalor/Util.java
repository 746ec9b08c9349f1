/*
 * Static helpers for text, line counting and AST lookups. isCrossMethod first runs ASTPathVisitor
 * to find the methods whose line ranges contain the fragment's start and end lines. When these
 * differ, it runs ASTLeafVisitor on each body to find the lines of its first and last leaf nodes.
 * The two countLOC variants total lines from a local tree or a Subversion revision.
 */
package drasalor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

public class Util 
{
	public static String replaceAll(String source, char target, char replacement)
	{
		// Copies the string one character at a time, swapping every match.
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < source.length(); i++)
			if (source.charAt(i) == target)
				buf.append(replacement);
			else
				buf.append(source.charAt(i));
		
		return buf.toString();
	}
	
	public static String getFileContent(File file)
	{
		StringBuffer strBuf = new StringBuffer();
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(file));

			String line = "";
			// readLine strips line terminators and one "\n" is added after every line, last
			// included, so "\r\n" endings become "\n"; after an IOException the text read so far
			// is returned.
			while ((line = in.readLine()) != null)
				strBuf.append(line + "\n");
			
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return strBuf.toString();
	}
	
	public static ASTNode getClosestMethodNode(ASTNode node)
	{
		ASTNode temp = node;
		// Returns the node itself when it is a method declaration, else the nearest enclosing one,
		// or null when there is none.
		while (temp != null && temp.getNodeType() != ASTNode.METHOD_DECLARATION)
			temp = temp.getParent();
		return temp;
	}
	
	/*
	 * Check whether a fragment crosses methods.
	 */
	public static boolean isCrossMethod(CompilationUnit root, int start, int end)
	{
		ASTPathVisitor visitor = new ASTPathVisitor(root, start, end);
		root.accept(visitor);
		
		// When both lines fall in the same method, or both in none, the fragment never counts as
		// crossing.
		if (visitor.startMethod != visitor.endMethod)
		{
			if (visitor.startMethod != null && visitor.startMethod.getBody() != null)
			{
				// check whether start method contains more lines of source code than expected	
				ASTLeafVisitor leafVisitor = new ASTLeafVisitor(root);
				visitor.startMethod.getBody().accept(leafVisitor);
				
				if (leafVisitor.start < start)
					return true;
			}
				
			if (visitor.endMethod != null && visitor.endMethod.getBody() != null)
			{
				// check whether end method contains more lines of source code than expected	
				ASTLeafVisitor leafVisitor = new ASTLeafVisitor(root);
				visitor.endMethod.getBody().accept(leafVisitor);
				
				// Likewise, a last leaf below the fragment's end line means the end method is only
				// partly covered.
				if (leafVisitor.end > end)
					return true;
			}
		}
			
		return false;
	}
	
	/*
	 * Count the number of lines of code.
	 */
	public static int countLOC(File file, String extension)
	{
		int numOfLines = 0;
		
		if (file.isDirectory())
		{
			// Recurses into every entry and counts every line of a matching file, blank and
			// comment lines included; the extension is given without its dot.
			for (File sub : file.listFiles())
				numOfLines += countLOC(sub, extension);
		}
		else if (file.getName().endsWith("." + extension))
		{
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(file));

				while (in.readLine() != null)
					numOfLines++;
				
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return numOfLines;
	}
	
	/*
	 * Count the number of lines of code.
	 */
	public static int[] countLOC(SVNRepository repository, String path, long revision)
    {
		// Exceptions are printed and swallowed, so the counts gathered before a failure are still
		// returned.
		int[] count =  new int[2]; // count[0]: number of files
								   // count[1]: number of lines
    	try
    	{
    		Collection entries = repository.getDir(path, revision, null, (Collection) null);
    		Iterator iterator = entries.iterator();
    		while (iterator.hasNext()) 
    		{
    			SVNDirEntry entry = (SVNDirEntry) iterator.next();
    			if (entry.getKind() == SVNNodeKind.DIR)
    			{
    				int[] sub = countLOC(repository, path.equals("") ? entry.getName() : path + "/" + entry.getName(), revision);
    				count[0] += sub[0];
    				count[1] += sub[1];
    			}
    			else if (entry.getName().endsWith(".java"))
    			{
    				count[0]++;
    				
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
            		repository.getFile((path.equals("") ? "" : path + "/") + entry.getName(), revision, null, out);
            		String content = out.toString();
            		
            		// count the number of lines
            		int index = -1;
            		// Counts newline characters, so a last line with no trailing newline is not
            		// counted: "a\nb" adds 1.
            		while ((index = content.indexOf((int) '\n', index + 1)) > -1)
            			count[1]++;
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return count;
    }
	
	/*
	 * Visitor class used to check whether a fragment crosses methods  
	 */
	private static class ASTPathVisitor extends ASTVisitor
	{
		private CompilationUnit root;
		private int start; // start line
		private int end; // end line
		
		/**
		 * When several methods cover the line, the one visited last is kept.
		 */
		public MethodDeclaration startMethod = null; // the method which the fragment starts with  
		public MethodDeclaration endMethod = null; // the method which the fragment ends with
		
		public ASTPathVisitor(CompilationUnit root, int start, int end)
		{
			this.root = root;
			this.start = start;
			this.end = end;
		}
		
		/**
		 * Once both methods are found, further type declarations are not entered, which ends the
		 * search early.
		 */
		public boolean visit(TypeDeclaration node)
		{
			// not visit child if the result is found
			if (startMethod != null && endMethod != null)
				return false;
			
			return true;
		}
		
		public boolean visit(MethodDeclaration node)
		{
			// do not visit child if the result is found
			if (startMethod != null && endMethod != null)
				return false;
			
			// The local start and end shadow the fields, which is why the fields are read through
			// this.
			int start = this.root.getLineNumber(node.getStartPosition());
			int end = this.root.getLineNumber(node.getStartPosition() + node.getLength() - 1);
			if (start <= this.start && end >= this.start)
				startMethod = node;
			
			if (start <= this.end && end >= this.end)
				endMethod = node;
			
			// Children are never entered, so methods inside anonymous or local classes within a
			// method body are not examined.
			return false;
		}
	}
	
	/*
	 * Visitor class used to check whether the method has more lines of code than expected. 
	 */
	private static class ASTLeafVisitor extends ASTVisitor
	{
		private CompilationUnit root;
		
		public int start = -1;
		public int end;	
		
		/**
		 * One entry per open node, holding how many children it has shown so far; preVisit adds
		 * one to the parent's entry before pushing the child's own zero.
		 */
		private Stack<Integer> numOfChildren = new Stack<Integer>();
		
		public ASTLeafVisitor(CompilationUnit root)
		{
			this.root = root;
		}
		
		public void preVisit(ASTNode node)
		{
			if (!numOfChildren.isEmpty())
			{
				int childCount = numOfChildren.pop();
				numOfChildren.push(childCount + 1);
			}
			numOfChildren.push(0);
		}
		
		public void postVisit(ASTNode node)
		{
			int childCount = numOfChildren.pop();
			// A node with no children is a leaf; since visiting follows source order, start keeps
			// the first leaf's line and end ends on the last leaf's starting line.
			if (childCount == 0)
			{
				this.end = this.root.getLineNumber(node.getStartPosition());
				if (start == -1)
					this.start = this.end;
			}
		}
	}
}
