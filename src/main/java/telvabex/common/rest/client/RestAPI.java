package telvabex.common.rest.client;

import java.net.URLEncoder;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Provides access to the CatDV REST API.
 * 
 * The normal use pattern is as follows:
 * 
 * <pre>
 * try {
 * 	JSONObject serverInfo = restApi.getServerInfo();
 * 	if (serverInfo != null) {
 * 		JSONObject sessionKey = restApi.getSessionKey();
 * 		JSONObject session = restApi.login(userName, encryptedPassword);
 * 
 * 		// use the API...
 * 	}
 * } catch (RestAPIAuthException authEx) {
 * 	// authentication failed
 * } catch (Exception ex) {
 * 	// an unexpected exception
 * } finally {
 * 	restApi.logoff();
 * }
 * </pre>
 */
public class RestAPI {

	/**
	 * Every request goes through this connection, which also receives the session ID set by login.
	 */
	private ServerConnection serverConnection;

	/**
	 * Passes null as the session ID; login supplies one later through setSessionID.
	 */
	public RestAPI(String hostname, int port, int apiVersion) {
		this.serverConnection = new ServerConnection(hostname, port, apiVersion, null);
	}

	/**
	 * The given session ID is handed to the connection at construction, in place of one obtained
	 * from login.
	 */
	public RestAPI(String hostname, int port, int apiVersion, String jSessionID) {
		this.serverConnection = new ServerConnection(hostname, port, apiVersion, jSessionID);
	}
	
	/**
	 * Connection details come from the server plugin context instead of a host, port and API
	 * version.
	 */
	public RestAPI(ServerContext3 context)
	{
		this.serverConnection = new ServerConnection(context);		
	}
	
	/**
	 * Connection details come from the client plugin context instead of a host, port and API
	 * version.
	 */
	public RestAPI(ClientContext3 context)
	{
		this.serverConnection = new ServerConnection(context);
	}

	/**
	 * Get information about the server.
	 * 
	 * @return JSONObject containing the server information
	 */
	public JSONObject getServerInfo() throws Exception {
		// Uses the info request rather than doGetRequest. The usage pattern above treats a null
		// result as a reason not to log in.
		return ((JSONObject)serverConnection.doGetInfoRequest());
	}

	/**
	 * Get a session key to be sent back with the username when logging in. The
	 * session key acts to hide the password from snooping.
	 * 
	 * @return JSONObject containing the session key
	 * 
	 *         GET "/session/key"
	 */
	public JSONObject getSessionKey() throws Exception
	{
		// Fetched before login, as in the usage pattern above.
		return ((JSONObject)serverConnection.doGetRequest("/session/key"));
	}

	/**
	 * Log in with a user name and an encrypted password. The session ID
	 * returned by the server is used for all subsequent requests.
	 * 
	 * @return JSONObject describing the session, including "jsessionid"
	 * 
	 *         GET /session
	 */
	public JSONObject login(String username, String encryptedPassword) throws Exception {

		// An empty encrypted password is sent as "0", so the epwd parameter always has a value. A
		// null password throws NullPointerException here, before any request goes out.
		String epwd = urlParam(encryptedPassword.length() > 0 ? encryptedPassword : "0");
		// Both values are URL-encoded, so a user name holding '&' or '=' cannot split the query
		// string; a null user name throws NullPointerException. Any reply other than a JSONObject
		// throws ClassCastException.
		JSONObject jsonSession = (JSONObject)serverConnection.doGetRequest("/session?usr=" + urlParam(username) + "&epwd=" + epwd);  
		String jSessionID = jsonSession.getString("jsessionid");  
		// Must come after the request, because the session ID is only known from the reply. Later
		// calls on this connection depend on it. Without this line the client stays without a
		// session after a successful login.
		serverConnection.setSessionID(jSessionID);
		return jsonSession;
	}

	/**
	 * Log out.
	 */
	public void logoff() throws Exception {
		// An in-process connection has no session to delete
		if (!serverConnection.isInprocess())
			serverConnection.doRequest("DELETE", "/session", null);
	}

	/**
	 * @return JSONArray of JSONObjects containing all groups, see "GET /groups"
	 */
	public JSONArray getGroups() throws Exception
	{
		return ((JSONArray)serverConnection.doGetRequest("/groups"));
	}

	/**
	 * @param groupId
	 *            - e.g. 192
	 * @return JSONObject containing the named group, see "GET /groups/{ID}"
	 */
	public JSONObject getGroup(int groupId) throws Exception
	{
		return ((JSONObject)serverConnection.doGetRequest("/groups/" + groupId));
	}

	/**
	 * @param jsonGroup
	 *            bundle all group data in jsonGroup
	 * @return int group ID, see "POST /groups"
	 */
	public int insertGroup(JSONObject jsonGroup) throws Exception
	{
		// The reply is cast to Long. Any other type throws ClassCastException, and a null reply
		// throws NullPointerException. intValue keeps only the low 32 bits, so 4294967297 would
		// come back as 1. Every method below that returns an int ID or count converts the reply
		// the same way.
		return (((Long)serverConnection.doRequest("POST", "/groups", jsonGroup)).intValue());
	}

	/**
	 * @param jsonGroup
	 *            - contains group attribute changes, including "ID"
	 * @return int group ID, see "PUT /groups/{ID}"
	 */
	public int updateGroup(JSONObject jsonGroup) throws Exception
	{
		// The path ID is read from the body itself, so the object sent must carry its own "ID".
		// The same object is both the target and the payload.
		return (((Long)serverConnection.doRequest("PUT", "/groups/" + jsonGroup.getMandatoryInteger("ID"), jsonGroup)).intValue());
	}

	/**
	 * @param groupID
	 * @param jsonRolePermissionsArray
	 *            - JSONArray of JSONObjects bundling role permissions
	 * @return int group ID, see "PUT /groups/{ID}/roles"
	 */
	public int updateGroupRolePermissions(int groupID, JSONArray jsonRolePermissionsArray) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/groups/" + groupID + "/roles", jsonRolePermissionsArray)).intValue());
	}

	/**
	 * @param roleID
	 * @param groupID
	 * @return JSONArray of JSONObjects bundling role permissions, see
	 *         "GET /roles/{roleID}/permissions"
	 */
	public JSONArray getRoleGroupPermissions(int roleID, int groupID) throws Exception
	{
		// The group goes as a groupID query parameter, not as a path segment.
		return ((JSONArray)serverConnection.doGetRequest("/roles/" + roleID + "/permissions?groupID=" + groupID));
	}

	/**
	 * @return JSONArray of JSONObjects containing Roles, see "GET /roles"
	 */
	public JSONArray getRoles() throws Exception
	{
		return ((JSONArray)serverConnection.doGetRequest("/roles"));
	}
	
	/**
	 * @param roleId to fetch
	 * @return JSONObject containing the named role, see "GET /roles/{ID}"
	 */
	public JSONObject getRole(int roleId) throws Exception
	{
		return ((JSONObject)serverConnection.doGetRequest("/roles/" + roleId));
	}

	/**
	 * @param jsonRole
	 *            bundle all Role data in jsonRole
	 * @return int Role ID, see "POST /roles"
	 */
	public int insertRole(JSONObject jsonRole) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/roles", jsonRole)).intValue());
	}

	/**
	 * @param jsonRole
	 *            - contains role attribute changes, including "ID"
	 * @return int role ID, see "PUT /roles/{ID}"
	 */
	public int updateRole(JSONObject jsonRole) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/roles/" + jsonRole.getMandatoryInteger("ID"), jsonRole)).intValue());
	}

	/**
	 * @return JSONArray of JSONObjects containing all users, see "GET /users"
	 */
	public JSONArray getUsers() throws Exception
	{
		return ((JSONArray)serverConnection.doGetRequest("/users"));
	}

	/**
	 * @param userID
	 * @return JSONObject containing the named user, see "GET /users/{ID}"
	 */
	public JSONObject getUser(int userID) throws Exception
	{
		return ((JSONObject)serverConnection.doGetRequest("/users/" + userID));
	}

	/**
	 * @param jsonUser
	 *            bundle all user data in jsonUser
	 * @return int user ID, see "POST /users"
	 */
	public int insertUser(JSONObject jsonUser) throws Exception
	{
        return (((Long)serverConnection.doRequest("POST", "/users", jsonUser)).intValue());
    }

	/**
	 * @param jsonUser
	 *            contains user attribute changes, including "ID"
	 * 
	 * @return int user id, see "PUT /users/{ID}".
	 */
	public int updateUser(JSONObject jsonUser) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/users/" + jsonUser.getMandatoryInteger("ID"), jsonUser)).intValue());
	}

	/**
	 * Minimal info on catalog fields, see "GET /fields".
	 * 
	 * @return JSONArray of the "items" member of the returned result set
	 */
	public JSONArray getFieldDefinitions() throws Exception
	{
		JSONObject resultSet = ((JSONObject)this.serverConnection.doGetRequest("/fields"));
		// Only the "items" member is returned, and any other members of the result set are
		// dropped. A reply that is not a JSONObject throws ClassCastException.
		return  resultSet.getJSONArray("items");
	}

	/**
	 * @param fieldDefID
	 * @return JSONObject containing the named field definition, see
	 *         "GET /fields/{ID}"
	 */
	public JSONObject getFieldDefinition(int fieldDefID) throws Exception
	{
		return ((JSONObject)this.serverConnection.doGetRequest("/fields/" + fieldDefID));
	}

	/**
	 * @param jsonFieldDef
	 *            - JSONObject field definition to be inserted
	 * @return int field's assigned ID number, see "POST /fields"
	 */
	public int insertFieldDefinition(JSONObject jsonFieldDef) throws Exception
	{
		return (((Long)this.serverConnection.doRequest("POST", "/fields", jsonFieldDef)).intValue());
	}

	/**
	 * @param jsonFieldDef
	 *            - JSONObject fieldDef to be updated, including "ID"
	 * @return int field's ID number, see "PUT /fields/{ID}"
	 */
	public int updateFieldDefinition(JSONObject jsonFieldDef) throws Exception
	{
		return (((Long)this.serverConnection.doRequest("PUT", "/fields/" + jsonFieldDef.getMandatoryInteger("ID"), jsonFieldDef)).intValue());
	}

	/**
	 * @param fieldDefID
	 * @param force
	 * 
	 * @return int after deletion, see "DELETE /fields/{ID}?force=true"
	 */
	public int deleteFieldDefinition(int fieldDefID, boolean force) throws Exception
    {
        // force adds "?force=true"; without it no query string is sent. Casting longValue to int
        // gives the same result as intValue.
        return ((int)(((Long)this.serverConnection.doRequest("DELETE", "/fields/" + fieldDefID + (force ? "?force=true" : ""), null)).longValue()));
    }

	/** 
	 * @param fieldDefID
	 * @return JSONObject of pick list including its values, see
	 *         "GET /fields/{ID}/list?include=values"
	 */
	public JSONObject getPickist(int fieldDefID) throws Exception
	{
		// include=values asks for the list entries along with the pick list itself.
		return ((JSONObject)this.serverConnection.doGetRequest("/fields/" + fieldDefID + "/list?include=values"));
	}

	/** 
	 * @param attributeID
	 * @param groupID for that user to access
	 * @return JSONObject of pick list including its values, see
	 *         "GET /fields/{attributeID}/list?groupID=n&include=values"
	 */
	public JSONObject getPickist(String attributeID, int groupID) throws Exception
	{
		// Same request as the int overload plus a groupID parameter, with the field named by a
		// string ID.
		return ((JSONObject)this.serverConnection.doGetRequest("/fields/" + attributeID + "/list?groupID=" + groupID + "&include=values"));
	}

	/** 
	 * @param fieldDefID
	 * 
	 * @return JSONArray of pick list values, see
	 *         "GET /fields/{ID}/list/values"
	 */
	public JSONArray getPickistValues(String fieldDefID) throws Exception {
		// The field ID is a string here, unlike getPickist(int).
		return ((JSONArray)this.serverConnection.doGetRequest("/fields/" + fieldDefID + "/list/values"));
	}

    /**
	 * @param fieldDefID
	 * @param jsonPicklist  JSONObject with values to update
	 * @return int pick list ID, see "PUT /fields/{ID}/list"
	 */
	public int updatePickist(int fieldDefID, JSONObject jsonPicklist) throws Exception
	{
		return (((Long)this.serverConnection.doRequest("PUT", "/fields/" + fieldDefID + "/list", jsonPicklist)).intValue());
	}
	
	/**
	 * @param attributeID
	 * @param groupID
	 * @param jsonPicklist JSONObject with values to update
	 * @return int pick list ID, see "PUT /fields/{attributeID}/list?groupID=n"
	 */
	public int updatePickist(String attributeID, int groupID, JSONObject jsonPicklist) throws Exception
	{
		return (((Long)this.serverConnection.doRequest("PUT", "/fields/" + attributeID + "/list?groupID=" + groupID, jsonPicklist)).intValue());
	}

	/**
	 * @return JSONArray of JSONObjects containing Catalogs
	 */
	public JSONArray getCatalogs() throws Exception
	{
		return ((JSONArray)serverConnection.doGetRequest("/catalogs"));
	}

	/**
	 * @param catalogsId to fetch
	 * @return JSONObject containing the named Catalog
	 */
	public JSONObject getCatalog(int catalogsId) throws Exception
	{
		return ((JSONObject)this.serverConnection.doGetRequest("/catalogs/" + catalogsId));
	}

	/**
	 * @param jsonCatalog
	 *            the JSONObject containing required Catalog attributes
	 * @return int ID of created Catalog, see "POST /catalogs".
	 */
	public int insertCatalog(JSONObject jsonCatalog) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/catalogs", jsonCatalog)).intValue());
	}

	/** 
	 * @param catalogID to modify
	 * @param jsonCatalog
	 *            the JSONObject containing modified attributes of existing Catalog
	 * @return int ID of Catalog, see "PUT /catalogs/{catalogID}".
	 */
	public int updateCatalog(int catalogID, JSONObject jsonCatalog) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/catalogs/" + catalogID, jsonCatalog)).intValue());
	}

	/**
	 * @param catalogsId
	 * @return int ID of deleted Catalog, see "DELETE /catalogs/{ID}".
	 */
	public int deleteCatalog(int catalogsId) throws Exception
	{
		serverConnection.doRequest("DELETE", "/catalogs/" + catalogsId, null);
		return catalogsId;
	}

	/**
	 * @param clipId
	 *            of specific clip
	 * @return JSONObject for clip, see "GET /clips/{ID}"
	 */
	public JSONObject getClip(int clipId) throws Exception
	{
		return ((JSONObject)serverConnection.doGetRequest("/clips/" + clipId));
	}

	/**
	 * @param clipQuery
	 *            to filter clips
	 * @return JSONObject for matching clips, see
	 *         "GET /clips?filter=[filterexpression]"
	 */
	public JSONObject getClips(ClipQuery clipQuery) throws Exception
	{
		// The filter is URL-encoded so characters of the filter syntax cannot end the query string
		// early. include=userFields asks for user fields along with each clip.
		return (JSONObject)(serverConnection.doGetRequest("/clips" + "?filter=" + urlParam(clipQuery.toString()) + "&include=userFields"));
	}
	/**
	 * @param clipQuery
	 *            to filter clips
	 * @param groupID for that user to access
	 * @return JSONObject for matching clips, see
	 *         "GET /clips?groupID=n&filter=[filterexpression]"
	 */
	public JSONObject getClips(ClipQuery clipQuery, int groupID) throws Exception
	{
		// groupID is placed before the filter, and the filter is encoded the same way as in the
		// one-argument overload.
		return (JSONObject)(serverConnection.doGetRequest("/clips?groupID=" + groupID + "&filter=" + urlParam(clipQuery.toString()) + "&include=userFields"));
	}

	/**
	 * @param catalogID to fetch
	 * @return JSONObject for clips of the catalog, see "GET /clips?catalogID=n"
	 */
	public JSONObject getClips(int catalogID) throws Exception
	{
		// Unlike the filter variants, this request does not ask for user fields.
		return (JSONObject)(serverConnection.doGetRequest("/clips?catalogID=" + catalogID));
	}
	
	/**
	 * @param jsonClip
	 *            JSONObject for clip insert, see "POST /clips"
	 * @return JSONObject of inserted clip
	 */
	public JSONObject insertClip(JSONObject jsonClip) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/clips", jsonClip));
	}

	/**
	 * @param jsonUpdate
	 *            The JSONObject modification for the clip attributes, including "ID"
	 * @return JSONObject of updated clip, see "PUT /clips/{ID}"
	 */
	public JSONObject updateClip(JSONObject jsonUpdate) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/clips/" + jsonUpdate.getMandatoryInteger("ID"), jsonUpdate));
	}
	
    /**
	 * Update an array of JSONObjects each with one or more clip updates
	 * @param jsonUpdates An array of JSONObjects, each defining the IDs of one or more clips and a set of updates to apply.
	 * @return int: the total number of clips updated.
	 */
    public int updateMultipleClips(JSONArray jsonUpdates) throws Exception
    {
		// Same method and path as applyUpdateToMultipleClips; only the body differs, an array here
		// and a single object there. The cast of longValue narrows the count exactly as intValue
		// would.
		return  (int)(((Long)serverConnection.doRequest("PUT", "/clips", jsonUpdates)).longValue());
	}

    /**
	 * @param jsonUpdate - JSONObject defining an update applied to multiple clips.
	 * @return int the number of clips updated.
	 */
    public int applyUpdateToMultipleClips(JSONObject jsonUpdate) throws Exception
    {
        // A single object body applies one update to all the clips it names.
        return  (int)(((Long)serverConnection.doRequest("PUT", "/clips", jsonUpdate)).longValue());
    }

    /**
	 * @param jsonSmartFolder
	 *            JSONObject for smartfolder insert, see "POST /smartfolders"
	 * @return JSONObject of inserted smartfolder
	 */
	public JSONObject insertSmartFolder(JSONObject jsonSmartFolder) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/smartfolders", jsonSmartFolder));
	}

	/**
	 * @param smartfolderID
	 * @return JSONObject of smartfolder, see "GET /smartfolders/{ID}"
	 */
	public JSONObject getSmartFolder(int smartfolderID) throws Exception {
		return (JSONObject)(serverConnection.doGetRequest("/smartfolders/" + smartfolderID));
	}

	/**
	 * @param jsonSmartfolder - JSONObject with updates to the smartfolder, including "ID"
	 * @return JSONObject of updated smartfolder, see "PUT /smartfolders/{ID}"
	 */
	public JSONObject updateSmartFolder(JSONObject jsonSmartfolder) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/smartfolders/" + jsonSmartfolder.getMandatoryInteger("ID"), jsonSmartfolder));
	}

	/**
	 * @param smartfolderID
	 * @return Boolean result of "DELETE /smartfolders/{ID}"
	 */
	public Boolean deleteSmartFolder(int smartfolderID) throws Exception
	{
		// Unlike the other deletes, this reply is cast to Boolean, so a numeric reply throws
		// ClassCastException.
		return (Boolean)(serverConnection.doRequest("DELETE", "/smartfolders/" + smartfolderID, null));
	}

	/**
	 * @param smartfolderId
	 *            (integer) of Smart Folder
	 * @return JSONObject of matched clips, see "GET /clips?smartfolderID=n"
	 */
	public JSONObject getSmartFolderClips(int smartfolderId) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/clips?smartfolderID=" + smartfolderId));
	}

	/**
	 * @param jsonSharedLink
	 *            JSONObject for sharedLink insert, see "POST /sharedLinks"
	 * @return JSONObject for created sharedLink
	 */
	public JSONObject insertSharedLink(JSONObject jsonSharedLink) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/sharedLinks", jsonSharedLink));
	}

	/**
	 * @param sharedLinkID to fetch
	 * @return JSONObject for requested sharedLink, see "GET /sharedLinks/{ID}"
	 */
	public JSONObject getSharedLink(int sharedLinkID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/sharedLinks/" + sharedLinkID));
	}

	/**
	 * @param jsonSharedLink JSONObject which matches object returned by getSharedLink,
	 *            plus all required modifications.
	 * @return JSONObject for modified sharedLink, see "PUT /sharedLinks/{ID}"
	 */
	public JSONObject updateSharedLink(JSONObject jsonSharedLink) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/sharedLinks/" + jsonSharedLink.getMandatoryInteger("ID"), jsonSharedLink));
	}

	/**
	 * @param sharedLinkID to delete
	 * @return int result of "DELETE /sharedLinks/{ID}"
	 */
	public int deleteSharedLink(int sharedLinkID) throws Exception
	{
		return (int)(((Long)(serverConnection.doRequest("DELETE", "/sharedLinks/" + sharedLinkID, null))).longValue());
	}

	/**
	 * @return JSONArray of JSONObjects of all server commands, see "GET /commands".
	 */
	public JSONArray getServerCommands() throws Exception
	{
		return (JSONArray)(serverConnection.doGetRequest("/commands"));
	}
	
	/**
	 * @param serverCommandId
	 * @param commandName
	 * @param clipID
	 * @param args passed as arg0, arg1, ... URL parameters
	 * @return JSONObject from server command execution
	 */
	public JSONObject executeServerCommand(int serverCommandId, String commandName, int clipID, String[] args) throws Exception
	{
		// Collects the numbered arguments so they can follow the count in the URL.
		StringBuffer urlArgs  = new StringBuffer();
        for (int i=0;i<args.length;i++)
        {
            // Arguments are numbered from zero and each one is URL-encoded. A null args array
            // throws NullPointerException at the loop above.
            urlArgs.append("&arg").append(i).append("=").append(urlParam(args[i]));
        }
		// The count goes out as "args" ahead of the numbered values. For example, args {"a b",
		// "c"} give "...&args=2&arg0=a+b&arg1=c". The command name is URL-encoded like the
		// arguments.
		return (JSONObject)(serverConnection.doGetRequest("/commands/" + serverCommandId +
				"?name=" + urlParam(commandName) +
				"&clipID=" + clipID +
				"&args=" + args.length +
				urlArgs.toString()));
	}

	/**
	 * @return JSONArray of JSONObjects of basket Items, see "GET /basket".
	 */
	public JSONArray getBasketItems() throws Exception
	{
		return (JSONArray)(serverConnection.doGetRequest("/basket"));
	}

	/**
	 * @param jsonClipIds
	 *            A JSONArray of clipIds to add to the basket, see "POST /basket".
	 * @return JSONObject result of the request
	 */
	public JSONObject addBasketItems(JSONArray jsonClipIds) throws Exception
    {
        // The array is wrapped in an object under "clipIds" rather than sent bare.
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("clipIds", jsonClipIds);
		return (JSONObject)(serverConnection.doRequest("POST", "/basket", jsonParam));
	}

	/**
	 * @param clipIds
	 *            of Items in basket to be removed, see "DELETE /basket/[ids]".
	 * @return JSONObject result of the request
	 */
	public JSONObject removeBasketItems(JSONArray clipIds) throws Exception
	{
		// The IDs are joined inside literal brackets, e.g. clip IDs 12 and 34 give
		// "/basket/[12,34]", and an empty array gives "/basket/[]". Each element is written with
		// its toString and is not URL-encoded.
		return (JSONObject)(serverConnection.doRequest("DELETE", "/basket/[" + urlParam(clipIds) + "]", null));
	}

	/**
	 * Download list of clips in the fcpxml format, see
	 * "GET /clips?filter={filterExpression}&fmt=fcpxml".
	 * 
	 * @param query
	 *            to filter clips
	 * @return fcpxml string
	 */
	public String exportToFCPXML(ClipQuery query) throws Exception
	{
		// doRawGetRequest returns the reply text as is, since fcpxml is XML and not JSON.
		return serverConnection.doRawGetRequest("/clips?filter=" + urlParam(query.toString()) + "&fmt=fcpxml");
	}

	/**
	 * @param panelSetID
	 * 
	 * @return JSONObject of Panel Set, see "GET /panelsets/{ID}".
	 */
	public JSONObject getPanelSet(int panelSetID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/panelsets/" + panelSetID));
	}

	/**
	 * @param jsonPanelSet
	 *            Panel Set JSONObject, see "POST /panelsets"
	 * @return int panelSet_ID
	 */
	public int insertPanelSet(JSONObject jsonPanelSet) throws Exception
	{
		return ((int)(((Long)(serverConnection.doRequest("POST", "/panelsets", jsonPanelSet))).intValue()));
	}

	/**
	 * @param panelSetID
	 * 
	 * @return int result of "DELETE /panelsets/{ID}".
	 */
	public int deletePanelSet(int panelSetID) throws Exception
	{
		return (int)(((Long)(serverConnection.doRequest("DELETE", "/panelsets/" + panelSetID, null))).longValue());
	}

	/**
	 * @param panelDefID
	 * 
	 * @return JSONObject of Panel Def including its fields, see "GET /panels/{ID}".
	 */
	public JSONObject getPanelDefinition(int panelDefID) throws Exception
	{
		// include=fields asks for the panel's fields in the same reply.
		return (JSONObject)(serverConnection.doGetRequest("/panels/" + panelDefID + "?include=fields"));
	}

	/**
	 * @param jsonPanelDef
	 *            Panel Def JSONObject, see "POST /panels"
	 * @return int ID of created panel
	 */
	public int insertPanelDefinition(JSONObject jsonPanelDef) throws Exception
	{
		return ((int)(((Long)(serverConnection.doRequest("POST", "/panels", jsonPanelDef))).intValue()));
	}

	/**
	 * @param viewSetID
	 * 
	 * @return JSONObject of View Set, see "GET /viewsets/{ID}".
	 */
	public JSONObject getViewSet(int viewSetID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/viewsets/" + viewSetID));
	}

	/**
	 * @param jsonViewSet
	 *            JSONObject of ViewSet to create
	 * @return int created ViewSet ID
	 */
	public int insertViewSet(JSONObject jsonViewSet) throws Exception
	{
		return ((int)(((Long)(serverConnection.doRequest("POST", "/viewsets", jsonViewSet))).intValue()));
	}

	/**
	 * @param viewSetID
	 * 
	 * @return int result of "DELETE /viewsets/{ID}".
	 */
	public int deleteViewSet(int viewSetID) throws Exception
	{
		return (int)(((Long)(serverConnection.doRequest("DELETE", "/viewsets/" + viewSetID, null))).longValue());
	}

	/**
	 * @param viewDefID
	 * 
	 * @return JSONObject of View Def including its fields, see "GET /views/{ID}".
	 */
	public JSONObject getViewDefinition(int viewDefID) throws Exception
	{
		// include=fields asks for the view's fields in the same reply.
		return (JSONObject)(serverConnection.doGetRequest("/views/" + viewDefID + "?include=fields"));
	}

	/**
	 * @param jsonViewDef
	 *            View Def JSONObject, see "POST /views"
	 * @return int ID of created view
	 */
	public int insertViewDefinition(JSONObject jsonViewDef) throws Exception
	{
		return ((int)(((Long)(serverConnection.doRequest("POST", "/views", jsonViewDef))).intValue()));
	}

	/**
	 * @param clipListID
	 * @return JSONObject of clip list, see "GET /cliplists/{ID}".
	 */
	public JSONObject getClipList(int clipListID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/cliplists/" + clipListID));
	}

	/**
	 * @param jsonClipList
	 * @return int ID of created clip list
	 */
	public int insertClipList(JSONObject jsonClipList) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/cliplists", jsonClipList)).intValue());
	}

	public int updateClipList(int clipListID, JSONObject jsonClipList) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/cliplists/" + clipListID, jsonClipList)).intValue());
	}

	public int deleteClipList(int clipListID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/cliplists/" + clipListID, null)).intValue());
	}

	public JSONObject getService(int serviceID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/services/" + serviceID));
	}

	public JSONArray getServicesByType(String serviceType) throws Exception
	{
		return (JSONArray)(serverConnection.doGetRequest("/services?serviceType=" + serviceType));
	}

	public JSONObject insertService(JSONObject jsonService) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/services", jsonService));
	}

	public JSONObject updateService(int serviceID, JSONObject jsonService) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/services/" + serviceID, jsonService));
	}

	public int deleteService(int serviceID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/services/" + serviceID, null)).intValue());
	}

	public JSONObject getJob(int jobID) throws Exception
	{
		// include=formattedData is added to every job fetch.
		return (JSONObject)(serverConnection.doGetRequest("/jobs/" + jobID + "?include=formattedData"));
	}

	public JSONObject insertJob(JSONObject jsonJob) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/jobs", jsonJob));
	}

	public JSONObject updateJob(int jobID, JSONObject jsonJob) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/jobs/" + jobID, jsonJob));
	}

	public int deleteJob(int jobID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/jobs/" + jobID, null)).intValue());
	}

	public JSONObject getJobResult(int jobID, int jobResultID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/jobs/" + jobID + "/results/" + jobResultID));
	}

	public JSONObject insertJobResult(int jobID, JSONObject jsonJobResult) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/jobs/" + jobID + "/results", jsonJobResult));
	}

	public JSONObject updateJobResult(int jobID, int jobResultID, JSONObject jsonJobResult) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/jobs/" + jobID + "/results/" + jobResultID, jsonJobResult));
	}

	public int deleteJobResult(int jobID, int jobResultID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/jobs/" + jobID + "/results/" + jobResultID, null)).intValue());
	}

	/**
	 * Same request as {@link #exportToFCPXML(ClipQuery)}.
	 */
	public String exportAsFCPXML(ClipQuery query) throws Exception
	{
		// Builds exactly the same path as exportToFCPXML, so a change to one should be copied to
		// the other.
		return serverConnection.doRawGetRequest("/clips?filter=" + urlParam(query.toString()) + "&fmt=fcpxml");
	}

	public JSONObject getObjectClass(int objectClassID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/objectClasses/" + objectClassID));
	}

	public int insertObjectClass(JSONObject jsonObjectClass) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/objectClasses", jsonObjectClass)).intValue());
	}

	public int updateObjectClass(int objectClassID, JSONObject jsonObjectClass) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/objectClasses/" + objectClassID, jsonObjectClass)).intValue());
	}

	public int deleteObjectClass(int objectClassID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/objectClasses/" + objectClassID, null)).intValue());
	}

	public JSONObject getCustomObject(int customObjectID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/objects/" + customObjectID));
	}

	public int insertCustomObject(JSONObject jsonCustomObject) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/objects", jsonCustomObject)).intValue());
	}

	public int updateCustomObject(int customObjectID, JSONObject jsonCustomObject) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/objects/" + customObjectID, jsonCustomObject)).intValue());
	}

	public int deleteCustomObject(int customObjectID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/objects/" + customObjectID, null)).intValue());
	}

	public JSONObject getMediaStore(int mediaStoreID) throws Exception
	{
		// include=formattedData is added to every media store fetch.
		return (JSONObject)(serverConnection.doGetRequest("/mediastores/" + mediaStoreID + "?include=formattedData"));
	}

	public JSONObject insertMediaStore(JSONObject jsonMediaStore) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/mediastores", jsonMediaStore));
	}

	public JSONObject updateMediaStore(int mediaStoreID, JSONObject jsonMediaStore) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/mediastores/" + mediaStoreID, jsonMediaStore));
	}

	public int deleteMediaStore(int mediaStoreID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/mediastores/" + mediaStoreID, null)).intValue());
	}

	public JSONObject insertMediaPath(int mediaStoreID, JSONObject jsonMediaPath) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("POST", "/mediastores/" + mediaStoreID + "/paths", jsonMediaPath));
	}

	public JSONObject updateMediaPath(int mediaStoreID, int mediaPathID, JSONObject jsonMediaPath) throws Exception
	{
		return (JSONObject)(serverConnection.doRequest("PUT", "/mediastores/" + mediaStoreID + "/paths/" + mediaPathID, jsonMediaPath));
	}

	public int deleteMediaPath(int mediaStoreID, int mediaPathID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/mediastores/" + mediaStoreID + "/paths/" + mediaPathID, null)).intValue());
	}

	public JSONObject getWorkspace(int workspaceID) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/web-workspaces/" + workspaceID));
	}

	public int insertWorkspace(JSONObject jsonWorkspace) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/web-workspaces", jsonWorkspace)).intValue());
	}

	public int updateWorkspace(int workspaceID, JSONObject jsonWorkspace) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/web-workspaces/" + workspaceID, jsonWorkspace)).intValue());
	}

	public int deleteWorkspace(int workspaceID) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/web-workspaces/" + workspaceID, null)).intValue());
	}

	public JSONObject getTheme(String theme) throws Exception
	{
		return (JSONObject)(serverConnection.doGetRequest("/themes/" + theme));
	}

	public int insertTheme(JSONObject jsonTheme) throws Exception
	{
		return (((Long)serverConnection.doRequest("POST", "/themes", jsonTheme)).intValue());
	}

	public int updateTheme(String theme, JSONObject jsonTheme) throws Exception
	{
		return (((Long)serverConnection.doRequest("PUT", "/themes/" + theme, jsonTheme)).intValue());
	}

	public int deleteTheme(String theme) throws Exception
	{
		return (((Long)serverConnection.doRequest("DELETE", "/themes/" + theme, null)).intValue());
	}

	private String urlParam(String str) throws Exception
	{
		// Form encoding with UTF-8 turns a space into '+' and '&' into "%26", so "a b&c" becomes
		// "a+b%26c". A null argument throws NullPointerException. The checked
		// UnsupportedEncodingException is the reason this method and its callers declare
		// Exception.
		return URLEncoder.encode(str, "UTF-8");
	}

	// Comma separated list of the array's elements
	private String urlParam(JSONArray jsonArray)
	{
		// Elements are joined with a comma and no spaces, each written by its toString. An empty
		// array yields an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsonArray.size(); i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(jsonArray.get(i).toString());
		}
		return sb.toString();
	}
}
