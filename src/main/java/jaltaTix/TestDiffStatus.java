/*
 * Command-line check of getDiffStatus that prints the Java paths deleted, added and modified
 * between revisions 28 and 29.
 */
package jaltaTix;

import java.util.HashSet;

public class TestDiffStatus {
	public static void main(String[] args) {
		// params:

		String url = "https://svn-host2.example:8443/svn/subjects/test";
		String name = "svnuser";
		String password = "PASSWORD_PLACEHOLDER";
		// All three arguments must be given; with only one or two, every default is kept.
		if (args.length > 2) {
			url = args[0];
			name = args[1];
			password = args[2];
		}
		SVNChangedFiles svnChange = new SVNChangedFiles(url, name, password);
		// The result is ignored; if the connection fails, getDiffStatus still runs and throws.
		svnChange.connect();
		HashSet<String> modFiles = new HashSet<String>(),
				delFiles = new HashSet<String>(), 
				addFiles = new HashSet<String>();
		
		// The sets are filled in place; the returned list of raw statuses is not used.
		svnChange.getDiffStatus(28, 29, delFiles, addFiles, modFiles);
		System.out.println("Deleted:");
		for (String n : delFiles)
			System.out.println("\t"+n);
		System.out.println("Added:");
		for (String n : addFiles)
			System.out.println("\t"+n);
		System.out.println("Modified:");
		for (String n : modFiles)
			System.out.println("\t"+n);
	}

}
