/*
 * Finds the bug-fix revisions of a project's trunk from revision 30 to the latest and writes them,
 * one per line, to <project>_fix_bug_revisions.txt in the working directory.
 */
package jaltaTix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.tmatesoft.svn.core.SVNException;

public class TestFetchFixRevs {
	public static void main(String[] args) {
		// params:
		String url = "https://svn-host1.example:8443/svn/";
		String projectName = "jedit";
		String trunkDir = "jEdit/trunk"; // not include the last "/"
		String repUserName = "svnuser";
		String repPassword = "PASSWORD_PLACEHOLDER";
		// Only five or more arguments replace the defaults.
		if (args.length > 4) {
			url = args[0];
			projectName = args[1];
			trunkDir = args[2];
			repUserName = args[3];
			repPassword = args[4];
		}

		// The base URL must end with "/", since the project name is appended to it directly.
		SVNConnector conn = new SVNConnector(url + projectName + "/" + trunkDir,
				repUserName, repPassword);
		conn.connect();
		// get fixed revisions
		ArrayList<Integer> revs = null;
		try {
			// If the latest revision can't be read, the program stops here and writes nothing.
			long start = 30, end = conn.repository.getLatestRevision();
			System.out.println("From " + start + " to " + end);
			revs = conn.getFixRevisions(start, end);
		} catch (SVNException e) {
			throw new RuntimeException(e);
		}
		
		// write to file
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(projectName
					+ "_fix_bug_revisions.txt"));
			for (int rev : revs)
				out.write(rev + "\r\n");
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
