/*
 * Keeps the list of live client connections and enforces client-licence, server-licence, memory
 * and expiry limits when a client connects. connect checks server state, records the RMI host,
 * allocates a licence from system properties if the client sent none, and picks a random
 * connection ID. It then drops connections that are idle or replaced by a reconnection, builds a
 * ClientConnection with its RmiRequestContext, validates licence counts and only then adds it to
 * the list. A second list, recentConnections, keeps one entry per host and is what allocateLicense
 * counts when handing out server-held licence codes.
 */
package telvabex.catdv.server.rmiapi;

import java.rmi.server.ServerNotActiveException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.SConnection;
import telvabex.util.Encryption;
import telvabex.util.Log;
import telvabex.util.Timestamp;

public class ConnectionManager
{
	/**
	 * Read once from the catdv.debug system property when the class loads.
	 */
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug");

	/**
	 * Gives each connection a random starting ID; collisions with live IDs are resolved in
	 * closeIdleConnections.
	 */
	private static final SecureRandom connectionIdGenerator = new SecureRandom();

	// All the current connections
	private List<ClientConnection> connections = new ArrayList<ClientConnection>();

	// Any recent connections from which might be disconnected, included here so that you don't get Too many sessions errors whenever a client disconnects without telling us
	private List<ClientConnection> recentConnections = new ArrayList<ClientConnection>();

	
	public List<ClientConnection> getConnections() {
		return connections;
	}
	
	public int numCurrentConnections() {
		return connections.size();
	}
	
	/**
	 * Throws with a user-facing message if the new connection would exceed its client licence or
	 * the server licence, after trying to free one idle slot for each. On success it also records
	 * the connection in recentConnections.
	 */
	public void validateClientConnection(ClientConnection newConn)
	{
		if (newConn.regCode == null || newConn.regCode.length()==0) throw new RuntimeException("You need a registered copy of the CatDV Pro client");
		if (DEBUG) Log.debug("Validate " + newConn + ", regcode " + newConn.regCode);
		
		// The registration code is parsed as a client licence; an invalid one aborts with the
		// licence's own error message.
		RegistrationSupport.LicenceCode clientLicence = new RegistrationSupport.LicenceCode(newConn.regCode, null, false);
		if (!clientLicence.isValid()) throw new RuntimeException(clientLicence.getErrorMessage());
		
		newConn.isWorker = clientLicence.isWorkerLicence();
		// This user is connected in command line mode. Let them connect as if they are always a worker so we don't disconnect anyone else.
		newConn.ignoreClient = newConn.isWorker && (newConn.details.user.startsWith("Command Line")||newConn.details.user.equals("Worker Helper 1"));
		
		// Check we don't already have the number of client licences
		ArrayList<ClientConnection> thisLicenseConnections = new ArrayList<ClientConnection>();
		// Collects live connections that share this registration code and count against it, so
		// ignored worker connections never use up a client licence.
		for (int i = 0; i < connections.size(); i++)
		{
			ClientConnection c = connections.get(i);
			if (newConn.regCode.equals(c.regCode) && !c.ignoreClient) thisLicenseConnections.add(c);
		}
		int numClientLicenses = clientLicence.numLicences();
        // For example, a licence for 3 with 3 counted connections gives 3 >= 3 and is exceeded,
        // unless the new connection is itself ignored.
        boolean exceededClientLicense = !newConn.ignoreClient && thisLicenseConnections.size() >= numClientLicenses;
		if (exceededClientLicense)
		{
			// Look for any idle connections for us to kill
			for (int i = 0; i < thisLicenseConnections.size(); i++)
			{
				ClientConnection connection = thisLicenseConnections.get(i);

				// Integer minutes, so 3,659 idle seconds is 60 minutes and does not pass the ">
				// 60" test on the same host.
				int idleMinutes = connection.getIdleTime() / 60;
				// A same-host connection idle over an hour, or any connection idle over 600
				// minutes (10 hours), is dropped. Only the first match is removed, which frees
				// exactly one slot.
				if (
					(connection.details.sameHost(newConn.details) && idleMinutes > 60) ||		// Kick out idle connections on the same host quickly
					 idleMinutes > 600															// Kick out idle connections on other hosts less quickly
				)
				{
					System.out.println("You have reached your client license maximum so the following idle connection is being terminated:\n  " + connection);
					connections.remove(connection);
					thisLicenseConnections.remove(connection);
					exceededClientLicense = false;
					break;
				}
			}
		}
		
		// Check server licences (network connected clients)
		int numConnections = 0;
		// Only non-worker connections use server licences, and a worker newcomer never exceeds
		// them.
		for (int i = 0; i < connections.size(); i++) if (!connections.get(i).isWorker) numConnections++;
		int numServerLicences = RegistrationSupport.numServerLicences();
        boolean exceededServerLicense = !newConn.isWorker && numConnections >= numServerLicences;
		if (exceededServerLicense)
		{
			// Look for any idle connections for us to kill
			for (int i = 0; i < thisLicenseConnections.size(); i++)
			{
				// Candidates here come only from connections sharing the new connection's licence
				// code, and must be idle over 600 minutes.
				ClientConnection connection = thisLicenseConnections.get(i);

				int idleMinutes = connection.getIdleTime() / 60;
				if (idleMinutes > 600)
				{
					System.out.println("You have reached your server license maximum so the following idle connection is being terminated:\n  " + connection);
					connections.remove(connection);
					numConnections--;
					exceededServerLicense = false;
					break;
				}
			}
		}

		// When both limits are hit, the server-licence message is the one thrown.
		if (exceededClientLicense || exceededServerLicense)
		{
			System.out.println("The following users are connected:");
			for (int i = 0; i < connections.size(); i++) System.out.println("  " + connections.get(i));
			
			if (exceededServerLicense) throw new RuntimeException("Too many networked users, server license allows max " + numServerLicences);
			else throw new RuntimeException("Too many users sharing same client license, licence allows max " + numClientLicenses);
		}
		
		// Else we are clear
			
		// Remember as recent connection
		for (int i = 0; i < recentConnections.size(); i++)
		{
			// Drops any earlier entry from the same host so each host appears once. The index
			// steps back after a removal so the element shifted into slot i is not skipped.
			ClientConnection conn = recentConnections.get(i);
			if (conn.details.sameHost(newConn.details))
			{
				recentConnections.remove(i);
				i--;
			}
		}
        recentConnections.add(newConn);
	}
	
	/**
	 * Hands the server's own client licence (system properties client.regcode and client.reguser)
	 * to a client that sent none, and returns null when none is configured. Usage is counted from
	 * recentConnections, pruning the requester's own host and entries idle for four hours (14,400
	 * s) or more. With 2 licences and 2 other hosts using the code, it throws.
	 */
	public String allocateLicense(SConnection clientDetails)
	{
		String clientRegCode = System.getProperty("client.regcode");
		String clientRegUser = System.getProperty("client.reguser", ""); 
		if (clientRegCode == null || clientRegCode.length()==0) return null;
		
		RegistrationSupport.ClientLicence clientLicence = new RegistrationSupport.ClientLicence(clientRegCode, clientRegUser);
		if (!clientLicence.isValid()) throw new RuntimeException("License server is not configured correctly. " + clientLicence.getErrorMessage());
		System.out.println("Client is requesting license code from server: " + clientDetails);
		
		int numInUse = 0;
		for (int i = 0; i < recentConnections.size(); i++)
		{
			ClientConnection conn = recentConnections.get(i);
			int FOURHOURS = 4 * 60 * 60;
			if (conn.details.sameHost(clientDetails) || conn.getIdleTime() >= FOURHOURS)
			{
				recentConnections.remove(i);
				i--;
			}
			else
			{
				// Codes are compared ignoring case, so upper- and lower-case forms of one code
				// count as the same licence.
				if (conn.regCode.equalsIgnoreCase(clientRegCode)) numInUse++;
			}
		}
		
		int numAvailable = clientLicence.numLicences();
		System.out.println(numInUse + " of " + numAvailable + " licenses in use");
		if (numInUse >= numAvailable)
		{
			for (int i = 0; i < recentConnections.size(); i++)
			{
				ClientConnection conn = recentConnections.get(i);
				System.out.println(i + ": " + conn);
			}
			throw new RuntimeException("License server licenses are all used up");
		}
		return clientRegCode;
	}
	
	public ClientID connect(RmiService server, String regCode, SConnection clientDetails, Encryption.RSAKeyPair rsaKeyPair)
	{
		// If shutting down or failure to start, don't allow them to connect
		if (server.getStartupError() != null ||
			!RegistrationSupport.hasValidRegistration() || 
			server.isStartingUp() || server.isShutdownPending())
		{
			// Reports the first reason that applies, checked in this order: startup error, not
			// registered, still starting up, shutting down.
			String msg = server.getStartupError();
			if (msg == null && !RegistrationSupport.hasValidRegistration()) msg = "not registered";
			if (msg == null && server.isStartingUp()) msg = "still starting up";
			if (msg == null && server.isShutdownPending()) msg = "shutting down";
			System.out.println("Ignoring connection from " + clientDetails + ": " + msg);
			throw new IllegalStateException("Server is down: " + msg);
		}
		
		if (clientDetails == null || clientDetails.user == null) throw new NullPointerException("null client details");
		
		// Record the RMI hostname as actualHost (the clientDetails.claimedHost is what the client claims to be)...
		clientDetails.actualHost = null;
		try
		{
			// Outside a remote call, RMI throws ServerNotActiveException; the host then falls back
			// to "??" below.
			clientDetails.actualHost = RmiService.getClientHost();
		}
		catch (ServerNotActiveException e)
		{
			e.printStackTrace();
		}
		if (clientDetails.actualHost == null) clientDetails.actualHost = "??";
		// A client that gives no host name is taken to be at its RMI address.
		if (clientDetails.claimedHost == null) clientDetails.claimedHost = clientDetails.actualHost;

		// In this version we allocate a license to be used by the client...
		if (regCode == null || regCode.length() == 0)
		{
			// A client with no code of its own is given the server's licence, or refused if there
			// is none.
			regCode = allocateLicense(clientDetails);
			if (regCode == null) throw new RuntimeException("Client is not licensed");
		}
		
		// Ensure we haven't expired
		if (CatDVServer.expires != null && Timestamp.now().compareTo(CatDVServer.expires) > 0) throw new RuntimeException("This evaluation copy of the server has expired");
		
		// Check we have enough server memory to allow another connection
		System.gc(); // ensure available memory is always accurate
		// After the garbage collection, used is heap in use and available is what can still grow
		// to maxMemory. With max 1024 MB, total 512 MB and free 64 MB, used is 448 MB, over 384
		// MB, but available is 576 MB, so the connection is allowed.
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		long used = total - free;
		long available = max - used;
		if (used > total*3/4 && available < 100*1024*1024) throw new RuntimeException("Server memory is getting low, no more connections allowed");
		
		int connectionID = connectionIdGenerator.nextInt();
		
		if (DEBUG) System.out.println("There are currently " + numCurrentConnections() + " connections:");
		
		// May change the ID to avoid a clash, and may close this client's earlier session, before
		// the new one is validated.
		connectionID = closeIdleConnections(clientDetails, connectionID, regCode);
		
		// created, lastUsed and lastPinged share one instant, so the new connection starts with an
		// idle time of zero.
		ClientConnection c = new ClientConnection();
		c.connectionID = connectionID;
		c.details = clientDetails;
		c.regCode = regCode;
		c.details.created = System.currentTimeMillis();
		c.details.lastUsed = c.details.created;
		c.details.lastPinged = c.details.created;
		c.clientVersion = clientDetails.appVer;
		// The request context is built before validation, so a rejected connection never reaches
		// the list.
		c.context = new RmiRequestContext(c, ServerSettings.getDatabaseUrl(), true, ServerSettings.getServerEdition());
		
		// Check we don't already have the maximum number of licences in use
		validateClientConnection(c);
		
		// OK to connect
		connections.add(c);
		System.out.println("Connection from " + clientDetails + " connectionID=" + connectionID + " at " + Timestamp.now());

		// The returned ClientID carries the public key as a string, along with the user, display
		// hostname, ID and creation time.
		return new ClientID(clientDetails.user, c.getHostname(), connectionID, c.details.created, rsaKeyPair.publicKey.toString());
	}
	
	/**
	 * Linear scan by connection ID; an unknown ID means the session was closed or timed out, so
	 * the client is told to log on again.
	 */
	public ClientConnection getConnection(ClientID clientID)
	{
		for (int i = 0; i < connections.size(); i++)
		{
			ClientConnection connection = connections.get(i);
			if (connection.connectionID == clientID.connectionID) return connection;
		}
		throw new RuntimeException("Stale session - please log on again");
	}
	
	/**
	 * Same lookup as getConnection, but returns null for an unknown ID instead of throwing.
	 */
	public String getClientRegistrationCode(ClientID clientID) {
		for (int i = 0; i < connections.size(); i++) {
			ClientConnection connection = connections.get(i);
			if (connection.connectionID == clientID.connectionID) return connection.regCode;
		}
		return null;
	}
	
	/**
	 * Removes the matching connection through disposeConnection; throws if no live connection has
	 * this ID.
	 */
	public void disconnectClient(ClientID clientID)
	{
		ClientConnection connection = null;
		for (int i = 0; i < connections.size(); i++)
		{
			ClientConnection conn = connections.get(i);
			if (conn.connectionID == clientID.connectionID)
			{
				connection = disposeConnection(i);
				break;
			}
		}
		
		if (connection == null) throw new RuntimeException("Not logged on to server");
		System.out.println("Disconnection from " + connection.details);
	}

	// Call with care!
	public void closeAllConnections() {
		// Each context is disposed, but the entries stay in connections and no plugin session is
		// closed.
		for (int i = 0; i < connections.size(); i++) {
			ClientConnection connection = connections.get(i);
			if (connection.context != null) connection.context.dispose();
			System.out.println("Disconnected " + connection.details);
		}
	}
	
	/**
	 * The last line reads like "Connections: 3+1 of 10": clients plus workers, out of the server
	 * licence count.
	 */
	public String getLicenseSummary() {
        StringBuffer buff = new StringBuffer();

        String desc = RegistrationSupport.getLicenseDescription(false);
        buff.append("License: ").append(desc).append("\n");

        String registeredUser = RegistrationSupport.getRegisteredUser();
        if(registeredUser!=null) {
            buff.append("Licensed To: ").append(registeredUser).append("\n");
        }

        Timestamp expiryDate = RegistrationSupport.getExpiryDate();
        if(expiryDate!=null) {
            buff.append("Trial Expires: ").append(expiryDate.toShortString()).append("\n");
        }

        int numClients = 0;
        int numWorkers = 0;
        for(int i = 0; i < connections.size(); i++) {
            ClientConnection c = connections.get(i);
            if(c.isWorker) numWorkers++;
            else numClients++;
        }
        buff.append("Connections: ").append(numClients).append("+").append(numWorkers).append(" of ").append(RegistrationSupport.numServerLicences());

        buff.append("\n");
        return buff.toString();
    }
	
	/**
	 * Closes the context's database repository, removes the entry and then tells the plugin
	 * framework the session ended; returns the removed connection.
	 */
	private ClientConnection disposeConnection(int connectionIndex) {
		ClientConnection conn = connections.get(connectionIndex);
		if (conn.context != null) conn.context.dispose();
		connections.remove(connectionIndex);
        PluginFramework.closeSession(conn);
		return conn;
	}

	/**
	 * Runs before the new connection is added, so it is never compared with itself. After any
	 * change the scan restarts at index 0, so every entry is checked against the final ID. For
	 * example, if random ID 42 is already live, it becomes 43 and the whole list is rescanned.
	 */
	private int closeIdleConnections(SConnection clientDetails, int connectionID, String regCode) {
        // Drop connections that have timed out or been replaced by a reconnection from the same client
        for (int i = 0; i < connections.size(); i++) {
            ClientConnection connection = connections.get(i);
            if (DEBUG) System.out.println("  " + connection);
            // Anything idle over 86,400 seconds (one day) is disposed.
            if (connection.getIdleTime() > 24 * 60 * 60) {
                // Idle for more than a day, remove connection
                System.out.println("Removing idle connection: " + connection);
                disposeConnection(i);
                // Steps back so the entry shifted into this slot is still checked.
                i--;
            } else if (connection.connectionID == connectionID) {
                // Duplicate ID - try the next one and rescan
                connectionID++;
                i = -1;
            } else {
                // Check to see if a client has reconnected from the same host without first disconnecting themselves
                // Allow command line connections from the same host
                boolean isCommandLine = connection.isWorker && connection.details.user.startsWith("Command Line");
                // A non-command-line connection with the same host, user and licence code as the
                // newcomer is treated as an abandoned session and closed.
                if (clientDetails.sameHostAndUser(connection.details) && connection.regCode.equals(regCode) && !isCommandLine) {
                    System.out.println("A client has reconnected without disconnecting. The old connection has been terminated:\n  " + connection);
                    disposeConnection(i);
                    i = -1;
                }
            }
        }
        return connectionID;
    }
}
