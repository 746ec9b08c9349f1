package util;

/**
 * Two objects and how similar they are. Equality is identity, so equal scores stay distinct pairs.
 */
public class Pair {
	private Object obj1;
	private Object obj2;
	private double similarity;

	public Pair(Object obj1, Object obj2, double similarity) {
		this.obj1 = obj1;
		this.obj2 = obj2;
		this.similarity = similarity;
	}

	public Object getObj1() {
		return obj1;
	}

	public Object getObj2() {
		return obj2;
	}

	public double getSimilarity() {
		return similarity;
	}
}
