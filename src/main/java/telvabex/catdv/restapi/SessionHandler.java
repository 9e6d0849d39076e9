package telvabex.catdv.restapi;

import java.util.List;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.SessionManager;
import telvabex.catdv.restapi.logic.SessionState;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;

/**
 * REST handler for the "session" service. This handler processes GET and POST requests to log in and DELETE requests to log out.
 * The credentials are supplied either as query string parameters in GET requests (usr, pwd, epwd, key) or in a POST data object
 * (username, password, encryptedPassword, key). An encrypted password is decrypted with the session key pair. If the "key" parameter
 * identifies the Premiere Pro plugin, a separate connection pool is used. User names containing "@" are authenticated via LDAP.
 * Upon successful login, the result data object contains the session id (jsessionid).
 */
public class SessionHandler extends SerializedRequestHandler<CatDVRequestContext> {

	public boolean requiresIdentity(CatDVRequestContext context) {
		return false;
	}

	/**
	 * Process HTTP GET request and return the HTTP session ID. The username and password are supplied as query string parameters usr, pwd
	 * or epwd, and key. The selector "key" instead returns the public session key.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processGet(CatDVRequestContext context) throws Exception {
		SessionState session = context.getSessionState();
		
		String selector = context.getFirstSelector();
		if (selector != null) {
			if (selector.equals("key")) { // return public key
				JSONObject result = new JSONObject();
				result.put("key", session.getSessionKey().publicKey.toString());
				result.put("jsessionid", session.getSessionID());
				if (context.hasValidIdentity() && context.getBooleanParameter("debug", false))
					result.put("sessionInfo", SessionManager.getSessionInfo());
				return result;
			} else {
				throw new IllegalArgumentException("Unrecognised session selector '"+selector+"'");
			}
		}
		
		String username = context.getParameter("usr");
		String password = context.getParameter("pwd");
		String encryptedPassword = context.getParameter("epwd");
		String clientKey = context.getParameter("key");

		return getSession(context, username, password, encryptedPassword, clientKey);
	}
	
	/**
	 * Process HTTP POST request and return the HTTP session ID. The username and password are supplied in the POST data, along with the
	 * optional key field.
	 * @param context CatDVRequestContext
	 * @param postObject object deserialized from POST data
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception {
		if(!(postObject instanceof JSONObject))
			throw new Exception("Missing 'clip' data");

		JSONObject jsonPostData = (JSONObject)postObject;
		String username = jsonPostData.getString("username");
		String password = jsonPostData.getString("password");
		String encryptedPassword = jsonPostData.getString("encryptedPassword");
		String clientKey = jsonPostData.getString("key");
		
		return getSession(context, username, password, encryptedPassword, clientKey);
	}
	
	/**
	 * Process HTTP DELETE request and disconnect the session. Returns "Connection closed" or, if the debug query parameter is set to
	 * "true", the session information.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processDelete(CatDVRequestContext context) throws Exception {
		String selector = context.getFirstSelector();
		if (selector == null) {
			boolean debug = context.hasValidIdentity() && context.getBooleanParameter("debug", false);
			SessionManager.disconnect(context);
			Object result = "Connection closed";
			if (debug)
				result = SessionManager.getSessionInfo();
			return result;
		}
		throw new NotFoundException(context);
	}
	
	private Object getSession(CatDVRequestContext context, String username, String password, String encryptedPassword, String clientKey) throws Exception {
		
		SQLRepository rep = context.getRepository();
		SessionState sessionState = context.getSessionState();
		String hostname = context.getRequest().getRemoteHost();
		rep.setLogUser("Web Interface", hostname);

		// No user name: report the existing session
		if (username == null) {
			if (!context.hasValidIdentity() && !context.isAnonymousAllowed())
				throw new ServiceException("AUTH", "Authentication Required", null);
			JSONObject result = new JSONObject();
			result.put("jsessionid", sessionState.getSessionID());
			result.put("user", sessionState.getUserName());
			if (context.hasValidIdentity() && context.getBooleanParameter("debug", false))
				result.put("sessionInfo", SessionManager.getSessionInfo());
			return result;
		}

		// Check if client is Premiere Pro plugin
		boolean isPProPlugin = clientKey != null && clientKey.equals(SessionManager.PPRO_PLUGIN_KEY);
		int clientType = isPProPlugin ? 2 : 1;

		// If encrypted password is given, decrypt using the session key pair
		if (encryptedPassword != null) {
			Encryption.RSAKeyPair keyPair = sessionState.getSessionKey();
			if (keyPair == null)
				throw new Exception("Invalid session - missing keypair");
				
			password = Encryption.decrypt(encryptedPassword, keyPair.privateKey);
		}

		if (password == null)
			throw new Exception("Missing parameter 'pwd' or 'epwd'");
		
		SUser userDetails; 
	if (username.contains("@")) {
			try {
				final SQLRepository ldapRepository = rep;
				userDetails = LDAPManager.logon(username, password, new LDAPManager.LDAPCallback() {
					public int saveUser(SUser user) {
						if (user.ID < 0) {
							user.ID = ldapRepository.getNextID();
							ldapRepository.insertUser(user);
						} else {
							ldapRepository.replaceUser(user);
						}
						return user.ID;
					}
					public SUser getUser(String userID) {
						return ldapRepository.getUser(userID);
					}
					public List<SRole> getRoles(int groupID) {
						return ldapRepository.getRoles(groupID);
					}
					public void logError(String message, String details) {
						System.out.println(message+"\n"+details);
						ldapRepository.logAction(-1, -1, message, details, 2);
					}
				});
				
			} catch (LDAPManager.LDAPException ex) {
				ex.printStackTrace();
				throw new ServiceException("ERROR", ex.getMessage());
			}
		} else {
			userDetails = rep.getUser(username);
			int pwd = passwordHash(password);
			if (userDetails == null || userDetails.password != pwd) {
				System.out.println("Failed login '"+username+"' from "+context.getRequest().getRemoteHost());
				rep.logAction(-1, -1, "Web log on failed", username, 2);
				throw new ServiceException("ERROR", "Invalid user name or password");
			}
		}
		
		SessionManager.connectWithCredentials(context, userDetails, clientType);
		rep.setUserDirect(userDetails.ID, userDetails.roleID); // make sure audit shows user as logged in
		rep.logAction(-1, -1, "REST log on", username, 6);
		System.out.println("Login '"+username+"' from "+context.getRequest().getRemoteHost()+" isPProPlugin="+isPProPlugin+" session="+sessionState.getSessionID());
		
		JSONObject jsonData = new JSONObject();
		jsonData.put("jsessionid", sessionState.getSessionID());
		if (context.getBooleanParameter("debug", false))
			jsonData.put("sessionInfo", SessionManager.getSessionInfo());
		return jsonData;
	}

	static final int passwordHash(String clear) {
		if (clear == null || clear.length() == 0)
			return 0; // NULL hash
	    int h = clear.length();
	    for(int i=0; i<clear.length(); i++)
	    	h = 11 * h + clear.charAt(i) + i;
	    if (h == 0)
	    	h = 1; // force non NULL
	    return h;
	}

}
