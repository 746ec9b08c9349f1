/*
 * Gathers system-wide totals from the info.txt files of clone pairs. readSyncInfo walks the
 * revisions that have clone folders, keeping only those also listed as fix revisions when that
 * list exists. It reads each pair's file through ClonePairSyncInfo and adds its values to the
 * public counters and to allPairs, and print then formats the counters as a report. The counters
 * only grow, so a second readSyncInfo call adds to the first.
 */
package DorlaTro;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * CloneSystemSyncInfo Class
 * Store inconsistency synchronization information of a system
 */

public class CloneSystemSyncInfo {
	public String systemName;
	/**
	 * Checked pairs by revision number, each list in sorted folder-name order.
	 */
	public HashMap<Integer, ArrayList<ClonePairSyncInfo>> allPairs; 
	public int numOfUncheckeds;
	public int numOfPairs;
	public int numOf1SidePairs;
	public int numOf2SidePairs;
	public int numOfLateSync;
	
	public int numOfSIPairs;
	public int numOfNIPairs;
	public int numOfLIPairs;
	
	public int numOfSyncPairs;
	public int numOfCorrectSyncPairs;
	
	public int numOfLocs;
	public int numOfCorrectLocs;
	public int numOfMissLocs;
	
	/**
	 * Sum of missing locations over one-side pairs whose Sync value has neither a 2 nor a T, that
	 * is, pairs marked 1F.
	 */
	public int numOfWrongIn1F;
	
	public CloneSystemSyncInfo() {
		allPairs = new HashMap<Integer, ArrayList<ClonePairSyncInfo>>();
		numOfUncheckeds = 0;
		numOfPairs = 0;
		numOf1SidePairs = 0;
		numOf2SidePairs = 0;
		numOfLateSync = 0;
		numOfSIPairs = 0;
		numOfNIPairs = 0;
		numOfLIPairs = 0;
		numOfSyncPairs = 0;
		numOfCorrectSyncPairs = 0;
		numOfLocs = 0;
		numOfCorrectLocs = 0;
		numOfMissLocs = 0;	
		
		numOfWrongIn1F = 0;
	}
	
	public void readSyncInfo(String dataDir) {
		// Get revisions with fix-change clone pairs
		int index = dataDir.lastIndexOf(File.separator);
		String info = dataDir.substring(index+1);
		String [] token = info.split("_");
		systemName = token[0];
		ArrayList<Integer> fixRevs = CloneSync.getFixRevisions(dataDir + File.separator + ".." + File.separator + systemName + "_fix_bug_revisions.txt");
		ArrayList<Integer> cloneRevs = CloneSync.getCloneRevisions(dataDir + File.separator + "inconsistencies");
		// A missing fix-revision file gives null, and then every clone revision is kept.
		if (fixRevs != null)
			cloneRevs.retainAll(fixRevs);
		Collections.sort(cloneRevs);
		
		System.out.println(systemName);
		// Traverse 
		for (int rev : cloneRevs) {
			System.out.println("\t" + rev);
			ArrayList<ClonePairSyncInfo> syncPairs = new ArrayList<ClonePairSyncInfo>(); 
			File dir = new File(dataDir+File.separator + "inconsistencies" + File.separator+rev);
			File [] subDirs = dir.listFiles();
			Arrays.sort(subDirs);
			// Folders are named "a_b". After sorting, the first of "a_b" and "b_a" is read, and
			// its mirror is recorded here so it is skipped.
			HashSet<String> dupPairs = new HashSet<String>();
			for (File f : subDirs) {
				if (dupPairs.contains(f.getName()))
					continue;
				else {
					String [] pairs = f.getName().split("_");
					dupPairs.add(pairs[1]+"_"+pairs[0]);
				}
				System.out.println("\t\t" + f.getName());
				ClonePairSyncInfo syncInfo = new ClonePairSyncInfo();
				boolean done = syncInfo.readSyncInfoFile(f.getAbsolutePath()+File.separator + "info.txt");
				// A file with an empty field, or one that can't be read, counts only as unchecked.
				if (done) { // Update the stats
					syncInfo.revision = rev;
					syncInfo.id1 = Integer.parseInt(f.getName().split("_")[0]);
					syncInfo.id2 = Integer.parseInt(f.getName().split("_")[1]);
					numOfPairs++;
					if (syncInfo.change == 1)
						numOf1SidePairs++;
					else if (syncInfo.change == 2)
						numOf2SidePairs++;
					else
						System.err.println("Neither 1 nor 2 side change");
					
					// Codes are split on single spaces, so "S N" adds one to SI and one to NI. Any
					// other token is only reported on stderr.
					for (String inconsistency : syncInfo.inconsistent.split(" ")) {
						if (inconsistency.equals("S"))
							numOfSIPairs++;
						else if (inconsistency.equals("N"))
							numOfNIPairs++;
						else if (inconsistency.equals("L"))
							numOfLIPairs++;
						else
							System.err.println("Unknown inconsistency");
					}
					
					if (syncInfo.lateSync)
						numOfLateSync++;
					
					if (syncInfo.jSync)
						numOfCorrectSyncPairs++;
					
					numOfLocs += syncInfo.locations;
					numOfCorrectLocs += syncInfo.correct;
					numOfMissLocs += syncInfo.miss;
					
					if (syncInfo.change == 1 && !syncInfo.lateSync && !syncInfo.jSync)
						numOfWrongIn1F += syncInfo.miss;
					
					syncPairs.add(syncInfo);
				} else {
					numOfUncheckeds++;
				}			
			}
			
			// A revision without a checked pair is left out of allPairs.
			if (!syncPairs.isEmpty())
				allPairs.put(rev, syncPairs);
		}		
	}
		
	/**
	 * Builds a CRLF-separated summary, in which the "Wrong" figure is numOfMissLocs.
	 */
	public String print() {
		StringBuffer buf = new StringBuffer();
		
		buf.append(systemName + "\r\n");
		buf.append("Checked pairs: " + numOfPairs + "\tUnchecked: " + numOfUncheckeds + "\r\n");
		buf.append("1-side: " + numOf1SidePairs + "\t2-side: " + numOf2SidePairs + "\tlate-sync: " + numOfLateSync + "\r\n");
		buf.append("SI: " + numOfSIPairs + "\tNI: " + numOfNIPairs + "\tLI: " + numOfLIPairs + "\r\n");
		buf.append("Correctly-synced pairs: " + numOfCorrectSyncPairs + "\r\n");
		buf.append("Locations: " + numOfLocs + "\tCorrect: " + numOfCorrectLocs + "\tWrong: " + numOfMissLocs + "\tWrong in 1F: " + numOfWrongIn1F);
		
		return buf.toString();
	}
	
	
	public static void main(String[] args) {
	}
}
