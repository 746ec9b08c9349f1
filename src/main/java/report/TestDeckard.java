/*
 * Passes Deckard cluster report files to getDeckardCloneCode on one shared ReportPairs: each
 * command-line path when arguments are present, otherwise the same-named report in four fixed
 * subject-system directories.
 */
package report;

import drasalor.ReportPairs;

public class TestDeckard {
	public static void main(String[] args) {
		ReportPairs report = new ReportPairs();
		if (args.length > 0) {
			for (String log : args)
				report.getDeckardCloneCode(log);
			// With arguments, the fixed reports are never read.
			return;
		}
		report.getDeckardCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\netbeans-javadoc\\post_cluster_vdb_50_2_allg_0.95_50");
		report.getDeckardCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\eclipse-ant\\post_cluster_vdb_50_2_allg_0.95_50");
		report.getDeckardCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\eclipse-jdtcore\\post_cluster_vdb_50_2_allg_0.95_50");
		report.getDeckardCloneCode("D:\\Iowa State Uni\\Projects\\Subject systems\\j2sdk1.4.0-javax-swing\\post_cluster_vdb_50_2_allg_0.95_50");
	}
}
