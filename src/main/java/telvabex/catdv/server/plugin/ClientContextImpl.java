package telvabex.catdv.server.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SRole;

/**
 * The client side of a plugin call: who called (user, group, role, client software) and what the
 * plugin may do on their behalf. Queries, loads and REST calls run in the caller's own data
 * context, so they see what the caller may see. Desktop clients come in over RMI with their
 * ClientConnection as the session; the web client's session is its HTTP session ID.
 */
class ClientContextImpl implements ClientContext3 {

	private DataContext context;
	private ServerContext3 serverContext;
	private Object session;

	ClientContextImpl(DataContext context, ServerContext3 serverContext, Object session) {
		this.context = context;
		this.serverContext = serverContext;
		this.session = session;
	}

	Object getSession() {
		return session;
	}

	@Override
	public ServerContext getServerContext() {
		return serverContext;
	}

	@Override
	public boolean isWebClient() {
		return !(session instanceof ClientConnection);
	}

	/**
	 * A desktop client names itself (its application version) when it connects; the web client
	 * is named after the server's edition, whose licence it runs under.
	 */
	@Override
	public String getClientSoftware() {
		if (session instanceof ClientConnection) {
			return String.valueOf(((ClientConnection)session).clientVersion);
		}
		return ServerSettings.isPegasusServer() ? "CatDV Pegasus Web Client" : "CatDV Web Client";
	}

	@Override
	public int getAPIVersion() {
		return PluginFramework.API_VERSION;
	}

	@Override
	public String getIPAddress() {
		if (session instanceof ClientConnection) {
			return ((ClientConnection)session).details.actualHost;
		}
		if (context instanceof PluginRestRequestContext) {
			return ((PluginRestRequestContext)context).getRestContext().getRequest().getRemoteAddr();
		}
		return null;
	}

	@Override
	public String getUserName() {
		return context.getCurrentUserName();
	}

	@Override
	public int getUserID() {
		return context.getCurrentUserID();
	}

	@Override
	public String getGroupName() {
		return PermissionsData.getGroupName(context, getGroupID());
	}

	@Override
	public int getGroupID() {
		return context.getCurrentGroupID();
	}

	@Override
	public int getRoleID() {
		Integer roleID = context.getCurrentUsersRoleID();
		return roleID != null ? roleID.intValue() : -1;
	}

	@Override
	public String getRoleName() {
		SRole role = PermissionsData.getRole(context, getRoleID());
		return role != null ? role.name : null;
	}

	/**
	 * The clip may come back as a member of a metaclip that the query fetched with it.
	 */
	@Override
	public Clip loadClip(int clipID) throws Exception {
		QueryDefinition query = new QueryDefinition(true);
		query.terms = new QueryTerm[] { new QueryTerm(26, 64, Integer.toString(clipID), false, false, false) };
		List<Clip> toDo = new ArrayList<Clip>(Arrays.asList(PluginFramework.performQuery(context, query)));
		while (!toDo.isEmpty()) {
			Clip clip = toDo.remove(0);
			if (clip.getClipID() == clipID) {
				return clip;
			}
			if (clip.getMetaclipMembers() != null) {
				toDo.addAll(Arrays.asList(clip.getMetaclipMembers()));
			}
		}
		return null;
	}

	@Override
	public Clip[] performQuery(String query) throws Exception {
		return PluginFramework.performQuery(context, query);
	}

	/**
	 * Values of the field in the caller's group (all groups if none is selected), leaving out
	 * those longer than maxLength, at most maxValues of them.
	 */
	@Override
	public String[] getDistinctValues(int field, int maxValues, int maxLength) throws Exception {
		String[] all = ClipData.getDistinctValues(context, field, -1, getGroupID());
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < all.length && values.size() < maxValues; i++) {
			if (all[i] != null && all[i].length() <= maxLength) {
				values.add(all[i]);
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * A directory under catdv.share that the client downloads from. It belongs to the session
	 * and is deleted with the session's next command.
	 */
	@Override
	public File createDownloadDir() throws Exception {
		return PluginFramework.getSharedInstance().createTransferDirectory("Download-", session);
	}

	@Override
	public void setSessionProperty(String key, String value) {
		context.setSessionProperty(key, value);
	}

	@Override
	public String getSessionProperty(String key) {
		return context.getSessionProperty(key);
	}

	/**
	 * Looks a value up in a delimited text file on the server whose first line names the columns
	 * (tab-separated, or comma-separated when the header has no tab): returns the valueColumn of
	 * each row whose key column holds value, or null if the file or a column is missing.
	 */
	@Override
	public String[] lookupPath(String path, String key, String value, String valueColumn) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			String header = in.readLine();
			String separator = (header != null && header.indexOf('\t') >= 0) ? "\t" : ",";
			List<String> columns = header != null ? Arrays.asList(header.split(separator, -1)) : new ArrayList<String>();
			int k = columns.indexOf(key);
			int v = columns.indexOf(valueColumn);
			if (k < 0 || v < 0) {
				return null;
			}
			List<String> values = new ArrayList<String>();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] cells = line.split(separator, -1);
				if (k < cells.length && v < cells.length && cells[k].equals(value)) {
					values.add(cells[v]);
				}
			}
			return values.toArray(new String[values.size()]);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public String callRESTAPI(String method, String url, String input) throws Exception {
		return CatDVRestService.callInProcess(context, method, url, input);
	}
}
