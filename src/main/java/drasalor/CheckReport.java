/*
 * Measures what share of source lines lies inside clone fragments. doCheck first calls
 * buildLinesOfFiles, which records each file's line count and the start offset of every line.
 * buildDrasalorLinesOfFiles then turns the character ranges of each Group's fragments into line
 * numbers with binSearch and marks them in a boolean mask per file. countLines adds up the marked
 * lines against all lines. The maps are static and shared, and both mask builders need
 * linesOfFiles to be built first.
 */
package drasalor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jaltaTix.SVNConnector;

public class CheckReport {
	/**
	 * Index 0 holds the file's line count, and index i (from 1) holds the character offset where
	 * line i starts.
	 */
	public static HashMap<SourceFile, ArrayList<Integer>> linesOfFiles = new HashMap<SourceFile, ArrayList<Integer>>();
	public HashSet<Integer> simscanCGs = new HashSet<Integer>();
	public HashSet<Integer> ccfinderCGs = new HashSet<Integer>();
	/**
	 * Masks are indexed by 1-based line number, sized count + 1; slot 0 is never set.
	 */
	public static HashMap<SourceFile, boolean[]> drasalorLinesInFiles = new HashMap<SourceFile, boolean[]>();
	public static HashMap<SourceFile, boolean[]> simscanLinesInFiles = new HashMap<SourceFile, boolean[]>();
	public static HashMap<Integer, boolean[]> ccfinderLinesInFiles = new HashMap<Integer, boolean[]>();

	public void doCheck(){
		// This order is required: mask sizes and binSearch both read linesOfFiles.
		buildLinesOfFiles();
		buildDrasalorLinesOfFiles();
		System.out.println("Coverage:");
		countLines(drasalorLinesInFiles, "Drasalor");
		System.out.println("Number of groups:");
		System.out.println("Drasalor: "+Group.all.size());
	}

	/**
	 * This method is to build, for each source file, the line count (at index 0)
	 * followed by the starting character offset of each line.
	 */
	public void buildLinesOfFiles(){
		// Replaces the shared static map on every call, so files left out of this pass lose their
		// old entry.
		this.linesOfFiles = new HashMap<SourceFile, ArrayList<Integer>>();
		for (SourceFile sf : SourceFile.all.values()){
			// readline
			ArrayList<Integer> lines = new ArrayList<Integer>();
			lines.add(0);
			// The line starts are taken from the file's text (in the repository for a revision) as
			// SourceFile takes them; the empty rest after a final line end is no line. For lines
			// "ab" and "c" they are 0 and 3.
			String text = Main.repository != null ? new SVNConnector(Main.repository).getFile(sf.fileLocation, Main.revision)
					: util.FileIO.readStringFromFile(Main.applicationPath + File.separator + sf.fileLocation);
			lines.addAll(SourceFile.buildLines(text));
			if (lines.size() > 2 && lines.get(lines.size() - 1) == text.length())
				lines.remove(lines.size() - 1);
			// Overwrites the placeholder at index 0 once the count is known.
			lines.set(0, lines.size() - 1);
			this.linesOfFiles.put(sf, lines);
		}
	}

	/**
	 * This method is to build true/false indicating tht line has duplication or no.
	 */
	public void buildDrasalorLinesOfFiles(){
		this.drasalorLinesInFiles = new HashMap<SourceFile, boolean[]>();
		for (Group cg : Group.all.values()){
			if (cg.fragments != null){
				if (!cg.fragments.isEmpty()){
					for (Fragment frag : cg.fragments){

						SourceFile sf = frag.getSourceFile();
						// The mask is created on the first fragment seen in a file and reused
						// after that, so overlapping fragments accumulate marks.
						boolean[] clonedLines = drasalorLinesInFiles.get(sf);
						if (clonedLines == null){
							// Prints the fragment when its file is not registered under its
							// location.
							if(!SourceFile.all.containsKey(sf.fileLocation)) System.out.println(frag);
							clonedLines = new boolean[linesOfFiles.get(sf).get(0) + 1];
							for (int i = 1; i  <= linesOfFiles.get(sf).get(0); i++)
								clonedLines[i] = false;
						}
						ArrayList<Integer> lines = linesOfFiles.get(sf);
						int start = binSearch(frag.getStartChar(), lines);
						// The last character is inclusive: start 4 with length 3 covers offsets 4
						// to 6, and each end is mapped to its line.
						int end = binSearch(frag.getStartChar() + frag.getLength() - 1, lines);
						for (int i = start; i <= end; i++){
							clonedLines[i] = true;
						}
						drasalorLinesInFiles.put(sf, clonedLines);
					}
				}
			}
		}
	}


	/**
	 * Each input line is one clone group, numbered from 1 into simscanCGs, and holds
	 * comma-separated entries that end in a start-end line range.
	 */
	public void buildSimscanLinesOfFiles() throws IOException{
		File file = new File(Main.applicationPath + File.separator + "duplicates_summary.txt");
		String fileName = null;
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line = null;
		int lineID = 0;
		while ((line = in.readLine()) != null){
			lineID++;
			simscanCGs.add(lineID);
			String[] parts = line.split(",");
			for (int i = 0; i < parts.length; i++){
				// For an entry like "1-/app/A.java:10-14", the line range is 10 to 14 and the file
				// name is the text between the first '-' and the last ':'.
				int start = Integer.parseInt(parts[i].substring(parts[i].lastIndexOf(":") + 1, parts[i].lastIndexOf("-")));
				int end = Integer.parseInt(parts[i].substring(parts[i].lastIndexOf("-") + 1, parts[i].length()));
				fileName = parts[i].substring(parts[i].indexOf("-") + 1, parts[i].lastIndexOf(":"));
				// Strips applicationPath and one separator to get the key used by SourceFile.all.
				String relativePath = fileName.substring(Main.applicationPath.length() + 1);
				SourceFile sf = SourceFile.all.get(relativePath);
				boolean[] clonedLines = simscanLinesInFiles.get(sf);

				if (clonedLines == null){
					clonedLines = new boolean[linesOfFiles.get(sf).get(0) + 1];
					for (int j = 1; j  <= linesOfFiles.get(sf).get(0); j++)
						clonedLines[j] = false;
				}
				// Ranges are already line numbers, so lines are marked directly with no offset
				// lookup.
				for (int j = start; j <= end; j++){
					clonedLines[j] = true;
				}
				simscanLinesInFiles.put(sf, clonedLines);
			}
		}
		in.close();
	}

	/**
	 * Totals run over every file in linesOfFiles; a file with no mask still adds its lines to the
	 * total but covers none.
	 */
	public void countLines(HashMap<SourceFile, boolean[]> report1, String report1Name){
		int totalIn1 = 0;
		int total = 0;
		for (SourceFile sf : linesOfFiles.keySet()){
			total += linesOfFiles.get(sf).get(0);
			boolean[] lines1 = report1.get(sf);
			int in1 = 0;
			if (lines1 == null) continue;
			for (int i = 1; i <= linesOfFiles.get(sf).get(0); i++){
				if (lines1[i]) in1++;
			}
			totalIn1 += in1;
		}
		// Prints covered lines over total lines.
		System.out.println(report1Name+": " +totalIn1 + "/" + total);
	}


	// finds the line containing character offset x, given the line start offsets
	// (al.get(0) holds the number of lines)
	private int binSearch(int x, ArrayList<Integer> al){
		if (al.size() == 1) return 0;
		int low = 1;
		int high = al.get(0);
		while (low < high) {
			int mid = (low + high)/2;
			if (al.get(mid).compareTo(x) < 0) 
				low = mid+1;
			else if (al.get(mid).compareTo(x) > 0) 
				high = mid-1;
			else 
				return mid;
		}
		// When the search stops on a line that starts after x, the previous line is the one that
		// holds x.
		if (al.get(low).compareTo(x) > 0) return low - 1;
		return low;
	}
}
