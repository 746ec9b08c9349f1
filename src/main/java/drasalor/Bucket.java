package drasalor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The fragments among which pairs are sought. A distance up to Main.threshold needs the two vector
 * sizes within a ratio of (1 + threshold) / (1 - threshold), so there is one bucket per band of
 * sizes of that ratio, and each fragment is in its own band's bucket and the next one's.
 */
public class Bucket implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the buckets by band */
	public static HashMap<Integer, Bucket> all = new HashMap<Integer, Bucket>();

	public int id;
	/** the ids of the fragments in it */
	public HashSet<Integer> fragments = new HashSet<Integer>();

	public Bucket(int id) {
		this.id = id;
	}

	/**
	 * Puts the fragment into the buckets of its band and the next, recorded in both the buckets
	 * and the fragment.
	 */
	public static void add(Fragment fragment) {
		double ratio = (1 + Main.threshold) / (1 - Main.threshold);
		int band = (int) Math.floor(Math.log(Math.max(1, fragment.getVectorLength())) / Math.log(ratio));
		for (int id = band; id <= band + 1; id++) {
			Bucket bucket = all.get(id);
			if (bucket == null)
				all.put(id, bucket = new Bucket(id));
			bucket.fragments.add(fragment.getId());
			fragment.getBuckets().add(bucket);
		}
	}
}
