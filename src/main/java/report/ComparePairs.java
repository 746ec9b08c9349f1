/*
 * Loads the Bellon reference file, then three clone-pair reports for one subject system, all
 * resolved inside the application directory: an object read from the pairs file, a Deckard cluster
 * file and a CCFinderX text file. It then creates six empty sets of string lists and prints two
 * blank lines.
 */
package report;

import drasalor.ReportLines;
import drasalor.ReportPairs;

import java.util.ArrayList;
import java.util.HashSet;

public class ComparePairs {
	public static void main(String[] args) {
		String appDir = "D:\\Iowa State Uni\\Projects\\Subject systems\\j2sdk1.4.0-javax-swing";
		String pairsReport = "_clemanX_Standalone_0_0_1_0.95_16_4_4_40.pairs.dat";
		if (args.length > 0)
			appDir = args[0];
		// A second argument replaces the pairs file name only when the first one, the application
		// directory, is also given.
		if (args.length > 1)
			pairsReport = args[1];

		ReportPairs.loadBellonReferences(appDir + "//references.txt");
		// The cast throws ClassCastException if the loaded object is not a ReportPairs.
		ReportPairs reportDrasalor = (ReportPairs)ReportLines.loadObjectFromFile(appDir + "//" + pairsReport);
		ReportPairs reportDeckard = ReportPairs.loadDeckardReport(appDir + "//post_cluster_vdb_50_2_allg_0.95_50");
		ReportPairs reportCCFinder = ReportPairs.loadCCFinderReport(appDir + "//ccfx.txt");

		HashSet<ArrayList<String>> intersectBellon = new HashSet<ArrayList<String>>();
		HashSet<ArrayList<String>> differenceBellon = new HashSet<ArrayList<String>>();
		HashSet<ArrayList<String>> intersectDrasalor = new HashSet<ArrayList<String>>();
		HashSet<ArrayList<String>> differenceDrasalor = new HashSet<ArrayList<String>>();
		HashSet<ArrayList<String>> intersectDeckard = new HashSet<ArrayList<String>>();
		HashSet<ArrayList<String>> differenceDeckard = new HashSet<ArrayList<String>>();

		System.out.println();
		System.out.println();
	}
}
