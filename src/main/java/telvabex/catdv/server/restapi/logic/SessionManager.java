/*
 * Tracks which HTTP sessions belong to which licence pool and refuses new ones when a pool's limit
 * or licensing error forbids them. getSession attaches a SessionState to each HTTP session and
 * records it in a shared map keyed by session ID. connectWithCredentials then claims a slot in a
 * ConnectionPool before storing the user's details. disposeConnection undoes both on logout or
 * session expiry. initialise must run first so the web client, web admin and plugin pools exist,
 * and all pool and session state is guarded by the lock on currentSessions.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.ServiceException;
import telvabex.util.Timestamp;

/**
 * Tracks active API user sessions, and checks for user and server side licensing constraints.
 *
 */
public class SessionManager implements HttpSessionListener {

	/**
	 * Name of the HttpSession attribute holding the SessionState; disposeConnection clears it so
	 * the next getSession builds a fresh state.
	 */
	public static final String SESSION_STATE_ATTRIBUTE = "session_state";
	
	// Support different client licensing with different connection pools. 
	private static final String WEB_CLIENT_KEY 				= "WEB-CLIENT";
	private static final String WEB_ADMIN_KEY				= "WEB-ADMIN";
	private static final String PPRO_PLUGIN_KEY 			= "PPRO-PLUGIN-CLIENT-KEY-PLACEHOLDER";
	
	/**
	 * Minutes, read as a string so it can serve as the default for a system property; getSession
	 * multiplies by 60 to get seconds, so "2" gives 120.
	 */
	private static final String ANONYMOUS_SESSION_TIMEOUT 	= "2"; // minutes

	/**
	 * Same form as the anonymous timeout; the default "30" becomes 1800 seconds once credentials
	 * are accepted.
	 */
	private static final String AUTHENTICATED_SESSION_TIMEOUT = "30"; // minutes
	
	/**
	 * Keeps track of the number of concurrent active user sessions.
	 */
	private static class ConnectionPool {
		/**
		 * Used in error messages and as the key of this pool's entry in getSessionInfo, so pools
		 * sharing a name overwrite one another there.
		 */
		public String poolName;
		/**
		 * Licence limit; -1 when the licence lookup failed, and a session is refused once the pool
		 * already holds maxConnections + 1 entries.
		 */
		public int maxConnections;
		/**
		 * When set and maxConnections is zero or below, any new session is refused with this text
		 * instead of the busy error.
		 */
		public String liceningError = null;
		/**
		 * Session IDs holding a slot; the set keeps one session from being counted twice on
		 * repeated logins.
		 */
		public Set<String> activeConnections = new HashSet<String>();
		
		public ConnectionPool(String poolName, int maxConnections, String liceningError) {
			this.poolName = poolName;
			this.maxConnections = maxConnections;
			this.liceningError = liceningError;
		}
	}
	
	/**
	 * Filled by initialise and extended on demand by allocateConnection for other client keys;
	 * read and written only while holding the currentSessions lock.
	 */
	private static Map<String, ConnectionPool> connectionPools = new HashMap<String, ConnectionPool>();
	
	/**
	 * All the active sessions and associated session state.
	 */
	private static HashMap<String, SessionState> currentSessions = new HashMap<String, SessionState>();

	
	/**
	 * Retrieves the current session state object from the servlet context.
	 * If the session state object does not exist then one is created.
	 * 
	 */
	public static SessionState getSession(ServletContext servletContext, HttpServletRequest request) throws Exception {
		SessionState sessionState = null;
	
		// Passing false avoids creating a session just to find out whether one exists.
		HttpSession session = request.getSession(false);
		if (session == null) {
			// Create a new session for an anonymous user with an inactivity timeout.
			session = request.getSession(true);
			// Only brand-new sessions get the short anonymous timeout; a non-numeric
			// web.timeout.anon property makes parseInt throw here.
			session.setMaxInactiveInterval(Integer.parseInt(System.getProperty("web.timeout.anon", ANONYMOUS_SESSION_TIMEOUT))*60);
		}

		// Locks the shared map so two concurrent requests on the same session cannot both create
		// and register a SessionState.
		synchronized (currentSessions) {
			sessionState = (SessionState)session.getAttribute(SESSION_STATE_ATTRIBUTE);
			if (sessionState == null) {
				if (ServerSettings.isSessionDebugging())
					System.out.println("[" + Timestamp.now() + "] Initialising session state. Session ID: " + session.getId());
			
				// Each new state generates its own RSA key pair, so this step is costlier than a
				// lookup.
				sessionState = new SessionState(request.getRemoteHost(), session.getId());
				session.setAttribute(SESSION_STATE_ATTRIBUTE, sessionState);
				currentSessions.put(sessionState.getSessionID(), sessionState);
			} else {
				// Existing state just records the request time.
				sessionState.touch();
			}
			
			if (ServerSettings.isSessionDebugging())
				System.out.println(sessionState.toString() + " " + request.getRequestURL() + " {sessions:" + currentSessions.size() + ",requested:" + request.getRequestedSessionId() + ",fromCookie:" + request.isRequestedSessionIdFromCookie() + ",fromUrl:" + request.isRequestedSessionIdFromURL() + ",valid:" + request.isRequestedSessionIdValid() + "}");
		}
		
		return sessionState;
	}
	
	/**
	 * Adds login credential details to the current user session state and issues
	 * a new authentication cookie for this session.
	 * 
	 */
	public static void connectWithCredentials(CatDVRestRequestContext context, SUser userDetails, String client, String clientKey) throws Exception {
		SessionState sessionState = context.getSessionState();
		// Allocated before credentials are stored, so a refused slot leaves the session without
		// credentials; a user ID of 0 counts as an admin login.
		allocateConnection(sessionState.getSessionID(), client, clientKey, userDetails.ID==0);
		sessionState.setCredentials(userDetails.ID, userDetails.roleID, userDetails.roleName, userDetails.name);
		// The Anonymous user gets no name in the cookie.
		context.setAutheticationCookie(!userDetails.name.equals("Anonymous") ? userDetails.name : null);
		
		// Set a longer session timeout here when using known credentials.
		context.getRequest().getSession(false).setMaxInactiveInterval(Integer.parseInt(System.getProperty("web.timeout", AUTHENTICATED_SESSION_TIMEOUT))*60);
	}


	/**
	 * Logout the currently logged in user session and clear the
	 * authentication cookie.
	 *
	 */
	public static void disconnect(CatDVRestRequestContext context) {
		// Frees the pool slot and session state, but the HTTP session itself remains, so a later
		// getSession on it starts a new anonymous SessionState.
		disposeConnection(context.getRequest().getSession(false));
		context.setAutheticationCookie(null);
	}
	
	
	/**
	 * Keeps track of client use licence constraints.
	 */
	private static void allocateConnection(String sessionId, String client, String clientKey, boolean isAdminLogin) throws Exception {
		
		synchronized (currentSessions) {
			// A null client key means the web client pool.
			String connectionPoolKey = clientKey != null ? clientKey : WEB_CLIENT_KEY;
			
			ConnectionPool connectionPool = connectionPools.get(connectionPoolKey);
			
			// Admin logins fall back to the web admin pool when there are no web client licences.
			if (connectionPoolKey.equals(WEB_CLIENT_KEY) && isAdminLogin && 
					connectionPool != null && connectionPool.maxConnections == 0) {
					// With no web client licences, an admin login is counted against the web admin
					// pool instead, which initialise gives a licensing error when its own count is
					// 0.
					connectionPool = connectionPools.get(WEB_ADMIN_KEY);
			}

			if (connectionPool == null) {
				if (clientKey.equals(WEB_CLIENT_KEY) || clientKey.equals(PPRO_PLUGIN_KEY)) {
					// initialise() should have added this connection pool already.
					throw new Exception("Internal Error - SessionManager has not been initialised");
				}
				
				// Pools for other client keys are created on first use and cached, so the licence
				// lookup runs once per key until initialise replaces the map entries.
				int numLicenses = -1;
				String error = null;
				try {
					numLicenses = RegistrationSupport.numRestApiLicenses(clientKey);
				} catch (Exception ex) {
					System.out.println(ex);
					
					// A failed lookup yields a pool that refuses every new session with the
					// exception's message or a generic one.
					numLicenses = -1;
					error = ex.getMessage();
					if (error == null || error.trim().length() == 0)
						error = "Not a valid REST API license";
				}
				
				connectionPool = new ConnectionPool("REST API (" + client + ")", numLicenses, error);
				connectionPools.put(connectionPoolKey, connectionPool);
			}
			
			// A session already in the pool passes without any limit check.
			if (!connectionPool.activeConnections.contains(sessionId)) {
				if (connectionPool.maxConnections <= 0 && connectionPool.liceningError != null)
					throw new PermissionException("Licensing Error: " + connectionPool.liceningError);
				else if (connectionPool.activeConnections.size() >= connectionPool.maxConnections + 1)
					throw new ServiceException("BUSY", connectionPool.poolName + " session limit reached (Maximum:" + connectionPool.maxConnections + ").", null);
				
				connectionPool.activeConnections.add(sessionId);
			}
		}
	}

	/**
	 * Invoked when a session is destroyed by a logout or a timeout.
	 *
	 */
	private static void disposeConnection(HttpSession session) {
		
		synchronized (currentSessions) {
			// Clearing the attribute means the HttpSession no longer points at the removed state.
			session.setAttribute(SESSION_STATE_ATTRIBUTE, null);
			String sessionId = session.getId();
			SessionState removed = currentSessions.remove(sessionId);
			if (removed != null && ServerSettings.isSessionDebugging())
				System.out.println("Removed session object " + removed + ", count=" + currentSessions.size());
			// A session ID is removed from every pool, since the caller does not record which one
			// it used.
			for (ConnectionPool connectionPool : connectionPools.values()) {
				connectionPool.activeConnections.remove(sessionId);
			}
		}
		
		// Send a signal to any registered plugins
		PluginFramework.closeSession(session);
	}

	/**
	 * Counts every session given a SessionState, whether or not it has claimed a pool slot.
	 */
	public static int getTotalSessionCount() {
		synchronized (currentSessions) {
			return currentSessions.size();  
		}
	}

	/**
	 * Requires initialise to have created the plugin pool.
	 */
	public static int getPremierePluginSessionCount() { 
		synchronized (currentSessions) {
			return connectionPools.get(PPRO_PLUGIN_KEY).activeConnections.size();
		}
	}

	
	/**
	 * Requires initialise to have created the web client pool.
	 */
	public static int getWebClientSessionCount() {
		synchronized (currentSessions) {
			return connectionPools.get(WEB_CLIENT_KEY).activeConnections.size();
		}
	}
	
	
	/**
	 * Per pool, numConnections counts every held slot while activeConnections lists only IDs still
	 * present in currentSessions.
	 */
	public static Map<String, Object> getSessionInfo() {
		synchronized (currentSessions) {
			Map<String, Object> sessionInfo = new HashMap<String, Object>();
			sessionInfo.put("totalSessions", getTotalSessionCount());
			for (ConnectionPool connectionPool : connectionPools.values()) {
				Map<String, Object> poolInfo = new HashMap<String, Object>();
				poolInfo.put("maxConnections", connectionPool.maxConnections);
				poolInfo.put("numConnections", connectionPool.activeConnections.size());
				List<String> activeConnections = new ArrayList<String>();
				for (Iterator<String> it = connectionPool.activeConnections.iterator(); it.hasNext();) {
					String sessionId = it.next();
					SessionState sessionState = currentSessions.get(sessionId);
					if (sessionState != null)
						activeConnections.add(sessionState.toString());
				}
				poolInfo.put("activeConnections", activeConnections);
				sessionInfo.put(connectionPool.poolName, poolInfo);
			}
			return sessionInfo;
		}
	}
	
	/**
	 * Replaces the three fixed pools, so calling it again discards their active session sets.
	 */
	public static void initialise() {
		synchronized (currentSessions) {
			int serverLicenses = RegistrationSupport.numServerLicences();
			int webClientLicenses = RegistrationSupport.numWebLicences();
			int webAdminLicenses = RegistrationSupport.numWebAdminLicences();
			String webClientError = RegistrationSupport.getWebLicensingError();
			
			System.out.println("Set session limits - webClientLicenses:" + webClientLicenses + ",serverLicenses:" + serverLicenses); 
			 
			connectionPools.put(WEB_CLIENT_KEY, new ConnectionPool("Web Client", webClientLicenses, webClientError));
			// An error is attached only when there are no admin licences, so allocateConnection
			// reports a licensing error instead of BUSY.
			connectionPools.put(WEB_ADMIN_KEY, new ConnectionPool("Web Admin", webAdminLicenses, webAdminLicenses == 0 ? "No web licence" : null));
			// The plugin pool has no error text, so its limit is enforced only by the BUSY check.
			connectionPools.put(PPRO_PLUGIN_KEY, new ConnectionPool("Premiere Plugin", serverLicenses, null));
		}
	}
	
	
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		if (ServerSettings.isSessionDebugging())
			System.out.println("session create id=" + se.getSession().getId() + " new=" + se.getSession().isNew());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		disposeConnection(se.getSession());
	}
}
