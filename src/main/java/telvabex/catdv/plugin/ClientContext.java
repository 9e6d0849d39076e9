package telvabex.catdv.plugin;

import java.io.File;

/**
 * ClientContext contains information about the client that invoked the command plugin,
 * and methods that can be used to interact with the CatDV server and Client from the
 * plugin.
 *
 */
public interface ClientContext {
	/**
	 * Only loadClip, performQuery, getDistinctValues and createDownloadDir declare Exception, so
	 * only those calls need failure handling. getUserID and getGroupID pair with getUserName and
	 * getGroupName for the same user.
	 */
	ServerContext getServerContext();
	/**
	 * Returns true if the plugin is running in a web client.
	 */
	boolean isWebClient();
	/**
	 * Returns the name of the client software for informational purposes.
	 */
	String getClientSoftware();
	/**
	 * Returns the API version of the client.
	 */
	int getAPIVersion();
	/**
	 * Returns the IP address of the client, if available.
	 */
	String getIPAddress();
	/**
	 * Returns the login name of the user that is associated with the client.
	 */
	String getUserName();
	/**
	 * Returns the ID of the user that is associated with the client.
	 */
	int getUserID();
	/**
	 * Returns the name of the group associated with the client
	 */
	String getGroupName();
	/**
	 * Returns the ID of the group associated with the client
	 */
	int getGroupID();
	/**
	 * Load a clip from the server
	 * @param clipID
	 */
	Clip loadClip(int clipID) throws Exception;
	/**
	 * Perform a query on the server and return an array of matching clips
	 * @param query
	 */
	Clip[] performQuery(String query) throws Exception;
	/**
	 * Get the list of distinct values for a field
	 * @param field ID of the field
	 * @param maxValues maximum number of distinct values to return
	 * @param maxLength maximum length of a distinct value to consider
	 * @return array of distinct values
	 */
	String[] getDistinctValues(int field, int maxValues, int maxLength) throws Exception;
	/**
	 * Create a download directory on the server.
	 */
	File createDownloadDir() throws Exception;
}
