package report;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import util.FileIO;

public class SplitInconsistencies {
	public static void main(String[] args) {
		String path = "D:\\TA\\CprE416\\assignment1\\jfreechart-pairs";
		if (args.length > 0)
			path = args[0];
		File dir = new File(path);

		File outDir = new File(path + File.separator + ".." + File.separator + "lists");
		if(!outDir.exists())
			outDir.mkdir();

		ArrayList<String> names = new ArrayList<String>();
		for(File sub:dir.listFiles()) {
			if(!sub.isDirectory())
				continue;
			if(!Character.isDigit(sub.getName().charAt(0)))
				continue;
			names.add(sub.getName());
		}

		HashSet<String> sampledNames = new HashSet<String>();
		// sample 30
		int n = 30;
		// sample 15 every time
		int size = 15;
		Random r = new Random();
		// 30 lists of 15 names are written; names can repeat across lists, but never within one
		// list.
		for(int i = 0;i < n;i++) {
			StringBuilder sb = new StringBuilder();
			// The draws index the full name list, and the retries keep each list free of repeats.
			// sample without replacement
			HashSet<Integer> sampledNumbers = new HashSet<Integer>();
			// Fewer than 15 names all go into each list.
			for(int j = 0;j < size && j < names.size();j++) {
				int s = r.nextInt(names.size());
				while(sampledNumbers.contains(s)) {
					s = r.nextInt(names.size());
				}
				sampledNumbers.add(s);
				sb.append(names.get(s) + "\r\n");
				sampledNames.add(names.get(s));
			}
			util.FileIO.writeStringToFile(sb.toString(), outDir.getAbsolutePath() + File.separator + (i + 1) + ".txt");
		}
		// The count shows how many distinct names all the lists together covered, out of the
		// total.
		System.out.println("Sampled: " + sampledNames.size() + "/" + names.size());
	}
}
