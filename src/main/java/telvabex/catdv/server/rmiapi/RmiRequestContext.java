/*
 * Gives one client connection its data context for server requests. The SQL repository is opened
 * lazily on the first getRepository call and reopened after five idle minutes or a reported error.
 * User queries go through that repository, the group ID and field set name are held in memory, and
 * session properties are read and written in the owning ClientConnection's map. After dispose, the
 * next getRepository call creates a fresh repository.
 */
package telvabex.catdv.server.rmiapi;

import java.sql.SQLException;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SUser;

public class RmiRequestContext implements DataContext
{
	private ClientConnection clientConnection;
	private String databaseURL;
	private boolean isClientConnection;
	private int serverEdition;
	private SQLRepository repository; // lazy
	private long repositoryLastUsed = 0;
	private int currentGroupId = -1;
	private String fieldSetName = null;
	
	public RmiRequestContext(ClientConnection clientConnection, String databaseURL, boolean isClientConnection, int serverEdition)
	{
		this.clientConnection = clientConnection;
		this.databaseURL = databaseURL;
		this.isClientConnection = isClientConnection;
		this.serverEdition = serverEdition;
	}
	
	@Override
	public SQLRepository getRepository() throws RuntimeException
	{
		// The first call creates the repository for this connection's user and display hostname.
		if (repository == null)
		{
			repository = SQLRepository.newInstance(databaseURL, clientConnection.details.user, clientConnection.getHostname(), isClientConnection, serverEdition);
		}
		else
		{
			// Reopen the database connection if it has been unused for over five minutes or has reported an error
			boolean oldConnection = repositoryLastUsed > 0 && System.currentTimeMillis() > repositoryLastUsed + 5 * 60 * 1000;
			// For example, if the repository was last used at 10:00:00, a call at 10:05:01 closes
			// and reopens it. A failed close is only printed, but a failed open is thrown.
			if (oldConnection || repository.getLastError() != null) {
				try {
					repository.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					repository.open();
				} catch (SQLException e) {
					throw new RuntimeException("Re-open database connection failed", e);
				}
			}
		}
		
		// Every call refreshes the timestamp, so the five-minute window counts from the latest
		// use.
		repositoryLastUsed = System.currentTimeMillis();
		return repository;
	}
	
	@Override
	public void dispose()
	{
		if (repository != null)
		{
			try {
				repository.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			repository = null;
		}
	}

	/**
	 * Marks the repository as used without running the reopen check.
	 */
	public void touchRepository() {
		repositoryLastUsed = System.currentTimeMillis();
	}
	
	@Override
	public int getCurrentUserID()
	{
		SUser currentUser = getRepository().getCurrentUser();
		// Returns -1 when the repository has no current user.
		return currentUser != null ? currentUser.ID : -1;
	}
	
	@Override
	public String getCurrentUserName()
	{
		SUser currentUser = getRepository().getCurrentUser();
		return currentUser != null ? currentUser.name : "";
	}
	
	public void setCurrentUser(int userID, String userName) {
		getRepository().setCurrentUser(userID, true);
	}
	
	@Override
	public Integer getCurrentUsersRoleID()
	{
		SUser currentUser = getRepository().getCurrentUser();
		return currentUser != null ? currentUser.roleID : null;
	}

	@Override
	public int getCurrentGroupID() {
		return currentGroupId;
	}
	
	public void setCurrentGroupID(int groupID) {
		currentGroupId = groupID; 
	}
	
	public String getFieldSetName() {
		return fieldSetName;
	}

	public void setFieldSetName(String fieldSetName) {
		this.fieldSetName = fieldSetName;
	}
	
	public ClientConnection getClientConnection() {
		return clientConnection;
	}
	
	public String getClientHostname() {
		return clientConnection.getHostname();
	}
	
	/**
	 * Fixed to false for these connections, as is the marker-model check below.
	 */
	@Override public boolean clientSupportsNewMetadataModel() {
		return false;
	}
	
	@Override public boolean clientSupportsNewMarkerModel() {
		return false;
	}

    @Override
    public boolean clientSupportsFeature(int featureCode) {
        return clientConnection.supportsFeature(featureCode);
    }

    @Override
	public String getCurrentClient() {
        return "CDV";
    }

	@Override
	public String getSessionProperty(String name) {
		// Reads the map shared with ClientConnection; an unset name gives null.
		return clientConnection.sessionProperties.get(name);
	}
	
	@Override
	public void setSessionProperty(String name, String value) {
		clientConnection.sessionProperties.put(name, value);
	}

}
