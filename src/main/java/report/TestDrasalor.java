package report;

import drasalor.ReportLines;

/**
 * Using drasalor lib
 *
 */
public class TestDrasalor {
	public static void main(String[] args) {
		// The file is loaded by a relative name, so it is read from the working directory and the
		// result is cast to ReportLines.
		ReportLines report1 = (ReportLines)ReportLines.loadObjectFromFile("_clemanX_Standalone_0_0_1_0.9_16_4_4_50.dat");
		report1.setReportName("Drasalor");
		System.out.println("Report of " + report1.getReportName());
		for(String fileName:report1.allClonedLinesOfFiles.keySet()) {
			System.out.print(fileName + ":");
			// Each int pair is printed as a start-->end range of cloned lines.
			for(int[] pair:report1.allClonedLinesOfFiles.get(fileName)) {
				System.out.print(" " + pair[0] + "-->" + pair[1]);
			}
			System.out.println();
		}
	}
}
