/*
 * Loads clone-pair reports from several tool output formats into sets of ClonePair, drops pairs
 * that overlap, touch an import section or cross a method boundary, and merges the surviving
 * fragments into per-file cloned line ranges. Each static loader builds a fresh ReportPairs and
 * fills clonePairs, numOfCLOC and allClonedLinesOfFiles. A caller can then run compareTo on one
 * loaded report against another. Two sampling methods re-parse a log, pick up to Main.numOfSamples
 * random pairs and write their code into numbered folders for manual checking. I/O errors are
 * printed and swallowed, so callers get partly filled results instead of exceptions.
 */
package drasalor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import report.RptSourceFile;

/**
 * Holds one tool's clone pairs plus the cloned-line statistics that the loaders compute from them;
 * it is Serializable, so its fields form its saved state.
 */
public class ReportPairs implements Serializable {
	protected static final long serialVersionUID = 1L;
	/**
	 * Slots of the five-element counts arrays that the loaders fill: pairs kept after the overlap
	 * check, pairs rejected for touching imports, pairs rejected for crossing methods, and
	 * accepted pairs.
	 */
	public static final int INDEX_TOTAL = 0;
	public static final int INDEX_IMPORT = 1;
	public static final int INDEX_METHOD = 2;
	public static final int INDEX_STATEMENT = 3;
	public static final int INDEX_GOOD = 4;
	/**
	 * Public and mutable: compareTo compares both scores from ClonePair.match against this value
	 * at call time, so changing it affects every later comparison.
	 */
	public static double THRES_MATCH = 0.7;
	private String projectURL;
	private String reportName;
	private long revision;
	private String logFile;
	/**
	 * A HashSet, so pairs that are equal under ClonePair's own equality are stored once.
	 */
	private HashSet<ClonePair> clonePairs = new HashSet<ClonePair>();
	/**
	 * numOfCLOC is summed by the loaders as the count of distinct cloned lines over all files.
	 */
	public int numOfLOC = 0;
	public int numOfCLOC = 0;
	public int numOfClones = 0;
	public int numOfPortions = 0;
	public HashMap<String, ArrayList<Integer>> linesOfFiles = new HashMap<>();
	public HashMap<String, Integer> totalClonedLinesOfFiles = new HashMap<String, Integer>();
	public HashMap<String, ArrayList<int[]>> allClonedLinesOfFiles = new HashMap<String, ArrayList<int[]>>();

	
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

	public HashSet<ClonePair> getClonePairs() {
		return clonePairs;
	}

	public void setClonePairs(HashSet<ClonePair> clonePairs) {
		this.clonePairs = clonePairs;
	}

	/**
	 * Splits a tab-separated dump into one reference file per system: it skips to the project COPY
	 * line, reads rows up to a blank line, skips to the reference COPY line, then routes every
	 * later row to the writer chosen by its column 1. Column 1 of a reference row must be a
	 * 1-based index into the project rows in their order, or the array lookup fails.
	 */
	public static void splitBellonReferences(String logName) {
		String PROJECT = "COPY \"project\" FROM stdin;";
		String REFERENCE = "COPY \"reference\" FROM stdin;";
		ArrayList<String> systemNames = new ArrayList<String>();
		ArrayList<Integer> systemSizes = new ArrayList<Integer>();

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";
			while ((line = in.readLine()) != null) {
				if (line.equals(PROJECT)) {
					break;
				}
			}
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					break;
				}
				// Column 1 is the system name and column 4 its size; both go into the output file
				// name references_<name>_<size>.txt.
				String[] parts = line.split("\t");
				systemNames.add(parts[1]);
				systemSizes.add(Integer.parseInt(parts[4]));
			}
			while ((line = in.readLine()) != null) {
				if (line.equals(REFERENCE)) {
					break;
				}
			}
			BufferedWriter[] outs = new BufferedWriter[systemNames.size()];
			for (int i = 0; i < outs.length; i++) {
				outs[i] = new BufferedWriter(new FileWriter("references_" + systemNames.get(i) + "_" + systemSizes.get(i)
						+ ".txt"));
			}
			while ((line = in.readLine()) != null) {
				String[] parts = line.split("\t");
				// Both path columns lose everything up to and including their first '/' and then
				// use the platform's separator, so "sys/src/A.java" becomes "src\A.java" on
				// Windows; without a '/',
				// indexOf gives -1 and the whole string is kept.
				int index = parts[2].indexOf('/');
				parts[2] = parts[2].substring(index + 1);
				parts[2] = parts[2].replace('/', File.separatorChar);
				index = parts[5].indexOf('/');
				parts[5] = parts[5].substring(index + 1);
				parts[5] = parts[5].replace('/', File.separatorChar);
				int sysid = Integer.parseInt(parts[1]) - 1;
				// The output row starts with path column 2, and each column from 3 on is appended
				// after a tab, so column 0 and column 1 are dropped.
				outs[sysid].append(parts[2]);
				for (int i = 3; i < parts.length; i++) {
					outs[sysid].append("\t" + parts[i]);
				}
				outs[sysid].append("\r\n");
			}
			for (int i = 0; i < outs.length; i++) {
				outs[i].flush();
				outs[i].close();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads a file written by splitBellonReferences, one pair per line as file1, start1, end1,
	 * file2, start2, end2, type, separated by tabs. Unlike the other loaders, this one applies no
	 * filtering and computes no cloned-line statistics.
	 */
	public static ReportPairs loadBellonReferences(String logName) {
		ReportPairs report = new ReportPairs();
		report.setReportName("Bellon");
		report.setLogFile(logName);

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";

			while ((line = in.readLine()) != null) {
				String[] parts = line.split("\t");
				CloneFragment cf1 = new CloneFragment();
				CloneFragment cf2 = new CloneFragment();
				cf1.fileName = parts[0];
				cf1.startLine = Integer.parseInt(parts[1]);
				cf1.endLine = Integer.parseInt(parts[2]);
				cf2.fileName = parts[3];
				cf2.startLine = Integer.parseInt(parts[4]);
				cf2.endLine = Integer.parseInt(parts[5]);
				ClonePair cp = new ClonePair();
				cp.cf1 = cf1;
				cp.cf2 = cf2;
				cp.type = Integer.parseInt(parts[6]);
				report.getClonePairs().add(cp);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return report;
	}

	/**
	 * Maps '0'-'9' to 0-9 and letters to 10 plus their offset from 'a', case-insensitively, so 'B'
	 * gives 11; other characters return out-of-range values without any error.
	 */
	public static int parseHex(char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		ch = Character.toLowerCase(ch);
		return 10 + ch - 'a';
	}

	/**
	 * Accumulates digits most-significant first, so "1f" gives 1*16+15 = 31; an empty string gives
	 * 0, and more than seven digits can overflow int silently.
	 */
	public static int parseHex(String str) {
		int v = 0;
		for (int i = 0; i < str.length(); i++) {
			v = v * 16 + parseHex(str.charAt(i));
		}

		return v;
	}

	/**
	 * Walks the tree under file recursively and, for each preprocessed token file, records one
	 * entry per line: the hex text before the first '.', parsed as an int. The loader uses list
	 * index k as token k and the stored value as that token's line number. A line without '.'
	 * makes substring throw.
	 */
	private static HashMap<String, ArrayList<Integer>> readTokensOfFiles(String root, File file) {
		HashMap<String, ArrayList<Integer>> tokensOfFiles = new HashMap<String, ArrayList<Integer>>();
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				tokensOfFiles.putAll(readTokensOfFiles(root, f));
			}
		} else if (file.getName().endsWith(".java.2_0_0_0.default.ccfxprep")) {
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
			// The key is the path relative to root with the long suffix removed, so
			// root\pkg\A.java.2_0_0_0.default.ccfxprep is stored as pkg\A.java, matching the names
			// the loaders derive from the report.
			String fileName = file.getAbsolutePath().substring(root.length() + 1,
					file.getAbsolutePath().length() - ".java.2_0_0_0.default.ccfxprep".length());
			tokensOfFiles.put(fileName, tokensOfFile);
		}

		return tokensOfFiles;
	}

	/**
	 * Same traversal and keys as readTokensOfFiles, but each token line becomes an inclusive
	 * [start, end] pair. Start is the third '.'-separated piece of the first tab field, and the
	 * length is the second tab field, read in hex.
	 */
	private static HashMap<String, ArrayList<int[]>> readTokenRangesOfFiles(String root, File file) {
		HashMap<String, ArrayList<int[]>> tokensOfFiles = new HashMap<String, ArrayList<int[]>>();
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				tokensOfFiles.putAll(readTokenRangesOfFiles(root, f));
			}
		} else if (file.getName().endsWith(".java.2_0_0_0.default.ccfxprep")) {
			ArrayList<int[]> tokensOfFile = new ArrayList<int[]>();
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line = "";
				while ((line = in.readLine()) != null) {
					String[] parts = line.split("\t");
					int[] range = new int[2];
					// A length field that begins with a non-digit loses that first character
					// before it is parsed.
					String strLen = Character.isDigit(parts[1].charAt(0)) ? parts[1] : parts[1].substring(1);
					range[1] = parseHex(strLen);
					parts = parts[0].split("\\.");
					range[0] = parseHex(parts[2]);
					// Converts the length into an inclusive end; for example, "3.0.1a\t4" gives
					// start 0x1a = 26 and end 26 + 4 - 1 = 29.
					range[1] += range[0] - 1;
					tokensOfFile.add(range);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String fileName = file.getAbsolutePath().substring(root.length() + 1,
					file.getAbsolutePath().length() - ".java.2_0_0_0.default.ccfxprep".length());
			tokensOfFiles.put(fileName, tokensOfFile);
		}

		return tokensOfFiles;
	}

	/**
	 * Parses the report in order: the option line gives the source directory and the token tables,
	 * the source_files block gives file ids in listing order, and the clone_pairs block gives
	 * pairs as "id\tfile.startToken-endToken\tfile.startToken-endToken". Token indices are turned
	 * into line numbers, and each pair is filtered and classified. Accepted fragments mark their
	 * lines, which are finally merged into runs.
	 */
	public static ReportPairs loadCCFinderReport(String logName) {
		int[] counts = new int[5];
		ReportPairs report = new ReportPairs();
		report.setReportName("CCFinderX");
		report.setLogFile(logName);
		String srcDir = "";
		// Keyed by relative file name; a fragment whose file has no entry makes the classification
		// step throw a NullPointerException.
		HashMap<String, RptSourceFile> importRanges = ReportLines.getImportRanges(new File(logName).getParent(), "src");
		HashMap<String, ArrayList<Integer>> tokensOfFiles = new HashMap<>();
		ArrayList<String> fileNames = new ArrayList<>();
		HashMap<String, ArrayList<Boolean>> linesOfFiles = new HashMap<>();

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";

			while ((line = in.readLine()) != null) {
				if (line.startsWith("option: -n ")) {
					srcDir = line.substring("option: -n ".length()).trim();
					// Without the option line, srcDir stays empty and the token map stays empty,
					// so the first token lookup below returns null and throws.
					tokensOfFiles = readTokensOfFiles(srcDir + File.separator + ".ccfxprepdir", new File(srcDir + File.separator + ".ccfxprepdir"));
					break;
				}
			}
			while ((line = in.readLine()) != null) {
				if (line.startsWith("source_files {")) {
					break;
				}
			}
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("}")) {
					break;
				}
				String[] parts = line.split("\t");
				// File id n is looked up later as fileNames.get(n - 1), so this list's order must
				// match the ids in the report.
				fileNames.add(parts[1].trim());
			}

			while ((line = in.readLine()) != null) {
				if (line.startsWith("clone_pairs {")) {
					break;
				}
			}
			HashSet<String> examinedPairs = new HashSet<>();
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("}")) {
					break;
				}
				String[] parts = line.split("\t");
				// Each pair appears in both directions, so the reversed key is stored: after
				// "1.10-50\t2.3-43" is read, the key "2.3-43 1.10-50" is stored, and a later line
				// with those two fields swapped is skipped.
				if (examinedPairs.contains(parts[1].trim() + " " + parts[2].trim())) {
					continue;
				}
				examinedPairs.add(parts[2].trim() + " " + parts[1].trim());
				CloneFragment[] cfs = new CloneFragment[2];
				for (int i = 1; i <= 2; i++) {
					String cloneInfo = parts[i].trim();
					int start = 0;
					int end = cloneInfo.indexOf('.');
					int fid = Integer.parseInt(cloneInfo.substring(start, end));
					// Listed names start with srcDir plus a separator; that prefix is cut so the
					// name matches the token-table keys.
					String fileName = fileNames.get(fid - 1).substring(srcDir.length() + 1);

					start = end + 1;
					end = cloneInfo.indexOf('-', start);
					// Looks up the line of the start token; for "1.10-50", this is the line of
					// token 10 of file 1, and the end line comes from token 50.
					int sl = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start, end)));

					start = end + 1;
					int el = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start)));
					cfs[i - 1] = new CloneFragment();
					cfs[i - 1].fileName = fileName;
					cfs[i - 1].startLine = sl;
					cfs[i - 1].endLine = el;
				}
				// Pairs whose fragments overlap are dropped before counting, so they appear in no
				// counter.
				if (cfs[0].isOverlaped(cfs[1])) {
					continue;
				}
				counts[INDEX_TOTAL]++;
				RptSourceFile rsf1 = importRanges.get(cfs[0].fileName);
				int fragmentType1 = INDEX_GOOD;
				// A fragment starting at or before the file's last import line is IMPORT;
				// otherwise it is METHOD when Util.isCrossMethod reports that it crosses a method
				// boundary.
				if (cfs[0].startLine <= rsf1.endImportLine) {
					fragmentType1 = INDEX_IMPORT;
				} else if (Util.isCrossMethod(rsf1.cu, cfs[0].startLine, cfs[0].endLine)) {
					fragmentType1 = INDEX_METHOD;
				}
				RptSourceFile rsf2 = importRanges.get(cfs[1].fileName);
				int fragmentType2 = INDEX_GOOD;
				if (cfs[1].startLine <= rsf2.endImportLine) {
					fragmentType2 = INDEX_IMPORT;
				} else if (Util.isCrossMethod(rsf2.cu, cfs[1].startLine, cfs[1].endLine)) {
					fragmentType2 = INDEX_METHOD;
				}
				// IMPORT in either fragment takes precedence over METHOD; only pairs where both
				// fragments are GOOD reach the report and the line marking.
				if (fragmentType1 == INDEX_IMPORT || fragmentType2 == INDEX_IMPORT) {
					counts[INDEX_IMPORT]++;
					continue;
				} else if (fragmentType1 == INDEX_METHOD || fragmentType2 == INDEX_METHOD) {
					counts[INDEX_METHOD]++;
					continue;
				} else {
					counts[INDEX_GOOD]++;
				}
				ClonePair cp = new ClonePair(cfs[0], cfs[1]);
				report.getClonePairs().add(cp);

				// Per-file flags where index k stands for line k+1; the padding loop makes sure
				// that index endLine - 1 exists before the marking loop sets startLine-1 through
				// endLine-1 to true.
				ArrayList<Boolean> lines = linesOfFiles.get(cfs[0].fileName);
				if (lines == null) {
					lines = new ArrayList<Boolean>();
				}
				int size = lines.size();
				for (int k = size - 1; k < cfs[0].endLine; k++) {
					lines.add(false);
				}
				for (int k = 0; k < cfs[0].endLine - cfs[0].startLine + 1; k++) {
					lines.set(cfs[0].startLine + k - 1, true);
				}
				linesOfFiles.put(cfs[0].fileName, lines);

				// Same marking for the second fragment, which may share a file and a list with the
				// first.
				lines = linesOfFiles.get(cfs[1].fileName);
				if (lines == null) {
					lines = new ArrayList<Boolean>();
				}
				size = lines.size();
				for (int k = size - 1; k < cfs[1].endLine; k++) {
					lines.add(false);
				}
				for (int k = 0; k < cfs[1].endLine - cfs[1].startLine + 1; k++) {
					lines.set(cfs[1].startLine + k - 1, true);
				}
				linesOfFiles.put(cfs[1].fileName, lines);
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(report.getReportName());
		System.out.println("Total: " + counts[INDEX_TOTAL] + "\tImport: " + counts[INDEX_IMPORT] + "\tMethod: "
				+ counts[INDEX_METHOD] + "\tGood: " + counts[INDEX_GOOD]);
		// Merges runs of true flags into 0-based inclusive ranges, and adds each run's length to
		// numOfCLOC once per line, however many pairs cover it; for example, [F,T,T,F,T] gives
		// [1,2] and [4,4] and adds 3.
		for (String fileName : linesOfFiles.keySet()) {
			ArrayList<Boolean> lines = linesOfFiles.get(fileName);
			ArrayList<int[]> allClonedLinesOfFile = new ArrayList<int[]>();
			int j = 0;
			while (j < lines.size()) {
				while (j < lines.size() && !lines.get(j)) {
					j++;
				}
				if (j < lines.size()) {
					int start = j++;
					while (j < lines.size() && lines.get(j)) {
						j++;
					}
					int[] pair = new int[2];
					pair[0] = start;
					pair[1] = j - 1;
					allClonedLinesOfFile.add(pair);
					report.numOfCLOC += j - start;
				}
			}
			report.allClonedLinesOfFiles.put(fileName, allClonedLinesOfFile);
		}
		System.out.println("Clone LOC: " + report.numOfCLOC);

		return report;
	}

	/**
	 * Reads groups of fragment lines separated by blank lines; each line holds "FILE <path> " and
	 * "LINE:<start>:<count> ". It then pairs every two fragments of a group and filters,
	 * classifies and marks them as loadCCFinderReport does.
	 */
	public static ReportPairs loadDeckardReport(String logName) {
		int[] counts = new int[5];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		HashMap<String, RptSourceFile> importRanges = ReportLines.getImportRanges(new File(logName).getParent(), "src");
		final String DK_LINE = "LINE:";
		final String DK_FILE = "FILE ";
		ReportPairs report = new ReportPairs();
		report.setReportName("Deckard");
		report.setLogFile(logName);
		HashMap<String, ArrayList<Boolean>> linesOfFiles = new HashMap<>();

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";

			while ((line = in.readLine()) != null) {
				// skip blank lines before the next clone group
				while (line != null && line.trim().isEmpty()) {
					line = in.readLine();
				}
				if (line == null)
					break;
				ArrayList<CloneFragment> group = new ArrayList<CloneFragment>();
				// Inside do-while, continue jumps to the loop condition, so a malformed line is
				// skipped and the next line is read; a group ends at a blank line or at end of
				// file.
				do {
					int start = line.indexOf(DK_FILE);
					if (start == -1) {
						continue;
					}
					start += DK_FILE.length();
					int end = line.indexOf(' ', start);
					// Each delimiter must have at least one character after it, or the line is
					// skipped.
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					String fileName = line.substring(start, end);
					fileName = Util.replaceAll(fileName, '/', File.separatorChar);
					start = line.indexOf(DK_LINE, end + 1);
					if (start == -1) {
						continue;
					}
					start += DK_LINE.length();
					end = line.indexOf(':', start);
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					int sl = Integer.parseInt(line.substring(start, end));
					start = end + 1;
					end = line.indexOf(' ', start);
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					int el = sl + Integer.parseInt(line.substring(start, end)) - 1;
					CloneFragment cf = new CloneFragment();
					cf.fileName = fileName;
					cf.startLine = sl;
					cf.endLine = el;
					group.add(cf);
				} while ((line = in.readLine()) != null && !line.trim().isEmpty());
				// Pairs i < j, so each unordered pair is seen once: 3 fragments give up to 3
				// pairs. The first fragment's type is computed once per i.
				for (int i = 0; i < group.size() - 1; i++) {
					CloneFragment cf1 = group.get(i);
					RptSourceFile rsf1 = importRanges.get(cf1.fileName);
					int fragmentType1 = INDEX_GOOD;
					if (cf1.startLine <= rsf1.endImportLine) {
						fragmentType1 = INDEX_IMPORT;
					} else if (Util.isCrossMethod(rsf1.cu, cf1.startLine, cf1.endLine)) {
						fragmentType1 = INDEX_METHOD;
					}
					for (int j = i + 1; j < group.size(); j++) {
						CloneFragment cf2 = group.get(j);
						if (cf1.isOverlaped(cf2)) {
							continue;
						}
						counts[INDEX_TOTAL]++;
						RptSourceFile rsf2 = importRanges.get(cf2.fileName);
						int fragmentType2 = INDEX_GOOD;
						if (cf2.startLine <= rsf2.endImportLine) {
							fragmentType2 = INDEX_IMPORT;
						} else if (Util.isCrossMethod(rsf2.cu, cf2.startLine, cf2.endLine)) {
							fragmentType2 = INDEX_METHOD;
						}
						if (fragmentType1 == INDEX_IMPORT || fragmentType2 == INDEX_IMPORT) {
							counts[INDEX_IMPORT]++;
							continue;
						} else if (fragmentType1 == INDEX_METHOD || fragmentType2 == INDEX_METHOD) {
							counts[INDEX_METHOD]++;
							continue;
						}
						ClonePair cp = new ClonePair(cf1, cf2);
						report.getClonePairs().add(cp);
						counts[INDEX_GOOD]++;

						ArrayList<Boolean> lines = linesOfFiles.get(cf1.fileName);
						if (lines == null) {
							lines = new ArrayList<Boolean>();
						}
						int size = lines.size();
						for (int k = size - 1; k < cf1.endLine; k++) {
							lines.add(false);
						}
						for (int k = 0; k < cf1.endLine - cf1.startLine + 1; k++) {
							lines.set(cf1.startLine + k - 1, true);
						}
						linesOfFiles.put(cf1.fileName, lines);

						lines = linesOfFiles.get(cf2.fileName);
						if (lines == null) {
							lines = new ArrayList<Boolean>();
						}
						size = lines.size();
						for (int k = size - 1; k < cf2.endLine; k++) {
							lines.add(false);
						}
						for (int k = 0; k < cf2.endLine - cf2.startLine + 1; k++) {
							lines.set(cf2.startLine + k - 1, true);
						}
						linesOfFiles.put(cf2.fileName, lines);
					}
				}
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(report.getReportName());
		System.out.println("Total: " + counts[INDEX_TOTAL] + "\tImport: " + counts[INDEX_IMPORT] + "\tMethod: "
				+ counts[INDEX_METHOD] + "\tGood: " + counts[INDEX_GOOD]);
		// Same run merging as in loadCCFinderReport, adding distinct cloned lines to numOfCLOC.
		for (String fileName : linesOfFiles.keySet()) {
			ArrayList<Boolean> lines = linesOfFiles.get(fileName);
			ArrayList<int[]> allClonedLinesOfFile = new ArrayList<int[]>();
			int j = 0;
			while (j < lines.size()) {
				while (j < lines.size() && !lines.get(j)) {
					j++;
				}
				if (j < lines.size()) {
					int start = j++;
					while (j < lines.size() && lines.get(j)) {
						j++;
					}
					int[] pair = new int[2];
					pair[0] = start;
					pair[1] = j - 1;
					allClonedLinesOfFile.add(pair);
					report.numOfCLOC += j - start;
				}
			}
			report.allClonedLinesOfFiles.put(fileName, allClonedLinesOfFile);
		}
		System.out.println("Clone LOC: " + report.numOfCLOC);

		return report;
	}

	/**
	 * Compares every pair here with every pair in other, which is quadratic. ClonePair.match
	 * returns two scores: score 0 at or above THRES_MATCH counts as good and score 1 as ok. Keys
	 * of this report's matched pairs go into goods and oks as "file|start|end<->file|start|end".
	 * The caller supplies both sets, and they keep their earlier contents.
	 */
	public void compareTo(ReportPairs other, HashSet<String> goods, HashSet<String> oks) {
		HashSet<ClonePair> goodMatches1 = new HashSet<ClonePair>();
		HashSet<ClonePair> goodMatches2 = new HashSet<ClonePair>();
		HashSet<ClonePair> okMatches1 = new HashSet<ClonePair>();
		HashSet<ClonePair> okMatches2 = new HashSet<ClonePair>();
		HashMap<ClonePair, HashSet<ClonePair>> goodMatches = new HashMap<ClonePair, HashSet<ClonePair>>();
		for (ClonePair cp1 : this.clonePairs) {
			HashSet<ClonePair> gms = new HashSet<ClonePair>();
			for (ClonePair cp2 : other.getClonePairs()) {
				double[] matches = cp1.match(cp2);
				if (matches[0] >= THRES_MATCH) {
					goodMatches1.add(cp1);
					goodMatches2.add(cp2);
					gms.add(cp2);
					goods.add(cp1.cf1.fileName + "|" + cp1.cf1.startLine + "|" + cp1.cf1.endLine + "<->" + cp1.cf2.fileName + "|"
							+ cp1.cf2.startLine + "|" + cp1.cf2.endLine);
				}
				if (matches[1] >= THRES_MATCH) {
					okMatches1.add(cp1);
					okMatches2.add(cp2);
					oks.add(cp1.cf1.fileName + "|" + cp1.cf1.startLine + "|" + cp1.cf1.endLine + "<->" + cp1.cf2.fileName + "|"
							+ cp1.cf2.startLine + "|" + cp1.cf2.endLine);
				}
			}
			// Remembers which of other's pairs matched well, for the per-pair files written below.
			if (!gms.isEmpty()) {
				goodMatches.put(cp1, gms);
			}
		}
		// Each side reports its total pairs and how many of its own pairs took part in at least
		// one good or ok match.
		System.out.println(this.reportName + ": " + this.clonePairs.size() + "\t" + goodMatches1.size() + " good "
				+ okMatches1.size() + " ok");
		System.out.println(
				other.getReportName() + ": " + other.getClonePairs().size() + "\t" + goodMatches2.size() + " good "
						+ okMatches2.size() + " ok");

		if (!goodMatches.isEmpty()) {
			int count = 0;
			File dir = new File("good_matches_" + other.getReportName());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Writes one file per reference pair, numbered from 1: the pair, a blank line, then
			// every well-matched pair from other. HashMap iteration order decides which pair gets
			// which number.
			for (ClonePair ref : goodMatches.keySet()) {
				HashSet<ClonePair> gms = goodMatches.get(ref);
				try {
					BufferedWriter out = new BufferedWriter(
							new FileWriter(dir.getAbsolutePath() + File.separator + (++count) + ".txt"));
					out.append(ref.cf1.fileName + "\t" + ref.cf1.startLine + "\t" + ref.cf1.endLine);
					out.append("\t");
					out.append(ref.cf2.fileName + "\t" + ref.cf2.startLine + "\t" + ref.cf2.endLine);
					out.append("\r\n");
					out.append("\r\n");
					for (ClonePair cp : gms) {
						out.append(cp.cf1.fileName + "\t" + cp.cf1.startLine + "\t" + cp.cf1.endLine);
						out.append("\t");
						out.append(cp.cf2.fileName + "\t" + cp.cf2.startLine + "\t" + cp.cf2.endLine);
						out.append("\r\n");
					}
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Re-parses the token-based report with position ranges instead of token lines: start is the
	 * first position of the start token and end the last position of the end token. Pairs are not
	 * filtered and are collected in a local report, not this object. Then random pairs are written
	 * out for inspection.
	 */
	public void getCCFCloneCode(String logName) {
		File logFile = new File(logName);
		ReportPairs report = new ReportPairs();
		report.setReportName("CCFinderX");
		report.setLogFile(logName);
		String srcDir = "";
		HashMap<String, ArrayList<int[]>> tokensOfFiles = new HashMap<>();
		ArrayList<String> fileNames = new ArrayList<>();

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";

			while ((line = in.readLine()) != null) {
				if (line.startsWith("option: -n ")) {
					srcDir = line.substring("option: -n ".length()).trim();
					tokensOfFiles = readTokenRangesOfFiles(srcDir + File.separator + ".ccfxprepdir", new File(srcDir + File.separator + ".ccfxprepdir"));
					break;
				}
			}
			while ((line = in.readLine()) != null) {
				if (line.startsWith("source_files {")) {
					break;
				}
			}
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("}")) {
					break;
				}
				String[] parts = line.split("\t");
				fileNames.add(parts[1].trim());
			}

			while ((line = in.readLine()) != null) {
				if (line.startsWith("clone_pairs {")) {
					break;
				}
			}
			HashSet<String> examinedPairs = new HashSet<>();
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("}")) {
					break;
				}
				String[] parts = line.split("\t");
				if (examinedPairs.contains(parts[1].trim() + " " + parts[2].trim())) {
					continue;
				}
				examinedPairs.add(parts[2].trim() + " " + parts[1].trim());
				CloneFragment[] cfs = new CloneFragment[2];
				for (int i = 1; i <= 2; i++) {
					String cloneInfo = parts[i].trim();
					int start = 0;
					int end = cloneInfo.indexOf('.');
					int fid = Integer.parseInt(cloneInfo.substring(start, end));
					String fileName = fileNames.get(fid - 1).substring(srcDir.length() + 1);

					start = end + 1;
					end = cloneInfo.indexOf('-', start);
					// Takes element [0] of the start token's range and element [1] of the end
					// token's range, so the fragment covers both tokens completely.
					int sl = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start, end)))[0];

					start = end + 1;
					int el = tokensOfFiles.get(fileName).get(Integer.parseInt(cloneInfo.substring(start)))[1];
					
					cfs[i - 1] = new CloneFragment();
					cfs[i - 1].fileName = fileName;
					cfs[i - 1].startLine = sl;
					cfs[i - 1].endLine = el;
				}
				
				ClonePair cp = new ClonePair(cfs[0], cfs[1]);
				report.getClonePairs().add(cp);
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<ClonePair> clonePairs = new ArrayList<>(report.getClonePairs());
		HashSet<Integer> samples = new HashSet<>();
		Random rand = new Random();
		// Draws distinct random indices until Main.numOfSamples are taken or every index is used;
		// the size guard keeps the redraw loop from spinning forever. For example, 3 pairs with 10
		// samples yields 0, 1 and 2, and an empty list yields none.
		for (int i = 0; i < Main.numOfSamples && samples.size() < clonePairs.size(); i++) {
			int sample;
			do {
				sample = rand.nextInt(clonePairs.size());
			} while (samples.contains(sample));
			samples.add(sample);
		}
		// The sample folders and the source files both resolve against the log's directory, with
		// each sample in a subfolder named by its index.
		File reportDir = new File(logFile.getParentFile().getAbsolutePath() + File.separator + "clonesCCF2Check");
		if (!reportDir.exists()) {
			reportDir.mkdirs();
		}
		for (int sample : samples) {
			try {
				File clonePairDir = new File(reportDir.getAbsolutePath() + File.separator + sample);
				if (!clonePairDir.exists()) {
					clonePairDir.mkdirs();
				}
				ClonePair clonePair = clonePairs.get(sample);
				
				BufferedWriter out = new BufferedWriter(
						new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "1.txt"));
				out.append(
						clonePair.cf1.fileName + "\t" + clonePair.cf1.startLine + "\t" + clonePair.cf1.endLine + "\r\n"
								+ "\r\n");
				int len = clonePair.cf1.endLine - clonePair.cf1.startLine + 1;
				char[] buf = new char[len];
				BufferedReader in = new BufferedReader(new FileReader(
						logFile.getParentFile().getAbsolutePath() + File.separator + clonePair.cf1.fileName));
				// Skips startLine characters and reads endLine - startLine + 1 characters; on a
				// short read a warning is printed and the unread tail of buf stays as zero
				// characters.
				in.skip(clonePair.cf1.startLine);
				int numOfRead = in.read(buf, 0, len);
				if (numOfRead != len) {
					System.err.println("Reading out of bound in cf1: " + numOfRead + " - " + len);
				}
				out.append(String.valueOf(buf));
				in.close();
				out.flush();
				out.close();
				

				out = new BufferedWriter(new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "2.txt"));
				out.append(
						clonePair.cf2.fileName + "\t" + clonePair.cf2.startLine + "\t" + clonePair.cf2.endLine + "\r\n"
								+ "\r\n");
				in = new BufferedReader(new FileReader(
						logFile.getParentFile().getAbsolutePath() + File.separator + clonePair.cf2.fileName));
				len = clonePair.cf2.endLine - clonePair.cf2.startLine + 1;
				buf = new char[len];
				in.skip(clonePair.cf2.startLine);
				numOfRead = in.read(buf, 0, len);
				if (numOfRead != len) {
					System.err.println("Reading out of bound in cf2: " + numOfRead + " - " + len);
				}
				out.append(String.valueOf(buf));
				in.close();
				out.flush();
				out.close();

				// Writes a batch script in each sample folder that opens an external diff tool on
				// 1.txt and 2.txt.
				out = new BufferedWriter(new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "diff.bat"));
				out.append("\"F:\\Program Files\\TortoiseSVN\\bin\\TortoiseMerge.exe\" 1.txt 2.txt");
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the group report with the same filtering and classification as loadDeckardReport, but
	 * marks no lines. It then samples pairs like getCCFCloneCode and copies whole source lines
	 * into each sample folder. It returns the counters indexed by the INDEX constants.
	 */
	public int[] getDeckardCloneCode(String logName) {
		int[] counts = new int[5];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		File logFile = new File(logName);
		HashMap<String, RptSourceFile> importRanges = ReportLines.getImportRanges(logFile.getParent(), "src");
		final String DK_LINE = "LINE:";
		final String DK_FILE = "FILE ";
		ReportPairs report = new ReportPairs();
		report.setReportName("Deckard");
		report.setLogFile(logName);

		try {
			BufferedReader in = new BufferedReader(new FileReader(logName));
			String line = "";

			while ((line = in.readLine()) != null) {
				// skip blank lines before the next clone group
				while (line != null && line.trim().isEmpty()) {
					line = in.readLine();
				}
				if (line == null)
					break;
				ArrayList<CloneFragment> group = new ArrayList<CloneFragment>();
				do {
					int start = line.indexOf(DK_FILE);
					if (start == -1) {
						continue;
					}
					start += DK_FILE.length();
					int end = line.indexOf(' ', start);
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					String fileName = line.substring(start, end);
					fileName = Util.replaceAll(fileName, '/', File.separatorChar);
					start = line.indexOf(DK_LINE, end + 1);
					if (start == -1) {
						continue;
					}
					start += DK_LINE.length();
					end = line.indexOf(':', start);
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					int sl = Integer.parseInt(line.substring(start, end));
					start = end + 1;
					end = line.indexOf(' ', start);
					if (end == -1 || end >= line.length() - 1) {
						continue;
					}
					int el = sl + Integer.parseInt(line.substring(start, end)) - 1;
					CloneFragment cf = new CloneFragment();
					cf.fileName = fileName;
					cf.startLine = sl;
					cf.endLine = el;
					group.add(cf);
				} while ((line = in.readLine()) != null && !line.trim().isEmpty());
				for (int i = 0; i < group.size() - 1; i++) {
					CloneFragment cf1 = group.get(i);
					RptSourceFile rsf1 = importRanges.get(cf1.fileName);
					int fragmentType1 = INDEX_GOOD;
					if (cf1.startLine <= rsf1.endImportLine) {
						fragmentType1 = INDEX_IMPORT;
					} else if (Util.isCrossMethod(rsf1.cu, cf1.startLine, cf1.endLine)) {
						fragmentType1 = INDEX_METHOD;
					}
					for (int j = i + 1; j < group.size(); j++) {
						CloneFragment cf2 = group.get(j);
						if (cf1.isOverlaped(cf2)) {
							continue;
						}
						counts[INDEX_TOTAL]++;
						RptSourceFile rsf2 = importRanges.get(cf2.fileName);
						int fragmentType2 = INDEX_GOOD;
						if (cf2.startLine <= rsf2.endImportLine) {
							fragmentType2 = INDEX_IMPORT;
						} else if (Util.isCrossMethod(rsf2.cu, cf2.startLine, cf2.endLine)) {
							fragmentType2 = INDEX_METHOD;
						}
						if (fragmentType1 == INDEX_IMPORT || fragmentType2 == INDEX_IMPORT) {
							counts[INDEX_IMPORT]++;
							continue;
						} else if (fragmentType1 == INDEX_METHOD || fragmentType2 == INDEX_METHOD) {
							counts[INDEX_METHOD]++;
							continue;
						}

						ClonePair cp = new ClonePair(cf1, cf2);
						report.getClonePairs().add(cp);
						counts[INDEX_GOOD]++;
					}
				}
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<ClonePair> clonePairs = new ArrayList<>(report.getClonePairs());
		HashSet<Integer> samples = new HashSet<>();
		Random rand = new Random();
		for (int i = 0; i < Main.numOfSamples && samples.size() < clonePairs.size(); i++) {
			int sample;
			do {
				sample = rand.nextInt(clonePairs.size());
			} while (samples.contains(sample));
			samples.add(sample);
		}
		File reportDir = new File(logFile.getParentFile().getAbsolutePath() + File.separator + "clonesDeckard2Check");
		if (!reportDir.exists()) {
			reportDir.mkdirs();
		}
		for (int sample : samples) {
			try {
				File clonePairDir = new File(reportDir.getAbsolutePath() + File.separator + sample);
				if (!clonePairDir.exists()) {
					clonePairDir.mkdirs();
				}
				ClonePair clonePair = clonePairs.get(sample);
				
				BufferedWriter out = new BufferedWriter(
						new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "1.txt"));
				out.append(
						clonePair.cf1.fileName + "\t" + clonePair.cf1.startLine + "\t" + clonePair.cf1.endLine + "\r\n"
								+ "\r\n");
				BufferedReader in = new BufferedReader(new FileReader(
						logFile.getParentFile().getAbsolutePath() + File.separator + clonePair.cf1.fileName));
				// Skips startLine - 1 lines, so the next read returns line startLine; 1-based
				// lines startLine to endLine are then copied with CRLF endings.
				for (int i = 1; i < clonePair.cf1.startLine; i++) {
					in.readLine();
				}
				for (int i = clonePair.cf1.startLine; i <= clonePair.cf1.endLine; i++) {
					// Past end of file, readLine returns null, which is written as the text
					// "null".
					out.append(in.readLine() + "\r\n");
				}
				in.close();
				out.flush();
				out.close();

				out = new BufferedWriter(new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "2.txt"));
				out.append(
						clonePair.cf2.fileName + "\t" + clonePair.cf2.startLine + "\t" + clonePair.cf2.endLine + "\r\n"
								+ "\r\n");
				in = new BufferedReader(new FileReader(
						logFile.getParentFile().getAbsolutePath() + File.separator + clonePair.cf2.fileName));
				for (int i = 1; i < clonePair.cf2.startLine; i++) {
					in.readLine();
				}
				for (int i = clonePair.cf2.startLine; i <= clonePair.cf2.endLine; i++) {
					out.append(in.readLine() + "\r\n");
				}
				in.close();
				out.flush();
				out.close();

				out = new BufferedWriter(new FileWriter(clonePairDir.getAbsolutePath() + File.separator + "diff.bat"));
				out.append("\"F:\\Program Files\\TortoiseSVN\\bin\\TortoiseMerge.exe\" 1.txt 2.txt");
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Only this method returns its counters; the loaders print theirs.
		return counts;
	}
}
