package monitor.views;

import java.util.Comparator;

import Smells.Smell;

/**
 * Orders smells by file, then start line.
 */
public class SmellComparator implements Comparator<Smell> {
	public int compare(Smell s1, Smell s2) {
		int byFile = s1.getFile().compareTo(s2.getFile());
		return byFile != 0 ? byFile : Integer.compare(s1.getStartLine(), s2.getStartLine());
	}
}
