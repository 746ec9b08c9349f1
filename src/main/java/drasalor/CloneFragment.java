/*
 * Holds a fragment as an inclusive line range in a named file. isOverlaped tests whether two
 * ranges in the same file intersect, and match reports the shared lines and the union size that
 * ClonePair.match turns into ratios.
 */
package drasalor;

import java.io.Serializable;

public class CloneFragment  implements Serializable{
	protected static final long serialVersionUID = 1L;
	public String fileName;
	public int startLine;
	public int endLine;

	/**
	 * This method is used to check if the two clone fragments are overlaped.
	 * @param other
	 * @return a boolean indicating if the two fragments are overlaped.
	 */
	public boolean isOverlaped(CloneFragment other){
		// Fragments in different files never overlap.
		if (!fileName.equals(other.fileName)) return false;
		int start1 = startLine, end1 = endLine;
		int start2 = other.startLine, end2 = other.endLine;
		// These four tests together catch every case where an endpoint of one range falls inside
		// the other, including containment.
		if (start1 >= start2 && start1 <= end2) return true;
		if (end1 >= start2 && end1 <= end2) return true;
		if (start2 >= start1 && start2 <= end1) return true;
		if (end2 >= start1 && end2 <= end1) return true;
		return false;
	}


	/**
	 * This method is to compute the number of lines matched between two 
	 * fragments, and compute the number of line in the union of two fragments.
	 * @param other
	 */
	public int[] match(CloneFragment other){
		// matches[0] is the number of shared lines and matches[1] is the number of lines in the
		// union.
		int[] matches = new int[2];
		int start1 = startLine, end1 = endLine;
		int start2 = other.startLine, end2 = other.endLine;
		matches[0] = 0;
		// This default applies when the ranges are disjoint: 1–5 and 10–12 give 0 shared lines and
		// 8 in the union.
		matches[1] = end1 - start1 + end2 - start2 + 2;
		if(!fileName.equals(other.fileName) ) return matches;
		if (start1 >= start2 && start1 <= end2) {
			matches[0] = Math.min(end1, end2) - start1 + 1;
			matches[1] = Math.max(end1, end2) - start2 + 1;
		}else
		if (end1 >= start2 && end1 <= end2) {
			matches[0] = end1 - Math.max(start1, start2) + 1;
			matches[1] = end2 - Math.min(start1, start2) + 1;
		}
		// Later tests may overwrite an earlier result. For 3–6 against 1–10 only the first branch
		// applies, which gives 4 shared lines and 10 in the union.
		if (start2 >= start1 && start2 <= end1) {
			matches[0] = Math.min(end1, end2) - start2 + 1;
			matches[1] = Math.max(end1, end2) - start1 + 1;
		}
		if (end2 >= start1 && end2 <= end1) {
			matches[0] = end2 - Math.max(start1, start2) + 1;
			matches[1] = end1 - Math.min(start1, start2) + 1;
		}
		return matches;
	}

}
