/*
 * Merges every list file in a folder, such as the numbered lists SplitInconsistencies writes, into
 * changes.txt in the parent folder, keeping each distinct non-empty trimmed line once.
 */
package report;

import java.io.File;
import java.util.HashSet;
import java.util.Scanner;

import util.FileIO;

public class GetSplitList {
	public static void main(String[] args) {
		// read from files
		String path = "D:\\TA\\CprE416\\assignment1\\lists";
		if (args.length > 0)
			path = args[0];
		File dir = new File(path);
		HashSet<String> changes = new HashSet<String>();
		for(File file:dir.listFiles()) {
			String content = FileIO.readStringFromFile(file.getAbsolutePath());
			Scanner sc = new Scanner(content);
			while(sc.hasNextLine()) {
				String line = sc.nextLine().trim();
				if(!line.isEmpty())
					changes.add(line);
			}
		}

		// write to changes.txt
		StringBuilder sb = new StringBuilder();
		for(String change:changes) {
			int i =  change.indexOf("_");
			// The number before the first underscore is zero-padded to four digits, so 12_a_b
			// becomes 0012_a_b; a line without an underscore makes substring throw.
			sb.append(String.format("%04d", Integer.parseInt(change.substring(0, i))) + change.substring(i) + "\r\n");
		}
		FileIO.writeStringToFile(sb.toString(), path + File.separator + ".." + File.separator + "changes.txt");
	}
}
