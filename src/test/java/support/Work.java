/*
 * Test helpers that write and read UTF-8 files below the working folder and capture what a block
 * prints to System.out.
 */
package support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Writes inputs into the tests' working folder and captures what a program prints. */
public class Work {
	public interface Body {
		void run() throws Exception;
	}

	public static Path write(String path, String text) throws IOException {
		Path p = Paths.get(path);
		// A bare file name has no parent, so no folder is made for it.
		if (p.getParent() != null)
			Files.createDirectories(p.getParent());
		return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static String out(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			body.run();
		} finally {
			// Restored in finally so that a throwing body still leaves System.out as it was.
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}
}
