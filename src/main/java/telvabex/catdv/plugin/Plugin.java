package telvabex.catdv.plugin;

/**
 * Provides a list of {@link Command} available from this plugin.
 *
 */
public interface Plugin {
	/**
	 * Name of the plugin.
	 */
	public String getPluginName();
	/**
	 * Version of the plugin.
	 */	
	public String getPluginVersion();
	/**
	 * Returns the name of the vendor.
	 */	
	public String getVendorName();
	/**
	 * Returns details about the vendor.
	 */	
	public String getVendorDetails();
	/**
	 * Initialize the plugin when it is loaded.
	 * @param server
	 */
	public void init(ServerContext server);
	/**
	 * Shutdown the plugin when it is unloaded.
	 */
	public void shutdown();
	/**
	 * Returns a list of commands available for this plugin.
	 */
	@Deprecated public Command[] getCommands();
	/**
	 * Get Activation Code.
	 */
	public String getActivationCode();
}
