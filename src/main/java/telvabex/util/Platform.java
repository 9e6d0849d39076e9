/*
 * Classifies the running system from the os.name and os.version system properties; the name is
 * read once, when the class loads.
 */
package telvabex.util;

public class Platform
{
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows()
	{
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMacOS()
	{
		return OS_NAME.startsWith("mac");
	}

	public static boolean isLinux()
	{
		return OS_NAME.startsWith("linux");
	}

	/**
	 * Mac OS X 10.5 or later, the first release whose text fields have the "search" variant.
	 */
	public static boolean isMac10_5()
	{
		if (!isMacOS()) {
			return false;
		}
		// A version such as "10.4.11" gives major 10 and minor 4, so false; "11.2" gives true,
		// because any major above 10 counts.
		String[] version = System.getProperty("os.version", "0").split("\\.");
		try {
			int major = Integer.parseInt(version[0]);
			int minor = (version.length > 1 ? Integer.parseInt(version[1]) : 0);
			return major > 10 || (major == 10 && minor >= 5);
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}
}
