/*
 * Writes one method to test.java, runs TestASTNodeWrapper and expects its printout, with
 * whitespace collapsed, to show the method inside a class named MISSING.
 */
package DorlaTro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Work;

public class TestASTNodeWrapperTest {
	@Test
	public void printsTheParsedFragment() throws Exception {
		Work.write("test.java", "int sum(int a, int b) { return a + b; }");
		String printed = Work.out(() -> TestASTNodeWrapper.main(new String[0]));
		assertTrue(printed, printed.replaceAll("\\s+", " ").contains("class MISSING { int sum( int a, int b){ return a + b; } }"));
	}
}
