package norneFen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

/**
 * Matches the lines of two texts by a longest common subsequence.
 */
public class LineDiff {
	private MapSourceFile m;
	private MapSourceFile n;

	public LineDiff(MapSourceFile m, MapSourceFile n) {
		this.m = m;
		this.n = n;
	}

	/**
	 * The unchanged lines, leading and trailing white space ignored: [0] those of m, [1] those of n,
	 * entry i of one matched with entry i of the other, 1-based.
	 */
	public ArrayList<ArrayList<Integer>> doDiff() {
		return diff((a, b) -> a.trim().equals(b.trim()));
	}

	/**
	 * The same, comparing the lines as they are.
	 */
	public ArrayList<ArrayList<Integer>> doDiffO() {
		return diff(String::equals);
	}

	private ArrayList<ArrayList<Integer>> diff(BiPredicate<String, String> equal) {
		List<String> linesM = Arrays.asList(m.getFileContent().split("\r\n|\r|\n", -1));
		List<String> linesN = Arrays.asList(n.getFileContent().split("\r\n|\r|\n", -1));
		ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
		result.add(new ArrayList<Integer>());
		result.add(new ArrayList<Integer>());
		int i = 0, j = 0;
		for (AbstractDelta<String> delta : DiffUtils.diff(linesM, linesN, equal).getDeltas()) {
			for (; i < delta.getSource().getPosition(); i++, j++) {
				result.get(0).add(i + 1);
				result.get(1).add(j + 1);
			}
			i += delta.getSource().size();
			j += delta.getTarget().size();
		}
		for (; i < linesM.size(); i++, j++) {
			result.get(0).add(i + 1);
			result.get(1).add(j + 1);
		}
		return result;
	}
}
