package drasalor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.tmatesoft.svn.core.io.SVNRepository;

import Smells.Smell;
import jaltaTix.SVNConnector;

/**
 * The clone detector's start and settings. drasalor.Main <folder> detects the clones of the Java
 * files of a folder and writes, into the working folder, one file per group, the pairs and the
 * saved ReportLines and ReportPairs, and prints the coverage.
 */
public class Main {
	/** the absolute path of the folder checked */
	public static String applicationPath = "";
	/** the fewest AST nodes of a fragment */
	public static int minFragmentSize = 50;
	/** the largest distance of a clone pair */
	public static double threshold = 0.1;
	/** whether fragments keep their code for the group files */
	public static boolean doReport = true;
	/** how many pairs ReportPairs samples */
	public static int numOfSamples = 100;
	/** the Subversion repository checked, and how to reach it */
	public static SVNRepository repository;
	public static String svnURL = "";
	public static String repUserName = "";
	public static String repPassword = "";
	/** the revision checked; -1 for a folder */
	public static long revision = -1;

	public static void main(String[] args) {
		if (args.length != 1 && args.length != 5 && args.length != 6) {
			System.out.println("Usage: drasalor.Main <folder> | <url> <user> <password> <startRev> <endRev> [step]");
			return;
		}
		reset();
		if (args.length == 1) {
			applicationPath = new File(args[0]).getAbsoluteFile().toPath().normalize().toString();
			SourceFile.genAllFiles(new File(applicationPath));
			detect();
			report("Standalone", 0, 0, 1);
			return;
		}
		svnURL = args[0];
		repUserName = args[1];
		repPassword = args[2];
		long startRev = Long.parseLong(args[3]), endRev = Long.parseLong(args[4]);
		long step = args.length == 6 ? Long.parseLong(args[5]) : 1;
		SVNConnector connector = new SVNConnector(svnURL, repUserName, repPassword);
		if (!connector.connect()) {
			System.out.println("Cannot connect to " + svnURL);
			return;
		}
		repository = connector.repository;
		revision = startRev;
		SourceFile.genAllFiles(repository, "", startRev);
		detect();
		for (long rev = startRev + step; rev <= endRev; rev += step) {
			update(revision, rev);
			revision = rev;
		}
		report(startRev == endRev ? "Standalone" : "Incremental", startRev, endRev, step);
	}

	/**
	 * Brings the detection of revision prevRev up to revision rev: FileChecking sorts the fragments
	 * into deleted, added, modified and unchanged ones, the changed ones leave and enter their
	 * buckets and links, and the pairs of the changed buckets are sought again.
	 */
	static void update(long prevRev, long rev) {
		Fragment.prev = new HashMap<Integer, Fragment>(Fragment.all);
		Fragment.addeds.clear();
		Fragment.modifieds.clear();
		Fragment.unchangeds.clear();
		Fragment.deleteds.clear();
		new FileChecking().doCheck(repUserName, repPassword, svnURL, prevRev, rev);
		// what is left of a file that changed (its statement windows) is gone
		for (Fragment fragment : new ArrayList<Fragment>(Fragment.all.values()))
			if (SourceFile.all.get(fragment.getSourceFile().fileLocation) != fragment.getSourceFile()) {
				Fragment.deleteds.put(fragment.getId(), fragment);
				Fragment.all.remove(fragment.getId());
			}
		Fragment.all.putAll(Fragment.unchangeds);
		Fragment.all.putAll(Fragment.modifieds);
		Fragment.all.putAll(Fragment.addeds);
		HashSet<Integer> gone = new HashSet<Integer>(Fragment.deleteds.keySet());
		gone.addAll(Fragment.modifieds.keySet());
		for (int id : gone) {
			Fragment old = Fragment.prev.get(id);
			for (Bucket bucket : old.getBuckets())
				bucket.fragments.remove(id);
			for (int partner : old.getClones())
				if (Fragment.all.containsKey(partner))
					Fragment.all.get(partner).getClones().remove(id);
			Group.clones.remove(id);
		}
		HashSet<Bucket> changed = new HashSet<Bucket>();
		ArrayList<Fragment> entering = new ArrayList<Fragment>(Fragment.addeds.values());
		entering.addAll(Fragment.modifieds.values());
		for (Fragment fragment : entering) {
			Bucket.add(fragment);
			changed.addAll(fragment.getBuckets());
		}
		Group.changedClones.clear();
		Group.mapPairs2All(changed);
		Group.filterChangedPairs();
		Group.all = Group.crossFilter(Group.group(Group.clones));
	}

	/**
	 * Detects the clones of the folder Main.applicationPath from fresh shared state, and returns one
	 * smell per fragment of each group.
	 */
	public List<Smell> detectClones() {
		reset();
		SourceFile.genAllFiles(new File(applicationPath));
		detect();
		List<Smell> smells = new ArrayList<Smell>();
		for (Group group : Group.all.values())
			for (Fragment fragment : group.fragments)
				smells.add(new Smell("Duplicated Code", fragment.getSourceFile().fileLocation, fragment.getStartLine() + 1,
						fragment.getEndLine() + 1, "Clone group " + group.id + " of " + group.fragments.size() + " fragments"));
		return smells;
	}

	/**
	 * Empties the shared state of an earlier detection.
	 */
	static void reset() {
		revision = -1;
		repository = null;
		SourceFile.all.clear();
		Fragment.all.clear();
		Fragment.addeds.clear();
		Fragment.modifieds.clear();
		Fragment.unchangeds.clear();
		Fragment.deleteds.clear();
		Fragment.prev.clear();
		Bucket.all.clear();
		Group.all.clear();
		Group.clones.clear();
		Group.changedClones.clear();
	}

	/**
	 * Pairs, prunes and groups the fragments that VectorVisitor put in Fragment.addeds.
	 */
	static void detect() {
		Fragment.all.putAll(Fragment.addeds);
		for (Fragment fragment : Fragment.addeds.values())
			Bucket.add(fragment);
		Group.mapPairs(new HashSet<Bucket>(Bucket.all.values()));
		Group.clones = Group.filterPairs(Group.clones);
		Group.all = Group.crossFilter(Group.group(Group.clones));
	}

	/**
	 * Writes the groups, the pairs and the saved reports, named by the mode, the revisions and the
	 * settings, and prints the coverage and the counts.
	 */
	static void report(String mode, long startRev, long endRev, long step) {
		String name = "_clemanX_" + mode + "_" + startRev + "_" + endRev + "_" + step + "_" + (1 - threshold) + "_"
				+ (4 * Fragment.maxSizeOfGram) + "_" + Fragment.maxSizeOfGram + "_" + Fragment.mergeWindowSize + "_"
				+ minFragmentSize;
		for (Group group : Group.all.values())
			group.report(name);
		Group.reportPairs(name + ".pairs.txt");
		CheckReport check = new CheckReport();
		check.doCheck();

		ReportLines lines = new ReportLines();
		lines.setReportName(name);
		lines.numOfFiles = SourceFile.all.size();
		lines.numOfGroups = Group.all.size();
		for (SourceFile sf : CheckReport.linesOfFiles.keySet()) {
			ArrayList<Integer> starts = CheckReport.linesOfFiles.get(sf);
			lines.linesOfFiles.put(sf.fileLocation, new ArrayList<Integer>(starts.subList(1, starts.size())));
			lines.numOfLOC += starts.get(0);
			// the runs of cloned lines, 0-based; the mask is 1-based
			boolean[] cloned = CheckReport.drasalorLinesInFiles.get(sf);
			ArrayList<int[]> runs = new ArrayList<int[]>();
			for (int i = 1; cloned != null && i < cloned.length; i++)
				if (cloned[i]) {
					int start = i;
					while (i + 1 < cloned.length && cloned[i + 1])
						i++;
					runs.add(new int[] {start - 1, i - 1});
					lines.numOfCLOC += i - start + 1;
				}
			lines.allClonedLinesOfFiles.put(sf.fileLocation, runs);
		}

		ReportPairs pairs = new ReportPairs();
		pairs.setReportName(name);
		for (Group group : Group.all.values()) {
			lines.numOfClones += group.fragments.size();
			for (Fragment f1 : group.fragments)
				for (Fragment f2 : group.fragments)
					if (f1.getId() < f2.getId() && f1.getClones().contains(f2.getId()))
						pairs.getClonePairs().add(new ClonePair(cloneFragment(f1), cloneFragment(f2)));
		}
		pairs.numOfClones = pairs.getClonePairs().size();
		save(lines, name + ".dat");
		save(pairs, name + ".pairs.dat");
		System.out.println("Files: " + lines.numOfFiles + ", fragments: " + Fragment.all.size() + ", groups: "
				+ lines.numOfGroups + ", pairs: " + pairs.numOfClones);
		System.out.println("Report: " + name);
	}

	// the fragment with 1-based lines
	private static CloneFragment cloneFragment(Fragment fragment) {
		CloneFragment cf = new CloneFragment();
		cf.fileName = fragment.getSourceFile().fileLocation;
		cf.startLine = fragment.getStartLine() + 1;
		cf.endLine = fragment.getEndLine() + 1;
		return cf;
	}

	private static void save(Object report, String fileName) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(report);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
