/*
 * Data context bound to a single SQL repository, answering the current-user lookups and client
 * capability questions that the data classes ask. A top-level context opens its repository lazily
 * from the database URL and owns it: it reopens it when idle too long or after an error, and
 * closes it in dispose. A nested context borrows its parent's repository and never reopens or
 * closes it, leaving that to the parent.
 */
package telvabex.catdv.server.data;

import java.sql.SQLException;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SUser;

public class ServerDataContext implements DataContext
{
    private String					databaseURL;
    private String					logUser, logHost;
    private int                     serverEdition;
    private boolean                 nestedContext = false;
    private boolean					supportsNewMetadataModel = true;
    private SQLRepository			repository;
    private long					repositoryLastUsed = 0;

    public ServerDataContext(String databaseURL, String logUser, String logHost, boolean supportsNewMetadataModel, int serverEdition)
    {
        this.databaseURL = databaseURL;
        this.logUser = logUser;
        this.logHost = logHost;
        this.supportsNewMetadataModel = supportsNewMetadataModel;
        this.serverEdition = serverEdition;
    }

    /**
     * databaseURL, logUser and logHost stay null here. They are not needed, because getRepository
     * only creates a repository when none is set.
     */
    public ServerDataContext(DataContext parentContext, boolean supportsNewMetadataModel, int serverEdition)
    {
        // Create a new data context from the repository associated with existing context
        this.supportsNewMetadataModel = supportsNewMetadataModel;
        this.serverEdition = serverEdition;
        this.repository = parentContext.getRepository();
        nestedContext = true;
    }

    @Override
    public SQLRepository getRepository()
            throws RuntimeException
    {
        if (repository == null)
        {
            repository = SQLRepository.newInstance(databaseURL, logUser, logHost, false, serverEdition);
        }
        else
        {
            // Re-open connection after an error or if unused for a while
            boolean oldConnection = repositoryLastUsed > 0 && System.currentTimeMillis() > repositoryLastUsed + (5 * 60 * 1000); // > 5 minutes
            // Example: if the repository was last used at time T and is requested more than 300000
            // ms later, it is closed and reopened. repositoryLastUsed is 0 until the first call,
            // so a freshly created repository never counts as old. A failed close is only printed,
            // so the reopen is still attempted.
            if ((oldConnection || repository.getLastError() != null) && !nestedContext)
            {
                try
                {
                    repository.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    repository.open();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException("Re-open database connection failed", e);
                }
            }
        }
        // The timestamp is set on every call, nested contexts included, so the idle window
        // restarts each time the repository is handed out.
        repositoryLastUsed = System.currentTimeMillis();
        return repository;
    }
    @Override
    public void dispose()
    {
        // Setting repository to null makes a later getRepository call open a fresh one.
        if (repository != null && !nestedContext)
        {
            try
            {
                repository.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            repository = null;
        }
    }
    @Override
    public int getCurrentUserID()
    {
        // Each user lookup goes through getRepository, so it can trigger a reopen. Without a
        // current user, the results are -1, an empty name and a null role.
        SUser currentUser = getRepository().getCurrentUser();
        return currentUser != null ? currentUser.ID : -1;
    }
    @Override
    public String getCurrentUserName()
    {
        SUser currentUser = getRepository().getCurrentUser();
        return currentUser != null ? currentUser.name : "";
    }
    @Override
    public Integer getCurrentUsersRoleID()
    {
        SUser currentUser = getRepository().getCurrentUser();
        return currentUser != null ? Integer.valueOf(currentUser.roleID) : null;
    }
    @Override
    public int getCurrentGroupID()
    {
        // Always -1; this context carries no group.
        return -1;
    }
    @Override
    public boolean clientSupportsNewMetadataModel()
    {
        return supportsNewMetadataModel;
    }
    @Override
    public boolean clientSupportsNewMarkerModel()
    {
        // Marker-model support follows the same flag as the metadata model.
        return supportsNewMetadataModel;
    }
    @Override
    public boolean clientSupportsFeature(int featureCode)
    {
        // This context reports no optional features, no client name and no session properties.
        return false;
    }
    @Override
    public String getCurrentClient()
    {
        return null;
    }
    @Override
    public String getSessionProperty(String name)
    {
        return null;
    }
    @Override
    public void setSessionProperty(String name, String value)
    {
        // Session properties are not stored
    }

    public int getServerEdition()
    {
        return serverEdition;
    }

}
