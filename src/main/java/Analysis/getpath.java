/*
 * Holds a single public int field, xt, and nothing else.
 */
package Analysis;

public class getpath {

	public int xt;

}
