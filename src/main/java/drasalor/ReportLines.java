/*
 * Turns clone-detector logs into per-file cloned line ranges and compares two such results line by
 * line. loadDeckardReport and loadCCFinderReport each parse a log and mark cloned lines in a
 * per-file boolean list. They then collapse runs of marked lines into inclusive zero-based index
 * pairs in allClonedLinesOfFiles, adding each run's length to numOfCLOC. Reports can also be read
 * back from serialized files through loadObjectFromFile, and compareTo overlays two reports' pairs
 * on the files keyed in the receiver's linesOfFiles. getImportRanges gives the Deckard loader
 * parsed sources and the last line before each file's first type.
 */
package drasalor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import report.RptSourceFile;

public class ReportLines implements Serializable {
	protected static final long serialVersionUID = 1L;
	public String projectURL;
	public String reportName;
	public long revision;
	public String logFile;
	public int numOfFiles;
	public int numOfGroups;
	public int numOfLOC = 0;
	public int numOfCLOC = 0;
	public int numOfClones = 0;
	public int numOfPortions = 0;
	/**
	 * Only the keys of this map and the size of each list are read here, because compareTo sizes
	 * its per-file line arrays from them. The two loaders below fill a local map of the same name
	 * and leave this field as constructed.
	 */
	public HashMap<String, ArrayList<Integer>> linesOfFiles = new HashMap<String, ArrayList<Integer>>();
	public HashMap<String, Integer> totalClonedLinesOfFiles = new HashMap<String, Integer>();
	public HashMap<String, ArrayList<int[]>> allClonedLinesOfFiles = new HashMap<String, ArrayList<int[]>>();
	
	public void summarize() {
		System.out.println("Files: " + this.numOfFiles);
		System.out.println("Groups: " + this.numOfGroups);
		System.out.println("Lines: " + this.numOfCLOC + " / " + this.numOfLOC);
	}
	
	/**
	 * Prints both reports' totals, then counts lines cloned in both, only in this report, or only
	 * in report2, over every file keyed in this report's linesOfFiles. Nothing is returned, and
	 * files absent from that map are never compared.
	 */
	public void compareTo(ReportLines report2) {
		System.out.println(this.reportName + ": " + this.numOfCLOC + " / " + this.numOfLOC);
		System.out.println(report2.getReportName() + ": " + report2.getNumOfCLOC() + " / " + report2.getNumOfLOC());
		System.out.println(this.reportName + ": " + this.numOfFiles + " files");
		System.out.println(report2.getReportName() + ": " + report2.getNumOfFiles() + " files");
		System.out.println(this.reportName + ": " + this.numOfGroups + " groups");
		System.out.println(report2.getReportName() + ": " + report2.getNumOfGroups() + " groups");
		boolean[] arr1 = null;
		boolean[] arr2 = null;
		int totalClonedLines1 = 0;
		int totalClonedLines2 = 0;
		int common = 0;
		
		Set<String> keySet = linesOfFiles.keySet();
		for (String key : keySet) {
			// Each of this report's pairs must lie within the file's list size, or the array write
			// throws.
			arr1 = new boolean[linesOfFiles.get(key).size()];
			for (int i = 0; i < arr1.length; i++)
				arr1[i] = false;
			if (this.allClonedLinesOfFiles.containsKey(key))
				for (int[] pair : this.allClonedLinesOfFiles.get(key))
					for (int i = pair[0]; i <= pair[1]; i++)
						arr1[i] = true;
			arr2 = new boolean[linesOfFiles.get(key).size()];
			for (int i = 0; i < arr2.length; i++)
				arr2[i] = false;
			// For report2 every pair but the last is marked in full; the last pair's end is
			// clamped to this report's line count, so a final run reaching past it is cut off.
			if (report2.getAllClonedLinesOfFiles().containsKey(key) && report2.getAllClonedLinesOfFiles().get(key).size() > 0) {
				for (int j = 0; j < report2.getAllClonedLinesOfFiles().get(key).size() - 1; j++) {
					int[] pair = report2.getAllClonedLinesOfFiles().get(key).get(j);
					
					for (int i = pair[0]; i <= pair[1]; i++)
						arr2[i] = true;
				}
				int[] pair = report2.getAllClonedLinesOfFiles().get(key).get(report2.getAllClonedLinesOfFiles().get(key).size() - 1);
				for (int i = pair[0]; i <= Math.min(pair[1], arr2.length - 1); i++)
					arr2[i] = true;
			}
			// Example: arr1 {T,T,F} and arr2 {F,T,T} give common 1, one line only in this report
			// and one only in report2.
			for (int i = 0; i < arr1.length; i++) {
				if (arr1[i] && arr2[i]) common++;
				if (arr1[i] && !arr2[i]) totalClonedLines1++;
				if (!arr1[i] && arr2[i]) totalClonedLines2++;
			}
		}
		System.out.println("In both: " + common);
		System.out.println("In " + this.reportName + " not in " + report2.getReportName() + ": " + totalClonedLines1);
		System.out.println("In " + report2.getReportName() + " not in " + this.reportName + ": " + totalClonedLines2);
		System.out.println("Clones: " + this.numOfClones + " - " + report2.getNumOfClones());
		System.out.println("Portions: " + this.numOfPortions + " - " + report2.getNumOfPortions());
	}
	
	/**
	 * Returns null when the file does not exist, or when opening or deserializing fails after the
	 * stack trace is printed, so callers casting the result must expect null.
	 */
	public static Object loadObjectFromFile(String rFileName) {
		Object result = null;
		File data = new File(rFileName);
		if (data.exists()) {			
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(data));
				result = in.readObject();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return result;
	}
	
	/**
	 * Recursively walks srcDir joined with relativePath and keys each .java file by its path
	 * relative to srcDir with the platform's separators, such as src/a/B.java; other files add
	 * nothing.
	 */
	public static HashMap<String, RptSourceFile> getImportRanges(String srcDir, String relativePath) {
		HashMap<String, RptSourceFile> importRanges = new HashMap<String, RptSourceFile>();
		File file = new File(srcDir + File.separator + relativePath);
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				importRanges.putAll(getImportRanges(srcDir, relativePath + File.separator + f.getName()));
		}
		else if (file.getName().endsWith(".java")) {
			StringBuffer strBuf = new StringBuffer();
			ArrayList<Integer> lines = new ArrayList<Integer>(); // start offset of each line
			lines.add(0); // placeholder so that the index matches the line number
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line = "";
				int charCount = 0;
				// Content is rebuilt with one newline per line, so each start offset is the
				// previous start plus that line's length plus one; lines ab and c give lineStarts
				// {0, 0, 3}.
				while ((line = in.readLine()) != null) {
					strBuf.append(line + "\n");
					lines.add(charCount);
					charCount += line.length() + 1;
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			parser.setSource(strBuf.toString().toCharArray());
			CompilationUnit ast = (CompilationUnit)parser.createAST(null);
			// Each file must declare at least one top-level type and the first must be a
			// TypeDeclaration, or the get or the cast throws.
			TypeDeclaration td = (TypeDeclaration)ast.types().get(0);
			RptSourceFile rsf = new RptSourceFile();
			rsf.endImportLine = ast.getLineNumber(td.getStartPosition()) - 1;
			rsf.content = strBuf.toString();
			rsf.cu = ast;
			rsf.lineStarts = lines;
			importRanges.put(relativePath, rsf);
		}
		return importRanges;
	}
	
	/**
	 * Sources are read from the src folder beside the log. Fragment file names, once slashes
	 * become the platform's separators, must match those keys or the lookup below yields null.
	 * Lines are marked only for pairs of non-overlapping fragments in the same group.
	 */
	public static ReportLines loadDeckardReport(String logName) {
		int[] cmClassify = new int[5];
		String projectPath = new File(logName).getParent();
		HashMap<String, RptSourceFile> importRanges = getImportRanges(projectPath, "src");
		final String DK_LINE = "LINE:";
		final String DK_FILE = "FILE ";
		ReportLines report = new ReportLines();
		report.setReportName("Deckard");
		report.setLogFile(logName);
		HashMap<String, ArrayList<Boolean>> linesOfFiles = new HashMap<String, ArrayList<Boolean>>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";
			while ((line = in.readLine()) != null) {
				for (; line != null && line.trim().isEmpty(); line = in.readLine());
				if (line == null)
					break;
				ArrayList<CloneFragment> group = new ArrayList<CloneFragment>();
				while (true) {
					int start = line.indexOf(DK_FILE);
					if (start != -1) { // parsing FILE
						start += DK_FILE.length();
						int end = line.indexOf(' ', start);
						if (end != -1 && end < line.length() - 1) {
							String fileName = line.substring(start, end);
							fileName = Util.replaceAll(fileName, '/', File.separatorChar);
							// file line
							start = line.indexOf(DK_LINE, end + 1);
							if (start != -1) {
								start += DK_LINE.length();
								end = line.indexOf(':', start);
								if (end != -1 && end < line.length() - 1) {
									int sl = Integer.parseInt(line.substring(start, end));
									// parse the end line value
									start = end + 1;
									end = line.indexOf(' ', start);
									if (end != -1 && end < line.length() - 1) {
										int el = sl + Integer.parseInt(line.substring(start, end)) - 1;
										CloneFragment cf = new CloneFragment();
										cf.fileName = fileName;
										cf.startLine = sl;
										cf.endLine = el;
										group.add(cf);
									}
								}
							}
						}
					}
					// A blank line or end of input closes the current group.
					if ((line = in.readLine()) == null || line.trim().isEmpty())
						break;
				}
				//process new clone group
				for (int i = 0; i < group.size() - 1; i++) {
					CloneFragment cf1 = group.get(i);
					RptSourceFile rsf1 = importRanges.get(cf1.fileName);
					int fragmentType1 = 4;
					if (cf1.startLine <= rsf1.endImportLine)
						fragmentType1 = 1; // starts within the import section
					else if (Util.isCrossMethod(rsf1.cu, cf1.startLine, cf1.endLine))
						fragmentType1 = 2; // crosses method boundaries
					for (int j = i + 1; j < group.size(); j++) {
						CloneFragment cf2 = group.get(j);
						if (cf1.isOverlaped(cf2))
							continue;
						cmClassify[4]++;
						//process file1
						ArrayList<Boolean> lines = linesOfFiles.get(cf1.fileName);
						if (lines == null)
							lines = new ArrayList<Boolean>();
						// The growth loop starts at cl - 1, so an empty list with endLine 5 gains
						// six entries, indices 0 to 5, before indices startLine - 1 to endLine - 1
						// are set.
						int cl = lines.size();
						for (int ii = cl - 1; ii < cf1.endLine; ii++)
							lines.add(false);
						for (int ii = 0; ii < cf1.endLine - cf1.startLine + 1; ii++)
							lines.set(cf1.startLine + ii - 1, true); // mark cloned line
						linesOfFiles.put(cf1.fileName, lines);
						//process file2
						lines = linesOfFiles.get(cf2.fileName);
						if (lines == null)
							lines = new ArrayList<Boolean>();
						cl = lines.size();
						for (int ii = cl - 1; ii < cf2.endLine; ii++)
							lines.add(false);
						for (int ii = 0; ii < cf2.endLine - cf2.startLine + 1; ii++)
							lines.set(cf2.startLine + ii - 1, true); // mark cloned line
						linesOfFiles.put(cf2.fileName, lines);
					}
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Collapses each file's marks into runs: {F,T,T,F,T} gives pairs {1,2} and {4,4} and adds
		// 3 to numOfCLOC. Because marks are counted rather than fragments, a line in several
		// clones counts once.
		Set<String> keySet1 = linesOfFiles.keySet();
		for (String key : keySet1) { // traverse all of files
			ArrayList<Boolean> lines = linesOfFiles.get(key);
			ArrayList<int[]> allClonedLinesOfFile = new ArrayList<int[]>();
			for (int j = 0; j < lines.size();) {
				while (j < lines.size() && lines.get(j) == false)
					j++;
				if (j < lines.size()) {
					int start = j++;
					while (j < lines.size() && lines.get(j) == true)
						j++;
					int[] pair = new int[2];
					pair[0] = start;pair[1] = j - 1;
					allClonedLinesOfFile.add(pair);
					report.numOfCLOC += j - start;
				}
			}
			report.allClonedLinesOfFiles.put(key, allClonedLinesOfFile);
		}
		return report;
	}
	
	/**
	 * Maps 0-9 and a-f or A-F to their values; any other character is not rejected and yields 10
	 * plus its offset from 'a'.
	 */
	public static int parseHex(char ch) {
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		ch = Character.toLowerCase(ch);
		return 10 + (ch - 'a');
	}
	
	/**
	 * Accumulates base 16 from the left: 1f gives 1 * 16 + 15 = 31. An empty string gives 0, and
	 * more than seven digits can overflow int.
	 */
	public static int parseHex(String str) {
		int v = 0;
		for (int i = 0; i < str.length(); i++)
			v = v * 16 + parseHex(str.charAt(i));
		return v;
	}
	
	/**
	 * For each file under root with the suffix below, the k-th list value is the hex number before
	 * the first dot of line k; loadCCFinderReport reads it as the source line of token k. The key
	 * drops root, one separator and the suffix. A line without a dot makes substring throw.
	 */
	private static HashMap<String, ArrayList<Integer>> readTokensOfFiles(String root, File file) {
		HashMap<String, ArrayList<Integer>> tokensOfFiles = new HashMap<String, ArrayList<Integer>>();
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				tokensOfFiles.putAll(readTokensOfFiles(root, f));
		}
		else if (file.getName().endsWith(".java.2_0_0_0.default.ccfxprep")) {
			ArrayList<Integer> tokensOfFile = new ArrayList<Integer>();
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line = "";
				while ((line = in.readLine()) != null) {
					int end = line.indexOf('.');
					tokensOfFile.add(parseHex(line.substring(0, end)));
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String fileName = file.getAbsolutePath().substring(
					root.length() + 1,
					file.getAbsolutePath().length() - ".java.2_0_0_0.default.ccfxprep".length());
			tokensOfFiles.put(fileName, tokensOfFile);
		}
		return tokensOfFiles;
	}
	
	/**
	 * Reads the source folder from the option line, then the ordered source file list, then clone
	 * pair lines whose second tab field has the form fid.start-end. For example, 3.120-245 means
	 * the third listed file, from the line of token 120 to the line of token 245.
	 */
	public static ReportLines loadCCFinderReport(String logName) {
		ReportLines report = new ReportLines();
		report.setReportName("CCFinderX");
		report.setLogFile(logName);
		String srcDir = "";
		HashMap<String, ArrayList<Integer>> tokensOfFiles = new HashMap<String, ArrayList<Integer>>();
		ArrayList<String> fileNames = new ArrayList<String>();
		HashMap<String, ArrayList<Boolean>> linesOfFiles = new HashMap<String, ArrayList<Boolean>>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";
			while ((line = in.readLine()) != null)
				if (line.startsWith("option: -n ")) {
					srcDir = line.substring("option: -n ".length()).trim();
					// If no option line appears, this loop reaches end of input and no clone pairs
					// are read.
					tokensOfFiles = readTokensOfFiles(srcDir + File.separator + ".ccfxprepdir", new File(srcDir + File.separator + ".ccfxprepdir"));
					break;
				}
			while ((line = in.readLine()) != null && !line.startsWith("source_files {"));
			while ((line = in.readLine()) != null && !line.trim().equals("}")) {
				String[] parts = line.split("\t");
				fileNames.add(parts[1].trim());
			}
			while ((line = in.readLine()) != null && !line.startsWith("clone_pairs {"));
			while ((line = in.readLine()) != null && !line.trim().equals("}")) {
				String[] parts = line.split("\t");
				String cloneInfo = parts[1].trim();
				int start = 0, end = cloneInfo.indexOf('.');
				int fid = Integer.parseInt(cloneInfo.substring(start, end));
				// Strips srcDir and one separator so the key matches the relative keys built by
				// readTokensOfFiles.
				String fileName = fileNames.get(fid - 1).substring(srcDir.length() + 1);
				ArrayList<Boolean> lines = linesOfFiles.get(fileName);
				if (lines == null)
					lines = new ArrayList<Boolean>();
				start = end + 1; end = cloneInfo.indexOf('-', start);
				int sl = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start, end)));
				start = end + 1; 
				int el = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start)));
				int cl = lines.size();
				for (int i = cl; i < el; i++)
					lines.add(false);
				for (int i = sl; i <= el; i++)
					lines.set(i - 1, true);
				linesOfFiles.put(fileName, lines);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Same run collapsing as the Deckard loader, adding each run's length to numOfCLOC.
		Set<String> keySet = linesOfFiles.keySet();
		for (String key : keySet) { // traverse all of files
			ArrayList<Boolean> lines = linesOfFiles.get(key);
			ArrayList<int[]> allClonedLinesOfFile = new ArrayList<int[]>();
			for (int j = 0; j < lines.size();) {
				while (j < lines.size() && lines.get(j) == false)
					j++;
				if (j < lines.size()) {
					int start = j++;
					while (j < lines.size() && lines.get(j) == true)
						j++;
					int[] pair = new int[2];
					pair[0] = start;pair[1] = j - 1;
					allClonedLinesOfFile.add(pair);
					report.numOfCLOC += j - start;
				}
			}
			report.allClonedLinesOfFiles.put(key, allClonedLinesOfFile);
		}
		return report;
	}

	/**
	 * Without arguments it prints the usage line and returns. Otherwise it needs a folder and two
	 * serialized report names, which replace the reports loaded above. The comparison file name
	 * comes from the third name, so x_Incremental_1.dat becomes x_reportComparision_1.txt, but
	 * that file is only created empty and results go to standard output.
	 */
	public static void main(String[] args) {
		String path = "D:\\Iowa State Uni\\Projects\\FSE2009\\columba\\";
		ReportLines sta = (ReportLines)loadObjectFromFile(path + "_clemanX_Standalone_362_362_1_0.9_16_4_4_50.dat");
		ReportLines inc = (ReportLines)loadObjectFromFile(path + "_clemanX_Incremental_21_362_1_0.9_16_4_4_50.dat");
		System.out.println("Usage: projectPath standaloneReport incrementalReport");
		if (args.length > 0) {
			path = args[0];
			sta = (ReportLines)loadObjectFromFile(path + File.separator + args[1]);
			inc = (ReportLines)loadObjectFromFile(path + File.separator + args[2]);
		}
		else
			return;
		String logName = args[2];
		logName = logName.replace("_Incremental_", "_reportComparision_");
		logName = logName.replace(".dat", ".txt");
		File logFile = new File(path + File.separator + logName);
		try {
			if (!logFile.exists())
				logFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sta.setReportName("Standalone");
		inc.setReportName("Incremental");
		// The incremental report is the receiver, so its linesOfFiles decides which files are
		// compared and how many lines each has.
		inc.compareTo(sta);
		System.out.flush();
	}

	
	public String getProjectURL() {
		return projectURL;
	}

	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;
	}

	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
	public int getNumOfFiles() {
		return numOfFiles;
	}
	public void setNumOfFiles(int numOfFiles) {
		this.numOfFiles = numOfFiles;
	}
	public int getNumOfGroups() {
		return numOfGroups;
	}
	public void setNumOfGroups(int numOfGroups) {
		this.numOfGroups = numOfGroups;
	}
	public int getNumOfLOC() {
		return numOfLOC;
	}
	public void setNumOfLOC(int numOfLOC) {
		this.numOfLOC = numOfLOC;
	}
	public int getNumOfCLOC() {
		return numOfCLOC;
	}
	public void setNumOfCLOC(int numOfCLOC) {
		this.numOfCLOC = numOfCLOC;
	}

	/**
	 * Returns the field itself, so changes made through it alter this report.
	 */
	public HashMap<String, ArrayList<Integer>> getLinesOfFiles() {
		return linesOfFiles;
	}

	public void setLinesOfFiles(HashMap<String, ArrayList<Integer>> linesOfFiles) {
		this.linesOfFiles = linesOfFiles;
	}

	public HashMap<String, Integer> getTotalClonedLinesOfFiles() {
		return totalClonedLinesOfFiles;
	}

	public void setTotalClonedLinesOfFiles(
			HashMap<String, Integer> totalClonedLinesOfFiles) {
		this.totalClonedLinesOfFiles = totalClonedLinesOfFiles;
	}

	public HashMap<String, ArrayList<int[]>> getAllClonedLinesOfFiles() {
		return allClonedLinesOfFiles;
	}

	public void setAllClonedLinesOfFiles(
			HashMap<String, ArrayList<int[]>> allClonedLinesOfFiles) {
		this.allClonedLinesOfFiles = allClonedLinesOfFiles;
	}

	public int getNumOfClones() {
		return numOfClones;
	}

	public void setNumOfClones(int numOfClones) {
		this.numOfClones = numOfClones;
	}

	public int getNumOfPortions() {
		return numOfPortions;
	}

	public void setNumOfPortions(int numOfPortions) {
		this.numOfPortions = numOfPortions;
	}

}
