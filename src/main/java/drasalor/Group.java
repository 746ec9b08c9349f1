/*
 * Finds clone pairs among code fragments that share a bucket, prunes overlapping and nested pairs,
 * and joins the surviving pairs into groups that are filtered and written out as text reports. The
 * pairs are stored on the Fragment objects themselves through getClones(), so every step edits
 * those link sets in place and needs Fragment.all to resolve each id. Shared static sets track
 * which fragment ids still have links. mapPairs fills clones, mapPairs2All fills changedClones and
 * takes those ids out of clones, and filterChangedPairs prunes nested pairs and merges both sets
 * into clones. After that, group builds connected components, crossFilter drops redundant groups,
 * and report and reportPairs write the output.
 */
package drasalor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import util.Pair;
import util.PairDescendingOrder;

/**
 * A set of fragments linked by clone pairs. Two groups are equal only when their ids match,
 * whatever fragments they hold.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor takes the current value and then advances it, so each new group gets a
	 * distinct id as long as nothing else writes this field.
	 */
	public static int nextID = 1;
	public static HashMap<Integer, Group> all = new HashMap<>();
	
	//undetermined clones
	public static HashSet<Integer> clones = new HashSet<>();
	
	//undetermined clones changed from prevClones
	public static HashSet<Integer> changedClones = new HashSet<>();
	
	//previous clones
	public static HashSet<Integer> prevClones = new HashSet<>();
	
	public static HashSet<HashSet<Integer>> prevGroups = new HashSet<>();
	public static HashSet<HashSet<Integer>> currentGroups = new HashSet<>();
	
	public int id;
	public HashSet<Fragment> fragments = new HashSet<>();
	
	/**
	 * The given set is copied, so selfFilter's removals do not reach the caller's set.
	 */
	public Group(HashSet<Fragment> group) {
		id = nextID++;
		fragments = new HashSet<>(group);
	}

	/**
	 * This matches equals, which compares only id.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Group other = (Group) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	//find clone pairs in the buckets and drop pairs overlapping a better one
	public static void mapPairs(HashSet<Bucket> buckets) {
		// The pairs list is kept in comparator order. Each pair is indexed under its first
		// fragment in mapPairs1 and under its second in mapPairs2. checkeds remembers id pairs
		// already compared, so fragments that share several buckets are compared only once.
		ArrayList<Pair> pairs = new ArrayList<>();
		PairDescendingOrder comparator = new PairDescendingOrder();
		HashMap<Fragment, HashSet<Pair>> mapPairs1 = new HashMap<>();
		HashMap<Fragment, HashSet<Pair>> mapPairs2 = new HashMap<>();
		HashMap<Integer, HashSet<Integer>> checkeds = new HashMap<>();
		//find pairs, sorted by descending similarity
		for (Bucket b: buckets) {
			// This trims the bucket in place to ids still present in Fragment.all.
			b.fragments.retainAll(Fragment.all.keySet());
			ArrayList<Integer> fragmentIDs = new ArrayList<>(b.fragments);
			for (int i = 0; i < fragmentIDs.size() - 1; i++) {
				for (int j = i + 1; j < fragmentIDs.size(); j++) {
					int ii = fragmentIDs.get(i);
					int jj = fragmentIDs.get(j);
					// checkeds is filled in both directions below, so the pair is skipped
					// whichever order a later bucket lists it in.
					if (!checkeds.containsKey(ii) || !checkeds.get(ii).contains(jj)) {
						HashSet<Integer> checked = checkeds.get(ii);
						if (checked == null) {
							checked = new HashSet<>();
						}
						checked.add(jj);
						checkeds.put(ii, checked);
						checked = checkeds.get(jj);
						if (checked == null) {
							checked = new HashSet<>();
						}
						checked.add(ii);
						checkeds.put(jj, checked);
						Fragment fi = Fragment.all.get(ii);
						Fragment fj = Fragment.all.get(jj);
						if(fj == null) {
							System.err.println(Fragment.deleteds.containsKey(jj));
							System.err.println(Fragment.addeds.containsKey(jj));
							System.err.println(Fragment.modifieds.containsKey(jj));
							System.err.println(Fragment.unchangeds.containsKey(jj));
							System.err.println(b.fragments);
							System.err.println("jj: " + jj);
							for(Bucket bb: Fragment.deleteds.get(jj).getBuckets()) {
								System.err.println(bb.id + ": " + bb.fragments);
							}
						}
						// A link that already exists is not compared again, and it does not enter
						// the pairs list for pruning.
						if (fi.getClones().contains(jj)) {
							continue;
						}
						// A pair is accepted when the distance is at most Main.threshold. Its
						// similarity is 1 - distance, so a distance of 0.1 is stored as 0.9.
						double distance = fi.clonedTo(fj);
						if (distance <= Main.threshold) {
							fi.getClones().add(jj);
							fj.getClones().add(ii);
							clones.add(ii);
							clones.add(jj);
							Pair pair = new Pair(fi, fj, 1.0 - distance);
							// When the pair is absent, binarySearch returns -(insertion point) -
							// 1, so -1 - index gives the slot that keeps the list sorted. For
							// example, -3 means position 2.
							int index = Collections.binarySearch(pairs, pair, comparator);
							if (index < 0) {
								pairs.add(-1 - index, pair);
							} else {
								pairs.add(index, pair);
							}
							HashSet<Pair> pairs1 = mapPairs1.get(fi);
							if (pairs1 == null) {
								pairs1 = new HashSet<>();
							}
							pairs1.add(pair);
							mapPairs1.put(fi, pairs1);
							HashSet<Pair> pairs2 = mapPairs2.get(fj);
							if (pairs2 == null) {
								pairs2 = new HashSet<>();
							}
							pairs2.add(pair);
							mapPairs2.put(fj, pairs2);
						}
					}
				}
			}
		}
		
		// The greedy pass takes the first remaining pair (fi, fj) and drops each other pair of fi
		// whose partner overlaps fj by at least 90%. The rate is matches[0] / min(length). For
		// example, 45 matches with lengths 50 and 60 gives 0.9, so that pair is dropped. The kept
		// pair comes first in comparator order, so it beats every pair it removes.
		while (!pairs.isEmpty()) {
			Pair pair = pairs.get(0);
			pairs.remove(0);
			Fragment fi = (Fragment) pair.getObj1();
			Fragment fj = (Fragment) pair.getObj2();
			// The pair leaves both indexes so that the scans below never treat it as a rival.
			mapPairs1.get(fi).remove(pair);
			mapPairs2.get(fj).remove(pair);
			// The scan runs over a copy because its body removes entries from the set it reads.
			HashSet<Pair> tmpMapPairs = new HashSet<>(mapPairs1.get(fi));
			for (Pair p: tmpMapPairs) {
				Fragment other = (Fragment) p.getObj2();
				if (other != fj) {
					int[] matches = fj.match(other);
					double rate = matches[0] * 1.0  / Math.min(fj.getLength(), other.getLength());
					if (rate >= 0.9) {
						pairs.remove(p);
						mapPairs1.get(fi).remove(p);
						mapPairs2.get(other).remove(p);
						fi.getClones().remove(other.getId());
						other.getClones().remove(fi.getId());
						// A fragment leaves clones only once its last link is gone. fi and fj keep
						// the pair that was taken.
						if (other.getClones().isEmpty()) {
							clones.remove(other.getId());
						}
					}
				}
			}
			// The mirror case: pairs in which fj is the second fragment, with partners checked for
			// overlap against fi.
			tmpMapPairs = new HashSet<>(mapPairs2.get(fj));
			for (Pair p: tmpMapPairs) {
				Fragment other = (Fragment) p.getObj1();
				if (other != fi) {
					int[] matches = fi.match(other);
					double rate = matches[0] * 1.0  / Math.min(fi.getLength(), other.getLength());
					if (rate >= 0.9) {
						pairs.remove(p);
						mapPairs2.get(fj).remove(p);
						mapPairs1.get(other).remove(p);
						fj.getClones().remove(other.getId());
						other.getClones().remove(fj.getId());
						if (other.getClones().isEmpty()) {
							clones.remove(other.getId());
						}
					}
				}
			}
		}
	}
	
	//find clone pairs for all subject code, recording them as changed clones
	public static void mapPairs2All(HashSet<Bucket> buckets) {
		// This works like mapPairs, but accepted ids are recorded in changedClones and taken out
		// of clones.
		ArrayList<Pair> pairs = new ArrayList<>();
		PairDescendingOrder comparator = new PairDescendingOrder();
		HashMap<Integer, HashSet<Integer>> checkeds = new HashMap<>();
		HashMap<Fragment, HashSet<Pair>> mapPairs1 = new HashMap<>();
		HashMap<Fragment, HashSet<Pair>> mapPairs2 = new HashMap<>();
		//find pairs, sorted by descending similarity
		for (Bucket b: buckets) {
			b.fragments.retainAll(Fragment.all.keySet());
			ArrayList<Integer> fragmentIDs = new ArrayList<>(b.fragments);
			for (int i = 0; i < fragmentIDs.size() - 1; i++) {
				for (int j = i + 1; j < fragmentIDs.size(); j++) {
					int ii = fragmentIDs.get(i);
					int jj = fragmentIDs.get(j);
					if (!checkeds.containsKey(ii) || !checkeds.get(ii).contains(jj)) {
						HashSet<Integer> checked = checkeds.get(ii);
						if (checked == null) {
							checked = new HashSet<>();
						}
						checked.add(jj);
						checkeds.put(ii, checked);
						checked = checkeds.get(jj);
						if (checked == null) {
							checked = new HashSet<>();
						}
						checked.add(ii);
						checkeds.put(jj, checked);
						Fragment fi = Fragment.all.get(ii);
						Fragment fj = Fragment.all.get(jj);
						if(fj == null) {
							System.err.println(Fragment.deleteds.containsKey(jj));
							System.err.println(Fragment.addeds.containsKey(jj));
							System.err.println(Fragment.modifieds.containsKey(jj));
							System.err.println(Fragment.unchangeds.containsKey(jj));
							System.err.println(b.fragments);
							System.err.println("jj: " + jj);
							for(Bucket bb: Fragment.deleteds.get(jj).getBuckets()) {
								System.err.println(bb.id + ": " + bb.fragments);
							}
						}
						if (fi.getClones().contains(jj)) {
							continue;
						}
						double distance = fi.clonedTo(fj);
						if (distance <= Main.threshold) {
							fi.getClones().add(jj);
							fj.getClones().add(ii);
							changedClones.add(ii);
							changedClones.add(jj);
							// An id moved here is not put back into clones if pruning later
							// removes all its links.
							clones.remove(ii);
							clones.remove(jj);
							Pair pair = new Pair(fi, fj, 1.0 - distance);
							int index = Collections.binarySearch(pairs, pair, comparator);
							if (index < 0) {
								pairs.add(-1 - index, pair);
							} else {
								pairs.add(index, pair);
							}
							HashSet<Pair> pairs1 = mapPairs1.get(fi);
							if (pairs1 == null) {
								pairs1 = new HashSet<>();
							}
							pairs1.add(pair);
							mapPairs1.put(fi, pairs1);
							HashSet<Pair> pairs2 = mapPairs2.get(fj);
							if (pairs2 == null) {
								pairs2 = new HashSet<>();
							}
							pairs2.add(pair);
							mapPairs2.put(fj, pairs2);
						}
					}
				}
			}			
		}
		
		while (!pairs.isEmpty()) {
			Pair pair = pairs.get(0);
			pairs.remove(0);
			Fragment fi = (Fragment) pair.getObj1();
			Fragment fj = (Fragment) pair.getObj2();
			mapPairs1.get(fi).remove(pair);
			mapPairs2.get(fj).remove(pair);
			HashSet<Pair> tmpMapPairs = new HashSet<>(mapPairs1.get(fi));
			for (Pair p: tmpMapPairs) {
				Fragment other = (Fragment) p.getObj2();
				if (other != fj) {
					int[] matches = fj.match(other);
					double rate = matches[0] * 1.0  / Math.min(fj.getLength(), other.getLength());
					if (rate >= 0.9) {
						pairs.remove(p);
						mapPairs1.get(fi).remove(p);
						mapPairs2.get(other).remove(p);
						fi.getClones().remove(other.getId());
						other.getClones().remove(fi.getId());
						if (other.getClones().isEmpty()) {
							// Only changedClones is updated here, because the ids of these pairs
							// were already taken out of clones.
							changedClones.remove(other.getId());
						}
					}
				}
			}
			tmpMapPairs = new HashSet<>(mapPairs2.get(fj));
			for (Pair p: tmpMapPairs) {
				Fragment other = (Fragment) p.getObj1();
				if (other != fi) {
					int[] matches = fi.match(other);
					double rate = matches[0] * 1.0  / Math.min(fi.getLength(), other.getLength());
					if (rate >= 0.9) {
						pairs.remove(p);
						mapPairs2.get(fj).remove(p);
						mapPairs1.get(other).remove(p);
						fj.getClones().remove(other.getId());
						other.getClones().remove(fj.getId());
						if (other.getClones().isEmpty()) {
							changedClones.remove(other.getId());
						}
					}
				}
			}
		}
	}
	
	//remove some clone pairs if both their file and pairs enclose and are enclosed correspondingly 
	public static HashSet<Integer> filterPairs(HashSet<Integer> clones) {
		// remain holds the ids not yet visited as id1, so each pair of fragments from the same
		// source file is compared from one side only.
		HashSet<Integer> result = new HashSet<>(); 
		HashSet<Integer> remain = new HashSet<>(clones);
		int count =0;
		for (int id1: clones) {
			Fragment f1 = Fragment.all.get(id1);
			remain.remove(id1);
			// The link sets are copied because the nested loops remove links while iterating.
			for (int cid1: new HashSet<>(f1.getClones())) {
				Fragment cf1 = Fragment.all.get(cid1);
				SourceFile sf1 = f1.getSourceFile();
				HashSet<Integer> tmpIDs = new HashSet<>(sf1.fragments);
				tmpIDs.retainAll(remain);
				for (int id2: tmpIDs) {
					// The partner of f1 is skipped so that a pair is never compared with itself.
					if (id2 == cid1) {
						continue;
					}
					Fragment f2 = Fragment.all.get(id2);
					for (int cid2: new HashSet<>(f2.getClones())) {
						Fragment cf2 = Fragment.all.get(cid2);
						// If pair (f1, cf1) encloses pair (f2, cf2), directly or crosswise, the
						// inner pair f2-cf2 is unlinked. In the opposite case, f1's pair is
						// unlinked instead.
						if ((f1.encloses(f2) && cf1.encloses(cf2)) ||
							(f1.encloses(cf2) && cf1.encloses(f2))) {
							f2.getClones().remove(cid2);
							cf2.getClones().remove(id2);
						} else if ((f2.encloses(f1) && cf2.encloses(cf1)) ||
								   (f2.encloses(cf1) && cf2.encloses(f1))) {
							f1.getClones().remove(cid1);
							cf1.getClones().remove(id1);
						}
					}
				}
			}
			// f1 is kept only if it still has at least one link after the comparisons.
			if (!f1.getClones().isEmpty()) {
				result.add(id1);
			}
		}
		return result;
	}
	
	
	//filter new clone pairs, and update clones with all remaining clones
	public static void filterChangedPairs() {
		HashSet<Integer> result = new HashSet<>(); 
		// Changed pairs are first pruned among themselves. The loop below then tests the survivors
		// against pairs of the existing clones in the same file.
		changedClones = filterPairs(changedClones);
		
		for (int id1: changedClones) {
			Fragment f1 = Fragment.all.get(id1);
			for (int cid1: new HashSet<>(f1.getClones())) {
				Fragment cf1 = Fragment.all.get(cid1);
				SourceFile sf1 = f1.getSourceFile();
				HashSet<Integer> tmpIDs = new HashSet<>(sf1.fragments);
				tmpIDs.retainAll(clones);
				for (int id2: tmpIDs) {
					if (id2 == cid1) {
						continue;
					}
					Fragment f2 = Fragment.all.get(id2);
					for (int cid2: new HashSet<>(f2.getClones())) {
						Fragment cf2 = Fragment.all.get(cid2);
						if ((f1.encloses(f2) && cf1.encloses(cf2)) ||
							(f1.encloses(cf2) && cf1.encloses(f2))) {
							f2.getClones().remove(cid2);
							cf2.getClones().remove(id2);
						} else if ((f2.encloses(f1) && cf2.encloses(cf1)) ||
								   (f2.encloses(cf1) && cf2.encloses(f1))) {
							f1.getClones().remove(cid1);
							cf1.getClones().remove(id1);
						}
					}
				}
			}
			if (!f1.getClones().isEmpty()) {
				result.add(id1);
			}
		}
		
		// When no changed fragment keeps a link, clones stays untouched and the changed ids are
		// not merged. Otherwise clones becomes the surviving changed ids plus every old clone that
		// still has a link.
		if (!result.isEmpty()) {
			for (int id: clones) {
				Fragment f = Fragment.all.get(id);
				if (!f.getClones().isEmpty()) {
					result.add(id);
				}
			}
			clones = result;
		}
	}
	
	//group clone pairs
	public static HashMap<Integer, Group> group(HashSet<Integer> clones) {
		// A depth-first search follows clone links, limited to ids in the given set, and each
		// connected component becomes one new Group. For example, links 1-2, 2-3 and 4-5 give
		// {1,2,3} and {4,5}.
		HashMap<Integer, Group> groups = new HashMap<>();
		HashSet<Integer> tmpClones = new HashSet<>(clones);
		while (!tmpClones.isEmpty()) {
			// Any remaining id can start the next component.
			int id = (int) tmpClones.toArray()[0];
			HashSet<Integer> group = new HashSet<>();
			Stack<Integer> stack = new Stack<>();
			stack.push(id);
			while (!stack.isEmpty()) {
				int id1 = stack.pop();
				group.add(id1);
				tmpClones.remove(id1);
				for (int id2: Fragment.all.get(id1).getClones()) {
					// Ids outside the input set, or already placed in a group, are not followed.
					// An id pushed twice is harmless because group is a set.
					if (tmpClones.contains(id2)) {
						stack.push(id2);
					}
				}
			}
			HashSet<Fragment> fs = new HashSet<>();
			for (int fid: group) {
				fs.add(Fragment.all.get(fid));
			}
			Group g = new Group(fs);
			groups.put(g.id, g);
		}
		return groups;
	}
	
	//remove enclosed fragments
	public void selfFilter() {
		// The loop runs over a snapshot, so removing from this.fragments does not shift the
		// indexes. Both directions are tested for each pair.
		ArrayList<Fragment> fragments = new ArrayList<>(this.fragments);
		for (int i = 0; i < fragments.size() - 1; i++) {
			for (int j = i + 1; j < fragments.size(); j++) {
				Fragment fi = fragments.get(i);
				Fragment fj = fragments.get(j);
				if (fi.encloses(fj)) {
					this.fragments.remove(fj);
				}
				if (fj.encloses(fi)) {
					this.fragments.remove(fi);
				}
			}
		}
	}
	
	//determine enclosed
	public boolean isEnclosedBy(Group other) {
		// Comparing a group with itself returns false, so crossFilter does not drop every group
		// for enclosing itself. An empty group counts as enclosed by any other group.
		if (this == other) return false;
		boolean isEnclosed = true;
		for (Fragment thisFrag: this.fragments) {
			boolean oneEnclosed = false;
			for (Fragment otherFrag: other.fragments) {
				oneEnclosed = otherFrag.encloses(thisFrag);
				if (oneEnclosed) break;
			}
			if (!oneEnclosed) {
				isEnclosed = false;
				break;
			}
		}
		return isEnclosed;
	}
	
	//determine whether enclosed by any of the groups
	public boolean isEnclosedBy(HashMap<Integer, Group> groups) {
		for (Group g: groups.values()) {
			if (this.isEnclosedBy(g)) {
				return true;
			}
		}
		return false;
	}
	
	//remove enclosed or too small groups
	public static HashMap<Integer, Group> crossFilter(HashMap<Integer, Group> groups) {
		// selfFilter runs first, so the size and enclosure tests below see the trimmed groups.
		for (Group g: groups.values()) {
			g.selfFilter();
		}
		HashMap<Integer, Group> result = new HashMap<>(groups);
		for (Group g: groups.values()) {
			// Each group is tested only against groups still in result. Of two groups that enclose
			// each other, the one visited first is removed, and the other survives because its
			// rival is gone.
			if (g.fragments.size() < 2 || g.isEnclosedBy(result)) {
				result.remove(g.id);
				// Links between members of a dropped group are cut. A member leaves clones once it
				// has no links left.
				for (Fragment f: g.fragments) {
					for (Fragment cf: g.fragments) {
						f.getClones().remove(cf.getId());
					}
					if (f.getClones().isEmpty()) {
						clones.remove(f.getId());
					}
				}
			} 
		}
		return result;
	}
	
	//report group clone report
	public void report(String path) {
		// Writes one file per group, named by the zero-padded id; id 42 gives 00042.txt. The file
		// has a header line followed by each fragment's toString. An I/O failure is printed and
		// not rethrown.
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		BufferedWriter fout;
		try {
			fout = new BufferedWriter(new FileWriter(dir.getAbsolutePath() + File.separator + String.format("%05d", id) + ".txt"));
			fout.write("Group " + String.format("%05d", id) + " containing " + fragments.size() + " clones.\r\n");
			for (Fragment fr : fragments) {
				fout.write(fr.toString());
			}
			fout.flush();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Writes one line per id in clones: the id and a colon, then its partner ids, each preceded by
	 * a tab.
	 */
	public static void reportPairs(String path) {
		BufferedWriter fout;
		try {
			fout = new BufferedWriter(new FileWriter(path));
			for (int id: clones) {
				Fragment f = Fragment.all.get(id);
				fout.write(id + ": ");
				for (int cid: f.getClones()) {
					fout.write("\t" + cid);
				}
				fout.write("\n");
			}
			fout.flush();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
