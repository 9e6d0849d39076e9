package telvabex.catdv.server.restapi;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.RestRequestContext;

/**
 * In addition to the standard REST request context, this manages the
 * authenticated user session state which allows the same login credentials to
 * be applied across multiple requests on the same browser/session.
 * 
 * The session state includes the user name, role and anonymous status.
 * It also remembers the current client (e.g. JSP or Plugin).
 * 
 * This Context also provides the {@link SQLRepository} for database access thru the REST API.
 */
public class CatDVRestRequestContext extends RestRequestContext implements DataContext {

	/**
	 * The presence of this cookie is what hasSessionExpired() uses to tell that a user had logged
	 * in before.
	 */
	private static final String AUTHENTICATED_USER_COOKIE = "catdv_authenticated_user";

	private SessionState sessionState;
	private SQLRepository repository = null;	
	private boolean allowAnonymous;
	private boolean borrowedRepository = false;

	public CatDVRestRequestContext(ServletContext servletContext, int method, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this(servletContext, method, request, response, true);
	}

	public CatDVRestRequestContext(ServletContext servletContext, int method, HttpServletRequest request, HttpServletResponse response, boolean expectApiVersion) throws Exception {
		super(servletContext, method, request, response, expectApiVersion);

		// Settings are loaded before the session lookup and before isAnonymousAllowed() is read
		// below.
		ServerSettings.load(servletContext);

		// A new/current session is normally established...
		
		this.sessionState = SessionManager.getSession(servletContext, request);
		
		String client = request.getHeader("CatDV-Client");
		
		// A CatDV-Client header replaces the client stored in the session, so it also applies to
		// later requests in that session.
		if (client != null) {
			sessionState.setCurrentClient(client);
		}

		allowAnonymous = ServerSettings.isAnonymousAllowed();
	}

	/**
	 * Constructor used when we make "request" from (e.g.) the JSP editor.
	 * 
	 */
	public CatDVRestRequestContext(ServletContext servletContext, HttpServletRequest request, int requestMethod, int apiVersion, String[] selectorSegments, Map<String, String[]> parameters) throws Exception {
		super(servletContext, request, requestMethod, apiVersion, selectorSegments, parameters);

		ServerSettings.load(servletContext);

		// A new/current session is normally established...
		
		this.sessionState = SessionManager.getSession(servletContext, request);
		// The shared session's client is always overwritten with "JSP" here.
		this.sessionState.setCurrentClient("JSP");
		
		allowAnonymous = ServerSettings.isAnonymousAllowed();

	}

	/**
	 * Constructor used when we make "request" from inside a plugin.
	 */
	public CatDVRestRequestContext(DataContext dataContext, int requestMethod, int apiVersion, String[] selectorSegments, Map<String, String[]> parameters) throws Exception {
		// No servlet request exists here and ServerSettings.load() is not called. Settings must
		// already be loaded by the time this runs.
		super(null, null, requestMethod, apiVersion, selectorSegments, parameters);

		// Because the repository is preset, getRepository() never builds one or reads the request
		// for this context. dispose() leaves this borrowed repository open for its owner.
		this.repository = dataContext.getRepository();
		this.borrowedRepository = true;
		
		// A new dummy session is used.
		
		this.sessionState = new SessionState("server", "n/a");		
		this.sessionState.setCurrentClient("Plugin");
		
		allowAnonymous = ServerSettings.isAnonymousAllowed();
	}

	// ----------------------------------------------------------------------
	// Database access...
	// ----------------------------------------------------------------------

	@Override
	public SQLRepository getRepository() throws RuntimeException {
		// The repository is created lazily, at most once per context until disposed. Its label is,
		// for example, "REST API [admin]", or just "REST API" when the session has no user name.
		if (this.repository == null) {
			String user = sessionState.getUserName();
			String host = this.getRequest().getRemoteHost();

			String logUser = "REST API" + (user != null ? " [" + user + "]" : "");

			this.repository = SQLRepository.newInstance(ServerSettings.getDatabaseUrl(), logUser, host, true, ServerSettings.getServerEdition());

			// Start with no current user...
			
			this.repository.setCurrentUser(null, false);

			// Set the real user if they are authenticated or anonymous access is allowed
			
			if (sessionState.hasValidCredentials() || allowAnonymous) {
				// This branch runs for valid credentials, or for any session when anonymous access
				// is allowed. Missing user or role ids become -1; otherwise the current user stays
				// null.
				Integer userId = sessionState.getUserId();
				Integer roleId = sessionState.getRoleId();
				
				SUser currentUser = new SUser(userId != null ? userId : -1);
				currentUser.name = sessionState.getUserName();
				currentUser.roleID = roleId != null ? roleId : -1;
				currentUser.roleName = sessionState.getRoleName();

				this.repository.setCurrentUser(currentUser, false);
			}

		}
		return this.repository;
	}

	@Override
	public void dispose() {
		// Close failures are printed and swallowed. The field is cleared either way, so a later
		// getRepository() opens a fresh repository.
		if (repository != null && !borrowedRepository) {
			try {
				repository.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repository = null;
		}
	}

	// ----------------------------------------------------------------------
	// Credentials...
	// ----------------------------------------------------------------------

	public boolean isAnonymousAllowed(DataContext dataContext) {
		// && binds tighter than ||. Non-enterprise servers always allow anonymous access;
		// enterprise servers need the setting and an anonymous user record.
		return !ServerSettings.isEnterpriseServer() ||
			   allowAnonymous && PermissionsData.getAnonymousUser(dataContext) != null;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	/**
	 * Returns true if a user session previously existed but has now expired.
	 * 
	 * It is necessary to make a call to <code>setAutheticationCookie()</code>
	 * in order to use this facility.
	 */
	public boolean hasSessionExpired() {
		// This checks only the cookie and the server edition, not the session. The cookie stays
		// until setAutheticationCookie(null) removes it.
		return getCookie(AUTHENTICATED_USER_COOKIE) != null && ServerSettings.isEnterpriseServer();
	}

	public void setAutheticationCookie(String user) {
		// A null user writes a placeholder value with max age 0, which tells the browser to delete
		// the cookie. Unlike setCookie(), no path is set, so the browser's default path applies.
		Cookie autehicationCookie = new Cookie(AUTHENTICATED_USER_COOKIE, user != null ? user : "n/a");
		if (user == null) {
			autehicationCookie.setMaxAge(0);
		}
		this.getResponse().addCookie(autehicationCookie);
	}

	public boolean hasValidIdentity() {
		return sessionState.hasValidCredentials();
	}

	@Override
	public int getCurrentUserID() {
		Integer id = sessionState.getUserId();
		// Only valid credentials count here. Anonymous access alone yields -1, even when
		// getRepository() set a session user.
		return sessionState.hasValidCredentials() && id != null ? (int) id : -1;
	}

	@Override
	public String getCurrentUserName() {
		return sessionState.hasValidCredentials() ? sessionState.getUserName() : null;
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		return sessionState.hasValidCredentials() ? sessionState.getRoleId() : null;
	}

	@Override
	public int getCurrentGroupID() {
		return -1; // No way to restrict group yet in Web Server
	}

	@Override
	public String getCurrentClient() {
		return sessionState.getCurrentClient();
	}

	// ----------------------------------------------------------------------
	// Cookies...
	// ----------------------------------------------------------------------

	public Cookie getCookie(String name) {
		Cookie cookies[] = getRequest().getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// The first cookie with this exact, case-sensitive name wins.
				if (cookies[i].getName().equals(name)) {
					return cookies[i];
				}
			}
		}
		return null;
	}

	public void setCookie(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		this.getResponse().addCookie(cookie);
	}

	public String getClientPlatform() {
		String userAgent = this.getRequest().getHeader("User-Agent");
		if ( userAgent == null) {
			return null;
		} else if ( userAgent.toLowerCase().contains("windows")) {
			return "windows";
		} else if (userAgent.toLowerCase().contains("macintosh")) {
			return "macos";
		} else {
			return null;
		}
	}
	
	// ----------------------------------------------------------------------
	// DataContext compatibility...
	// ----------------------------------------------------------------------

	@Override
	public boolean clientSupportsNewMetadataModel() {
		// The new metadata model is used only from API version 5 upward.
		return getApiVersion() > 4;
	}

	@Override
	public boolean clientSupportsNewMarkerModel() {
		return true;
	}

	@Override
	public boolean clientSupportsFeature(int featureID) {
		return false;
	}
	
	@Override
	public String getSessionProperty(String key) {
		return getSessionState().getSessionProperty(key);
	}
	
	@Override
	public void setSessionProperty(String key, String value) {
		getSessionState().setSessionProperty(key, value);
	}
	
}
