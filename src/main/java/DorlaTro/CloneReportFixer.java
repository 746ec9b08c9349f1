package DorlaTro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * CloneReportFixer class
 * 
 * Fix data files 
 * 
 * 1. Add info.txt file format for each clone pair
 * 2. Change xx.txt file name to xx.java
 * 3. Add a blank line after the 3-line header of each report file
 */

public class CloneReportFixer {
	/**
	 * Only addInfoFile runs; the extension and header fixers are present but never called from
	 * here.
	 */
	public static void main(String[] args) {
		String dataDir = ".";
		String projectName = "argouml";
		// Paths are joined with the platform's separator.
		String inconsistenciesDir = dataDir + File.separator + projectName + "_30_locations_1000_2000" + File.separator + "inconsistencies";
		
		addInfoFile(new File(inconsistenciesDir));
	}
	
	private static void addInfoFile(File file) {
		if (file.isDirectory()) {
			// Directories whose names start with a digit and contain '_' (for example "12_34") are
			// clone-pair folders and get a blank info.txt template; any other directory is
			// searched recursively.
			if (Character.isDigit(file.getName().charAt(0)) && file.getName().contains("_")) {
				try {
					// Any info.txt already in the folder is overwritten, which erases filled-in
					// answers.
					BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsolutePath() + File.separator + "info.txt"));
					out.write("#Change = 1 | 2 ( 1 side or 2 side)\r\n" +
							   "#Inconsistent = No | {S, N, L} (No or any combination of structure, naming and label\r\n" +
							   "#Sync = 2T | 2F | 1T | 1F (1 | 2 side and cortect | incorrect)\r\n\r\n" + 
							   "Change: \r\n" + 
							   "Inconsistent: \r\n" + 
							   "Sync: \r\n" +
							   "Locations: \r\n" + 
							   "Correct: \r\n" + 
							   "Miss: \r\n" +
							   "Comment:");
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else {
				File [] files = file.listFiles();
				for (File f : files)
					addInfoFile(f);
			}
		}
	}
	
	private static void fixReportExtension(File file) {
		if (file.isDirectory()) {
			File [] files = file.listFiles();
			for (File f : files)
				fixReportExtension(f);
		} else {
			if (file.getName().endsWith(".txt")) {
				String name = file.getAbsolutePath();
				// Changes "x.txt" into "x.java" by removing the last three characters "txt".
				name = name.substring(0, name.length()-3) + "java";
				file.renameTo(new File(name));
			}
		}
	}
	
	private static void fixReportHeader(File file) {
		if (file.isDirectory()) {
			File [] files = file.listFiles();
			for (File f : files)
				fixReportHeader(f);
		} else {
			boolean formatted = false;
			StringBuffer buf = new StringBuffer();
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				for (int i=0; i<3; i++) { // Get first 3 lines
					buf.append(in.readLine() + "\n");
				}
				String line = in.readLine(); // Line after the header
				// If the line after the three-line header is already empty, or there is none, the
				// file counts as formatted and is not rewritten.
				if (line != null && !line.isEmpty()) {
					buf.append("\n"); // Add a new blank line
					buf.append(line + "\n");
					while ((line = in.readLine()) != null)
						buf.append(line + "\n");
				} else {
					formatted = true;
				}
				in.close();
				if (!formatted) {
					BufferedWriter out = new BufferedWriter(new FileWriter(file));
					out.write(buf.toString());
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

}
