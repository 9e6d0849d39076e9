package telvabex.catdv.server.plugin;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;

/**
 * The data context that plugins get for a command run through the REST API. It answers from the
 * REST request's context (user, role, client, session) and shares its repository, which the
 * request context still owns: dispose() here leaves it open.
 */
public class PluginRestRequestContext implements DataContext {
	private CatDVRestRequestContext restContext;

	public PluginRestRequestContext(CatDVRestRequestContext restContext) {
		this.restContext = restContext;
	}

	CatDVRestRequestContext getRestContext() {
		return restContext;
	}

	@Override
	public SQLRepository getRepository() throws RuntimeException {
		return restContext.getRepository();
	}

	@Override
	public void dispose() {
		// the repository is disposed with the REST request
	}

	@Override
	public int getCurrentUserID() {
		return restContext.getCurrentUserID();
	}

	@Override
	public String getCurrentUserName() {
		return restContext.getCurrentUserName();
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		return restContext.getCurrentUsersRoleID();
	}

	@Override
	public String getCurrentClient() {
		return restContext.getCurrentClient();
	}

	@Override
	public int getCurrentGroupID() {
		return restContext.getCurrentGroupID();
	}

	@Override
	public String getSessionProperty(String name) {
		return restContext.getSessionProperty(name);
	}

	@Override
	public void setSessionProperty(String name, String value) {
		restContext.setSessionProperty(name, value);
	}

	@Override
	public boolean clientSupportsNewMetadataModel() {
		return restContext.clientSupportsNewMetadataModel();
	}

	@Override
	public boolean clientSupportsNewMarkerModel() {
		return restContext.clientSupportsNewMarkerModel();
	}

	@Override
	public boolean clientSupportsFeature(int featureID) {
		return restContext.clientSupportsFeature(featureID);
	}
}
