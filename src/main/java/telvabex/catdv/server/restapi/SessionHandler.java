/*
 * Handles login, session inspection and logout for the REST API. A GET with the 'key' selector
 * hands out the session's public key so a client can send an encrypted password. Login, by GET
 * query or POST body, then goes through getSession, which decrypts the password with the session's
 * private key when needed. It authenticates against LDAP for names containing '@' or against the
 * local user table otherwise, then binds the user to the session. DELETE disconnects the session.
 */
package telvabex.catdv.server.restapi;

import java.util.List;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;

public class SessionHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {
		return false;
	}	
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		
		SessionState sessionState = context.getSessionState();
		String firstSelector =  context.getFirstSelector();
		
		if (firstSelector != null ) {
			if (firstSelector.equals("key")) { // Request for session key
				JSONObject reply = new JSONObject();
				reply.put("key", sessionState.getSessionKey().publicKey.toString());
				reply.put("jsessionid", sessionState.getSessionID());
				// Session details are added only when debug is requested and the caller already
				// has a valid identity.
				if (context.getBooleanParameter("debug", false) && context.hasValidIdentity()) reply.put("sessionInfo",SessionManager.getSessionInfo());
				return reply;
			}
			else throw new IllegalArgumentException("Unrecognised session selector '"+firstSelector+"'");
		}
		String username =  context.getParameter("usr");
		String password =  context.getParameter("pwd");
		String encryptedPassword = context.getParameter("epwd");		
		// The query parameters usr, pwd and epwd play the same roles as the POST body's username,
		// password and encryptedPassword.
		return getSession(context,username,password,encryptedPassword);
	}

		
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		JSONObject jsonPostData = postData.getJSONObject();
		String username = jsonPostData.getString("username");
		String password = jsonPostData.getString("password");
		String encryptedPassword = jsonPostData.getString("encryptedPassword");
		return getSession(context,username,password,encryptedPassword);
	}
	
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		String firstSelector = context.getFirstSelector(); 
		// Only the bare session path can be deleted; any selector is treated as not found.
		if (firstSelector!=null  ) throw new NotFoundException(context);		
		boolean debug = context.getBooleanParameter("debug", false) && context.hasValidIdentity();
		SessionManager.disconnect(context); 		
		// With debug the reply is the session info after disconnecting; otherwise it is a fixed
		// message.
		return debug?SessionManager.getSessionInfo():"Connection closed";
	}

	
	
	private Object getSession(CatDVRestRequestContext context,String username,String password, String encryptedPassword) throws Exception{
		
		SQLRepository repository = context.getRepository();
		SessionState sessionState = context.getSessionState();
			
		String hostname = context.getRequest().getRemoteHost();
		// Repository changes made during login are attributed to the web interface and the
		// caller's host.
		repository.setLogUser("Web Interface", hostname);
		
		//-- no credentials: report the current session
		if (username==null) {
			// Without a username this reports the current session, for a valid identity or when
			// anonymous access is allowed, and otherwise fails with an AUTH error.
			if (context.hasValidIdentity() || context.isAnonymousAllowed(context)) {
				JSONObject reply = new JSONObject();
				reply.put("jsessionid", sessionState.getSessionID());
				reply.put("user", sessionState.getUserName());
				if (context.getBooleanParameter("debug", false) && context.hasValidIdentity()) reply.put("sessionInfo",SessionManager.getSessionInfo());
				return reply;
			} 
			else {
				throw new ServiceException("AUTH","Authentication Required",null);
			}
		}
		
		//-- Requesting authentication
		if (encryptedPassword!=null) {
			// An encrypted password replaces any plain one; it can only be decrypted with this
			// session's keypair, so the client must have fetched the key within the same session.
			Encryption.RSAKeyPair sessionKey = sessionState.getSessionKey();
			if (sessionKey == null) throw new Exception("Invalid session - missing keypair");
			password = Encryption.decrypt(encryptedPassword,sessionKey.privateKey);			
		}
		if (password==null) throw new Exception("Missing parameter 'pwd' or 'epwd'");

		//-- Validate user
		final DataContext ldapCallbackContext = context;
		SUser sUser;
		// A username containing '@' goes to LDAP, whose callback saves and looks up users and
		// lists roles through PermissionsData with this request's context, and logs errors to the
		// audit log; LDAP failures become an ERROR ServiceException.
		if (username.contains("@")) { // Try LDAP logon
			try {
				sUser = LDAPManager.logon(username, password, new LDAPManager.LDAPCallback() {
					public int saveUser(SUser sUser) {
						PermissionsData.saveUserUnchecked(ldapCallbackContext,sUser);
						return sUser.ID;
					}
					public SUser getUser(String userPrincipal) {
						return PermissionsData.getUser(ldapCallbackContext, userPrincipal, false);
					}
					public List<SRole> getRoles(int groupID)  {
						return PermissionsData.getRoles(ldapCallbackContext, groupID);
					}
					public void logError(String message, String details) {
						System.out.println(message+"\n"+details);
						AuditLog.log(ldapCallbackContext, 2, message, details);						
					}						
				});
				
			} catch (LDAPManager.LDAPException ex) {
				ex.printStackTrace();
				throw new ServiceException("ERROR",ex.getMessage());
			}			
		}  else { // Use local database
			sUser = PermissionsData.getUser(context, username, false);
			// An unknown user and a wrong password give the same message and the same audit entry.
			if (sUser==null || !Encryption.validatePassword(password, sUser.password)) {
				System.out.println("Failed login '"+username+"' from "+context.getRequest().getRemoteHost() );
				AuditLog.log(context, 7, "Web log on failed", username);
				throw new ServiceException("ERROR","Invalid user name or password");
			}
		}
		
		//-- get client details
 		String client = context.getRequest().getHeader("CatDV-Client"); 	
 		// Client name and key come from request headers first, falling back to the client and key
 		// parameters.
 		if (client==null) client = context.getParameter("client");
		String clientKey = context.getRequest().getHeader("CatDV-Client-Key");
		if (clientKey==null) clientKey = context.getParameter("key");
		
		//-- create connection
		SessionManager.connectWithCredentials(context, sUser, client, clientKey);
		
		//-- create session
		repository.setCurrentUser(sUser.ID,false);
		AuditLog.log(context,6, "REST log on", username);
		System.out.println("Login '"+username+"' from "+context.getRequest().getRemoteHost() +" session="+sessionState.getSessionID());
			
		JSONObject reply = new JSONObject();
		reply.put("jsessionid", sessionState.getSessionID());
		if (context.getBooleanParameter("debug", false)) reply.put("sessionInfo",SessionManager.getSessionInfo());
		return reply;
	}
	
}
