/*
 * Writes one subject folder in the output formats of Deckard, CCFinderX and the Bellon references,
 * then runs the report tools on it and checks their printed counts, the sample folders they write
 * and the files they split. A few tests use folders of their own, and the last one checks the
 * overlap scores of ClonePair.match against ReportPairs.THRES_MATCH. Every path is relative to the
 * working folder, so the tests share the subject written once before them.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import drasalor.ClonePair;
import drasalor.CloneFragment;
import drasalor.ReportLines;
import drasalor.ReportPairs;
import support.Work;

/**
 * The report tools on a subject folder written in each tool's format: src/A.java and src/B.java
 * hold the same two methods f (lines 4-7) and g (lines 8-11) after an import section (lines 1-2).
 */
public class ReportToolsTest {
	static final String SUBJECT = "subject";
	static final String SEP = File.separator;
	/**
	 * Absolute path of the subject folder, set before the tests and used both in the CCFinderX
	 * report and as the ComparePairs root.
	 */
	static String abs;

	static String source(String name) {
		return "package p;\nimport java.util.List;\nclass " + name + " {\n  int f(int x) {\n    int y = x + 1;\n"
				+ "    return y * 2;\n  }\n  int g(int x) {\n    int y = x + 1;\n    return y * 2;\n  }\n}\n";
	}

	// one token a line: token k on line k + 1
	static String tokens(String text) {
		StringBuilder sb = new StringBuilder();
		int offset = 0, line = 1;
		for (String l : text.split("\n")) {
			// Fields are hex line, 0, hex offset, hex length and a kind; the first line, package
			// p; of length 10 at offset 0, gives 1.0.0, a and word, and the next line starts at
			// offset 11.
			sb.append(Integer.toHexString(line++) + ".0." + Integer.toHexString(offset) + "\t"
					+ Integer.toHexString(l.length()) + "\tword\n");
			offset += l.length() + 1;
		}
		return sb.toString();
	}

	static String deckard(String file, int start, int count) {
		return "1\tdist:0.0 FILE " + file + " LINE:" + start + ":" + count + " NODE_KIND:1 nVARs:1\n";
	}

	@BeforeClass
	public static void writeSubject() throws Exception {
		abs = new File(SUBJECT).getAbsolutePath();
		for (String name : new String[] {"A", "B"}) {
			Work.write(SUBJECT + "/src/" + name + ".java", source(name));
			Work.write(SUBJECT + "/.ccfxprepdir/src/" + name + ".java.java.2_0_0_0.default.ccfxprep", tokens(source(name)));
		}
		// the groups as Deckard writes them, a blank line between two
		Work.write(SUBJECT + "/post_cluster_vdb_50_2_allg_0.95_50",
				deckard("src/A.java", 4, 4) + deckard("src/B.java", 4, 4) + "\n" // good
				+ deckard("src/A.java", 4, 4) + deckard("src/A.java", 5, 3) + "\n" // overlapping: no pair
				+ deckard("src/A.java", 1, 3) + deckard("src/B.java", 8, 4) + "\n" // starts in the imports
				+ deckard("src/A.java", 5, 5) + deckard("src/B.java", 8, 4)); // crosses methods
		Work.write(SUBJECT + "/ccfx.txt", "version: ccfx 10.2.7\noption: -n " + abs + "\noption: -b 50\n"
				+ "source_files {\n1\t" + abs + "/src/A.java\t60\n2\t" + abs + "/src/B.java\t60\n}\n"
				+ "clone_pairs {\n1\t1.3-6\t2.3-6\n1\t2.3-6\t1.3-6\n2\t1.0-2\t2.7-10\n}\n");
		Work.write(SUBJECT + "/references.txt", "src/A.java\t4\t7\tsrc/B.java\t4\t7\t1\n");
	}

	@Test
	public void compareLinesCountsTheGoodPairsLinesOnce() throws Exception {
		String out = Work.out(() -> CompareLines.main(new String[] {SUBJECT}));
		// Deckard marks the lines of every pair of non-overlapping fragments, CCFinderX those of the
		// first fragment of each listed pair
		assertTrue(out, out.contains("Deckard: 17\n"));
		assertTrue(out, out.contains("CCFinderX: 11\n"));
	}

	@Test
	public void comparePairsLoadsTheFourReports() throws Exception {
		// Made before the runs; the test expects it to hold no clone pairs afterwards.
		ReportPairs saved = new ReportPairs();
		String out = Work.out(() -> {
			drasalor.Main.main(new String[] {SUBJECT + "/src"});
			ComparePairs.main(new String[] {abs, "_clemanX_Standalone_0_0_1_0.9_16_4_4_50.pairs.dat"});
		});
		// Deckard yields three pairs because the overlapping group gives none; CCFinderX yields
		// two, its mirrored pair counted once.
		assertTrue(out, out.contains("Deckard\nTotal: 3\tImport: 1\tMethod: 1\tGood: 1\n"));
		assertTrue(out, out.contains("CCFinderX\nTotal: 2\tImport: 1\tMethod: 0\tGood: 1\n"));
		assertEquals(1, ReportPairs.loadBellonReferences(SUBJECT + "/references.txt").getClonePairs().size());
		assertTrue(saved.getClonePairs().isEmpty());
	}

	@Test
	public void samplesAreWrittenForManualChecking() throws Exception {
		TestCCFinder.main(new String[] {SUBJECT + "/ccfx.txt"});
		TestDeckard.main(new String[] {SUBJECT + "/post_cluster_vdb_50_2_allg_0.95_50"});
		// CCFinderX: the good pair and the one in the imports, listed once; Deckard: the good pair
		for (String dir : new String[] {"clonesCCF2Check", "clonesDeckard2Check"}) {
			String[] samples = new File(SUBJECT, dir).list();
			assertEquals(dir, dir.contains("CCF") ? 2 : 1, samples.length);
			String code = "";
			for (String sample : samples) {
				code += Work.read(SUBJECT + "/" + dir + "/" + sample + "/1.txt") + Work.read(SUBJECT + "/" + dir + "/" + sample + "/2.txt");
				assertTrue(new File(SUBJECT + "/" + dir + "/" + sample + "/diff.bat").exists());
			}
			// Carriage returns are stripped so the check holds whether the samples end their lines
			// with CRLF or LF.
			assertTrue(code, code.replace("\r", "").contains("int f(int x) {\n    int y = x + 1;\n    return y * 2;\n  }"));
		}
	}

	@Test(timeout = 30000)
	public void mergeReportShufflesTheThreeSampleFolders() throws Exception {
		// a folder of fewer than 100 samples is taken whole
		for (String dir : new String[] {"clonesCleman2Check", "clonesCCF2Check", "clonesDeckard2Check"})
			for (int i = 0; i < (dir.contains("Deckard") ? 40 : 100); i++)
				Work.write("merge/" + dir + "/" + i + "/1.txt", dir + " " + i);
		MergeReport.main(new String[] {"merge"});
		String[] index = Work.read("merge/mergeIndex.txt").split("\r\n");
		// 100 + 100 + 40 samples give 240 distinct index lines and 240 merged folders.
		assertEquals(240, new HashSet<String>(Arrays.asList(index)).size());
		assertEquals(240, new File("merge/clones2Check").list().length);
		assertEquals(index[7].replace(SEP, " "), Work.read("merge/clones2Check/7/1.txt").trim());
	}

	@Test
	public void drasalorReportIsPrinted() throws Exception {
		drasalor.MainTest.writeProject("printed");
		String out = Work.out(() -> {
			drasalor.Main.main(new String[] {"printed"});
			TestDrasalor.main(new String[0]);
		});
		assertTrue(out, out.contains("Report of Drasalor\n"));
		assertTrue(out, out.contains("p" + SEP + "B.java: 2-->12 14-->24\n"));
	}

	@Test
	public void bellonReferencesAreSplitBySystem() throws Exception {
		// Projects are id, name, two fields and a number; the reference of project 2 (ant) should
		// land in references_ant_7 with the ant/ prefix dropped, while netbeans gets an empty
		// file.
		Work.write("references.txt", "COPY \"project\" FROM stdin;\n1\tnetbeans\tx\ty\t42\n2\tant\tx\ty\t7\n\n"
				+ "COPY \"reference\" FROM stdin;\n1\t2\tant/src/A.java\t4\t7\tant/src/B.java\t4\t7\t1\n");
		TestSplitBellonRef.main(new String[0]);
		assertEquals("", Work.read("references_netbeans_42.txt"));
		assertEquals("src" + SEP + "A.java\t4\t7\tsrc" + SEP + "B.java\t4\t7\t1\r\n", Work.read("references_ant_7.txt"));
	}

	@Test
	public void linesOfCodeAreCounted() throws Exception {
		String out = Work.out(() -> TestCountLOC.main(new String[] {SUBJECT + "/src"}));
		assertTrue(out, out.startsWith(SUBJECT + "/src: "));
	}

	/**
	 * Writes old and new versions of both ids into root/rev/a_b, four files per pair.
	 */
	static void pair(String root, String rev, String a, String b) throws Exception {
		for (String id : new String[] {a, b})
			for (String age : new String[] {"old", "new"})
				Work.write(root + "/" + rev + "/" + a + "_" + b + "/" + id + "_" + age + ".java", id + " " + age);
	}

	@Test(timeout = 30000)
	public void inconsistenciesAreCountedCopiedSampledAndListed() throws Exception {
		pair("inc", "12", "a", "b");
		pair("inc", "12", "b", "a");
		pair("inc", "30", "c", "d");
		for (int i = 0; i < 16; i++)
			Work.write("pairs/" + i + "_m_n/x", "");
		String out = Work.out(() -> {
			CountInconsistencies.main(new String[] {"inc"});
			GetInconsistencies.main(new String[] {"inc", "out"});
			SplitInconsistencies.main(new String[] {"pairs"});
			GetSplitList.main(new String[] {"lists"});
		});
		// the mirrored b_a pair counts once
		assertTrue(out, out.contains("Total in range from 0 to 3000: 2\n"));
		assertEquals("a new", Work.read("out/12_a_b/a_new.java"));
		assertEquals("d old", Work.read("out/30_c_d/d_old.java"));
		// 16 pair folders should give 30 lists of 15 pairs each.
		assertEquals(30, new File("lists").list().length);
		assertEquals(15, Work.read("lists/1.txt").split("\r\n").length);
		assertTrue(Work.read("changes.txt").startsWith("00"));
		// fewer than 15 pairs all go into each list
		for (int i = 0; i < 3; i++)
			Work.write("few/pairs/" + i + "_m_n/x", "");
		Work.out(() -> SplitInconsistencies.main(new String[] {"few/pairs"}));
		assertEquals(3, Work.read("few/lists/30.txt").split("\r\n").length);
	}

	@Test
	public void pairMatchesScoreAgainstTheThreshold() {
		ClonePair reference = pair(10, 20, 30, 40);
		// both sides overlap 8 of 11 lines: shared over union 8/14, shared over own length 8/11
		double[] ok = reference.match(pair(13, 23, 33, 43));
		// So THRES_MATCH lies above 8/14 (about 0.57) and at most 8/11 (about 0.73).
		assertTrue(ok[0] < ReportPairs.THRES_MATCH && ok[1] >= ReportPairs.THRES_MATCH);
		// 10-19 against 10-20 shares 10 lines with a union of 11, about 0.91, and the second sides
		// match fully, so both scores pass.
		double[] good = reference.match(pair(10, 19, 30, 40));
		assertTrue(good[0] >= ReportPairs.THRES_MATCH && good[1] >= ReportPairs.THRES_MATCH);
	}

	static ClonePair pair(int s1, int e1, int s2, int e2) {
		CloneFragment cf1 = new CloneFragment(), cf2 = new CloneFragment();
		cf1.fileName = "A.java";
		cf1.startLine = s1;
		cf1.endLine = e1;
		cf2.fileName = "B.java";
		cf2.startLine = s2;
		cf2.endLine = e2;
		return new ClonePair(cf1, cf2);
	}
}
