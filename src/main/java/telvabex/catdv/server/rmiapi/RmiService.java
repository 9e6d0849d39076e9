/*
 * Serves the remote client API over Java RMI by resolving each caller's ClientID to its connection
 * and per-client RmiRequestContext, printing a request line to standard output, and delegating to
 * static data and logic classes such as PermissionsData, CatalogData and ClipData. Clients must
 * call connect to obtain a ClientID and then log on, because most methods go through
 * getRequestContext, which rejects a null ID and refuses all work once a shutdown is pending. The
 * ConnectionManager is the lock for every lookup of a connection, and one shared message list is
 * returned to every poll. Failures are written to the audit log through logError and rethrown, and
 * successful writes stamp CatDVServer.lastUpdateTime so clients can detect changes. Methods ending
 * in Z, NTZ or NTP return the same data as their plain forms, but serialised into a compressed or
 * packed byte array.
 */
package telvabex.catdv.server.rmiapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.EventData;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.server.data.TapeData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.CatalogParser;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.LegacySettingsManager;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMessage;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.ServerAPI;
import telvabex.catdv.shared.ServerCommand;
import telvabex.catdv.shared.TapeQuery;
import telvabex.util.Encryption;
import telvabex.util.ObjectZipper;
import telvabex.util.RSAKeyPairGenerator;
import telvabex.util.Timestamp;

/**
 * Abstract RMI endpoint holding the connection table, broadcast messages, request count and RSA
 * key pair; subclasses supply lifecycle, database, server-context and plugin hooks through the
 * abstract methods at the end.
 */
@SuppressWarnings({ "javadoc", "restriction" })
public abstract class RmiService extends UnicastRemoteObject implements ServerAPI {

	private static final long serialVersionUID = -1L;

	// Read once, at class load, from the catdv.debug system property; it is public and not final,
	// so it can be reassigned at run time.
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug");
	
	// Holds every client connection; all lookups in this class, and all connects and disconnects,
	// synchronize on this object.
	private ConnectionManager connectionManager = new ConnectionManager();
	// Broadcast messages, guarded by synchronizing on the list itself; no method in this class
	// removes entries, so each poll returns every message broadcast since startup.
	private ArrayList<SMessage> messages = new ArrayList<SMessage>();
	// Counts context lookups made by getRequestContext, plus one extra per getCatalog fetch;
	// getStatus reports it as "Requests serviced".
	private int totalRequests;
	// Generated once per service instance; the key pair is handed to ConnectionManager.connect for
	// new clients, and its private key decrypts passwords in the String logon, so a restart yields
	// a new pair.
	private Encryption.RSAKeyPair rsaKeyPair = RSAKeyPairGenerator.generateKeys();
	// Set under the monitor of this object and cleared in a finally block; volatile so
	// isHousekeepingInProgress can read it without taking the lock.
	private volatile boolean performingHousekeeping;
	
	// Marker returned by getServerProperty() for keys that are not server properties
	private static final String UNKNOWN_PROPERTY = new String("");
	
	// Exports this object through UnicastRemoteObject on the given port; a failure to export
	// propagates out of the constructor.
	public RmiService(int port) throws Exception {
		super(port);
	}
	
	// Closes every connection held by the manager; it is separate from the abstract
	// shutdown(ClientID), which shutdownServer calls.
	public void shutdown() {
		connectionManager.closeAllConnections();
	}
	
	protected ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	// Builds the connection list under the manager's lock, so connects and disconnects cannot
	// change it mid-loop. It first writes each context's current user name into that connection's
	// details object, so the result reflects logons made since the connection opened.
	@Override
	public SConnection[] getConnections() {
		List<SConnection> sConnections = new ArrayList<SConnection>();
		synchronized (connectionManager) {
			for (ClientConnection conn : connectionManager.getConnections()) {
				SConnection sConnection = conn.details;
				sConnection.catdvUser = conn.context.getCurrentUserName();
				sConnections.add(sConnection);
			}
		}
		return sConnections.toArray(new SConnection[sConnections.size()]);
	}
	
	// Default lookup that also marks the connection as busy by updating lastUsed.
	private RmiRequestContext getRequestContext(ClientID clientID) {
		return getRequestContext(clientID, true);
	}

	// Shared entry point for request handling. It refuses work during shutdown, resolves the
	// connection (getConnection throws on a null ID), and always refreshes lastPinged. lastUsed is
	// set only when updateLastUsedTime is true. For example, a client that only polls, through
	// pollServer with false, keeps lastPinged current while lastUsed stays at its last real
	// request. The caches are then checked against this context before it is returned.
	private RmiRequestContext getRequestContext(ClientID clientID, boolean updateLastUsedTime) {
		// Checked before the connection lookup, so during shutdown every caller gets this message,
		// even callers with a bad ID.
		if (isShutdownPending()) {
			throw new RuntimeException("Shutdown in progress");
		}
		
		ClientConnection connection = getConnection(clientID);
		
		// Always bump last pinged time
		connection.details.lastPinged = System.currentTimeMillis();
		
		// Some calls are deemed "non-busy" and will not up the last used time
		if (updateLastUsedTime) {
			// Copies lastPinged rather than reading the clock again, so both times match exactly
			// for a busy call.
			connection.details.lastUsed = connection.details.lastPinged;
		}
		
		// Counts every lookup, including nested ones; pollServer resolves a context and then
		// getPollResults resolves another, so a single poll adds two.
		totalRequests++;
		RmiRequestContext context = connection.context;
		// Runs on every request, so the caches are checked before any data method uses this
		// context.
		CacheManager.checkCaches(context);
		return context;
	}

	// Registers a client under the manager's lock, passing the key pair so the client can encrypt
	// its password for the String logon. A failure is printed, written to the audit log and
	// rethrown unchanged.
	@Override
	public ClientID connect(String regCode, SConnection clientDetails) throws RemoteException {
		ClientID id;
		synchronized (connectionManager) {
			try {
				id = connectionManager.connect(this, regCode, clientDetails, rsaKeyPair);
			} catch (RuntimeException e) {
				e.printStackTrace();
				// Passing a null ID makes getConnection throw inside _logError, which then falls
				// back to the server context to write the entry.
				logError(null, "Failed to connect", e.getMessage());
				throw e;
			}
		}
		return id;
	}
	
	// Older connect form: it builds an SConnection from the user name and claimed host, with null
	// and 0L for the remaining fields; the dummy argument is ignored.
	@Override
	public ClientID connect(String userName, String claimedHost, String regCode, int dummy) {
		ClientID id;
		synchronized (connectionManager) {
			try {
				id = connectionManager.connect(this, regCode, new SConnection(userName, claimedHost, null, 0L), rsaKeyPair);
			} catch (RuntimeException e) {
				e.printStackTrace();
				logError(null, "Failed to connect", e.getMessage());
				throw e;
			}
		}
		return id;
	}
	
	// Reads the client's registration code directly under the manager's lock. It bypasses
	// getRequestContext, so it works while a shutdown is pending and changes neither the ping
	// times nor totalRequests.
	@Override
	public String getRegistrationCode(ClientID clientID) {
		if (clientID==null) {
			throw new RuntimeException("Need to log on to server");
		}
		
		String clientRegistrationCode;
		synchronized (connectionManager) {
			clientRegistrationCode = connectionManager.getClientRegistrationCode(clientID);
		}
		
		return clientRegistrationCode;
	}
	
	// Older logon that takes the password as an int and compares it directly with the stored
	// account password. It is allowed only for worker connections, unless the legacy.logon system
	// property is true.
	@Override
	public SUser logon(ClientID clientID, String userName, int password) {
		RmiRequestContext context = getRequestContext(clientID);
		
		// Non-worker clients without the legacy.logon flag are rejected before any user lookup, so
		// no failed-logon audit entry is written for them.
		if (!context.getClientConnection().isWorker && !Boolean.getBoolean("legacy.logon")) {
			throw new RuntimeException("You are logging on with an old client");
		}
		
		SUser account = PermissionsData.getUser(context, userName, false);
		// An unknown user and a wrong password give the same client-facing message, and only the
		// audit detail names the user that was tried.
		if (account == null || account.password != password) {
			logError(clientID, "Failed to logon", "Bad user or password for "+userName);
			throw new RuntimeException("User name or password is not valid");
		}
		
		// Update logged on user
		logRequest(context, "legacy logon "+userName);
		// Builds the display name from the connection's user: text from the first " (" onward is
		// dropped and the account name is appended in brackets. For example, "editor (studio-pc)"
		// logging on as "admin" gives "editor [admin]". If " (" is absent, or is at index 0, the
		// whole name is kept.
		String name = clientID.user;
		int p = name.indexOf(" (");
		if (p>0) {
			name = name.substring(0, p);
		}
		name = name+" ["+userName+"]";
		// The context, the repository's log user and the connection details are all updated, so
		// later requests, audit entries and getConnections all show the new user.
		context.setCurrentUser(account.ID, name);
		context.getRepository().setLogUser(name, clientID.host);
		getConnection(clientID).details.catdvUser = userName;	// Also update the client detail
		
		return account;

	}
	
	// Logon with an RSA-encrypted password. The private key from connect decrypts it, then a user
	// name containing "@" is authenticated through LDAPManager, and any other name is checked
	// against the stored account with Encryption.validatePassword.
	@Override
	public SUser logon(ClientID clientID, String userName, String encryptedPassword) {
		RmiRequestContext context = getRequestContext(clientID);
		
		String password = Encryption.decrypt(encryptedPassword, rsaKeyPair.privateKey);
		
		if (userName.contains("@")) {
		
			try {
				// The anonymous callback below uses this reference to read and save users and
				// roles in this client's repository.
				final RmiRequestContext finalContext = context;
				// LDAPManager authenticates the user and uses the callback to look up or save the
				// matching local user and read group roles; the callback's logError sends
				// LDAP-side errors to this service's audit logging for this client.
				SUser account = LDAPManager.logon(userName, password, new LDAPManager.LDAPCallback(){

					@Override
					public int saveUser(SUser catdvUser) {
						return PermissionsData.saveUserUnchecked(finalContext, catdvUser);
					}

					@Override
					public SUser getUser(String username) {
						return PermissionsData.getUser(finalContext, username, false);
					}

					@Override
					public List<SRole> getRoles(int groupID) {
						return PermissionsData.getRoles(finalContext, groupID);
					}

					@Override
					public void logError(String message, String details) {
						RmiService.this.logError(clientID, message, details);
					}
				});
				
				logRequest(context, "logon "+userName);
				
				SQLRepository repository = context.getRepository();
				// Unlike the local branch, the LDAP branch sets the user on the repository
				// directly, and logs the plain user name without the bracketed client name.
				repository.setCurrentUser(account.ID, true);
				repository.setLogUser(userName, clientID.host);
				getConnection(clientID).details.catdvUser = userName;	// Also update the client detail
				return account;
				
			} catch (Exception ex) {
				ex.printStackTrace();
				logError(clientID, "LDAP log on failed", ex.toString());
				throw new RuntimeException(ex.getMessage());
			}

		} else {
			// Same flow as the int logon, except that the decrypted plain password is checked
			// against the stored value by Encryption.validatePassword.
			SUser account = PermissionsData.getUser(context, userName, false);
			if (account == null || !Encryption.validatePassword(password, account.password)) {
				logError(clientID, "Failed to logon", "Bad user or password for "+userName);
				throw new RuntimeException("User name or password is not valid");
			}
			
			// Update logged on user
			logRequest(context, "logon "+userName);
			String name = clientID.user;
			int p = name.indexOf(" (");
			if (p>0) {
				name = name.substring(0, p);
			}
			name = name+" ["+userName+"]";
			context.setCurrentUser(account.ID, name);
			context.getRepository().setLogUser(name, clientID.host);
			getConnection(clientID).details.catdvUser = userName;	// Also update the client detail
			
			return account;
		}
	}

	// Does nothing once a shutdown is pending; otherwise it removes the client under the manager's
	// lock.
	@Override
	public void disconnect(ClientID clientID) {
		if (isShutdownPending()) {
			return;
		}

		synchronized (connectionManager) {
			connectionManager.disconnectClient(clientID);
		}
	}
	
	// Rejects a null ID with the "Need to log on" message, then looks the connection up under the
	// manager's lock; the lock is released before the caller uses the connection.
	private ClientConnection getConnection(ClientID clientID) {
		if (clientID==null) {
			throw new RuntimeException("Need to log on to server");
		}
		
		ClientConnection connection;
		synchronized (connectionManager) {
			connection = connectionManager.getConnection(clientID);
		}
		
		return connection;
	}
	
	// Resolves the context and obtains its repository, as getCatalog does for ID -1, before
	// handing the shutdown to the subclass hook.
	@Override
	public String shutdownServer(ClientID clientID) throws RemoteException {
		RmiRequestContext context = getRequestContext(clientID);
		context.getRepository();
		shutdown(clientID);
		return "Shutdown complete";
	}
	
	// Polling passes false to the context lookup, so it does not count as activity. A timing line
	// is printed only when a poll takes more than 10 ms; for example, a 4 ms poll prints nothing
	// and a 25 ms poll prints "pollServer took 25ms". A stale-session error is audited without
	// printing a stack trace, and every other failure prints one.
	@Override
	public SPollResults pollServer(ClientID clientID) {
		try {
			RmiRequestContext context = getRequestContext(clientID, false);
			long t0 = System.currentTimeMillis();
			SPollResults results = getPollResults(clientID);
			long t1 = System.currentTimeMillis();
			if (t1-t0>10) {
				logRequest(context, "pollServer took "+(t1-t0)+"ms");
			}
			return results;
		} catch (RuntimeException e) {
			if ("Stale session - please log on again".equals(e.getMessage())) {
				logError(clientID, "Poll Server failed - Stale session", e);
			} else {
				e.printStackTrace();
				logError(clientID, "Poll Server failed", e);
			}
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Poll Server failed", er);
			throw er;
		}
	}
	
	// Compressed form of pollServer; it always prints the elapsed time and the compressed byte
	// count.
	@Override
	public byte[] pollServerZ(ClientID clientID) {
		try {
			RmiRequestContext context = getRequestContext(clientID, false);
			long t0 = System.currentTimeMillis();
			SPollResults results = getPollResults(clientID);
			byte[] zobj = ObjectZipper.zip(results);
			long t1 = System.currentTimeMillis();
			logRequest(context, "pollServerZ took "+(t1-t0)+"ms -> "+zobj.length+" bytes");
			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Poll Server failed", e);
			throw e;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logError(clientID, "Poll Server failed", ioe);
			// An IOException from zipping is rethrown as an Error. Sibling catch clauses do not
			// see it, so it is audited once, here.
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Poll Server failed", er);
			throw er;
		}
	}

	// Fetches the poll data for this client, then copies the whole message list into an array
	// while holding the list's lock, so a concurrent broadcast cannot change it during the copy.
	private SPollResults getPollResults(ClientID clientID) {
		RmiRequestContext context = getRequestContext(clientID, false);
		SPollResults results = SystemData.getPollResults(context);
		synchronized (messages) {
			results.messages = new SMessage[messages.size()];
			messages.toArray(results.messages);
		}
		return results;
	}
	
	// Queues a message for all polling clients and prints the target. A user ID of zero or more
	// takes precedence over the group ID: toUserID -1 with toGroupID 3 gives "group 3", and both
	// at -1 gives "all".
	@Override
	public void broadcastMessage(ClientID clientID, String message, int toUserID, int toGroupID, int flags) {
		RmiRequestContext context = getRequestContext(clientID);
		
		String to = toUserID>=0
				? "user "+toUserID
				: (toGroupID>=0 ? "group "+toGroupID : "all");
		logRequest(context, "BroadcastMessage '"+message+"' to "+to);
		if (clientID!=null) {
			SMessage msg = new SMessage();
			msg.message = message;
			msg.timestamp = System.currentTimeMillis();
			msg.fromUser = context.getCurrentUserName();
			// A client that has not logged on has no current user name, so the connection's own
			// user name is used as the sender.
			if (msg.fromUser==null) {
				msg.fromUser = clientID.user;
			}
			msg.fromHost = clientID.host;
			msg.toUserID = toUserID;
			msg.toGroupID = toGroupID;
			msg.flags = flags;
			synchronized (messages) {
				messages.add(msg);
			}
			
			// Log message - but not messages addressed to a single user
			if (toUserID<0) {
				AuditLog.log(context, 0, "Broadcast message to "+to, message);
			}

		}
	}
	
	// Needs no ClientID; clients compare this with their last value to detect changes written by
	// any method that stamps it.
	@Override
	public long getLastUpdateTime() {
		return CatDVServer.lastUpdateTime;
	}

	// Test-and-set under the monitor of this object, so only one housekeeping run proceeds; a
	// concurrent caller gets a message string instead of an exception.
	@Override
	public String performHousekeeping(ClientID clientID) {
		synchronized (this) {
			if (performingHousekeeping) {
				return "Housekeeping already in progress!";
			}
			performingHousekeeping = true;
		}

		try {
			// A null ID runs housekeeping with the server context instead of a client context.
			DataContext context = clientID==null ? getServerContext() : getRequestContext(clientID);
			return SystemData.performHousekeeping(context);
		} finally {
			// Cleared in finally, so an exception from housekeeping does not leave the flag stuck
			// at true.
			performingHousekeeping = false;
		}
	}

	// Lets subclasses check the flag without taking the lock.
	protected boolean isHousekeepingInProgress() {
		return performingHousekeeping;
	}

	// Checks that the group exists, then makes it the context's current group. importCatalog,
	// publishChanges, updateCatalog and the tape writes below all use that group.
	@Override
	public SGroup setGroup(ClientID clientID, int groupID) {
		RmiRequestContext context = getRequestContext(clientID);
		
		SGroup group = PermissionsData.getGroup(context, groupID);
		
		if (group==null) {
			throw new RuntimeException("Invalid group id "+groupID);
		}
		
		logRequest(context, "SetGroup "+group.ID);
		context.setCurrentGroupID(group.ID);

		return group;
	}
	
	// Selects the field set for this client. Null clears the selection without a check, and any
	// other name must match at least one settings entry, or the call fails and the current
	// selection is kept.
	@Override
	public void setFieldSetName(ClientID clientID, String fieldSetName) {
		RmiRequestContext context = getRequestContext(clientID);
		
		// Check it's valid
		if (fieldSetName!=null) {
			List<SSettings> list = SettingsData.findSettings(context, (short) 2, fieldSetName, -1);
			if (list.size()==0) {
				throw new RuntimeException("Field set '"+fieldSetName+"' not found");
			}
		}
		
		context.setFieldSetName(fieldSetName);
	}
	
	@Override
	public SPermission[] getPermissions(ClientID clientID, int userID, int groupID) {
		// Like most methods below, a RuntimeException or Error is printed, written to the audit
		// log and rethrown unchanged, so the client sees the original exception type.
		try {
			RmiRequestContext context = getRequestContext(clientID);
			List<SPermission> results = PermissionsData.getPermissions(context, userID, groupID);
			return results.toArray(new SPermission[results.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get permissions failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get permissions failed", er);
			throw er;
		}
	}

	@Override
	public SRolePermission[] getRolePermissions(ClientID clientID, int roleID, int groupID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			List<SRolePermission> results = PermissionsData.getRolePermissions(context, roleID, groupID);
			return results.toArray(new SRolePermission[results.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getRolePermissions failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getRolePermissions failed", er);
			throw er;
		}
	}

	@Override
	public SUser[] getUsers(ClientID clientID, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			List<SUser> results = PermissionsData.getUsers(context, groupID, false);
			return results.toArray(new SUser[results.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get users failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get users failed", er);
			throw er;
		}
	}

	@Override
	public SUser getUser(ClientID clientID, int userID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			return PermissionsData.getUser(context, userID);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get user failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get user failed", er);
			throw er;
		}
	}

	@Override
	public SGroup[] getGroups(ClientID clientID, int userID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			return PermissionsData.getGroupsForUser(context, userID);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get groups failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get groups failed", er);
			throw er;
		}
	}
	
	@Override
	public SGroup getGroup(ClientID clientID, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			return PermissionsData.getGroup(context, groupID);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get group failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get group failed", er);
			throw er;
		}
	}

	@Override
	public void setPermission(ClientID clientID, int userID, int groupID, int permission) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "setPermission "+userID+" "+groupID+" "+permission);
			
			if (CatDVServer.useRoles) {
				throw new RuntimeException("Old-style permissions are disabled, use roles instead");
			}
			
			PermissionsData.setPermission(context, userID, groupID, permission);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Set permission failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Set permission failed", er);
			throw er;
		}
	}

	@Override
	public void setRolePermission(ClientID clientID, int roleID, int groupID, int permission) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "setRolePermission "+roleID+" "+groupID+" "+permission);
			
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			
			PermissionsData.setRolePermission(context, roleID, groupID, permission);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "setRolePermission failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "setRolePermission failed", er);
			throw er;
		}
	}

	@Override
	public void deletePermission(ClientID clientID, int userID, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "deletePermission "+userID+" "+groupID);
			
			if (CatDVServer.useRoles) {
				throw new RuntimeException("Old-style permissions are disabled, use roles instead");
			}
			
			PermissionsData.deletePermission(context, userID, groupID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Delete permission failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Delete permission failed", er);
			throw er;
		}
	}

	@Override
	public void deleteRolePermission(ClientID clientID, int roleID, int groupID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "deleteRolePermission "+roleID+" "+groupID);
			
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			
			PermissionsData.deleteRolePermission(context, roleID, groupID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "deleteRolePermission failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteRolePermission failed", er);
			throw er;
		}
	}

	@Override
	public int saveUser(ClientID clientID, SUser user) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "saveUser "+user);
			int id = PermissionsData.saveUser(context, user);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Save user failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save user failed", er);
			throw er;
		}
	}

	@Override
	public int saveGroup(ClientID clientID, SGroup group) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "saveGroup "+group);
			int id = PermissionsData.saveGroup(context, group);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Save group failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save group failed", er);
			throw er;
		}
	}

	@Override
	public SRole[] getRoles(ClientID clientID, int groupID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			List<SRole> results = PermissionsData.getRoles(context, groupID);
			return results.toArray(new SRole[results.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getRoles failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getRoles failed", er);
			throw er;
		}
	}

	@Override
	public SRole getRole(ClientID clientID, int roleID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			return PermissionsData.getRole(context, roleID);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getRole failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getRole failed", er);
			throw er;
		}
	}

	@Override
	public void deleteUser(ClientID clientID, int userID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "deleteUser "+userID);
			PermissionsData.deleteUser(context, userID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "deleteUser failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteUser failed", er);
			throw er;
		}
	}

	@Override
	public void deleteRole(ClientID clientID, int roleID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "deleteRole "+roleID);
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			PermissionsData.deleteRole(context, roleID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "deleteRole failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteRole failed", er);
			throw er;
		}
	}
	
	@Override
	public void deleteGroup(ClientID clientID, int groupID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "deleteGroup "+groupID);
			PermissionsData.deleteGroup(context, groupID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "deleteGroup failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteGroup failed", er);
			throw er;
		}
	}

	@Override
	public int saveRole(ClientID clientID, SRole role) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "saveRole "+role);
			if (!CatDVServer.useRoles) {
				throw new RuntimeException("Roles are not enabled");
			}
			int id = PermissionsData.saveRole(context, role);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Save role failed", e);
			throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save role failed", er);
			throw er;
		}
	}

	@Override
	public SAuditLog[] getLogEntries(ClientID clientID, long minTime, long maxTime, String logUser, int type, String details, int catalogID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "getLogEntries min="+minTime+" max="+maxTime+" user="+logUser+" type="+type+" details="+details+" catalog="+catalogID);
			List<SAuditLog> list = AuditLog.getLogEntries(context, minTime, maxTime, logUser, type, details, catalogID!=-1 ? 5 : -1, catalogID, "time", "DESC");
			logRequest(context, "-> "+list.size()+" entries");
			return list.toArray(new SAuditLog[list.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get audit log failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get audit log failed", er);
			throw er;
		}
	}

	@Override
	public SCatalog importCatalog(ClientID clientID, String name, byte[] streamData) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			System.out.println("ImportCatalog '"+name+"' "+streamData.length+" bytes");
			System.out.println(CatDVServer.getMemoryStats());
			CatalogParser parser = new CatalogParser(name, clientID.user, new ByteArrayInputStream(streamData));
			SCatalog catalog = CatalogData.loadParseOutput(context, parser, context.getCurrentGroupID(), Boolean.getBoolean("catdv.ignoreTapes"));
			if (catalog==null) {
				System.out.println("Not loading "+name+", identical to existing catalog");
			} else {
				System.out.println(CatDVServer.getMemoryStats());
				CatDVServer.lastUpdateTime = System.currentTimeMillis();
			}
			return catalog;
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "Failed to import", name+": "+e.getMessage());
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e.toString());
			}
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Failed to import", name+": "+er.getMessage());
			throw er;
		}
	}

	@Override
	public SCatalog[] getCatalogs(ClientID clientID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "GetCatalogs");		
	
			List<SCatalog> v = CatalogData.getCatalogs(context, false, true, false);
			SCatalog[] results = new SCatalog[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" catalogs");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get catalogs failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get catalogs failed", er);
			throw er;
		}
	}
	
	@Override
	public byte[] getCatalogsZ(ClientID clientID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "GetCatalogsZ");		
	
			List<SCatalog> v = CatalogData.getCatalogs(context, false, true, false);
			SCatalog[] results = new SCatalog[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" catalogs");
			
			byte[] zobj = ObjectZipper.zip(results);
			logRequest(context, "-> Compressed to "+(zobj.length/1024)+"K");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getCatalogsZ failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "getCatalogsZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getCatalogsZ failed", er);
			throw er;
		}
	}

	@Override
	public String getStatus(ClientID clientID) {
		try {
			DataContext context = clientID==null ? getServerContext() : getRequestContext(clientID);
			
			System.gc();
			System.gc();	// twice
			StringBuffer buff = new StringBuffer();
			buff.append("CatDV Server: ").append(BuildVersion.getVersion()).append("\n");
			
			buff.append(connectionManager.getLicenseSummary());
			SystemData.appendStats(context, buff);
			
			buff.append("Up since: ").append(getServerStartedTime()).append("\n");
			buff.append("Time now: ").append(Timestamp.now()).append("\n");
			buff.append("Requests serviced: ").append(totalRequests).append("\n");
			// RemoteServer.getClientHost throws when no remote call is in progress, as happens for
			// a local call; the exception text is then printed in place of the host.
			try {
				buff.append("Client: ").append(getClientHost()).append("\n");
			} catch (Exception e) {
				buff.append("Client: ").append(e).append("\n");
			}
			
			buff.append(CatDVServer.getMemoryStats()).append("\n");
			
			return buff.toString();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get status failed", e);
			throw e;
		} catch (Error e) {
			e.printStackTrace();
			logError(clientID, "Get status failed", e);
			throw e;
		}
	}

	@Override
	public int getQueryCount(ClientID clientID, QueryDefinition query) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "QueryCount "+(query==null ? "null" : query.toDebugString()));
	
			long t0 = System.currentTimeMillis();
			int count = ClipData.getQueryCount(context, query);
			logRequest(context, " -> "+count);
			
			System.out.println("count took "+(System.currentTimeMillis()-t0)/1000.0+"s");
			
			context.touchRepository();
			
			return count;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Query failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Query failed", er);
			throw er;
		}
	}
	
	@Override
	public SResultSet performQuery(ClientID clientID, QueryDefinition query) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformQuery "+(query==null ? "null" : query.toDebugString()));
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQuery(context, query, true, true, -1L);
			// Heap in use is total minus free memory, logged in KB; for example, 200 MB total with
			// 50 MB free logs 153600k.
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			logRequest(context, "-> Query took "+(System.currentTimeMillis()-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Query failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Query failed", er);
			throw er;
		}
	}
	
	@Override
	public SResultSet performQueryNoThumbs(ClientID clientID, QueryDefinition query, long cutoff) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformQueryNT "+(query==null ? "null" : query.toDebugString())+" cutoff="+cutoff);
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			logRequest(context, "-> Query took "+(System.currentTimeMillis()-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "PerformQueryNT failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "PerformQueryNT failed", er);
			throw er;
		}
	}

	@Override
	public byte[] performQueryNTZ(ClientID clientID, QueryDefinition query, long cutoff) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformQueryNTZ "+(query==null ? "null" : query.toDebugString())+" cutoff="+cutoff);
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			long t1 = System.currentTimeMillis();
			logRequest(context, "-> Query took "+(t1-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			
			byte[] zobj = ObjectZipper.zip(results);
			logRequest(context, "-> Compressed to "+(zobj.length/1024)+"K in "+((System.currentTimeMillis()-t1)/1000.0)+"s, "+(inUse/1024)+"k in use");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "PerformQueryNTZ failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "PerformQueryNTZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "PerformQueryNTZ failed", er);
			throw er;
		}
	}
	
	@Override
	public byte[] performQueryNTP(ClientID clientID, QueryDefinition query, long cutoff) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformQueryNTP "+QueryManager.toXMLDump(query)+" cutoff="+cutoff);
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			long t1 = System.currentTimeMillis();
			logRequest(context, "-> Query took "+(t1-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			
			byte[] zobj = ObjectZipper.pack(results);

			System.gc();
			logRequest(context, "-> Packed to "+(zobj.length/1024)+"K in "+((System.currentTimeMillis()-t1)/1000.0)+"s");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "PerformQueryNTP failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "performQueryNTP failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "performQueryNTP failed", er);
			throw er;
		}
	}
	
	@Override
	public SThumbnail[] getThumbnails(ClientID clientID, int[] thumbnailIDs)  {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "GetThumbnails "+thumbnailIDs.length);		

			long t0 = System.currentTimeMillis();
			SThumbnail[] results = ClipData.getThumbnails(context, thumbnailIDs);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			logRequest(context, "-> Got "+results.length+" thumbs in "+(System.currentTimeMillis()-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "GetThumbnails failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "GetThumbnails failed", er);
			throw er;
		}
	}
	
	@Override
	public byte[] getThumbnailsZ(ClientID clientID, int[] thumbnailIDs) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "GetThumbnailsZ "+thumbnailIDs.length);		

			long t0 = System.currentTimeMillis();
			SThumbnail[] results = ClipData.getThumbnails(context, thumbnailIDs);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			long t1 = System.currentTimeMillis();
			logRequest(context, "-> Got "+results.length+" thumbs in "+(t1-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			
			byte[] zobj = ObjectZipper.zip(results);
			logRequest(context, "-> Compressed to "+(zobj.length/1024)+"K in "+((System.currentTimeMillis()-t1)/1000.0)+"s, "+(inUse/1024)+"k in use");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "GetThumbnailsZ failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "GetThumbnailsZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "GetThumbnailsZ failed", er);
			throw er;
		}
	}
	
	@Override
	public SCatalog[] findCatalogs(ClientID clientID, QueryDefinition query) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "FindCatalogs "+(query==null ? "null" : query.toDebugString()));
			List<SCatalog> v = CatalogData.findCatalogs(context, query);
			SCatalog[] results = new SCatalog[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" catalogs");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Find catalogs failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Find catalogs failed", er);
			throw er;
		}
	}

	@Override
	public String deleteCatalog(ClientID clientID, int catalogID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "DeleteCatalog "+catalogID);
			String msg = CatalogData.deleteCatalog(context, catalogID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			logRequest(context, msg);
			return msg;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Delete catalog failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Delete catalog failed", er);
			throw er;
		}
	}

	@Override
	public SFailedChanges publishChanges(ClientID clientID, SCatalog catalog, SClip[] changedClips, int[] deletedClips, SSourceMedia[] changedMedias, SThumbnail[] newThumbnails, SClipUsage[] clipUsages) {
		SChangeSet changeSet = new SChangeSet();
		changeSet.catalog = catalog;
		changeSet.changedClips = changedClips;
		changeSet.deletedClips = deletedClips;
		changeSet.changedMedias = changedMedias;
		changeSet.newThumbnails = newThumbnails;
		changeSet.clipUsages = clipUsages;
		return publishChanges(clientID, changeSet);
	}
	
	@Override
	public SFailedChanges publishChanges(ClientID clientID, SChangeSet changeSet) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			long t0 = System.currentTimeMillis();
			logRequest(context, "PublishChanges");
			SFailedChanges result = CatalogData.publishChanges(context, changeSet, context.getCurrentGroupID());
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			logRequest(context, "-> PublishChanges took "+((CatDVServer.lastUpdateTime-t0)/1000.0)+"s, "+(inUse/1024)+"k in use");
			
			return result;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Publish changes failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Publish changes failed", er);
			throw er;
		}

	}
	
	@Override
	public STapeInfo[] getTapeInfos(ClientID clientID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "GetTapeInfos");
			List<STapeInfo> v = TapeData.getTapeInfos(context);
			STapeInfo[] results = new STapeInfo[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" tapes");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get tapes failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get tapes failed", er);
			throw er;
		}
	}

	@Override
	public STapeInfo getTapeInfo(ClientID clientID, int id, String tapeName) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "GetTapeInfo "+id+" "+tapeName);
			return TapeData.getTapeInfo(context, id, tapeName);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get tape failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get tape failed", er);
			throw er;
		}
	}

	@Override
	public STapeInfo[] findTapeInfos(ClientID clientID, TapeQuery query) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "FindTapeInfos");
			List<STapeInfo> v = TapeData.findTapeInfos(context, query);
			STapeInfo[] results = new STapeInfo[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" tapes");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Find tapes failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Find tapes failed", er);
			throw er;
		}
	}

	@Override
	public void saveTapeInfo(ClientID clientID, STapeInfo tapeInfo) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "SaveTapeInfo "+tapeInfo.tapeName);
			TapeData.saveTapeInfo(context, tapeInfo, context.getCurrentGroupID());
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Save tape failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save tape failed", er);
			throw er;
		}
	}

	@Override
	public SEvent[] findEvents(ClientID clientID, EventQuery query) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "findEvents");
			List<SEvent> v = EventData.findEvents(context, query);
			SEvent[] results = new SEvent[v.size()];
			for (int i=0; i<results.length; i++) {
				results[i] = v.get(i).copy();
			}
			logRequest(context, "-> "+results.length+" events");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "findEvents failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "findEvents failed", er);
			throw er;
		}
	}

	@Override
	public SCatalog getCatalog(ClientID clientID, int catalogID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			// A catalog ID of -1 only sets up the repository and returns nothing
			if (catalogID==-1) {
				context.getRepository();
				return null;				
			}
	
			// Adds one more to the request count on top of the increment in getRequestContext, so
			// each catalog fetch counts twice.
			totalRequests++;
			logRequest(context, "GetCatalog "+catalogID);		
	
			return CatalogData.getCatalog(context, catalogID, true);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "GetCatalog failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "GetCatalog failed", er);
			throw er;
		}
	}

	@Override
	public void updateCatalog(ClientID clientID, SCatalog catalog) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "updateCatalog "+catalog);
			CatalogData.updateCatalog(context, catalog, context.getCurrentGroupID());
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Update catalog failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Update catalog failed", er);
			throw er;
		}
	}
	
	@Override
	public String saveTapeInfos(ClientID clientID, STapeInfo[] tapeInfos) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "SaveTapeInfos "+(tapeInfos==null ? "null" : tapeInfos.length+" tapes"));
			String msg = TapeData.saveTapeInfos(context, tapeInfos, context.getCurrentGroupID());
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			logRequest(context, " -> "+msg);
			return msg; 
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Save tapes failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save tapes failed", er);
			throw er;
		}
	}

	@Override
	public void deleteTapeInfo(ClientID clientID, String tapeName, boolean force) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "DeleteTapeInfo "+tapeName+" "+force);
			TapeData.deleteTapeInfo(context, tapeName, context.getCurrentGroupID(), force);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Delete tape failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Delete tape failed", er);
			throw er;
		}
	}
	
	@Override
	public String renameTapeInfo(ClientID clientID, String oldName, String newName) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "RenameTapeInfo "+oldName+" to "+newName);
			String msg = TapeData.renameTapeInfo(context, oldName, newName, context.getCurrentGroupID());
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			logRequest(context, "-> "+msg);
			return msg;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Rename tape failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Rename tape failed", er);
			throw er;
		}
	}
	
	@Override
	public String getProperty(String key) {
		
		if (key == null) throw new NullPointerException("key is null");
		
		String serverValue = getServerProperty(key);
		// Identity comparison against the marker; a server value that is null, as licenseServer
		// can return, is not the marker, so the system property can still supply that key.
		if (serverValue == UNKNOWN_PROPERTY) return null;
		
		// System properties may override the server's own values
		String val = System.getProperty(key);
		if (val != null) return val;
		
		return serverValue;
	}
	
	private String getServerProperty(String key) {
		// Server support flags
		if (key.equals("isRegistered")) {
			return RegistrationSupport.hasValidRegistration() ? "true" : "false";
		}
		if (key.equals("isEnterprise")) {
			return ServerSettings.isEnterpriseServer() ? "true" : "false";
		}
		if (key.equals("regLicense")) {
			return connectionManager.getLicenseSummary();
		}
		if (key.equals("regExpires")) {
			// A missing expiry date is reported as the word "never", not as null.
			return RegistrationSupport.getExpiryDate()!=null ? RegistrationSupport.getExpiryDate().toString() : "never";
		}
		if (key.equals("supportsFindTape")) {
			return "true";
		}
		if (key.equals("supportsSharedFolders")) {
			return "true";
		}
		if (key.equals("supportsPublishChangeSet")) {
			return "true";
		}
		if (key.equals("supportsLastUpdateTime")) {
			return "true";
		}
		if (key.equals("supportsGetThumbnails")) {
			return "true";
		}
		if (key.equals("supportsCompression")) {
			return "true";
		}
		if (key.equals("supportsPacking")) {
			return "true";
		}
		if (key.equals("supportsPollServer")) {
			return "true";
		}
		if (key.equals("acceptsCompressedZip")) {
			return "true";
		}
		if (key.equals("supportsEventsField")) {
			return "true";
		}
		if (key.equals("supportsMultiQuery")) {
			return "true";
		}
		if (key.equals("supportsUserDateQueries")) {
			return "true";
		}
		if (key.equals("supportsFieldDefinitionAPI")) {
			return "true";
		}
		if (key.equals("supportsMediaStoreAPI")) {
			return "true";
		}
		if (key.equals("supportsSearchMembers")) {
			return "true";
		}
		if (key.equals("supportsRoles")) {
			// Mirrors the same CatDVServer.useRoles flag that gates the role and old-style
			// permission methods above.
			return CatDVServer.useRoles ? "true" : "false";
		}
		if (key.equals("supportsEvents")) {
			return "true";
		}
		if (key.equals("supportsReplaceThumbnails")) {
			return "true";
		}
		if (key.equals("supportsDeleteThumbnails")) {
			return "true";
		}
		if (key.equals("supportsGetColumnValues")) {
			return "true";
		}
		if (key.equals("supportsGetCatalogsZ")) {
			return "true";
		}
		if (key.equals("supportsGlobalMetadata")) {
			return "true";
		}	
		if (key.equals("supportsAnySimpleField")) {
			return "true";
		}
		if (key.equals("supportsFieldSetName")) {
			return "true";
		}
		if (key.equals("version")) {
			// Build version string, the same one getStatus prints.
			return BuildVersion.getVersion();
		}
		if (key.equals("startupError")) {
			return getStartupError();
		}
		if (key.equals("warningMessage")) {
			return getWarningMessage();
		}
        if (key.equals("encryptedPassword")) {
            return "true";
        }
        if (key.equals("licenseServer")) {
        	// Returns null instead of "false" when client.regcode is unset, so getProperty then
        	// falls back to a system property named licenseServer.
        	return System.getProperty("client.regcode")!=null ? "true" : null;
        }
        if (key.equals("supportsServerPlugins")) {
        	return "true";
        }
        if (key.equals("supportsCommandArgumentForms")) {
        	return "true";
        }
        if (key.equals("supportsGetFieldDefinition")) {
        	return "true";
        }
        if (key.equals("supportsGetPicklists")) {
        	return "true";
        }
        if (key.equals("pluginSummary")) {
        	// Uses the framework's shared instance rather than the getPluginFramework hook that
        	// the command methods use.
        	return PluginFramework.getSharedInstance().getPluginSummary();
        }
        if (key.equals("usesUnifiedFieldSet")) {
        	return "true";
        }

		// Reached only when no branch matched; getProperty then returns null to the caller.
		return UNKNOWN_PROPERTY;
	}
	
	@Override
	public int saveSettings(ClientID clientID, SSettings settings) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "saveSettings "+settings);
			int id = LegacySettingsManager.saveSettings(context, settings);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Save settings failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Save settings failed", er);
			throw er;
		}
	}

	@Override
	public SSettings[] getSettings(ClientID clientID, short type, String key, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getSettings "+type+","+key+","+groupID);
			List<SSettings> list = LegacySettingsManager.getSettings(context, type, key, groupID, true);
			logRequest(context, "-> "+list.size()+" entries");
			return list.toArray(new SSettings[list.size()]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get settings failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get settings failed", er);
			throw er;
		}
	}

	@Override
	public byte[] getSettingsZ(ClientID clientID, short type, String key, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getSettingsZ "+type+","+key+","+groupID);
			List<SSettings> list = LegacySettingsManager.getSettings(context, type, key, groupID, true);
			logRequest(context, "-> "+list.size()+" entries");
			SSettings[] result = list.toArray(new SSettings[list.size()]);
			
			byte[] zobj = ObjectZipper.zip(result);
			logRequest(context, "-> Compressed to "+(zobj.length/1024)+"K");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getSettingsZ failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "getSettingsZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getSettingsZ failed", er);
			throw er;
		}
	}

	@Override
	public SSettings getSettings(ClientID clientID, int id) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getSettings "+id);
			return LegacySettingsManager.getSettings(context, id);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get settings failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get settings failed", er);
			throw er;
		}
	}

	@Override
	public void deleteSettings(ClientID clientID, int id) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "deleteSettings "+id);
			LegacySettingsManager.deleteSettings(context, id);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Delete settings failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Delete settings failed", er);
			throw er;
		}
	}

	@Override
	public String[] getDistinctValues(ClientID clientID, int attrID, int catalogID, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getDistinctValues "+attrID+","+catalogID+","+groupID);
			return ClipData.getDistinctValues(context, attrID, catalogID, groupID);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get distinct values failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get distinct values failed", er);
			throw er;
		}
	}

	@Override
	public byte[] getDistinctValuesZ(ClientID clientID, int attrID, int catalogID, int groupID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getDistinctValuesZ "+attrID+","+catalogID+","+groupID);
			String[] results = ClipData.getDistinctValues(context, attrID, catalogID, groupID);
			
			return ObjectZipper.zip(results);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get distinct values failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "getDistinctValuesZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get distinct values failed", er);
			throw er;
		}
	}
	
	@Override
	public Object[] getColumnValues(ClientID clientID, QueryDefinition query, int attrID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getColumnValues "+(query==null ? "null" : query.toDebugString())+" attr="+attrID);
	
			long t0 = System.currentTimeMillis();
			Object[] results = ClipData.getColumnValues(context, query, attrID);
			logRequest(context, "-> getColumnValues took "+(System.currentTimeMillis()-t0)/1000.0+"s, "+results.length+" values");
			return results;
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			logError(clientID, "getColumnValues failed", ex);
			throw ex;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getColumnValues failed", er);		
			throw er;
		}
	}
	
	@Override
	public SResultSet performClipQuery(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformClipQuery count="+clipIDs.length+" thumbs="+fetchThumbnails);
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQueryByClipID(context, clipIDs, fetchThumbnails, true);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			logRequest(context, "-> Query took "+(System.currentTimeMillis()-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			return results;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "PerformClipQuery failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "PerformClipQuery failed", er);
			throw er;
		}
	}
	
	@Override
	public byte[] performClipQueryZ(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
	
			logRequest(context, "PerformClipQueryZ count="+clipIDs.length+" thumbs="+fetchThumbnails);
			
			long t0 = System.currentTimeMillis();
			SResultSet results = ClipData.performQueryByClipID(context, clipIDs, fetchThumbnails, true);
			long inUse = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			long t1 = System.currentTimeMillis();
			logRequest(context, "-> Query took "+(t1-t0)/1000.0+"s, "+(inUse/1024)+"k in use");
			
			byte[] zobj = ObjectZipper.zip(results);
			logRequest(context, "-> Compressed to "+(zobj.length/1024)+"K in "+((System.currentTimeMillis()-t1)/1000.0)+"s, "+(inUse/1024)+"k in use");		

			return zobj;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "PerformClipQueryZ failed", e);
			throw e;
		} catch (IOException ioe)  {
			ioe.printStackTrace();
			logError(clientID, "PerformClipQueryZ failed", ioe);
			throw new Error(ioe);
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "PerformClipQueryZ failed", er);
			throw er;
		}
	}
	
	@Override
	public SFolder[] getFolders(ClientID clientID, int catalogID, int groupID, int userID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getFolders "+catalogID+","+groupID+","+userID);
			SClipList[] clipLists = ClipListData.getClipLists(context, catalogID, groupID, userID);
			SFolder[] sFolders = new SFolder[clipLists.length];
			for (int i=0; i<clipLists.length; i++) {
				sFolders[i] = clipLists[i].toSFolder();
			}
			return sFolders;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getFolders failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getFolders failed", er);
			throw er;
		}
	}

	@Override
	public SFolder getFolder(ClientID clientID, int folderID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getFolder "+folderID);
			SClipList sClipList = ClipListData.getClipList(context, folderID);
			return sClipList!=null ? sClipList.toSFolder() : null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getFolder failed", er);
			throw er;
		}
	}

	@Override
	public int saveFolder(ClientID clientID, SFolder folder) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "saveFolder "+folder);
			int id = ClipListData.saveClipList(context, new SClipList(folder));
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "saveFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "saveFolder failed", er);
			throw er;
		}
	}

	@Override
	public void deleteFolder(ClientID clientID, int folderID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "deleteFolder "+folderID);
			ClipListData.deleteClipList(context, folderID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "deleteFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteFolder failed", er);
			throw er;
		}
	}
	
	@Override
	public SSmartFolder[] getSmartFolders(ClientID clientID, int groupID, int userID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getSmartFolders "+groupID+"+"+userID);
			boolean accessibleOnly = userID!=-1;
			return QueryData.getSmartFolders(context, accessibleOnly);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getSmartFolders failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getSmartFolders failed", er);
			throw er;
		}
	}

	@Override
	public SSmartFolder getSmartFolder(ClientID clientID, int folderID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "getSmartFolder "+folderID);
			return QueryData.getSmartFolder(context, folderID, true);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "getSmartFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "getSmartFolder failed", er);
			throw er;
		}
	}

	@Override
	public int saveSmartFolder(ClientID clientID, SSmartFolder folder) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "saveSmartFolder "+folder);
			int id = QueryData.saveSmartFolder(context, folder);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
			return id;
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "saveSmartFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "saveSmartFolder failed", er);
			throw er;
		}
	}

	@Override
	public void deleteSmartFolder(ClientID clientID, int folderID) {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			
			logRequest(context, "deleteSmartFolder "+folderID);
			QueryData.deleteSmartFolder(context, folderID);
			CatDVServer.lastUpdateTime = System.currentTimeMillis();
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "deleteSmartFolder failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "deleteSmartFolder failed", er);
			throw er;
		}
	}

	@Override
	public ServerCommand[] getServerCommands(ClientID clientID) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			return getPluginFramework().getCommands(context, context.getClientConnection(), 511);
		} catch (RuntimeException e) {
			e.printStackTrace();
			logError(clientID, "Get tapes failed", e);
			throw e;
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "Get tapes failed", er);
			throw er;
		}
	}

	@Override
	public ServerCommand.ArgumentForm getCommandArgumentForm(ClientID clientID, int commandID, String commandName) {
	    try {
	        RmiRequestContext context = getRequestContext(clientID);
	        System.out.println(">getCommandArgumentForm "+commandID);
	        ServerCommand.ArgumentForm argumentForm = getPluginFramework().getArgumentForm(context, context.getClientConnection(), commandID, commandName);
            System.out.println("<getCommandArgumentForm ");
	        return argumentForm;
	    } catch (Throwable e) {
	         e.printStackTrace();
	         logError(clientID, "performCommand failed", e);
	         throw new RuntimeException(e.toString());
	    }
	}
	
    @Override
    public ServerCommand.ArgumentForm processCommandEvent(ClientID clientID, int commandID, String commandName, CommandParams params) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            System.out.println(">processCommandEvent "+commandID);
            ServerCommand.ArgumentForm argumentForm = getPluginFramework().processEvent(context, context.getClientConnection(), commandID, commandName, params);
            System.out.println("<processCommandEvent ");
            return argumentForm;
        } catch (Throwable e) {
             e.printStackTrace();
             logError(clientID, "processEvent failed", e);
             throw new RuntimeException(e.toString());
        }
    }

	@Override
	public CommandResults performCommand(ClientID clientID, ServerCommand command, CommandParams params) throws RemoteException {
	    try {
            RmiRequestContext context = getRequestContext(clientID);
            System.out.println(">performCommand "+command);
            context.getRepository();
            ClientConnection connection = context.getClientConnection();
		    CommandResults results = getPluginFramework().perform(context, connection, command, params);
		    System.out.println("<performCommand "+(results==null ? "null" : "mode="+results.resultMode+" "+results.message));
		    return results;
		} catch (Throwable e) {
		     e.printStackTrace();
		     logError(clientID, "performCommand failed", e);
		     throw new RuntimeException(e.toString());
		} 
	}
	
    @Override
    public SFieldGroup[] getFieldGroups(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SFieldGroup> fieldGroups = FieldData.getFieldGroups(context);
            return fieldGroups.toArray(new SFieldGroup[fieldGroups.size()]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getFieldGroups failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getFieldGroups failed", er);
            throw er;
        }
    }
    
    @Override
    public int saveFieldGroup(ClientID clientID, SFieldGroup fieldGroup) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveFieldGroup "+fieldGroup);
            int id = FieldData.saveFieldGroup(context, fieldGroup);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "saveFieldGroup failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "saveFieldGroup failed", er);
            throw er;
        }
    }
    
    @Override
    public void deleteFieldGroup(ClientID clientID, int fieldGroupID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteFieldGroup "+fieldGroupID);
            FieldData.deleteFieldGroup(context, fieldGroupID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "deleteFieldGroup failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "deleteFieldGroup failed", er);
            throw er;
        }
    }
    
    @Override
    public SFieldDefinition[] getFieldDefinitions(ClientID clientID, int fieldGroupID, int[] memberOfClassIDs, String filter, boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SFieldDefinition> fieldDefinitions = FieldData.queryFieldDefinitions(context, fieldGroupID>0 ? Integer.valueOf(fieldGroupID) : null, filter, memberOfClassIDs,
                    includeFieldGroup, includePicklists, includePicklistValues);
            return fieldDefinitions.toArray(new SFieldDefinition[fieldDefinitions.size()]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getFieldDefinitions failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getFieldDefinitions failed", er);
            throw er;
        }
    }
    
    @Override
    public SFieldDefinition getFieldDefinition(ClientID clientID, int fieldDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            return FieldData.getFieldDefinition(context, fieldDefinitionID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getFieldDefinition failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getFieldDefinition failed", er);
            throw er;
        }
    }
    
    @Override
    public int saveFieldDefinition(ClientID clientID, SFieldDefinition fieldDefinition) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveFieldDefinition "+fieldDefinition);
            int id = FieldData.saveFieldDefinition(context, fieldDefinition);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getFieldDefinitions failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getFieldDefinitions failed", er);
            throw er;
        }
    }
    
    @Override
    public void deleteFieldDefinition(ClientID clientID, int fieldDefinitionID, boolean forceDeleteIfInUse) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteFieldDefinition "+fieldDefinitionID);
            int result = FieldData.deleteFieldDefinition(context, fieldDefinitionID, forceDeleteIfInUse);
            if (result==-1) throw new RuntimeException("In use");
            if (result==0) throw new RuntimeException("Not Found");
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "deleteFieldDefinition failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "deleteFieldDefinition failed", er);
            throw er;
        }
    }

    @Override
    public SPicklist getPicklist(ClientID clientID, int fieldDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            return FieldData.getPicklist(context, fieldDefinitionID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getPicklist failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getPicklist failed", er);
            throw er;
        }
    }
    
    @Override
    public SPicklist getPicklist(ClientID clientID, String attributeID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            return FieldData.getPicklist(context, attributeID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getPicklist failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getPicklist failed", er);
            throw er;
        }
    }
    
    @Override
    public SPicklist[] getPicklists(ClientID clientID, boolean includeValues) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SPicklist> picklists = FieldData.getPicklists(context, includeValues);
            return picklists.toArray(new SPicklist[picklists.size()]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getPicklists failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getPicklists failed", er);
            throw er;
        }
    }
    
    @Override
    public int savePicklist(ClientID clientID, SPicklist picklist) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "savePicklist "+picklist);
            int id = FieldData.savePicklist(context, picklist);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "savePicklist failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "savePicklist failed", er);
            throw er;
        }
    }

    @Override
    public SMediaStore[] getMediaStores(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SMediaStore> mediaStores = MediaStoreData.getMediaStores(context);
            return mediaStores.toArray(new SMediaStore[mediaStores.size()]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getMediaStores failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getMediaStores failed", er);
            throw er;
        }
    }
    
    @Override
    public int saveMediaStore(ClientID clientID, SMediaStore mediaStore) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveMediaStore "+mediaStore);
            int id = MediaStoreData.saveMediaStore(context, mediaStore);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "saveMediaStore failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "saveMediaStore failed", er);
            throw er;
        }
    }
    
    @Override
    public void deleteMediaStore(ClientID clientID, int mediaStoreID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteMediaStore "+mediaStoreID);
            MediaStoreData.deleteMediaStore(context, mediaStoreID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "deleteMediaStore failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "deleteMediaStore failed", er);
            throw er;
        }
    }

    @Override
    public SViewSet[] getViewSets(ClientID clientID, int viewSetDefType, boolean includeViews) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SViewSet> viewSets = ViewData.getViewSets(context, viewSetDefType, includeViews);
            return viewSets.toArray(new SViewSet[viewSets.size()]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getViewSets failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getViewSets failed", er);
            throw er;
        }
    }
    
    @Override
    public int saveViewSet(ClientID clientID, SViewSet viewSet) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveViewSet "+viewSet);
            int id = ViewData.saveViewSet(context, viewSet);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "saveViewSet failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "saveViewSet failed", er);
            throw er;
        }
    }

    @Override
    public void deleteViewSet(ClientID clientID, int viewSetID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteViewSet "+viewSetID);
            ViewData.deleteViewSet(context, viewSetID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "deleteViewSet failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "deleteViewSet failed", er);
            throw er;
        }
    }
    
    @Override
    public SViewDefinition getViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            return ViewData.getViewDefinition(context, viewDefinitionID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "getViewDefinitions failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "getViewDefinitions failed", er);
            throw er;
        }
    }

    @Override
    public int saveViewDefinition(ClientID clientID, SViewDefinition viewDefinition) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveViewDefinition "+viewDefinition);
            boolean isUpdate = viewDefinition.ID>0;
            int viewDefinitionID = ViewData.saveViewDefinition(context, viewDefinition);
            if (viewDefinition.fields!=null) {
            	ViewData.saveViewFields(context, viewDefinitionID, viewDefinition.fields.toArray(new SViewField[viewDefinition.fields.size()]), isUpdate);
            }
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return viewDefinitionID;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "saveViewDefinition failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "saveViewDefinition failed", er);
            throw er;
        }
    }
    
    @Override
    public void deleteViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteViewDefinition "+viewDefinitionID);
            ViewData.deleteViewDefinition(context, viewDefinitionID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (RuntimeException e) {
            e.printStackTrace();
            logError(clientID, "deleteViewDefinition failed", e);
            throw e;
        } catch (Error er) {
            er.printStackTrace();
            logError(clientID, "deleteViewDefinition failed", er);
            throw er;
        }
    }

	@Override
	public String callRESTAPI(ClientID clientID, String requestMethod, String queryString, String postData) throws RemoteException {
		try {
			RmiRequestContext context = getRequestContext(clientID);
			logRequest(context, "callRESTAPI ["+requestMethod+"] '"+queryString+"'");
			return CatDVRestService.callInProcess(context, requestMethod, queryString, postData);
		} catch (Exception e) {
			e.printStackTrace();
			logError(clientID, "callRESTAPI failed", e);
			throw new RuntimeException(e.getMessage());
		} catch (Error er) {
			er.printStackTrace();
			logError(clientID, "callRESTAPI failed", er);
			throw er;
		}
	}

	// Reduces the throwable to its message, so no stack trace goes into the audit log; a null
	// throwable gives null details.
	private void logError(ClientID clientID, String msg, Throwable ex) {
		logError(clientID, msg, ex==null ? null : ex.getMessage());
	}

	// Every error logged by this class goes through here with the fixed type 2.
	private void logError(ClientID clientID, String msg, String details) {
		_logError(clientID, msg, details, 2);
	}

	// Builds a fresh context for the client's connection to write the audit entry, falling back to
	// the server context when that fails, as it does for a null ID. Whichever context was obtained
	// is disposed afterwards. If the audit write returns false or throws, the message goes to
	// standard error instead: "Failed to logon" with details "Bad user" prints "Failed to logon
	// (Bad user)".
	private void _logError(ClientID clientID, String msg, String details, int type) {
		boolean logged = false;
		DataContext context = null;
		
		try {
			try {
				context = new RmiRequestContext(getConnection(clientID), getDatabaseURL(), false, ServerSettings.getServerEdition());
			} catch (Exception ex) {
				context = getServerContext();
			}
			logged = AuditLog.log(context, type, msg, details);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (context!=null) {
				// Dispose of the context
				context.dispose();
			}
		}

		if (!logged) {
			System.err.println(msg+(details==null ? "" : " ("+details+")"));
		}
	}

	// updateMemoryStats returns bytes in use, printed in KB, so 5,242,880 bytes prints as [5120K].
	// Requests before logon, when the user ID is -1, are labelled "<Not Logged In>" in place of
	// the client hostname.
	private void logRequest(RmiRequestContext context, String msg) {
		long inUse = CatDVServer.updateMemoryStats();
		System.out.println((context.getCurrentUserID()==-1 ? "<Not Logged In>" : context.getClientHostname())+": "+msg+" ["+(inUse/1024)+"K]");
	}
	
	protected abstract boolean isStartingUp();
	// Checked by getRequestContext and disconnect, so once it returns true all context-based calls
	// fail and disconnects are skipped.
	protected abstract boolean isShutdownPending();
	// Called by shutdownServer after the caller's context has been resolved.
	protected abstract void shutdown(ClientID clientID);
	// Printed by getStatus as the "Up since" line.
	protected abstract Timestamp getServerStartedTime();
	// Returned for the warningMessage property.
	protected abstract String getWarningMessage();
	// Returned for the startupError property.
	protected abstract String getStartupError();
	// Used by _logError when it builds the context for an audit entry.
	protected abstract String getDatabaseURL();
	// Supplies the context for calls made with a null ID and for error logging when no client
	// context can be built.
	protected abstract ServerDataContext getServerContext();
	// Source of the plugin framework for the command listing, argument form, event and perform
	// methods.
	protected abstract PluginFramework getPluginFramework();

}
