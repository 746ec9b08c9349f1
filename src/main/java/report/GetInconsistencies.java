/*
 * Copies clone-pair inconsistencies out of a mining result laid out as revision folders, each
 * holding one subfolder per method pair. For each numeric revision folder in the range,
 * mirror-named pairs such as A_B and B_A collapse to one. A revision with more than maxPairs pairs
 * is reported and skipped. For every other pair, the old and new versions of both methods are
 * copied to an output folder named revision_pair, and the total number of copied pairs is printed
 * at the end.
 */
package report;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import util.FileIO;

/**
 * get inconsistencies from [rev]/[methodname_methodname] folder
 * jfreechart's mining result 'inconsistencies' folder
 *
 */
public class GetInconsistencies {
	public static void main(String[] args) {
		String inPath = "D:\\projects\\JSync\\changes\\jfreechart_30_locations_1_2272\\inconsistencies";
		String outPath = "D:\\projects\\JSync\\changes\\out\\jfreechart";
		int minRev = 0;
		int maxRev = 3000;
		int maxPairs = 20;
		// Both paths must be given together; a single argument is ignored.
		if (args.length > 1) {
			inPath = args[0];
			outPath = args[1];
		}
		int numOfPairs = 0;

		File inDir = new File(inPath);
		File outDir = new File(outPath);
		for(File sub:inDir.listFiles()) {
			if(!sub.isDirectory())
				continue;

			if(!Character.isDigit(sub.getName().charAt(0)))
				continue;

			// filter by revision range
			int rev = Integer.parseInt(sub.getName());
			if(rev < minRev || rev > maxRev)
				continue;

			File[] subFiles = sub.listFiles();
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
				// The reversed name is stored so that the mirror folder is skipped later. With
				// sorted entries A_B then B_A, A_B stores B_A, so B_A is then found and skipped.
				// Each name must contain an underscore, or pairs[1] throws.
				dupPairs.add(pairs[1] + "_" + pairs[0]);
				System.out.println("\t\t" + file.getName());
			}

			if(dupPairs.size() <= maxPairs) {
				numOfPairs += dupPairs.size();

				// copy it to out folder
				for(String p:dupPairs) {
					String[] parts = p.split("_");
					// Reversing the stored key again restores the folder that was actually seen:
					// key B_A gives back A_B, and the files B_*.java and A_*.java are copied from
					// it.
					String name = parts[1] + "_" + parts[0];

					File pDir = new File(sub.getAbsolutePath() + File.separator + name);
					File tDir = new File(outPath + File.separator + sub.getName() + "_" + name);
					if(!tDir.exists())
						tDir.mkdirs();

					FileIO.writeStringToFile(FileIO.readStringFromFile(pDir.getAbsolutePath() + File.separator + parts[0] + "_old.java"), 
							tDir.getAbsolutePath() + File.separator + parts[0] + "_old.java");
					FileIO.writeStringToFile(FileIO.readStringFromFile(pDir.getAbsolutePath() + File.separator + parts[1] + "_old.java"), 
							tDir.getAbsolutePath() + File.separator + parts[1] + "_old.java");

					FileIO.writeStringToFile(FileIO.readStringFromFile(pDir.getAbsolutePath() + File.separator + parts[0] + "_new.java"), 
							tDir.getAbsolutePath() + File.separator + parts[0] + "_new.java");
					FileIO.writeStringToFile(FileIO.readStringFromFile(pDir.getAbsolutePath() + File.separator + parts[1] + "_new.java"), 
							tDir.getAbsolutePath() + File.separator + parts[1] + "_new.java");
				}
			}
			else {
				System.out.println("Revision " + rev + ": " + "has too many pairs!");
				continue;
			}

		}

		System.out.println("Total in range from " + minRev + " to " + maxRev + ": " + numOfPairs);
	}
}
