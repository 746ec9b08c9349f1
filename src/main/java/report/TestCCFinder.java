/*
 * Passes CCFinderX output files to getCCFCloneCode on one shared ReportPairs: every command-line
 * path if any are given, otherwise four fixed ccfx.txt files, one per subject system.
 */
package report;

import drasalor.ReportPairs;

/**
 * Test reading CCFinderX output file
 *
 */
public class TestCCFinder {
	public static void main(String[] args) {
		ReportPairs report = new ReportPairs();
		if (args.length > 0) {
			for (String log : args)
				report.getCCFCloneCode(log);
			// Returning here keeps the fixed files from being read after arguments.
			return;
		}
		report.getCCFCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\netbeans-javadoc\\ccfx.txt");
		report.getCCFCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\eclipse-ant\\ccfx.txt");
		report.getCCFCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\eclipse-jdtcore\\ccfx.txt");
		report.getCCFCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\j2sdk1.4.0-javax-swing\\ccfx.txt");
	}
}
