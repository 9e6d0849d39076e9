/*
 * Plug-in descriptor that reports fixed name, version and vendor strings, logs init and shutdown
 * to standard output, and offers the host server a single upload-file command through getCommands.
 */
package telvabex.catdv.plugin.internal.serverfiles;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

public class ServerFilesPlugin implements Plugin
{

	public String getPluginName()
	{
		return "Server Files Plugin";
	}

	public String getPluginVersion()
	{
		return "0.1";
	}

	public String getVendorName()
	{
		return "Acme Vendor Co.";
	}

	public String getVendorDetails()
	{
		return "Server Files plug-in. Developed by Acme Vendor Co. http://www.vendor.example";
	}

	public void init(ServerContext context)
	{
		// Called on plug-in initialisation
		System.out.println("ServerFilesPlugin.init");
	}

	public void shutdown()
	{
		// Called on plug-in shutdown
		System.out.println("ServerFilesPlugin.shutdown");
	}

	/**
	 * A new one-element array and a new UploadFileCommand are built on each call, so callers never
	 * share a command instance.
	 */
	public Command[] getCommands()
	{
		// Return command implementations
		return new Command[] { new UploadFileCommand() };
	}

	public String getActivationCode()
	{
		// Return activation code
		return "0000-0000-0000-0000-0000-0000-0000-0000";
	}

}
