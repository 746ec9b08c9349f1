package report;

import drasalor.ReportLines;

/**
 * Prints the number of cloned lines of code reported by Deckard and CCFinderX
 */
public class CompareLines {
	public static void main(String[] args) {
		String appDir = "D:\\Iowa State Uni\\Projects\\Subject systems\\netbeans-javadoc";
		if (args.length > 0)
			appDir = args[0];
		// The report path joins the directory with "//", which resolves to the same file on
		// Windows; numOfCLOC is read straight from the loaded report.
		ReportLines reportDeckard = ReportLines.loadDeckardReport(appDir + "//post_cluster_vdb_50_2_allg_0.95_50");
		System.out.println("Deckard: " + reportDeckard.numOfCLOC);
		ReportLines reportCCFinder = ReportLines.loadCCFinderReport(appDir + "//ccfx.txt");
		System.out.println("CCFinderX: " + reportCCFinder.numOfCLOC);
	}
}
