/*
 * Declares an entry point whose main method does nothing.
 */
package drasalor;

public class Detector {

	public static void main(String[] args) {
	}

}
