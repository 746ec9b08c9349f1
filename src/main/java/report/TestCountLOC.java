/*
 * Prints Java line counts from Util.countLOC. main runs only countLocal, which counts each local
 * source directory given as an argument, or one fixed directory otherwise. countSVN instead
 * connects to a Subversion repository through SVNKit and prints file and line counts for every
 * revision in a range.
 */
package report;

import drasalor.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class TestCountLOC {
	public static void main(String[] args) {
		countLocal(args);
	}

	private static void countLocal(String[] args) {
		ArrayList<String> srcDirs = new ArrayList<String>();
		srcDirs.add("C:\\projects\\jboss-6.0.0.Final-src");
		if (args.length > 0)
			srcDirs = new ArrayList<String>(Arrays.asList(args));
		for(String srcDir:srcDirs)
			System.out.println(srcDir + ": " + Util.countLOC(new File(srcDir), "java"));
	}

	private static void countSVN() {
		String svnURL = "https://svn.example:8443/svn/";
		String projectName = "argouml";
		String trunkDir = "trunk";
		String repUserName = "svnuser";
		String repPassword = "<SVN_PASSWORD>";

		SVNRepository repository = null;
		// DAVRepositoryFactory.setup registers the http and https protocol handlers, which
		// SVNRepositoryFactory.create needs for the URL built next.
		DAVRepositoryFactory.setup();
		try {
			SVNURL projectSVNURL = SVNURL.parseURIEncoded(svnURL + "/" + projectName + "/" + trunkDir);
			ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(repUserName, repPassword);

			repository = SVNRepositoryFactory.create(projectSVNURL);
			repository.setAuthenticationManager(authManager);
			repository.testConnection();
		} catch(SVNException e) {
			e.printStackTrace();
		}

		long startRevision = 3000;
		long endRevision = 4000;

		int step = 1;
		// The range is inclusive, so 3000 to 4000 with step 1 queries 1001 revisions; count[0] is
		// printed as files and count[1] as lines.
		for(long rev = startRevision;rev <= endRevision;rev += step) {
			int[] count = Util.countLOC(repository, "", rev);
			System.out.println("Revision " + rev + ": " + count[0] + " files " + count[1] + " LOC");
		}
	}
}
