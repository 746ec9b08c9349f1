package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes whole text files. A failure is printed, as the callers expect no exception.
 */
public class FileIO {
	/**
	 * Returns the text of the file as it stands, line ends included; "" when it can't be read.
	 */
	public static String readStringFromFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Writes the text into the file, replacing what it held.
	 */
	public static void writeStringToFile(String content, String path) {
		try {
			Files.write(Paths.get(path), content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
