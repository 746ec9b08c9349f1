/*
 * Routes debug output to standard output. Every overload, for a String, int, Exception or Object,
 * writes its argument with System.out.print only while the static debugmodel flag is true, so all
 * calls are silent by default.
 */
package Analysis;

public class printer {

	public static boolean debugmodel = false;

	public static void print(String content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
	
	public static void println(String content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
	
	public static void println(int content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
	
	public static void print(int content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
	
	public static void println(Exception content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
	
	public static void print(Exception content)
	{
		if(debugmodel)
			System.out.print(content);	
	}

	public static void println(Object content)
	{
		if(debugmodel)
			System.out.print(content);	
	}
}
