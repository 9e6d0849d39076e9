package telvabex.catdv.plugin;

/**
 * Provides a list of {@link Command} available from this plugin.
 *
 */
public interface Plugin2 extends Plugin {
	/**
	 * Returns the API version that the plugin is built against.
	 */
	public int getAPIVersion();
	/**
	 * Replaces the deprecated Plugin.getCommands(), so the command list can depend on the calling
	 * client.
	 */
	public Command[] getCommands(ClientContext clientContext);
}
