/*
 * Runs the Subversion jobs against a local server, reading the port and the credentials from the
 * environment, with defaults when these are unset. The tests cover the diff status of a revision,
 * the list of fix revisions and a connection with a good and a wrong password. A further test runs
 * Main over two revision ranges and compares the incremental and standalone reports it saves. The
 * last one maps a clone pair from revision 29 to revision 35 with CloneMapper.
 */
package jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import DorlaTro.CloneMapper;
import drasalor.Fragment;
import drasalor.Group;
import drasalor.Main;
import drasalor.ReportLines;
import support.Work;

/**
 * The jobs against the local server that svn/serve starts (the README's test command starts it) with
 * the history of src/test/svn/history.sh.
 */
public class SubversionTest {
	static final String URL = "http://127.0.0.1:" + System.getenv().getOrDefault("SVN_PORT", "8089") + "/svn/";
	static final String TRUNK = URL + "demo/trunk";
	static final String USER = System.getenv().getOrDefault("SVN_USER", "tester");
	static final String PASSWORD = System.getenv().getOrDefault("SVN_PASSWORD", "secret");

	@Test
	public void diffStatusListsTheJavaFilesOfRevision29() throws Exception {
		String out = Work.out(() -> TestDiffStatus.main(new String[] {TRUNK, USER, PASSWORD}));
		// Splitting at the Added and Modified headers leaves three parts: the Deleted section, the
		// added files and the modified ones. The deleted files are compared as a set, as their
		// order is not fixed.
		String[] parts = out.split("Added:\n|Modified:\n");
		assertEquals(new HashSet<String>(Arrays.asList("Deleted:", "\tsrc/old/Old.java", "\tsrc/old/Legacy.java",
				"\tsrc/util/Unused.java")), new HashSet<String>(Arrays.asList(parts[0].split("\n"))));
		assertEquals("\tsrc/app/Report.java\n", parts[1]);
		assertEquals("\tsrc/app/Calc.java\n", parts[2]);
		// a diff the server refuses is no empty diff
		assertThrows(RuntimeException.class, () -> TestDiffStatus.main(new String[] {TRUNK, USER, "wrong"}));
	}

	@Test
	public void fixRevisionsAreThoseThatTouchedJavaFiles() throws Exception {
		Work.out(() -> TestFetchFixRevs.main(new String[] {URL, "demo", "trunk", USER, PASSWORD}));
		// The revisions are written one per line with CRLF ends, to a file named after the
		// repository.
		assertEquals("30\r\n33\r\n35\r\n", Work.read("demo_fix_bug_revisions.txt"));
	}

	@Test
	public void aWrongPasswordIsRefused() {
		assertFalse(new SVNConnector(TRUNK, USER, "wrong").connect());
		assertTrue(new SVNConnector(TRUNK, USER, PASSWORD).connect());
	}

	@Test
	public void incrementalAndStandaloneReportsAgree() throws Exception {
		String out = Work.out(() -> {
			// The arguments are the URL, the user, the password and a first and last revision. The
			// range 27 to 35 is expected to give the Incremental report, and 35 to 35 the
			// Standalone one.
			Main.main(new String[] {TRUNK, USER, PASSWORD, "27", "35"});
			Main.main(new String[] {TRUNK, USER, PASSWORD, "35", "35"});
		});
		assertTrue(out, out.contains("Report: _clemanX_Incremental_27_35_1_0.9_16_4_4_50\n"));
		ReportLines standalone = (ReportLines) ReportLines.loadObjectFromFile("_clemanX_Standalone_35_35_1_0.9_16_4_4_50.dat");
		ReportLines incremental = (ReportLines) ReportLines.loadObjectFromFile("_clemanX_Incremental_27_35_1_0.9_16_4_4_50.dat");
		standalone.setReportName("Standalone");
		incremental.setReportName("Incremental");
		String compared = Work.out(() -> incremental.compareTo(standalone));
		// A count of zero both ways means that both reports mark the same cloned lines.
		assertTrue(compared, compared.contains("In Incremental not in Standalone: 0\nIn Standalone not in Incremental: 0\n"));
		// Calc, Stats and Report
		assertEquals(3, incremental.numOfClones);
		assertTrue(standalone.numOfCLOC > 0);
		assertEquals(standalone.numOfCLOC, incremental.numOfCLOC);
	}

	@Test
	public void cloneMapperMapsAPairAcrossRevisions() throws Exception {
		Work.out(() -> Main.main(new String[] {TRUNK, USER, PASSWORD, "29", "29"}));
		ArrayList<Fragment> pair = new ArrayList<Fragment>();
		// Fragments in Stats files are skipped, which is expected to leave the two fragments of
		// one pair.
		for (Fragment fragment : Group.all.values().iterator().next().fragments)
			if (!fragment.getSourceFile().fileLocation.contains("Stats"))
				pair.add(fragment);
		CloneMapper mapper = new CloneMapper(pair.get(0), pair.get(1), 29, 35);
		// the roots of the fragments, here the whole files, which are cloned
		assertEquals(pair.get(0).getStartChar(), mapper.ast1M.getStartPosition());
		assertEquals(pair.get(1).getLength(), mapper.ast2M.getLength());
		assertNotNull(mapper.ast1N);
		assertNotNull(mapper.ast2N);
		// The node of clone one at revision 35 is expected to carry clone one's node at revision
		// 29 under the property rMap.
		assertSame(mapper.ast1M, mapper.ast1N.getProperty("rMap"));
		assertTrue(mapper.ast2N.toString(), mapper.ast1N.toString().contains("total") || mapper.ast2N.toString().contains("total"));
		// the clones were not mapped to each other: nothing is moved
		mapper.synchronize();
		// The synchronized tree is expected to print the same as clone one at revision 35.
		assertEquals(mapper.ast1N.toString(), mapper.astSync12.toString());

		// a statement window is no node of its file: its root is not found
		Fragment window = new Fragment();
		// Only the source file is set, so this fragment covers no node of that file, and the
		// mapper is expected to find no revision-35 node for clone one.
		window.setSourceFile(pair.get(0).getSourceFile());
		mapper = new CloneMapper(window, pair.get(1), 29, 35);
		assertNull(mapper.ast1N);
		assertNotNull(mapper.ast2N);
	}
}
