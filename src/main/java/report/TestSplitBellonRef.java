package report;

import drasalor.ReportPairs;

/**
 * Split references file into multiple files, grouped by projects
 *
 */
public class TestSplitBellonRef {
	public static void main(String[] args) {
		// The file is read from the working directory.
		ReportPairs.splitBellonReferences("references.txt");
	}
}
