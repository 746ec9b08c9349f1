/*
 * Reads the changes between two revisions of a Subversion repository through SVNKit. The URL
 * constructor only records the location and credentials and registers http/https access, so
 * connect() must run next to build the session that checkExistence, getFile and getDiffStatus use;
 * the other constructor wraps an existing session. The getDiff methods return unified diff text,
 * and getDiffStatus sorts changed Java paths into added, deleted and modified sets, expanding each
 * deleted directory through the recursive getFiles.
 */
package jaltaTix;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNDiffStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNDiffStatus;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNChangedFiles {

	/**
	 * Null after the URL constructor until connect() assigns it; paths passed to it are relative
	 * to its location.
	 */
	private SVNRepository repository = null;
	private ISVNAuthenticationManager authManager;
	/**
	 * Replaced by each diff call; the getDiff methods dispose the previous one first so its
	 * resources are released.
	 */
	private SVNClientManager clientManager = null;
	private SVNURL url;
	private String username;
	private String password;

	public SVNChangedFiles(SVNRepository rep) {
		this.repository = rep;
		this.url = rep.getLocation();
	}

	/**
	 * If the URL cannot be parsed, the trace is printed, and the credentials and protocol setup
	 * are skipped because they come after the parse in the same block.
	 */
	public SVNChangedFiles(String url, String username, String password) {
		try {
			this.url = SVNURL.parseURIEncoded(url);
			this.username = username;
			this.password = password;
			DAVRepositoryFactory.setup();
		} catch (SVNException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false on any SVNException, including a failed testConnection, without keeping the
	 * cause; the session is assigned even when only the test fails.
	 */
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
	 * Unified diff of the whole tree between r1 and r2; a failure throws.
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

		// Re-reading line by line ends every line with "\n", so output "a\r\nb" comes back as
		// "a\nb\n" and an empty diff as ""; the bytes are decoded with the platform charset.
		Scanner scanner = new Scanner(out.toString());
		StringBuffer buff = new StringBuffer();
		while (scanner.hasNextLine()) {
			buff.append(scanner.nextLine() + "\n");
		}
		return buff.toString();
	}

	public String getDiff(String fileName, long r1, long r2) {
		if (clientManager != null)
			clientManager.dispose();
		clientManager = SVNClientManager.newInstance(
				SVNWCUtil.createDefaultOptions(true), authManager);
		SVNDiffClient diffClient = clientManager.getDiffClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The file name is appended to the session URL on both sides, so the diff covers just
			// that path across the two revisions.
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
			// A directory, or a path absent at that revision, gives false, as does any error.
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
			// If the read fails, whatever bytes were written before the error are still returned,
			// possibly an empty string.
			repository.getFile(path, revision, null, out);
		} catch (SVNException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * Fills the three caller-owned sets with Java paths and returns every raw status, including
	 * the skipped and non-Java ones; a failed status diff throws.
	 */
	public ArrayList<SVNDiffStatus> getDiffStatus(long r1, long r2,
			HashSet<String> delFiles, HashSet<String> addFiles,
			HashSet<String> modFiles) {
		// The client manager takes the credentials of the repository session.
		clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				repository.getAuthenticationManager());
		SVNDiffClient diffClient = clientManager.getDiffClient();
		SVNDiffStatusHandler handler = new SVNDiffStatusHandler(r1, r2);

		try {
			diffClient.doDiffStatus(url, SVNRevision.create(r1), url,
					SVNRevision.create(r2), SVNDepth.INFINITY, true, handler);
		} catch (SVNException e) {
			throw new RuntimeException(e);
		}

		// clasify change types
		for (SVNDiffStatus diffStatus : handler.changes) {
			SVNStatusType status = diffStatus.getModificationType();
			String path = diffStatus.getPath();
			// Skipped paths stay in the returned list but reach none of the sets; the leading
			// slash means a bare top-level "Parser.java" is not skipped.
			if (path.endsWith("/Interpreter.java")
					|| path.endsWith("/Parser.java"))
				continue;

			// Added directories and non-Java files are left out, and statuses other than added,
			// deleted and modified go to no set.
			if (status == SVNStatusType.STATUS_ADDED && path.endsWith(".java")) {
				addFiles.add(path);
			} else if (status == SVNStatusType.STATUS_DELETED) {
				// A deleted directory no longer exists at r2, so its contents are listed at r1,
				// where it still does.
				if (diffStatus.getKind() == SVNNodeKind.DIR)
					// replace with files deleted in the folder
					delFiles.addAll(getFiles(repository, path, r1));
				else if (path.endsWith(".java"))
					delFiles.add(path);
			} else if (status == SVNStatusType.STATUS_MODIFIED
					&& path.endsWith(".java"))
				modFiles.add(path);
		}

		return handler.changes;
	}

	private class SVNDiffStatusHandler implements ISVNDiffStatusHandler {
		public ArrayList<SVNDiffStatus> changes = new ArrayList<SVNDiffStatus>();
		private long r1, r2;

		public SVNDiffStatusHandler(long r1, long r2) {
			this.r1 = r1;
			this.r2 = r2;
		}

		public void handleDiffStatus(SVNDiffStatus diffStatus)
				throws SVNException {
			changes.add(diffStatus);
		}
	}

	/**
	 * Walks the tree depth first and returns only .java file paths joined with "/"; an empty path
	 * stands for the session root, so a directory "src" there recurses as "src" and its "A.java"
	 * becomes "src/A.java". A failure prints the trace and returns what was gathered, and since
	 * each recursive call catches its own errors, one unreadable subdirectory drops only its
	 * subtree.
	 */
	public HashSet<String> getFiles(SVNRepository repository, String path,
			long revision) {
		HashSet<String> result = new HashSet<String>();
		try {
			Collection entries = repository.getDir(path, revision, null,
					(Collection) null);
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				SVNDirEntry entry = (SVNDirEntry) iterator.next();
				if (entry.getKind() == SVNNodeKind.FILE
						&& entry.getName().endsWith(".java"))
					result.add(path + "/" + entry.getName());
				else if (entry.getKind() == SVNNodeKind.DIR)
					result.addAll(getFiles(repository, path.equals("") ? entry
							.getName() : path + "/" + entry.getName(), revision));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
