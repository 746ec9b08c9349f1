/*
 * Pairs two fragments in a fixed order, so (a,b) and (b,a) produce the same pair. match compares
 * another pair side by side, cf1 with cf1 and cf2 with cf2, and scores both sides.
 */
package drasalor;

import java.io.Serializable;

public class ClonePair  implements Serializable{
	protected static final long serialVersionUID = 1L;
	public CloneFragment cf1;
	public CloneFragment cf2;
	public int type = 0;
	public ClonePair(){}
	public ClonePair(CloneFragment cf1, CloneFragment cf2){
		// Orders by file name, then start line, then end line; the smaller fragment becomes cf1.
		int strComp = cf1.fileName.compareTo(cf2.fileName);
		if (strComp < 0 || 
				(strComp == 0 && 
				(cf1.startLine < cf2.startLine || 
						(cf1.startLine == cf2.startLine && cf1.endLine < cf2.endLine)))) {
			this.cf1 = cf1;
			this.cf2 = cf2;
		}else{
			this.cf1 = cf2;
			this.cf2 = cf1;
		}
	}
	
	/**
	 * This method is to compute the number of lines matched between two 
	 * clone pairs, and he fragment needs to consider the overlap and also
	 * the corresponding of its pairs.
	 * 
	 * @param other
	 */
	public double[] match(ClonePair other){
		double[] matches = new double[2];
		int[] matches1 = this.cf1.match(other.cf1);
		int[] matches2 = this.cf2.match(other.cf2);
		// Takes the weaker of the two shared-over-union ratios: 4/10 on one side and 8/8 on the
		// other give 0.4.
		matches[0] = Math.min(matches1[0] * 1.0 / matches1[1], 
				matches2[0] * 1.0 / matches2[1]);
		// For each side, the shared lines are divided by each fragment's own length and the larger
		// ratio is kept; the result is the smaller of the two sides.
		matches[1] = Math.min(Math.max(
				matches1[0] * 1.0 / (this.cf1.endLine - this.cf1.startLine + 1),
				matches1[0] * 1.0 / (other.cf1.endLine - other.cf1.startLine + 1)),
				Math.max(
						matches2[0] * 1.0 / (this.cf2.endLine - this.cf2.startLine + 1),
						matches2[0] * 1.0 / (other.cf2.endLine - other.cf2.startLine + 1))
				);
		return matches;
	}
}
