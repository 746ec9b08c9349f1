package util;

import java.util.Comparator;

/**
 * Orders pairs by similarity, the highest first.
 */
public class PairDescendingOrder implements Comparator<Pair> {
	@Override
	public int compare(Pair p1, Pair p2) {
		return Double.compare(p2.getSimilarity(), p1.getSimilarity());
	}
}
