// Stand-in for the AuthKit library's Authorization interface (a macOS-only outside library that no
// package registry serves). Only the member the control panel calls is declared.
package glguerin.authkit;

import java.io.IOException;

public interface Authorization
{
	/**
	 * Runs the command (program path first, then its arguments) with administrator rights and
	 * returns its process.
	 */
	public Process execPrivileged(String[] progArray) throws IOException;
}
