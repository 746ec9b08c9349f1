package DorlaTro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * CloneSync class
 * 
 * Do inconsistency synchronization
 */

public class CloneSync {
	public static void main(String[] args) {
		String dataDir = ".";
		String projectName = "eu.geclipse";
		String inconsistenciesDir = dataDir + File.separator + projectName + "_30_locations" + File.separator + "inconsistencies";
		
		// Get fix revisions
		ArrayList<Integer> fixRevs = getFixRevisions(dataDir + File.separator + projectName + "_fix_bug_revisions.txt");
				
		// Retrieve revisions having clone instances
		ArrayList<Integer> cloneRevs = getCloneRevisions(inconsistenciesDir);
		
		// CloneRevs should be ones that have clone instances and fix changes
		if (fixRevs != null)
			cloneRevs.retainAll(fixRevs);  
		// Revisions are visited in ascending order; when there is no fix file, all clone revisions
		// are kept.
		Collections.sort(cloneRevs);
		
		System.out.println(projectName);
		
		// Traverse 
		for (int rev : cloneRevs) {
			System.out.println("\t" + rev);
			File dir = new File(inconsistenciesDir+File.separator+rev);
			File[] files = dir.listFiles();
			Arrays.sort(files);
			// the reversed name of each synced pair, so its mirrored folder "b_a" is skipped
			HashSet<String> dupPairs = new HashSet<String>();
			for (File f : files) {
				if (dupPairs.contains(f.getName()))
					continue;
				System.out.println("\t\t" + f.getName());
				// Folder names have the form "id1_id2"; each side holds old (M) and new (N) code
				// in id_old.java and id_new.java.
				String [] pair = f.getName().split("_");
				dupPairs.add(pair[1] + "_" + pair[0]);
				// Read M, N from file
				String contentStr = getFileContent(new File(f.getAbsolutePath()+File.separator + pair[0] + "_old.java"))[1];
				// createAST may return null; such a pair is skipped, as the windows skip it.
				ASTNode ast1M = ASTNodeWrapper.createAST(contentStr);
				
				contentStr = getFileContent(new File(f.getAbsolutePath()+File.separator + pair[0] + "_new.java"))[1];
				ASTNode ast1N = ASTNodeWrapper.createAST(contentStr);
				
				contentStr = getFileContent(new File(f.getAbsolutePath()+File.separator + pair[1] + "_old.java"))[1];
				ASTNode ast2M = ASTNodeWrapper.createAST(contentStr);
				
				contentStr = getFileContent(new File(f.getAbsolutePath()+File.separator + pair[1] + "_new.java"))[1];
				ASTNode ast2N = ASTNodeWrapper.createAST(contentStr);
				if (ast1M == null || ast1N == null || ast2M == null || ast2N == null)
					continue;

				// Map and synchronize
				CloneMapper cloneMapper = new CloneMapper(ast1M, ast2M, ast1N, ast2N);
				
				cloneMapper.mapNaming();
				
				cloneMapper.synchronize();
				
				// The synchronized result is written to "<pair>.java" inside the pair folder,
				// replacing any earlier output.
				String sync = ASTNodeWrapper.getContent(cloneMapper.astSync12);
				
				// Write the sync result
				PrintStream out;
				try {
					out = new PrintStream(new FileOutputStream(f.getAbsolutePath() + File.separator + f.getName() + ".java"));
					out.print(sync);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	public static ArrayList<Integer> getCloneRevisions(String path) {
		ArrayList<Integer> revs = new ArrayList<Integer>();
		
		File dir = new File(path);
		for (File sub : dir.listFiles()) {
			// Only subfolders whose names start with a digit count; a name like "12a" passes this
			// test and then throws in parseInt.
			if (sub.isDirectory() && Character.isDigit(sub.getName().charAt(0))) {
				revs.add(Integer.parseInt(sub.getName()));
			}
		}		
		return revs;
	}
	
	public static String[] getFileContent(File f) {
		// Index 0 holds the three header lines, index 1 the body after one skipped separator line;
		// both are "" if reading fails.
		String [] contents = new String[2];  //0: header  1: content
		contents[0] = "";
		contents[1] = "";
		StringBuffer strBuf = new StringBuffer();
		String line;
		try {
			// Read info and ASTString data from the reportFile
			BufferedReader in = new BufferedReader(new FileReader(f));
			line = "";
			// Read header info (first 3 lines)
			for (int i=0; i<3; i++) {
				line = in.readLine();
				strBuf.append(line + "\n");
			}
			// Read and skip next 1 line
			in.readLine();
			contents[0] = strBuf.toString();
			strBuf = new StringBuffer();
			
			while ((line = in.readLine()) != null) {
				strBuf.append(line + "\n");
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		contents[1] = strBuf.toString();
		return contents;
	}

	public static ArrayList<Integer> getFixRevisions(String fixRevsFile) {
		ArrayList<Integer> revs = new ArrayList<Integer>();
		Scanner s = null;
		try {
			s = new Scanner(new File(fixRevsFile));
			// Reading stops at the first token that is not an integer, and later numbers are
			// ignored.
			while (s.hasNextInt())
				revs.add(s.nextInt());
			s.close();
		} catch (FileNotFoundException e) {
			// No fix revisions file
			return null;
		}
		return revs;
	}
}
