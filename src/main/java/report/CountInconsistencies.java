package report;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Counts the inconsistent pairs per revision within a revision range
 */
public class CountInconsistencies {
	public static void main(String[] args) {
		String path = "D:\\projects\\JSync\\changes\\jfreechart_30_locations_1_2272\\inconsistencies";
		int minRev = 0;
		int maxRev = 3000;
		int maxPairs = 20;
		if (args.length > 0)
			path = args[0];
		int numOfPairs = 0;

		File dir = new File(path);
		// listFiles returns null when the path is missing or not a directory, and this loop would
		// then throw.
		for(File sub:dir.listFiles()) {
			if(!sub.isDirectory())
				continue;

			// Only folders whose names start with a digit are read as revisions. A name like "12a"
			// passes this check and then fails parseInt.
			if(!Character.isDigit(sub.getName().charAt(0)))
				continue;

			// filter by revision range
			int rev = Integer.parseInt(sub.getName());
			if(rev < minRev || rev > maxRev)
				continue;

			File[] subFiles = sub.listFiles();
			// Sorting puts the files of each pair next to each other, so the reversed name added
			// below is already in the set when its twin comes up.
			Arrays.sort(subFiles); // sort by name to make sure
			HashSet<String> dupPairs = new HashSet<String>();
			// files should be in pairs (diff, old, new)
			for(File file:subFiles) {
				// remove duplications
				if(dupPairs.contains(file.getName()))
					continue;

				// _old, _new or .diff
				// methodName2_methodName1
				String[] pairs = file.getName().split("_");
				// The reversed name "b_a" is stored so that "b_a..." entries are skipped. A file
				// name without "_" throws here.
				dupPairs.add(pairs[1] + "_" + pairs[0]);
				System.out.println("\t\t" + file.getName());
			}

			// Revisions with more than maxPairs pairs are left out of the total altogether.
			if(dupPairs.size() <= maxPairs)
				numOfPairs += dupPairs.size();
			else {
				System.out.println("Revision " + rev + ": " + "has too many pairs!");
				continue;
			}
		}

		System.out.println("Total in range from " + minRev + " to " + maxRev + ": " + numOfPairs);
	}
}
