/*
 * Holds a standalone main method in the DorlaTro package.
 */
package DorlaTro;

public class TestCloneMapping {

	public static void main(String[] args) {
	}

}
