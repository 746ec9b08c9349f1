/*
 * Mixes samples from three tool folders for each application directory. Up to 100 entries are
 * drawn from each folder and the combined list is shuffled. The shuffled list is written as
 * mergeIndex.txt, and each entry's files are copied into clones2Check under its position in that
 * list. merge and shuffle are static lists shared by getReports and main.
 */
package report;

import drasalor.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * Merge and shuffle clonesDrasalor2Check, clonesCCF2Check and clonesDeckard2Check into clones2Check
 *
 */
public class MergeReport {
	private static ArrayList<String> merge = new ArrayList<String>();
	private static ArrayList<String> shuffle = new ArrayList<String>();

	public static void main(String[] args) {
		ArrayList<String> appDirs = new ArrayList<String>();
		appDirs.add("D:\\Iowa State Uni\\Projects\\Subject systems\\netbeans-javadoc");
		appDirs.add("D:\\Iowa State Uni\\Projects\\Subject systems\\eclipse-jdtcore");
		appDirs.add("D:\\Iowa State Uni\\Projects\\Subject systems\\j2sdk1.4.0-javax-swing");
		if (args.length > 0)
			appDirs = new ArrayList<String>(Arrays.asList(args));
		for(String appDir:appDirs) {
			// Resetting both lists here keeps one directory's samples out of the next, since
			// getReports only appends to merge.
			merge = new ArrayList<String>();
			shuffle = new ArrayList<String>();
			getReports(new File(appDir + File.separator + "clonesCleman2Check"));
			getReports(new File(appDir + File.separator + "clonesCCF2Check"));
			getReports(new File(appDir + File.separator + "clonesDeckard2Check"));

			Random random = new Random();
			// Removing a uniformly chosen remaining element each round yields a random
			// permutation; with 300 sampled entries the loop runs 300 times and leaves merge
			// empty.
			while(!merge.isEmpty()) {
				int index = random.nextInt(merge.size());
				shuffle.add(merge.get(index));
				merge.remove(index);
			}
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(appDir + File.separator + "mergeIndex.txt"));
				for(int i = 0;i < shuffle.size();i++) {
					out.append(shuffle.get(i) + "\r\n");
				}
				out.flush();
				out.close();
		    }
		    catch(IOException e) {
		    	e.printStackTrace();
		    }

			File reportDir = new File(appDir + File.separator + "clones2Check");
			if(!reportDir.exists())
				reportDir.mkdirs();
			for(int i = 0;i < shuffle.size();i++) {
				// Folder i in clones2Check holds the entry on line i+1 of mergeIndex.txt, so the
				// first line goes to folder 0.
				copyDir(new File(appDir + File.separator + shuffle.get(i)), new File(reportDir.getAbsolutePath() + File.separator + i));
			}
		}
	}

	private static void copyDir(File fromDir, File toDir) {
		if(!toDir.exists())
			toDir.mkdirs();
		System.err.println(fromDir.getAbsolutePath());
		// Only regular files directly inside the entry are copied, as text read by
		// Util.getFileContent; subfolders are skipped.
		for(File file:fromDir.listFiles()) {
			if(file.isFile()) {
				try {
					BufferedWriter out = new BufferedWriter(new FileWriter(toDir + File.separator + file.getName()));
					out.append(Util.getFileContent(file));
					out.flush();
					out.close();
			    }
			    catch(IOException e) {
			    	e.printStackTrace();
			    }
			}
		}
	}

	private static void getReports(File dir) {
		System.err.println(dir.getAbsolutePath());

		// 100 distinct indices are drawn, or every entry of a folder that holds fewer.
		int max = dir.listFiles().length;
		Random rand = new Random();
		HashSet<Integer> samples = new HashSet<Integer>();
		// 100 distinct reports from each tool's folder
		for(int i = 0;i < 100 && i < max;i++) {
			int sample = rand.nextInt(max);
			while(samples.contains(sample))
				sample = rand.nextInt(max);
			samples.add(sample);
			File sub = dir.listFiles()[sample];
			merge.add(dir.getName() + File.separator + sub.getName());
		}
	}
}
