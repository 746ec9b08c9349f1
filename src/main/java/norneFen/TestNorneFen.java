/*
 * Loads two Java sources, finds their unchanged lines with LineDiff, gives each file its list, and
 * only then builds TreeMapper to map the two files.
 */
package norneFen;

import java.util.ArrayList;

import util.FileIO;

public class TestNorneFen {
	public static void main(String[] args) {
		String src1 = FileIO.readStringFromFile("input/M.java");
		String src2 = FileIO.readStringFromFile("input/N.java");

		MapSourceFile file1M = new MapSourceFile(src1);
		MapSourceFile file2M = new MapSourceFile(src2);
		file1M.buildBlockCommentLines();
		file2M.buildBlockCommentLines();
		// Get change lines vector
		LineDiff lineDiff = new LineDiff(file1M, file2M);
		ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff(); // get unchanged
																// line number
																// list
		file1M.setUnchangedLines(diff.get(0));
		file2M.setUnchangedLines(diff.get(1));
		TreeMapper mapper = new TreeMapper(file1M, file2M);
		mapper.map();
	}
}
