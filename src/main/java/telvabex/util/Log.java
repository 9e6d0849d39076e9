package telvabex.util;

/**
 * Console logging. debug and trace lines are printed only when the catdv.debug or catdv.trace
 * system property is true.
 */
public class Log
{
	public static void out(String message)
	{
		System.out.println(message);
	}

	public static void debug(String message)
	{
		if (Boolean.getBoolean("catdv.debug")) {
			System.out.println(message);
		}
	}

	public static void trace(String message)
	{
		if (Boolean.getBoolean("catdv.trace")) {
			System.out.println(message);
		}
	}
}
