package telvabex.catdv.plugin;

/**
 * Adds only the plugin API version number to the base context.
 */
public interface ServerContext2 extends ServerContext
{
	/**
	 * Get the CatDV Plugin API version.
	 */
	public int getAPIVersion();	
}
