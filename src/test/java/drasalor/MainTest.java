/*
 * Tests the clone detector: Main.main on a folder and the reports it saves, and the steps
 * Group.mapPairs, filterPairs, group and crossFilter run on fragments built by hand. Fragments,
 * buckets, source files and groups are read through static members such as Fragment.all,
 * Bucket.all and Group.all. The test therefore calls Main.reset before each test, so that one
 * test's fragments do not reach the next. writeProject lays out a project with one clone group of
 * three 11-line methods, and SmellViewHostTest uses it too.
 */
package drasalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import support.Work;

public class MainTest {
	/**
	 * Base name of what a folder run saves: a folder holding one entry, plus the .pairs.txt, .dat
	 * and .pairs.dat files.
	 */
	static final String NAME = "_clemanX_Standalone_0_0_1_0.9_16_4_4_50";

	/**
	 * Returns eleven lines, one per piece ending in a newline. The names only rename the variables
	 * and factor changes one constant, so the methods built by different calls stay clones of each
	 * other.
	 */
	static String method(String name, String values, String result, String factor) {
		return "	public int " + name + "(int[] " + values + ", int limit) {\n"
				+ "		int " + result + " = 0;\n"
				+ "		for (int i = 0; i < " + values + ".length; i++) {\n"
				+ "			if (" + values + "[i] % 2 == 0 && " + values + "[i] < limit) {\n"
				+ "				" + result + " += " + values + "[i] * " + factor + " + 1;\n"
				+ "			} else if (" + values + "[i] > limit) {\n"
				+ "				System.out.println(\"skip \" + " + values + "[i]);\n"
				+ "			}\n"
				+ "		}\n"
				+ "		return " + result + ";\n"
				+ "	}\n";
	}

	/**
	 * A.java holds lines 4-14 and B.java lines 3-13 and 15-25, clones of each other; A's field keeps
	 * the whole of A.java from being a clone of a method.
	 */
	public static void writeProject(String dir) throws Exception {
		Work.write(dir + "/p/A.java", "package p;\nclass A {\n	private final java.util.Map<String, java.util.List<Integer>> "
				+ "index = new java.util.HashMap<String, java.util.List<Integer>>(16, 0.75f);\n"
				+ method("sum", "values", "total", "3") + "}\n");
		Work.write(dir + "/p/B.java", "package p;\nclass B {\n" + method("add", "items", "acc", "3") + "\n"
				+ method("add2", "items", "acc", "7") + "}\n");
		Work.write(dir + "/q/C.java", "package q;\nclass C {\n	String greet(String who) {\n"
				+ "		return new StringBuilder(\"Hello \").append(who).toString();\n	}\n}\n");
	}

	@Before
	public void reset() {
		Main.reset();
	}

	@Test
	public void detectsTheGroupOfAFolder() throws Exception {
		writeProject("detect");
		String out = Work.out(() -> Main.main(new String[] {"detect"}));
		// 33 cloned lines are three methods of 11 lines each.
		assertTrue(out, out.contains("Drasalor: 33/"));
		assertTrue(out, out.contains("Files: 3, fragments: "));
		assertEquals(1, Group.all.size());
		assertEquals(3, Group.all.values().iterator().next().fragments.size());
		assertEquals(1, new File(NAME).list().length);

		// each copy lists its two partners
		String[] pairs = Work.read(NAME + ".pairs.txt").trim().split("\n");
		assertEquals(3, pairs.length);
		for (String line : pairs)
			assertEquals(line, 3, line.split("\\s+").length);

		ReportLines lines = (ReportLines) ReportLines.loadObjectFromFile(NAME + ".dat");
		assertEquals(3, lines.numOfFiles);
		assertEquals(1, lines.numOfGroups);
		assertEquals(33, lines.numOfCLOC);
		assertArrayEquals(new int[][] {{3, 13}}, lines.allClonedLinesOfFiles.get("p" + File.separator + "A.java"));
		assertArrayEquals(new int[][] {{2, 12}, {14, 24}}, lines.allClonedLinesOfFiles.get("p" + File.separator + "B.java"));
		// B.java has 26 lines: package and class lines, 11 for add, a blank line, 11 for add2 and
		// the closing brace.
		assertEquals(26, lines.linesOfFiles.get("p" + File.separator + "B.java").size());
		lines.setReportName("again");
		String compared = Work.out(() -> lines.compareTo(lines));
		// A report compared with itself shows its single name on both sides, 33 lines in both and
		// none in only one.
		assertTrue(compared, compared.contains("In both: 33\nIn again not in again: 0\nIn again not in again: 0"));

		ReportPairs saved = (ReportPairs) ReportLines.loadObjectFromFile(NAME + ".pairs.dat");
		assertEquals(3, saved.getClonePairs().size());
		// endLine minus startLine is 10 for each 11-line method.
		for (ClonePair pair : saved.getClonePairs())
			assertEquals(10, pair.cf1.endLine - pair.cf1.startLine);
	}

	static void assertArrayEquals(int[][] expected, ArrayList<int[]> runs) {
		// The arrays are compared through deepToString, so they match by content and not by
		// reference.
		assertEquals(Arrays.deepToString(expected), Arrays.deepToString(runs.toArray()));
	}

	@Test
	public void aFolderWithoutJavaFilesHasNoGroup() throws Exception {
		Work.write("empty/readme.txt", "no code");
		String out = Work.out(() -> Main.main(new String[] {"empty"}));
		assertTrue(out, out.contains("Drasalor: 0/0"));
		assertTrue(Group.all.isEmpty());
	}

	@Test
	public void anEmptyStatementLeavesTheWindowsOfItsBlockAlone() throws Exception {
		String body = "";
		for (int k = 0; k < 4; k++)
			body += "		if (values[" + k + "] % 2 == 0 && values[" + k + "] < limit) {\n			total += values[" + k + "] * 3 + 1;\n		}\n";
		// g repeats f's four if blocks after an extra empty statement, so windows over the same
		// statements in f and g are expected to count the same nodes.
		String text = "class E {\n	int f(int[] values, int limit) {\n		int total = 0;\n" + body + "		return total;\n	}\n"
				+ "	int g(int[] values, int limit) {\n		int total = 0;\n		;\n" + body + "		return total;\n	}\n}\n";
		Work.write("emptyStatement/E.java", text);
		Main.applicationPath = new File("emptyStatement").getAbsolutePath();
		SourceFile.genAllFiles(new File(Main.applicationPath));
		// the windows over the same statements of f and g count the same nodes
		HashMap<String, HashMap<Integer, Integer>> windows = new HashMap<String, HashMap<Integer, Integer>>();
		int compared = 0;
		for (Fragment fragment : Fragment.addeds.values())
			if (fragment.getType() == 6) {
				// The fragment's text, cut from the file by its start offset and length, is the
				// key that pairs a window of f with the same window of g.
				String code = text.substring(fragment.getStartChar(), fragment.getStartChar() + fragment.getLength());
				HashMap<Integer, Integer> other = windows.put(code, fragment.getGramVector());
				// put returns the vector stored earlier for the same text. The increment runs only
				// then, and its value is always above zero, so it just counts the comparisons.
				if (other != null && ++compared > 0)
					assertEquals(code, other, fragment.getGramVector());
			}
		assertTrue(compared > 0);
	}

	/**
	 * Builds a fragment whose gram vector holds counts[i] at key i, then registers it in
	 * Fragment.all, in its file's list and in a bucket, as the grouping steps read them from
	 * there.
	 */
	static Fragment fragment(SourceFile sf, int start, int length, int... counts) {
		Fragment f = new Fragment();
		f.setSourceFile(sf);
		f.setStartChar(start);
		f.setLength(length);
		HashMap<Integer, Integer> vector = new HashMap<Integer, Integer>();
		for (int i = 0; i < counts.length; i++)
			vector.put(i, counts[i]);
		f.setGramVector(vector);
		f.setVectorLength();
		Fragment.all.put(f.getId(), f);
		sf.fragments.add(f.getId());
		Bucket.add(f);
		return f;
	}

	// two source files in a folder of their own
	static SourceFile[] twoFiles(String dir) throws Exception {
		Work.write(dir + "/X.java", "class X {}");
		Work.write(dir + "/Y.java", "class Y {}");
		Main.applicationPath = new File(dir).getAbsolutePath();
		SourceFile.genAllFiles(new File(Main.applicationPath));
		// The files are looked up by their paths relative to the application path, which for these
		// files are just their names.
		return new SourceFile[] {SourceFile.all.get("X.java"), SourceFile.all.get("Y.java")};
	}

	@Test
	public void aPairJustPastTheThresholdIsNotPaired() throws Exception {
		SourceFile[] files = twoFiles("one");
		SourceFile x = files[0], y = files[1];
		// distances 10/100 = 0.1 and 11/101
		Fragment a = fragment(x, 0, 10, 45, 0), b = fragment(y, 0, 10, 45, 10), c = fragment(y, 20, 10, 45, 0, 11);
		// 11/101 is about 0.109, just above the 0.1 of a and b, so mapPairs is expected to pair a
		// with b only.
		assertEquals(0.1, a.clonedTo(b), 1e-9);
		assertEquals(11.0 / 101, a.clonedTo(c), 1e-9);
		Group.mapPairs(new HashSet<Bucket>(Bucket.all.values()));
		assertEquals(new HashSet<Integer>(Arrays.asList(b.getId())), a.getClones());
		assertTrue(c.getClones().isEmpty());
	}

	@Test
	public void nestedClonesArePrunedToTheOuterPair() throws Exception {
		SourceFile[] files = twoFiles("two");
		SourceFile x = files[0], y = files[1];
		// a method and a block inside it, twice
		Fragment outerX = fragment(x, 0, 100, 50, 50), innerX = fragment(x, 10, 50, 30, 10);
		Fragment outerY = fragment(y, 0, 100, 50, 50), innerY = fragment(y, 10, 50, 30, 10);
		outerX.getClones().add(outerY.getId());
		outerY.getClones().add(outerX.getId());
		innerX.getClones().add(innerY.getId());
		innerY.getClones().add(innerX.getId());
		// Each inner fragment lies inside its file's outer one, chars 10 to 60 within 0 to 100, so
		// only the outer pair is kept.
		HashSet<Integer> kept = Group.filterPairs(new HashSet<Integer>(Fragment.all.keySet()));
		assertEquals(new HashSet<Integer>(Arrays.asList(outerX.getId(), outerY.getId())), kept);

		// grouped anyway, the inner group is dropped as enclosed by the outer one
		innerX.getClones().add(innerY.getId());
		innerY.getClones().add(innerX.getId());
		// The inner links are set again before grouping, and crossFilter is expected to drop the
		// inner group, as its fragments lie inside the outer group's.
		HashMap<Integer, Group> groups = Group.crossFilter(Group.group(new HashSet<Integer>(Fragment.all.keySet())));
		assertEquals(1, groups.size());
		assertEquals(new HashSet<Fragment>(Arrays.asList(outerX, outerY)), groups.values().iterator().next().fragments);
	}
}
