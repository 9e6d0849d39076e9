/*
 * Declares the operations a server delegate offers: loading parsed catalogs, clip queries and
 * thumbnails, tape records, users, groups, roles and permissions, settings, folders and smart
 * folders, audit logs, events and housekeeping. The parameters and results are the shared
 * S-prefixed types. Because it extends IDGenerator, every implementation must also supply
 * getNextID. Only signatures appear here, so any call order or per-instance state belongs to the
 * implementations.
 */
package telvabex.catdv.server;

import java.util.List;

import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.TapeQuery;

/**
 * Extending IDGenerator puts getNextID on the same object that does the data work, so a caller
 * holding a DelegateAPI needs no separate ID source.
 */
public interface DelegateAPI extends IDGenerator
{
	/**
	 * This is the only method here declared to throw Exception, so it is the one place where
	 * callers must handle checked failures.
	 */
	SCatalog			loadParseOutput(CatalogParser out) throws Exception;

	/**
	 * Takes and returns a StringBuffer, so an implementation can append to the caller's buffer and
	 * the result can be chained.
	 */
	StringBuffer		appendStats(StringBuffer sb);
	List<SCatalog>		getCatalogs();
	SCatalog			getCatalog(int catalogID);

	boolean				logMessage(int messageType, int returnCode, String status, String userRequest, int numEntries);

	int					getQueryCount(QueryDefinition qd);
	/**
	 * Unlike getQueryCount, this also takes a flag that selects use of the query string, and a
	 * client sequence number as a long.
	 */
	SResultSet			performQuery(QueryDefinition qd, boolean useQueryString, long clientSeq);
	Object[]			getColumnValues(QueryDefinition qd, int columnID);
	SThumbnail[]		getThumbnails(int[] clipIDs);

	List<SCatalog>		findCatalogs(QueryDefinition settings);
	String				deleteCatalog(int catalogID);
	void				updateCatalog(SCatalog c);

	SFailedChanges		publishChanges(SChangeSet cs);

	List<STapeInfo>		getTapeInfos();
	void				saveTapeInfo(STapeInfo ti);
	String				saveTapeInfos(STapeInfo[] ti);
	void				deleteTapeInfo(String s, boolean logIt);
	String				renameTapeInfo(String oldName, String newName);


	List<SPermission>	getPermissions(int groupID, int catalogID);
	List<SUser>			getUsers(int groupID);
	/**
	 * getUser is overloaded to look up one user either by numeric ID or, below, by username.
	 */
	SUser				getUser(int userID);
	SUser				getUser(String username);
	List<SGroup>		getGroups(int userID);
	SGroup				getGroup(int groupID);
	void				setPermission(int groupID, int catalogID, int permission);
	void				deletePermission(int groupID, int catalogID);
	int					saveUser(SUser user);
	int					saveGroup(SGroup group);

	List<SAuditLog>		getLogEntries(long startTime, long endTime, String username, int eventType, String entity, int maxResults);


	void				logon(int logonID);
	void				setUserDirect(int userID);
	void				setGroupID(int groupID);
	void				setLogUser(String username, String hostname);

	String				getLogUser();
	int					getUserID();
	int					getGroupID();

	int					saveSettings(SSettings settings);
	/**
	 * getSettings is overloaded: this form filters by a short type, a type name and a user ID and
	 * returns a list, while the int form fetches a single record by its settings ID.
	 */
	List<SSettings>		getSettings(short type, String typeName, int userID);
	void				deleteSettings(int id);
	SSettings			getSettings(int settingsID);

	String[] 			getDistinctValues(int fieldID, int catalogID, int maxValues);

	String				getSchemaVersion();
	STapeInfo			getTapeInfo(int tapeInfoID, String tapeID);
	List<STapeInfo>		findTapeInfos(TapeQuery query);
	String				performHousekeeping();
	SPollResults		getPollResults();

	SResultSet			performClipQuery(int[] clipIDs, boolean sort);

	SFolder[]			getFolders(int catalogID, int groupID, int userID);
	SFolder				getFolder(int folderID);
	int					saveFolder(SFolder folder);
	void				deleteFolder(int folderID);

	SSmartFolder[]		getSmartFolders(int catalogID, int groupID);
	SSmartFolder		getSmartFolder(int folderID);
	int					saveSmartFolder(SSmartFolder folder);
	void				deleteSmartFolder(int folderID);

	int					saveRole(SRole role);
	void				deleteGroup(int groupID);
	void				deleteRole(int roleID);
	void				deleteUser(int userID);
	List<SRole>			getRoles(int logonID);
	SRole				getRole(int roleID);
	/**
	 * Role permissions are keyed by a role ID and an object ID pair, and setRolePermission and
	 * getRolePermissions take the same pair.
	 */
	void				deleteRolePermission(int roleID, int objectID);
	void				setRolePermission(int roleID, int objectID, int permission);
	List<SRolePermission> getRolePermissions(int roleID, int objectId);
	
	List<SEvent>		findEvents(EventQuery query);
}
