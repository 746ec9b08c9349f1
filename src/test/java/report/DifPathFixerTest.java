/*
 * Checks that the fixer turns each diff.bat below the folder into a quoted absolute call of the
 * given tool on 1.txt and 2.txt, whatever the file held, and leaves other files alone.
 */
package report;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import support.Work;

public class DifPathFixerTest {
	@Test
	public void rewritesEveryDiffBatUnderTheFolder() throws Exception {
		Work.write("fixer/1/diff.bat", "old 1.txt 2.txt");
		Work.write("fixer/2/3/diff.bat", "old");
		Work.write("fixer/2/1.txt", "kept");
		DifPathFixer.main(new String[] {"tools/meld", "fixer"});
		String call = "\"" + new File("tools/meld").getAbsolutePath() + "\" 1.txt 2.txt";
		assertEquals(call, Work.read("fixer/1/diff.bat"));
		assertEquals(call, Work.read("fixer/2/3/diff.bat"));
		assertEquals("kept", Work.read("fixer/2/1.txt"));
	}
}
