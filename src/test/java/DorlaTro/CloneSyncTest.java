/*
 * Writes clone files through SyncData into the working folder, runs the clone-sync programs on
 * them and checks what they write. sync gives clone one the code of 1M and a chosen 1N, and gives
 * clone two the same code in 2M and 2N, so only clone one has an edit. It then runs TestCloneSync
 * and returns sync.java as one line. The other tests lay out pair folders under a system name and
 * revision, run CloneSync, CloneReportFixer or CloneSystemSyncInfo, and check the files or counts
 * these produce.
 */
package DorlaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import support.Work;

public class CloneSyncTest {
	// TestCloneSync on 1M, 1N, 2M and 2N of the working folder
	static String sync(String oneN) throws Exception {
		SyncData.source("1M.java", SyncData.ONE_M);
		SyncData.source("1N.java", oneN);
		SyncData.source("2M.java", SyncData.TWO_M);
		SyncData.source("2N.java", SyncData.TWO_M);
		Work.out(() -> TestCloneSync.main(new String[0]));
		// Each run of whitespace becomes one space, so the expected code does not depend on line
		// breaks or tabs; a space left at either end is why the first check trims.
		return Work.read("sync.java").replaceAll("\\s+", " ");
	}

	@Test
	public void cloneOnesEditIsReplayedInCloneTwosNames() throws Exception {
		// Clone one gains a print of sum, and the same edit is expected in clone two as a print of
		// acc, placed before its return.
		assertEquals("int count(int[] items){ int acc=0; int top=0; for (int k=0; k < items.length; k++) { "
				+ "acc+=items[k]; } System.out.println(acc); return acc; }", sync(SyncData.ONE_N_ADDED).trim());
		assertTrue(sync(SyncData.ONE_M.replace("i < values", "i <= values")).contains("k <= items.length"));
		assertTrue(sync(SyncData.ONE_M.replace("	int sum = 0;\n	int max = 0;", "	int max = 0;\n	int sum = 0;"))
				.contains("int top=0; int acc=0;"));
	}

	@Test
	public void cloneSyncWritesOneFilePerPair() throws Exception {
		String dir = "eu.geclipse_30_locations/inconsistencies/12/";
		SyncData.pair("eu.geclipse_30_locations", 12, "1_2", null);
		// pair writes the edited code under the first id and unchanged code under the second, so
		// 2_1 holds the same edit as 1_2 with the ids swapped; only 1_2 is expected to get a
		// synced file.
		SyncData.pair("eu.geclipse_30_locations", 12, "2_1", null);
		// a pair whose source does not parse is skipped
		SyncData.pair("eu.geclipse_30_locations", 12, "0_5", null);
		SyncData.source(dir + "0_5/0_new.java", "x }}");
		Work.out(() -> CloneSync.main(new String[0]));
		assertFalse(new File(dir + "0_5/0_5.java").exists());
		assertTrue(Work.read(dir + "1_2/1_2.java").contains("System.out.println(acc);"));
		assertFalse(new File(dir + "2_1/2_1.java").exists());
	}

	@Test
	public void reportFixerWritesInfoTemplates() throws Exception {
		SyncData.pair("argouml_30_locations_1000_2000", 7, "1_2", null);
		CloneReportFixer.main(new String[0]);
		String info = Work.read("argouml_30_locations_1000_2000/inconsistencies/7/1_2/info.txt");
		assertTrue(info, info.contains("\r\n\r\nChange: \r\nInconsistent: \r\nSync: \r\n"));
	}

	@Test
	public void systemSyncInfoCountsTheCheckedPairs() throws Exception {
		CloneSystemSyncInfo info = new CloneSystemSyncInfo();
		String system = SyncData.system("counted");
		SyncData.pair(system, 15, "9_10", null); // no info.txt yet: unchecked
		Work.out(() -> info.readSyncInfo(new File(system).getAbsolutePath()));
		// The expected counts follow from the info files: 1_2 is 1-side with S and 2T, 3_4 is
		// 2-side with N, L and 2F, and their two Locations of 2 give 4.
		assertEquals(2, info.numOfPairs);
		assertEquals(2, info.numOfUncheckeds);
		assertEquals(1, info.numOf1SidePairs);
		assertEquals(1, info.numOf2SidePairs);
		assertEquals(1, info.numOfLateSync);
		assertEquals(1, info.numOfSIPairs);
		assertEquals(1, info.numOfNIPairs);
		assertEquals(1, info.numOfLIPairs);
		assertEquals(1, info.numOfCorrectSyncPairs);
		assertEquals(4, info.numOfLocs);
	}
}
