/*
 * Brings stored clone data up to a newer revision of a Subversion repository. The recursive
 * doCheck walks the tree at currentRevision and sorts .java files into added, modified and
 * unchanged sets by comparing file sizes. The credentialed doCheck instead fills the sets through
 * getChanges and then applies them. Deleted files have their fragments moved to Fragment.deleteds,
 * added files are parsed into new SourceFile entries, and modified files are diffed by line and
 * tree-mapped before their SourceFile is replaced. All of this updates the shared static
 * SourceFile.all and Fragment.all.
 */
package drasalor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

import jaltaTix.SVNConnector;

import norneFen.ChangedFile;
import norneFen.LineDiff;
import norneFen.MapSourceFile;
import norneFen.TreeMapper;

public class FileChecking {
	public int addeds = 0;
	public int addedFragments = 0;
	public int added2Exists = 0;
	public int changedLines = 0;
	/**
	 * A copy of SourceFile.all taken at construction, so later changes to SourceFile.all do not
	 * show in it.
	 */
	HashMap<String, SourceFile> deletedFiles;
	/**
	 * These name sets are filled by getChanges or the recursive doCheck and read by the
	 * credentialed doCheck.
	 */
	HashSet<String> delFiles = new HashSet<String>();
	HashSet<String> addFiles = new HashSet<String>();
	HashSet<String> modFiles = new HashSet<String>();
	HashSet<String> unFiles = new HashSet<String>();
	public int modifieds = 0;
	public int deleteds = 0;
	public int deletedFragments = 0;
	public ArrayList<ChangedFile> changedFiles = new ArrayList<ChangedFile>();

	public FileChecking(){
		this.deletedFiles = new HashMap<String, SourceFile>(SourceFile.all);
	}
	/**
	 * Check java files located at each directory of the repository and sort them
	 * into added, modified and unchanged files.
	 * 
	 * @param repository the repository to check
	 * @param path then parent directory
	 * @param preRevision previous revision of repository
	 * @param currentRevision current revision of repository
	 */
	public void doCheck(SVNRepository repository, String path,
			long preRevision, long currentRevision) {

		try {
			Collection entries = repository.getDir(path, currentRevision, null, (Collection) null);
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				SVNDirEntry entry = (SVNDirEntry) iterator.next();
				if (entry.getKind() == SVNNodeKind.FILE ){
					if (entry.getName().endsWith(".java")) {

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Builds a repository-relative path with no leading slash, so directory
						// "src" and file "A.java" give "src/A.java".
						String fileName = (path.equals("") ? "" : (path + "/"))
						+ entry.getName();
						repository.getFile(fileName, currentRevision, null, out);
						if (SourceFile.all.containsKey(fileName)){
							//check file size, to know if there is any change
							delFiles.remove(fileName);
							SourceFile tmpFile = SourceFile.all.get(fileName);							
							// Only the byte count is compared, so an edit that keeps the size the
							// same is treated as unchanged.
							if(tmpFile.fileSize != out.size()){
								modFiles.add(fileName);
							} else {
								//file not changed. No need to process.
								unFiles.add(fileName);
							}
						} else{
							addFiles.add(fileName);	// this file is newly added
						}
					}
				} else if (entry.getKind() == SVNNodeKind.DIR) {
					doCheck(repository, (path.equals("")) ? entry.getName() : path + "/" + entry.getName(), preRevision, currentRevision);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getChanges(SVNRepository repository, long preRevision, long currentRevision){
		jaltaTix.SVNChangedFiles svnChange = new jaltaTix.SVNChangedFiles(repository);
		// Passes the three sets in, and the credentialed doCheck reads them afterwards.
		svnChange.getDiffStatus(preRevision, currentRevision, delFiles, addFiles, modFiles);
	}

	public void doCheck(String username, String pasword, String url, long preRevision, long currentRevision){

		// collect deleted, added and modified files between the two revisions
		getChanges(Main.repository, preRevision, currentRevision);
		
		// This connection fetches file text at either revision, while the change list itself comes
		// from Main.repository.
		SVNConnector svnConnector = new SVNConnector (url, username, pasword);
		svnConnector.connect();
		
		for (String fileName : delFiles){
			System.out.println("This file was deleted: " + fileName + "\n");
			this.deleteds++;
			
			// remove duplication fragement of the file and add them to deleted fragment
			for (Integer id: SourceFile.all.get(fileName).fragments){
				Fragment fragment = Fragment.all.get(id);
				Fragment.deleteds.put(id, fragment);
				Fragment.all.remove(id);
			}
			SourceFile.all.remove(fileName);
		}
		
		// this file is newly added
		for (String fileName : addFiles){
			System.out.println("This file was newly added: " + fileName + "\n");			
			this.addeds++;
			String fileContent = svnConnector.getFile(fileName, currentRevision);
			// The new file starts with no earlier fragments, and its size is the content length in
			// bytes, as the recursive doCheck compares it.
			SourceFile sf = new SourceFile(fileContent, null);
			sf.fileLocation = fileName;
			sf.fileSize = fileContent.getBytes().length;
			SourceFile.all.put(fileName, sf);
		}

		for (String fileName : modFiles){
			this.modifieds++;
			MapSourceFile fileM = new MapSourceFile(svnConnector.getFile(fileName, preRevision));
			MapSourceFile fileN = new MapSourceFile(svnConnector.getFile(fileName, currentRevision));
			LineDiff lineDiff = new LineDiff(fileM, fileN);
			ArrayList<ArrayList<Integer>> diff = lineDiff.doDiff();

			// When both unchanged-line lists are empty, nothing is mapped and the old SourceFile
			// stays in place.
			if (!(diff.get(0).isEmpty() && diff.get(1).isEmpty())){
				fileM.setFilePath(fileName);
				fileM.buildBlockCommentLines();
				fileM.setUnchangedLines(diff.get(0));

				fileN.setFilePath(fileName);
				fileN.buildBlockCommentLines();
				fileN.setUnchangedLines(diff.get(1));

				TreeMapper mapper = new TreeMapper(fileM, fileN);
				mapper.map();
				System.out.println("Finish mapping " + fileName);
				System.out.println();

				// compute sequence ID for the fragment in the version before
				ArrayList<Integer> sequenceFragments = SourceFile.all.get(fileName).sequenceFragments();
				SequenceIDVisitor sidVisitor = new SequenceIDVisitor(sequenceFragments);
				fileM.getAst().accept(sidVisitor);
				sidVisitor = null;

				// The new SourceFile reuses the ids of the old node fragments but uses the new tree
				// and lines.
				SourceFile sf = new SourceFile(fileN.getAst(), sequenceFragments, fileN.getLines());
				sf.fileLocation = fileName;
				// Updating the size lets the next size comparison in the recursive doCheck see
				// this version.
				sf.fileSize = fileN.getFileContent().getBytes().length;
				SourceFile.all.put(fileName, sf);
			}
		}
	}
}
