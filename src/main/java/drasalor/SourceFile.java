/*
 * Builds one record per Java source file, holding the integers that a VectorVisitor collects in
 * its fragments list. Each constructor except the copy constructor takes the next value of the
 * shared ID counter, parses the source with the JDT parser, and builds a table of line start
 * offsets. It then runs a VectorVisitor given this object and that table, and copies the visitor's
 * fragments afterwards. The two genAllFiles methods walk a local directory tree or one Subversion
 * revision, create a SourceFile for each .java file, and store it in the static all map keyed by
 * its location.
 */
package drasalor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

import util.FileIO;

public class SourceFile implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by all instances; every constructor except the copy constructor reads and then
	 * increments it, so IDs count up from 1 in creation order.
	 */
	public static int nextID = 1;
	/**
	 * Filled by genAllFiles under fileLocation; a second file with the same location replaces the
	 * first.
	 */
	public static HashMap<String, SourceFile> all = new HashMap<String, SourceFile>();
	public static HashMap<String, SourceFile> prev = new HashMap<String, SourceFile>();

	public int fileID;
	public String fileLocation;
	public long lastModified;
	public long fileSize;
	public int fileCommentLength;
	public ArrayList<Integer> fragments = new ArrayList<Integer>();

	/**
	 * Hashing and equality use fileID alone, so a copy made by the copy constructor is equal to
	 * its source even if other fields later differ.
	 */
	public int hashCode() 
	{
		return this.fileID;
	}
	
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SourceFile other = (SourceFile) obj;
		if (this.fileID != other.fileID)
			return false;
		return true;
	}

	/**
	 * Keeps the same fileID and does not advance nextID; fragments ends up referring to the same
	 * list object as sf's, so a change made through either one shows in both.
	 */
	public SourceFile(SourceFile sf)
	{
		this.fileID = sf.fileID;
		this.fileLocation = sf.fileLocation;
		this.lastModified = sf.lastModified;
		this.fileSize = sf.fileSize;
		this.fileCommentLength = sf.fileCommentLength;
		this.fragments = sf.fragments;
	}
	
	public SourceFile(File file)
	{
		String fileName = file.getAbsolutePath();
		this.fileID = nextID++;
		// The path is cut after the application path and one separator, so "/p/src/A.java" under
		// "/p" becomes "src/A.java"; this needs the file to lie under Main.applicationPath.
		String relativePath = fileName.substring(Main.applicationPath.length() + 1);
		this.fileLocation = relativePath;
		
		String fileContent = FileIO.readStringFromFile(fileName);
		ArrayList<Integer> lines = buildLines(fileContent);
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(fileContent.toCharArray());
		ASTNode ast = parser.createAST(null);
		
		VectorVisitor visitor = new VectorVisitor(this);
		// The line table must be set before accept, because the visitor receives it before walking
		// the tree.
		visitor.setLines(lines);
		ast.accept(visitor);
		
		this.fragments = new ArrayList<Integer>(visitor.fragments);
		
		visitor = null;
	}
	
	/**
	 * Parses the given source text rather than a file; fileLocation and fileSize stay unset here
	 * and are filled in by the caller.
	 */
	public SourceFile(String file, ArrayList<Integer> prevFragments)
	{		
		this.fileID = nextID++;
		
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(file.toCharArray());
		ASTNode ast = parser.createAST(null);
		
		VectorVisitor visitor = new VectorVisitor(this);
		visitor.setLines(buildLines(file));
		visitor.prevFragments = prevFragments;
		ast.accept(visitor);
		
		this.fragments = new ArrayList<Integer>(visitor.fragments);
		
		visitor = null;
	}
	
	/**
	 * Reuses an AST and line table the caller has already built, so nothing is parsed here.
	 */
	public SourceFile(ASTNode ast, ArrayList<Integer> prevFragments, ArrayList<Integer> lines)
	{
		this.fileID = nextID++;
		
		VectorVisitor visitor = new VectorVisitor(this);
		visitor.setLines(lines);
		visitor.prevFragments = prevFragments;
		ast.accept(visitor);
		
		this.fragments = new ArrayList<Integer>(visitor.fragments);
		
		visitor = null;
	}
	
	/**
	 * The ids of the fragments that are AST nodes, in the order that sequence ids count them: the
	 * merged statement windows (type 6) left out.
	 */
	public ArrayList<Integer> sequenceFragments()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id : fragments)
			if (Fragment.all.get(id).getType() != 6)
				ids.add(id);
		return ids;
	}
	
	/*
	 * Returns the start offsets of the lines of the given content
	 */
	public static ArrayList<Integer> buildLines(String fileContent)
	{
		// Starting at -1 makes the first offset 0; each newline found adds the offset just after
		// it, so "ab\ncd" gives [0, 3] and an empty string gives [0].
		ArrayList<Integer> lines = new ArrayList<Integer>();
		int charCount = -1;
		do
		{
			charCount++;
			lines.add(charCount);
			charCount = fileContent.indexOf("\n", charCount);
		}
		while (charCount > -1);
		
		return lines;
	}
	
	// generate all files
	public static void genAllFiles(File file)
    {
    	// Each recursive call catches its own exceptions, so a failure only abandons that file or
    	// directory's subtree and is printed, not rethrown.
    	try
    	{
    		if (file.isFile())
    		{	
        		if (file.getName().endsWith(".java"))
        		{
        			SourceFile sf = new SourceFile(file);
        			
        			// Size comes from the file on disk after parsing, since the constructor does
        			// not set it.
        			sf.fileSize = file.length();
        			all.put(sf.fileLocation, sf);
        		}
        	}
    		else
    		{
    			File[] fileList = file.listFiles();
            	// listFiles returns null when the directory cannot be listed, and then nothing
            	// below it is visited.
            	if (fileList != null && fileList.length > 0)
            		for (File f : fileList)
            			if (f.isDirectory() || f.getName().endsWith(".java"))
            				genAllFiles(f);
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	// generate all files
	public static void genAllFiles(SVNRepository repository, String path, long revision)
    {
    	try
    	{
    		Collection entries = repository.getDir(path, revision, null, (Collection) null);
    		Iterator iterator = entries.iterator();
    		while (iterator.hasNext()) 
    		{
    			SVNDirEntry entry = (SVNDirEntry) iterator.next();
    			
    			// Besides non-Java entries, files named Parser.java and Interpreter.java are
    			// skipped by name in any directory.
    			if (entry.getKind() == SVNNodeKind.FILE && entry.getName().endsWith(".java") &&
    					!entry.getName().equals("Parser.java") && !entry.getName().equals("Interpreter.java"))
    			{
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
    				repository.getFile((path.equals("") ? "" : path + "/") + entry.getName(), revision, null, out);
    				
    				// No earlier fragments are passed, so the visitor gets null for prevFragments.
    				SourceFile sf = new SourceFile(out.toString(), null);
    				sf.fileLocation = (path.equals("") ? "" : path + "/") + entry.getName();
    				sf.fileSize = out.size();
	            		
					all.put(sf.fileLocation, sf);
    			}
    			
				// A separate check, not an else, so directories always recurse with the joined
				// path, which uses no leading slash at the root.
				if (entry.getKind() == SVNNodeKind.DIR)
				{
					genAllFiles(repository, 
						path.equals("") ? entry.getName() : path + "/" + entry.getName(), revision);
				}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
