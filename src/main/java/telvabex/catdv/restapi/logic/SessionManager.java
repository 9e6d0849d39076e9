package telvabex.catdv.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.shared.SUser;
import telvabex.util.Timestamp;

/**
 * Tracks HTTP sessions and their allocation to the web client and desktop client connection pools.
 */
public class SessionManager implements HttpSessionListener {

	public static final Object PPRO_PLUGIN_KEY = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";

	// attribute name for storing SessionState in HttpSession
	public static final String SESSION_STATE_ATTRIBUTE = "session_state";

	/**
	 * Timeouts are minutes, kept as strings so they can be System.getProperty defaults. They are
	 * multiplied by 60 for setMaxInactiveInterval, so "2" gives 120 seconds and "30" gives 1800
	 * seconds.
	 */
	private static final String ANONYMOUS_SESSION_TIMEOUT = "2";
	private static final String AUTHENTICATED_SESSION_TIMEOUT = "30";

	// configured via setSessionLimits()
	private static int webClientLicenses = 1;
	private static String webClientError = null; // error message for web client licenses
	private static int serverLicenses = 1;

	/**
	 * Maps jsessionid to SessionState. Synchronizing on this map also guards both pool sets in
	 * disposeConnection, the count methods and getSessionInfo.
	 */
	private static HashMap<String, SessionState> currentSessions = new HashMap<String, SessionState>();// jsessionid -> SessionState

	private static HashSet<String> connectionPool_webClients = new HashSet<String>();
	private static HashSet<String> connectionPool_desktopClients = new HashSet<String>();

	// get the session for the given request
	public static SessionState getSession(ServletContext context, HttpServletRequest request) throws Exception {
		SessionState session = null;

		// this gets the session by checking for JSESSIONID cookie and/or matching the session id in the http url
		HttpSession httpSess = request.getSession(false);
		// A new HTTP session starts with the short anonymous timeout. It is raised only when
		// connectWithCredentials succeeds.
		if (httpSess == null){
			httpSess = request.getSession(true);
			// for new sessions set a short timeout
			httpSess.setMaxInactiveInterval(Integer.parseInt(System.getProperty("web.timeout.anon", ANONYMOUS_SESSION_TIMEOUT)) * 60);
		}

		// check in the existing list of sessions
		session = (SessionState) httpSess.getAttribute(SESSION_STATE_ATTRIBUTE);

		if (session == null) {

			// The session is registered in the map under the map's lock, so disposeConnection and
			// the count readers see a consistent set.
			synchronized (currentSessions) {
				session = (SessionState) httpSess.getAttribute(SESSION_STATE_ATTRIBUTE);
				if (session == null) {
				// session not already in the list
				if (GlobalContext.isSessionDebugging()) System.out.println("[" + Timestamp.now() + "] Initialising session state. Session ID: " + httpSess.getId());

				// create a new session
				session = new SessionState(request.getRemoteHost(), httpSess.getId());
				// Storing the state on the HTTP session lets later requests find it through
				// getAttribute without a map lookup.
				httpSess.setAttribute(SESSION_STATE_ATTRIBUTE, session);

				// add to the list of sessions
				currentSessions.put(session.getSessionID(), session);
				}
			}
		}
		else {
			// just touching it updates the last used date
			session.touch();
		}

		if (GlobalContext.isSessionDebugging()){
			System.out.println(session.toString() + " " + request.getRequestURL() +
					" {sessions:" + currentSessions.size() + ",requested:" + request.getRequestedSessionId() + ",fromCookie:" + 
						request.isRequestedSessionIdFromCookie() + ",fromUrl:" + request.isRequestedSessionIdFromURL() + 
						",valid:" + request.isRequestedSessionIdValid() + "}");
		}

		return session;
	}

	/**
	 * Used for accessing the server anonymously.
	 * @throws Exception 
	 */
	public static void connectAnonymously(CatDVRequestContext context, int connectionType) throws Exception {
		SessionState session = context.getSessionState();	
		// A pool slot is allocated before the identity is set. If the pool is full, the exception
		// leaves the session without credentials.
		allocateConnection(session.getSessionID(), connectionType);
		session.setAnonymousIdentity(connectionType);
	}

	/**
	 * Creates a connection to the CatDV server using the given credentials.
	 * @throws Exception 
	 */
	public static void connectWithCredentials(CatDVRequestContext context, SUser userDetails, int connectionType) throws Exception {
		SessionState session = context.getSessionState();
		allocateConnection(session.getSessionID(), connectionType);
		session.setCredentials(userDetails.ID, userDetails.roleID, userDetails.name, connectionType);

		// set a cookie
		context.setAutheticationCookie(userDetails.name);

		// modify session timeout
		HttpSession httpSess = context.getRequest().getSession(false);
		// getSession(false) relies on getSession having already created this request's HTTP
		// session. The default "30" becomes 1800 seconds.
		httpSess.setMaxInactiveInterval(Integer.parseInt(System.getProperty("web.timeout", AUTHENTICATED_SESSION_TIMEOUT)) * 60);
	}

	public static void disconnect(CatDVRequestContext context){
		disposeConnection(context.getRequest().getSession(false));
		context.setAutheticationCookie(null); // sets to logged out cookie
	}

	/**
	 * A session id already in the pool passes without being counted again, so reconnecting does
	 * not use a second slot. A connectionType matching neither pool allocates nothing.
	 */
	private static void allocateConnection(String sessionID, int connectionType) throws Exception {
		if (connectionType == SessionState.CONNECTION_POOL_WEB_CLIENTS) {
			if (!connectionPool_webClients.contains(sessionID)){

				// The licensing error blocks new sessions only when the licence count is zero or
				// less.
				if (webClientLicenses <= 0 && webClientError != null)
					throw new Exception("Web Client Licensing Error: " + webClientError);

				// one session beyond the licensed count is allowed
				if (connectionPool_webClients.size() >= webClientLicenses + 1) {
					// With webClientLicenses = 5, the pool accepts a sixth session and rejects the
					// seventh.
					throw new Exception("Server session limit reached (max " + webClientLicenses + "), please try later");
				}
				connectionPool_webClients.add(sessionID);
			}
		}
		else if (connectionType == SessionState.CONNECTION_POOL_DESKTOP_CLIENTS) {
			if (!connectionPool_desktopClients.contains(sessionID)) {
				// The desktop pool allows the same one session beyond serverLicenses.
				if (connectionPool_desktopClients.size() >= serverLicenses + 1)
					throw new Exception("Server session limit reached (max " + serverLicenses + "), please try later");	
				connectionPool_desktopClients.add(sessionID);
			}
		}
	}

	public void sessionCreated(HttpSessionEvent event) {
		System.out.println("session create id=" + event.getSession().getId() + " new=" + event.getSession().isNew());		
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		// The container calls this when a session times out or is invalidated, which frees its
		// pool slots.
		disposeConnection(event.getSession());
	}

	/**
	 * Clearing the attribute means a later getSession on a still-live HTTP session builds a fresh
	 * SessionState.
	 */
	private static void disposeConnection(HttpSession session) {

		synchronized (currentSessions) {
			// allow GC
			session.setAttribute(SESSION_STATE_ATTRIBUTE, null);
			String sessionID = session.getId();

			// remove the old version
			SessionState s = currentSessions.remove(sessionID);

			if (s != null)
				System.out.println("Removed session object " + s + ", count=" + currentSessions.size());

			// release from any connection pools
			connectionPool_webClients.remove(sessionID);
			connectionPool_desktopClients.remove(sessionID);
		}

		// Plugins are notified after the lock is released.
		PluginFramework f = PluginFramework.getSharedInstance();
		if (f != null){
			// notify plugins that the session has been closed
			f.closeSession(session);
		}
	}

	/**
	 * Java locks are reentrant, so getSessionInfo can call these count methods while it already
	 * holds the lock.
	 */
	public static int getTotalSessionCount(){
		synchronized (currentSessions) {
			return currentSessions.size();
		}
	}

	public static int getDesktopClientSessionCount(){
		synchronized (currentSessions) {
			return connectionPool_desktopClients.size();
		}
	}

	public static int getWebClientSessionCount(){
		synchronized (currentSessions) {
			return connectionPool_webClients.size();
		}
	}

	public static class SessionInfo {
		public int totalSessions;

		public int maxWebClientSessions;
		public int numWebClientSessions;
		public List<String> webClientSessions;

		public int maxPremiereSessions;
		public int numPremiereSessions;
		public List<String> premiereSessions;
	}

	/**
	 * Counts and lists are taken under one lock. Pool ids with no entry in currentSessions are
	 * left out of the lists, so a list can be shorter than its count.
	 */
	public static SessionInfo getSessionInfo(){
		synchronized (currentSessions) {
			SessionInfo nfo = new SessionInfo();
			
			nfo.totalSessions = getTotalSessionCount();
			nfo.maxWebClientSessions = webClientLicenses;
			nfo.numWebClientSessions = getWebClientSessionCount();
			
			nfo.webClientSessions = new ArrayList<String>();
			for (String k : connectionPool_webClients){
				SessionState s = currentSessions.get(k);
				if (s != null)
					nfo.webClientSessions.add(s.toString());
			}
			
			nfo.maxPremiereSessions = serverLicenses;
			nfo.numPremiereSessions = getDesktopClientSessionCount();
			
			nfo.premiereSessions = new ArrayList<String>();
			for (String k : connectionPool_desktopClients){
				SessionState s = currentSessions.get(k);
				if (s != null)
					nfo.premiereSessions.add(s.toString());
			}

			return nfo;
		}
	}

	/**
	 * The desktop count is stored as serverLicenses. New limits are checked only on the next
	 * allocation, so sessions already above a lowered limit stay connected.
	 */
	public static void setSessionLimits(int _webClientLicenses, String _webClientError, int _desktopClientLicenses) {
		System.out.println("Set session limits - webClientLicenses:" + _webClientLicenses + ",serverLicenses:" + _desktopClientLicenses);
		webClientLicenses = _webClientLicenses;
		webClientError = _webClientError;
		serverLicenses = _desktopClientLicenses;
	}
}
