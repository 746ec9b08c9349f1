/*
 * Walks a report directory tree depth first and overwrites every file named diff.bat with one
 * command line that runs the given diff tool on 1.txt and 2.txt. main stores the tool's absolute
 * path in a static field before the walk, and fixPath reads it.
 */
package report;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Rewrites every diff.bat under the report directory to call the given diff tool
 */
public class DifPathFixer {
	private static String diffPath;

	public static void main(String[] args) {
		System.out.println("Usage: java -jar DiffPathFixer.jar DiffPath ReportDir");

		if(args.length == 0)
			return;

		File fileDiffPath = new File(args[0]);
		diffPath = fileDiffPath.getAbsolutePath();

		File reportDir = new File(".");

		// With one argument the walk starts in the working directory; with more than two, nothing
		// is written.
		if(args.length == 2)
			reportDir = new File(args[1]);

		if(args.length > 2) {
			System.out.println("Too many parameters");
			return;
		}

		fixPath(reportDir);
	}

	private static void fixPath(File file) {
		if(file.isDirectory()) {
			for(File sub:file.listFiles())
				fixPath(sub);
			return;
		}

		if(file.getName().equals("diff.bat")) {
			// modify it
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				// FileWriter has already truncated the file, so this quoted path and its arguments
				// become the whole batch file; the quotes keep paths with spaces intact.
				out.append("\"" + diffPath + "\" 1.txt 2.txt");
				out.flush();
				out.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
}
