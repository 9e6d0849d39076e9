package telvabex.catdv.server.data;

import telvabex.catdv.server.data.sql.SQLRepository;

/**
 * Per-request state for the data classes: the repository plus the current user, role, client and
 * group. getRepository may throw RuntimeException.
 */
public interface DataContext
{
	// Get the repository
	public SQLRepository getRepository() throws RuntimeException;
	
	// Discard any data classes held by this class
	public void dispose();

	// Get the current user's id
	public abstract int getCurrentUserID();

	// Get the current user name
	public abstract String getCurrentUserName();
	
	// Get the current user's role
	public Integer getCurrentUsersRoleID();
	
	// Get the current client
	public String getCurrentClient();
	
	// Get the current group.
	public int getCurrentGroupID();
	

	/*
	 * Get the specified session property.
	 */
	public String getSessionProperty(String name);
	
	/*
	 * Save a session property.
	 */
	public void setSessionProperty(String name, String value);
	
	/*
	 * Return true if the current client supports the new userMetadata model.
	 */
	public boolean clientSupportsNewMetadataModel();
	public boolean clientSupportsNewMarkerModel();
	public boolean clientSupportsFeature(int featureID);
}
