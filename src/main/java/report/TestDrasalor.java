/*
 * Loads a ReportLines object from a fixed file in the working directory and names it. It then
 * prints each file's cloned-line pairs as pair[0]-->pair[1], one line per file.
 */
package report;

import drasalor.ReportLines;

/**
 * Using drasalor lib
 *
 */
public class TestDrasalor {
	public static void main(String[] args) {
		ReportLines report = (ReportLines)ReportLines.loadObjectFromFile("_clemanX_Standalone_0_0_1_0.9_16_4_4_50.dat");
		report.setReportName("Drasalor");
		System.out.println("Report of " + report.getReportName());
		for(String fileName:report.allClonedLinesOfFiles.keySet()) {
			System.out.print(fileName + ":");
			for(int[] pair:report.allClonedLinesOfFiles.get(fileName)) {
				System.out.print(" " + pair[0] + "-->" + pair[1]);
			}
			System.out.println();
		}
	}
}
