/*
 * Opens a Subversion session through SVNKit in the same way as SVNChangedFiles and reads unified
 * diffs and file contents from it; in addition it scans the commit log for bug-fix revisions. The
 * session field is public so callers can query the repository directly, and with the URL
 * constructor connect() must succeed before the session methods or getFixRevisions are used.
 */
package jaltaTix;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNConnector {

	/**
	 * Public so callers such as the fix-revision tool can ask for the latest revision; null until
	 * connect() when built from a URL.
	 */
	public SVNRepository repository = null;
	private ISVNAuthenticationManager authManager;
	private SVNClientManager clientManager = null;
	private SVNURL url;
	private String username;
	private String password;

	public SVNConnector(SVNRepository rep) {
		this.repository = rep;
		this.url = rep.getLocation();
	}

	public SVNConnector(String url, String username, String password) {
		try {
			this.url = SVNURL.parseURIEncoded(url);
			this.username = username;
			this.password = password;
			DAVRepositoryFactory.setup();
		} catch (SVNException e) {
			e.printStackTrace();
		}
	}

	public boolean connect() {
		try {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					username, password);

			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authManager);
			repository.testConnection();

			return true;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Returns the whole-tree unified diff between r1 and r2, each line ended by "\n"; a failed
	 * diff throws a RuntimeException wrapping the SVN error.
	 */
	public String getDiff(long r1, long r2) {
		if (clientManager != null)
			clientManager.dispose();
		clientManager = SVNClientManager.newInstance(
				SVNWCUtil.createDefaultOptions(true), authManager);
		SVNDiffClient diffClient = clientManager.getDiffClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			diffClient.doDiff(url, SVNRevision.create(r1), url,
					SVNRevision.create(r2), SVNDepth.INFINITY, false, out);
		} catch (SVNException e) {
			throw new RuntimeException(e);
		}

		Scanner scanner = new Scanner(out.toString());
		StringBuffer buff = new StringBuffer();
		while (scanner.hasNextLine()) {
			buff.append(scanner.nextLine() + "\n");
		}
		return buff.toString();
	}

	/**
	 * Same as the whole-tree diff, but with fileName appended to the session URL for both
	 * revisions.
	 */
	public String getDiff(String fileName, long r1, long r2) {
		if (clientManager != null)
			clientManager.dispose();
		clientManager = SVNClientManager.newInstance(
				SVNWCUtil.createDefaultOptions(true), authManager);
		SVNDiffClient diffClient = clientManager.getDiffClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			diffClient.doDiff(url.appendPath(fileName, false),
					SVNRevision.create(r1), url.appendPath(fileName, false),
					SVNRevision.create(r2), SVNDepth.INFINITY, false, out);
		} catch (SVNException e) {
			throw new RuntimeException(e);
		}

		Scanner scanner = new Scanner(out.toString());
		StringBuffer buff = new StringBuffer();
		while (scanner.hasNextLine()) {
			buff.append(scanner.nextLine() + "\n");
		}
		return buff.toString();
	}

	public boolean checkExistence(String path, long revision) {
		try {
			if (repository.checkPath(path, revision) == SVNNodeKind.FILE) {
				return true;
			} else
				return false;
		} catch (SVNException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getFile(String path, long revision) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			repository.getFile(path, revision, null, out);
		} catch (SVNException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * Returns, in ascending order, each revision in the range whose message mentions a fix or bug
	 * and whose changed paths include at least one .java file.
	 */
	public ArrayList<Integer> getFixRevisions(long startRevision,
			long endRevision) {
		final ArrayList<Integer> revs = new ArrayList<Integer>();

		Collection logEntries = null;
		try {
			// The empty target means the session root, and changed paths are requested because the
			// Java check below needs them. A log failure ends the whole process with status 1.
			logEntries = repository.log(new String[] { "" }, null,
					startRevision, endRevision, true, true);
		} catch (SVNException svne) {
			System.out.println("error while collecting log information for '"
					+ url + "': " + svne.getMessage());
			System.exit(1);
		}
		for (Iterator entries = logEntries.iterator(); entries.hasNext();) {
			SVNLogEntry logEntry = (SVNLogEntry) entries.next();
			// A revision with no message says neither.
			String message = logEntry.getMessage() == null ? "" : logEntry.getMessage().toLowerCase();
			// Matching is by substring on the lowercased message, so "Fixed" and "BUG" match, and
			// so do "prefix" and "debugging".
			if ((message.contains("fix") || message.contains("bug"))
					&& (logEntry.getChangedPaths().size() > 0)) {
				// keep the revision if it touched at least one Java file
				Set changedPathsSet = logEntry.getChangedPaths().keySet();
				for (Iterator changedPaths = changedPathsSet.iterator(); changedPaths
						.hasNext();) {
					SVNLogEntryPath entryPath = (SVNLogEntryPath) logEntry
							.getChangedPaths().get(changedPaths.next());
					// The break adds a revision once, however many Java paths it changed.
					if (entryPath.getPath().endsWith(".java")) {
						revs.add((int) logEntry.getRevision());
						System.out.println(logEntry.getRevision());
						break;
					}
				}
			}
		}

		// Sorting keeps the order ascending even when startRevision is greater than endRevision
		// and the log comes back newest first.
		Collections.sort(revs);
		return revs;
	}
}
