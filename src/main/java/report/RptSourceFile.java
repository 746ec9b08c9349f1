/*
 * Public-field holder for one source file's text, its JDT CompilationUnit, a lineStarts list and
 * endImportLine, which is -1 until set.
 */
package report;

import java.util.ArrayList;

import org.eclipse.jdt.core.dom.CompilationUnit;

public class RptSourceFile {
	public int endImportLine = -1;
	public ArrayList<Integer> lineStarts = new ArrayList<Integer>();
	public CompilationUnit cu = null;
	public String content = "";
}
