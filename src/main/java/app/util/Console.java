package app.util;

/**
 * Output of the commands.
 */
public class Console
{
	private Console()
	{
	}

	/** Prints the object and ends the line. */
	public static void println(Object o)
	{
		System.out.println(o);
	}

	/** Prints the text without ending the line. */
	public static void print(String s)
	{
		System.out.print(s);
	}
}
