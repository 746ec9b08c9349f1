package norneFen;

/**
 * A file changed between two revisions. drasalor.FileChecking keeps a list of them, which nothing
 * fills yet.
 */
public class ChangedFile {
}
