/*
 * Holds per-session data for one HTTP session: identity after login, an RSA key pair made at
 * construction, upload sessions indexed by ticket, a clip basket and free-form string properties.
 * Credentials are absent while userId is null, except that a user named Anonymous always counts as
 * having them. touch and the two timestamps track the session's creation and last use in
 * milliseconds.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.dto.misc.FileUploadSession;
import telvabex.util.Encryption;
import telvabex.util.RSAKeyPairGenerator;
import telvabex.util.Timestamp;

/**
 * Holds various session entities, like:
 * - login credentials
 * - RSA session key pair
 * - indexes of upload session states
 */
public class SessionState {
	
	/**
	 * Shared by all instances and changed only inside the synchronized static createToken, so two
	 * tokens made in the same millisecond still differ.
	 */
	private static int seq = 0;
	
	private String jsessionId;
	private Encryption.RSAKeyPair sessionKey;
	
	/**
	 * Null until setCredentials runs and again after invalidateCredentials; this null is what
	 * hasValidCredentials checks.
	 */
	private Integer userId = null;
	private Integer roleId;
	private String roleName;
	private String userName;
	private String hostName;
	private String client;
	
	private long creationTime;
	private long lastUsedTime;
	
	private Map<String, FileUploadSession> activeUploads = new HashMap<String, FileUploadSession>();

	private List<ClipBasketItem> clipBasket = new ArrayList<ClipBasketItem>();
	
	/**
	 * Arbitrary name/value pairs kept for the session's lifetime; an unknown name reads back as
	 * null.
	 */
	private Map<String, String> sessionProperties = new HashMap<String, String>();
	
	public SessionState(String host, String jsessionId) throws Exception {
		this.jsessionId = jsessionId;
		sessionKey = RSAKeyPairGenerator.generateKeys();
		hostName = host;
		
		creationTime = System.currentTimeMillis();
		// Sets lastUsedTime equal to the creation time, so a new state looks just used.
		touch();
	}

	public void setCredentials(int userId, int roleId, String roleName, String userName) {
		this.userId = userId;
		this.roleId = roleId;
		this.roleName = roleName;
		this.userName = userName;
	}
	
	public boolean hasValidCredentials() {
		return isUsingAnonymousIdentity() || userId != null;
	}
	
	/**
	 * roleName is left in place, but clearing userName also ends the Anonymous exception in
	 * hasValidCredentials.
	 */
	public void invalidateCredentials() {
		userId = null;
		roleId = null;
		userName = null;
	}
	
	public void touch() {
		lastUsedTime = System.currentTimeMillis();
	}
	
	public String getSessionID() {
		return jsessionId;
	}
	
	public Encryption.RSAKeyPair getSessionKey() {
		return sessionKey;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public Integer getRoleId() {
		return roleId;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append((isUsingAnonymousIdentity() ? "<anonymous>" : ((hasValidCredentials()) ? userName : "<none>"))).append("@").append(hostName);
		return buff.toString();
	}
	
	public Timestamp getCreationTime() {
		return new Timestamp(creationTime);
	}
	
	public Timestamp getLastUsedTime() {
		return new Timestamp(lastUsedTime);
	}
	
	/**
	 * The new upload is filed under a fresh ticket from createToken; callers use that ticket with
	 * getUploadSession to find it again.
	 */
	public FileUploadSession createUploadSession(String clientFilename, long fileSize, Map<String, Object> metadata) {
		String uploadTicket = createToken();
		FileUploadSession uploadState = new FileUploadSession(uploadTicket);
		uploadState.status = "new";
		uploadState.filename = clientFilename;
		uploadState.fileSize = fileSize;
		uploadState.metadata = metadata;
		activeUploads.put(uploadTicket, uploadState);
		return uploadState;
	}
	
	
	public FileUploadSession getUploadSession(String uploadTicket) {
		// Both a null and an unknown ticket end in the exception below rather than a null result.
		if (uploadTicket != null && activeUploads.containsKey(uploadTicket)) 
			return activeUploads.get(uploadTicket);
		throw new IndexOutOfBoundsException("Invalid upload session ticket '" + uploadTicket + "'");
	}
	
	public List<ClipBasketItem> getClipBasket() {
		// Returns the live list, so callers' changes alter the session's basket directly.
		return clipBasket;
	}

	private static synchronized String createToken() {
		// Hex milliseconds followed by the hex counter, so a counter value of 10 adds "a" to the
		// end.
		return Long.toHexString(new Date().getTime()) + Integer.toHexString(++seq);
	}

	public String getCurrentClient() {
		return client;
	}
	
	public void setCurrentClient(String client) {
		this.client = client;
	}
	
	public String getSessionProperty(String name) {
		return sessionProperties.get(name);
	}
	
	public void setSessionProperty(String name, String value) {
		sessionProperties.put(name, value);
	}
	
	private boolean isUsingAnonymousIdentity() {
		// Matches the exact, case-sensitive name Anonymous, the same one SessionManager keeps out
		// of the auth cookie.
		return userName != null && userName.equals("Anonymous");
	}
}
