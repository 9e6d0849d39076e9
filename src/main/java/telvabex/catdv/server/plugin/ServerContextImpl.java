/*
 * Gives plugins access to the server: license and database details, clip queries and saves,
 * distinct attribute values and in-process REST calls. Each data method locks the shared server
 * data context and picks a context to work in. Below API version 3 that is the shared context
 * itself; from version 3 on it is a fresh ServerDataContext built from it. The method then
 * switches that context's repository to the user for the call and restores the previous user in a
 * finally block. Because the lock is the shared context, these calls run one at a time across
 * threads that hold the same context.
 */
package telvabex.catdv.server.plugin;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.shared.SUser;

/**
 * Default implementation of ServerContext3 provided by the CatDV Web Server. 
 */
class ServerContextImpl implements ServerContext3 {

	/**
	 * Shared context passed in by the constructor; it is also the lock object for every data
	 * method below.
	 */
	private ServerDataContext serverDataContext;
	
	private String licenseUser;
	private String licenseDesc;
	
	ServerContextImpl(ServerDataContext sdc) {
		this.serverDataContext = sdc;
		
		// License details are read once here, so the two license getters return the values as of
		// construction.
		this.licenseUser = RegistrationSupport.getRegisteredUser();
		this.licenseDesc = RegistrationSupport.getLicenseDescription(true);
	}
	
	@Override
	public int getAPIVersion() {		
		return PluginFramework.API_VERSION;
	}

	@Override
	public String getVersion() {		
		return "7.1.3";
	}

	@Override
	public String getLicenseUser() {
		return licenseUser;
	}

	@Override
	public String getLicenseDesc() {
		return licenseDesc;
	}

	@Override
	public String getDatabaseURL() {
		return CatDVServer.databaseURL;
	}

	@Override
	public Clip loadClip(int id, int accessUser) throws Exception {
		// Builds a one-term query whose parameter is the clip id and runs it with accessUser's
		// permissions.
		Clip[] clips = performQuery("<QUERY><TERM ATTR='26' OP='64' PARAMS='"+id+"'></TERM></QUERY>",  accessUser);
		
		// Zero matches, or more than one, gives null rather than picking a clip.
		return clips.length == 1 ? clips[0] : null;
	}

	@Override
	public Clip[] performQuery(String q, int accessUser) throws Exception{
		
		Clip[] clips;
		
		// Holding the lock keeps another thread from swapping the current user on the shared
		// repository partway through this query.
		synchronized (serverDataContext) {
			// The shared server context has no local user set, so database permissions would not apply.
			// From API version 3 on, a new server data context is used which has the calling user set.

			// THE DOWNSIDE of this is that the plugin cannot perform multiple queries as part of the same transaction.
			// e.g. it cannot make a query and then call getDistinctValues() based on the results of the query.

			DataContext sdc = (getAPIVersion() < 3) ? serverDataContext : new ServerDataContext(serverDataContext,true, serverDataContext.getServerEdition());

			SQLRepository sql =  sdc.getRepository();
			// The previous user is saved so the finally block can put it back even when the query
			// throws; otherwise accessUser would stay set on a repository that other calls may
			// use.
			SUser save = sql.getCurrentUser();
			try {
				sql.setCurrentUser(accessUser, false);
				clips = PluginFramework.performQuery(sdc, q);
			} finally {
				sql.setCurrentUser(save, false);
			}
		}
		return clips;
	}

	@Override
	public Clip[] saveChanges(Clip[] toSave, int accessUser) throws Exception {
		
		Clip[] clips;
		
		synchronized (serverDataContext) {
			
			// Same context choice as performQuery, so from API version 3 on the saves run with
			// accessUser set, in their own context.
			DataContext sdc = (getAPIVersion() < 3) ? serverDataContext : new ServerDataContext(serverDataContext,true, serverDataContext.getServerEdition());
			
			SQLRepository sql =  sdc.getRepository();
			SUser save = sql.getCurrentUser();
			try {
				sql.setCurrentUser(accessUser, false);
				clips = PluginFramework.saveChanges(sdc, toSave);
			} finally {
				sql.setCurrentUser(save, false);
			}
		}
		return clips;
		
	}

	@Override
	public String[] getDistinctValues(int attributeID, int catalogID, int groupID) throws Exception {
		
		String[] values;
		
		synchronized (serverDataContext) {
			DataContext sdc = (getAPIVersion() < 3) ? serverDataContext : new ServerDataContext(serverDataContext,true, serverDataContext.getServerEdition());
			
			SQLRepository sql =  sdc.getRepository();
			SUser save = sql.getCurrentUser();
			try {
				// Unlike the query and save methods, no caller user is given here; user 0 is set
				// for the lookup and the previous user is restored afterwards.
				sql.setCurrentUser(0, false);
				values = ClipData.getDistinctValues(sdc, attributeID, catalogID, groupID);
			} finally {
				sql.setCurrentUser(save, false);
			}
		}		
		return values;
	}

	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception{
		
		String ret;
		
		synchronized (serverDataContext) {
			
			DataContext sdc = (getAPIVersion() < 3) ? serverDataContext : new ServerDataContext(serverDataContext,true, serverDataContext.getServerEdition());
			
			SQLRepository sql =  sdc.getRepository();
			SUser save = sql.getCurrentUser();
			try {
				// REST calls also run as user 0; the chosen context is handed to callInProcess
				// along with the raw method, query string and JSON body.
				sql.setCurrentUser(0, false);
				ret = CatDVRestService.callInProcess(sdc, requestMethod, queryString, jsonPostData);
			} finally {
				sql.setCurrentUser(save, false);
			}
		}		
		return ret;
	
	}
	
}
