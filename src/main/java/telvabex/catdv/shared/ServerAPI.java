/*
 * Declares the server's remote interface. Each method is an RMI call that can fail with
 * RemoteException, and its arguments and results travel by Java serialization, which is why the
 * S-prefixed objects implement Serializable. A client gets a ClientID from connect and passes it
 * as the first argument of most later calls, and logon returns the SUser for that connection. Many
 * read calls have a Z-suffixed twin that takes the same parameters but returns a byte array
 * instead of typed objects.
 */
package telvabex.catdv.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's RMI service, bound as "CatDVServer". Apart from connect, getProperty, getConnections,
 * getLastUpdateTime and checkStatus every call names the connection it comes from.
 */
public interface ServerAPI extends Remote {

	SConnection[] getConnections() throws RemoteException;
	ClientID connect(String regCode, SConnection clientDetails) throws RemoteException;
	/**
	 * An alternative to the SConnection form, with the user name and host passed as separate
	 * strings.
	 */
	ClientID connect(String userName, String claimedHost, String regCode, int dummy) throws RemoteException;
	String getRegistrationCode(ClientID clientID) throws RemoteException;
	/**
	 * The int password takes the same form as SUser.password, which holds a hash; the next
	 * overload takes a String instead.
	 */
	SUser logon(ClientID clientID, String userName, int password) throws RemoteException;
	SUser logon(ClientID clientID, String userName, String encryptedPassword) throws RemoteException;
	void disconnect(ClientID clientID) throws RemoteException;
	String shutdownServer(ClientID clientID) throws RemoteException;
	/**
	 * Returns catalogs, folders, settings, smart folders and messages together in one
	 * SPollResults, in a single call.
	 */
	SPollResults pollServer(ClientID clientID) throws RemoteException;
	byte[] pollServerZ(ClientID clientID) throws RemoteException;
	/**
	 * Addresses a user ID and a group ID at once, with the flags as a plain int.
	 */
	void broadcastMessage(ClientID clientID, String message, int toUserID, int toGroupID, int flags) throws RemoteException;
	long getLastUpdateTime() throws RemoteException;
	String performHousekeeping(ClientID clientID) throws RemoteException;
	SGroup setGroup(ClientID clientID, int groupID) throws RemoteException;
	void setFieldSetName(ClientID clientID, String fieldSetName) throws RemoteException;
	SPermission[] getPermissions(ClientID clientID, int userID, int groupID) throws RemoteException;
	/**
	 * Keyed by role and group, matching the roleID and groupID fields of each SRolePermission
	 * returned.
	 */
	SRolePermission[] getRolePermissions(ClientID clientID, int roleID, int groupID) throws RemoteException;
	SUser[] getUsers(ClientID clientID, int groupID) throws RemoteException;
	SUser getUser(ClientID clientID, int userID) throws RemoteException;
	SGroup[] getGroups(ClientID clientID, int userID) throws RemoteException;
	SGroup getGroup(ClientID clientID, int groupID) throws RemoteException;
	/**
	 * User permissions and role permissions have parallel set and delete calls, each keyed by an
	 * ID paired with a group ID.
	 */
	void setPermission(ClientID clientID, int userID, int groupID, int permission) throws RemoteException;
	void setRolePermission(ClientID clientID, int roleID, int groupID, int permission) throws RemoteException;
	void deletePermission(ClientID clientID, int userID, int groupID) throws RemoteException;
	void deleteRolePermission(ClientID clientID, int roleID, int groupID) throws RemoteException;
	int saveUser(ClientID clientID, SUser user) throws RemoteException;
	int saveGroup(ClientID clientID, SGroup group) throws RemoteException;
	SRole[] getRoles(ClientID clientID, int groupID) throws RemoteException;
	SRole getRole(ClientID clientID, int roleID) throws RemoteException;
	void deleteUser(ClientID clientID, int userID) throws RemoteException;
	void deleteRole(ClientID clientID, int roleID) throws RemoteException;
	void deleteGroup(ClientID clientID, int groupID) throws RemoteException;
	int saveRole(ClientID clientID, SRole role) throws RemoteException;
	/**
	 * Every filter is a parameter: a time window, a user, a type, details text and a catalog ID.
	 */
	SAuditLog[] getLogEntries(ClientID clientID, long minTime, long maxTime, String logUser, int type, String details, int catalogID) throws RemoteException;
	/**
	 * The catalog's whole content arrives as one byte array alongside its name.
	 */
	SCatalog importCatalog(ClientID clientID, String name, byte[] streamData) throws RemoteException;
	SCatalog[] getCatalogs(ClientID clientID) throws RemoteException;
	byte[] getCatalogsZ(ClientID clientID) throws RemoteException;
	String getStatus(ClientID clientID) throws RemoteException;
	/**
	 * Takes the same QueryDefinition as performQuery but returns only an int count.
	 */
	int getQueryCount(ClientID clientID, QueryDefinition query) throws RemoteException;
	SResultSet performQuery(ClientID clientID, QueryDefinition query) throws RemoteException;
	/**
	 * Adds a long cutoff to the query; the NTZ and NTP variants take the same three arguments but
	 * return byte arrays.
	 */
	SResultSet performQueryNoThumbs(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	byte[] performQueryNTZ(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	byte[] performQueryNTP(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	/**
	 * Fetches thumbnails by ID, apart from any query, as the same SThumbnail type that an
	 * SResultSet's thumbnails array holds.
	 */
	SThumbnail[] getThumbnails(ClientID clientID, int[] thumbnailIDs) throws RemoteException;
	byte[] getThumbnailsZ(ClientID clientID, int[] thumbnailIDs) throws RemoteException;
	SCatalog[] findCatalogs(ClientID clientID, QueryDefinition query) throws RemoteException;
	String deleteCatalog(ClientID clientID, int catalogID) throws RemoteException;
	/**
	 * Changes come as separate arrays for clips, deleted clip IDs, media, thumbnails and usages;
	 * the next overload takes them bundled in an SChangeSet.
	 */
	SFailedChanges publishChanges(ClientID clientID, SCatalog catalog, SClip[] changedClips, int[] deletedClips, SSourceMedia[] changedMedias, SThumbnail[] newThumbnails, SClipUsage[] clipUsages) throws RemoteException;
	SFailedChanges publishChanges(ClientID clientID, SChangeSet changeSet) throws RemoteException;
	STapeInfo[] getTapeInfos(ClientID clientID) throws RemoteException;
	/**
	 * Takes both an ID and a tape name to identify the tape.
	 */
	STapeInfo getTapeInfo(ClientID clientID, int id, String tapeName) throws RemoteException;
	STapeInfo[] findTapeInfos(ClientID clientID, TapeQuery query) throws RemoteException;
	void saveTapeInfo(ClientID clientID, STapeInfo tapeInfo) throws RemoteException;
	SEvent[] findEvents(ClientID clientID, EventQuery query) throws RemoteException;
	SCatalog getCatalog(ClientID clientID, int catalogID) throws RemoteException;
	void updateCatalog(ClientID clientID, SCatalog catalog) throws RemoteException;
	/**
	 * Unlike saveTapeInfo, which returns nothing, saving an array of tapes returns a String.
	 */
	String saveTapeInfos(ClientID clientID, STapeInfo[] tapeInfos) throws RemoteException;
	/**
	 * Deletes by tape name rather than by ID, with a force flag.
	 */
	void deleteTapeInfo(ClientID clientID, String tapeName, boolean force) throws RemoteException;
	/**
	 * Renames by old and new name, returning a String.
	 */
	String renameTapeInfo(ClientID clientID, String oldName, String newName) throws RemoteException;
	String getProperty(String key) throws RemoteException;
	int saveSettings(ClientID clientID, SSettings settings) throws RemoteException;
	/**
	 * Filters by the same short type that SSettings.type holds, plus a key and a group; the
	 * overload two lines down fetches a single record by ID.
	 */
	SSettings[] getSettings(ClientID clientID, short type, String key, int groupID) throws RemoteException;
	byte[] getSettingsZ(ClientID clientID, short type, String key, int groupID) throws RemoteException;
	SSettings getSettings(ClientID clientID, int id) throws RemoteException;
	void deleteSettings(ClientID clientID, int id) throws RemoteException;
	/**
	 * Returns strings for one attribute ID, narrowed by catalog and group.
	 */
	String[] getDistinctValues(ClientID clientID, int attrID, int catalogID, int groupID) throws RemoteException;
	byte[] getDistinctValuesZ(ClientID clientID, int attrID, int catalogID, int groupID) throws RemoteException;
	/**
	 * Returns Object values for one attribute over a query, rather than whole clips.
	 */
	Object[] getColumnValues(ClientID clientID, QueryDefinition query, int attrID) throws RemoteException;
	/**
	 * Takes explicit clip IDs instead of a QueryDefinition, plus a fetchThumbnails flag.
	 */
	SResultSet performClipQuery(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) throws RemoteException;
	byte[] performClipQueryZ(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) throws RemoteException;
	SFolder[] getFolders(ClientID clientID, int catalogID, int groupID, int userID) throws RemoteException;
	SFolder getFolder(ClientID clientID, int folderID) throws RemoteException;
	int saveFolder(ClientID clientID, SFolder folder) throws RemoteException;
	void deleteFolder(ClientID clientID, int folderID) throws RemoteException;
	SSmartFolder[] getSmartFolders(ClientID clientID, int groupID, int userID) throws RemoteException;
	SSmartFolder getSmartFolder(ClientID clientID, int folderID) throws RemoteException;
	int saveSmartFolder(ClientID clientID, SSmartFolder folder) throws RemoteException;
	void deleteSmartFolder(ClientID clientID, int folderID) throws RemoteException;
	/**
	 * Each returned ServerCommand carries an int id and a String name, matching the commandID and
	 * commandName parameters of the next two calls.
	 */
	ServerCommand[] getServerCommands(ClientID clientID) throws RemoteException;
	ServerCommand.ArgumentForm getCommandArgumentForm(ClientID clientID, int commandID, String commandName) throws RemoteException;
	/**
	 * Returns an ArgumentForm like getCommandArgumentForm, but also takes CommandParams.
	 */
	ServerCommand.ArgumentForm processCommandEvent(ClientID clientID, int commandID, String commandName, CommandParams params) throws RemoteException;
	/**
	 * Takes the ServerCommand object itself rather than an ID and name, together with its
	 * parameters, and returns CommandResults.
	 */
	CommandResults performCommand(ClientID clientID, ServerCommand command, CommandParams params) throws RemoteException;
	SFieldGroup[] getFieldGroups(ClientID clientID) throws RemoteException;
	int saveFieldGroup(ClientID clientID, SFieldGroup fieldGroup) throws RemoteException;
	void deleteFieldGroup(ClientID clientID, int fieldGroupID) throws RemoteException;
	/**
	 * One call covers the field group, class IDs, a text filter and three flags for how much
	 * related data to include.
	 */
	SFieldDefinition[] getFieldDefinitions(ClientID clientID, int fieldGroupID, int[] memberOfClassIDs, String filter, boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues) throws RemoteException;
	SFieldDefinition getFieldDefinition(ClientID clientID, int fieldDefinitionID) throws RemoteException;
	int saveFieldDefinition(ClientID clientID, SFieldDefinition fieldDefinition) throws RemoteException;
	void deleteFieldDefinition(ClientID clientID, int fieldDefinitionID, boolean forceDeleteIfInUse) throws RemoteException;
	SPicklist getPicklist(ClientID clientID, int fieldDefinitionID) throws RemoteException;
	/**
	 * Looks the picklist up by a String attribute ID instead of a field definition ID.
	 */
	SPicklist getPicklist(ClientID clientID, String attributeID) throws RemoteException;
	SPicklist[] getPicklists(ClientID clientID, boolean includeValues) throws RemoteException;
	int savePicklist(ClientID clientID, SPicklist picklist) throws RemoteException;
	SMediaStore[] getMediaStores(ClientID clientID) throws RemoteException;
	int saveMediaStore(ClientID clientID, SMediaStore mediaStore) throws RemoteException;
	void deleteMediaStore(ClientID clientID, int mediaStoreID) throws RemoteException;
	SViewSet[] getViewSets(ClientID clientID, int viewSetDefType, boolean includeViews) throws RemoteException;
	int saveViewSet(ClientID clientID, SViewSet viewSet) throws RemoteException;
	void deleteViewSet(ClientID clientID, int viewSetID) throws RemoteException;
	SViewDefinition getViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException;
	int saveViewDefinition(ClientID clientID, SViewDefinition viewDefinition) throws RemoteException;
	void deleteViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException;
	/**
	 * Passes an HTTP request method, a query string and a post body through the RMI connection,
	 * and returns the reply as one String.
	 */
	String callRESTAPI(ClientID clientID, String requestMethod, String queryString, String postData) throws RemoteException;

	/** A short report of the server's state, for the control panel. */
	String checkStatus() throws RemoteException;
}
