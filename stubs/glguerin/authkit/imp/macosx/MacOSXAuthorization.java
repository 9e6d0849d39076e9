// Stand-in for the AuthKit library's macOS implementation, which ProcessUtils loads by name. It
// runs the command as the current user, without asking for administrator rights (no privilege
// elevation), so privileged commands work only where the user already has the rights.
package glguerin.authkit.imp.macosx;

import java.io.IOException;

import glguerin.authkit.Authorization;

public class MacOSXAuthorization implements Authorization
{
	public Process execPrivileged(String[] progArray) throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder(progArray);
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		return builder.start();
	}
}
